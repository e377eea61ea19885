/*
 * Draws the in-race overlay for a 352x416 screen and keeps its per-frame particle and score state
 * in static fields. initStars seeds the star field once, and drawStars redraws it each frame,
 * scrolled by horizonOffset. drawHud draws speed, gear, lights, the balance bar and the times, and
 * calls drawRadar for the minimap built from the track curve table. Particles live in 128 fixed
 * slots, with particleOrder keeping the live ones sorted by life, so drawParticles can be called
 * once per descending life band after resetParticleCursor. Score runs as a small state machine:
 * setComboState switches state, updateScore advances it and drawScore shows it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one screen's state is shared by all calls and must be reset by its
 * own init methods between races.
 */
public final class GameScreen extends Screen
{
	public static final int CONFIG_VALUE;
	public static byte flagByteB;
	public static byte flagByteD;
	public static int[] chosenSlots;
	public static boolean isLevelCleared;
	public static int sharedValue;
	/**
	 * Indexed by segment & 0x1FF, so the track wraps every 512 segments; each entry is a heading
	 * change added per segment.
	 */
	private static int[] curveTable2;
	private static int[] intTable;
	private static short[] shortTable;
	private static short[] extraShortTable;
	private static int savedValue;
	private static int cameraX;
	private static int auxValue;
	private static short[] shortBuffer;
	private static int[] intBuffer;
	private static int extraValue;
	/**
	 * Integer segment index in the bits above 8, read as cameraPos >> 8.
	 */
	private static int cameraPos;
	public static int activeCars;
	private static int viewShiftX;
	private static int speed;
	private static int gripFactor;
	private static int budget;
	public static int[] bestTimes;
	private static int activeCount;
	private static int eventFlags;
	private static int distanceCounter;
	private static short[] brickTileIds;
	private static final short[] doorTileIds;
	private static final short[] needleSprites;
	private static final short[] coinTileIds;
	private static final short[] rockTileIds;
	private static final short[] cloudTileIds;
	private static final short[][] shortTableSet;
	/**
	 * drawRadar reads it as a 256-entry table, taking the Y component 64 entries after the X
	 * component.
	 */
	private static byte[] loadBuffer;
	private static byte[] carStatus;
	private static int[] angleOffsets;
	private static byte[] inputBuffer;
	private static int lapCount;
	private static int markerSegment;
	public static int levelIndex2;
	private static int gameMode;
	private static final int starHeightRange;
	/**
	 * Star x in 0..351 and star height above the horizon, 88 entries each, filled by initStars.
	 */
	private static int[] starX;
	private static int[] starY;
	private static int horizonOffset;
	private static final int horizonY;
	private static int horizonOffset2;
	/**
	 * Minutes, seconds and hundredths written by splitTime.
	 */
	public static int[] timeParts;
	public static int lapTimer;
	private static int animationFrame;
	/**
	 * Radar step points, 15 entries: 0..4 behind the camera (4 nearest), 5 is the radar centre,
	 * 6..14 ahead.
	 */
	private static short[] vx3;
	private static short[] vy3;
	private static short[] explosionSprites;
	private static short[] bossTileIds;
	/**
	 * A type of 0 marks the slot as free; every particle array is indexed by the same slot number.
	 */
	private static byte[] particleTypes;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleLife;
	private static int[] particleVelX;
	private static int[] particleVelY;
	private static int[] particleTimer;
	/**
	 * Slot numbers of the live particles in draw order, kept as bytes and read back with & 0xFF.
	 */
	private static byte[] particleOrder;
	private static int particleCount;
	/**
	 * Position in particleOrder where the next drawParticles call resumes within a frame.
	 */
	private static int particleCursor;
	private static final int[] particleLifetimes;
	private static int multiplier;
	private static int distance;
	private static int bonus;
	private static int stateTimer;
	private static int penaltyRate;
	/**
	 * 0 = banking, 1 = accumulating, 2 = draining, 3 = idle; the score methods switch on these
	 * values.
	 */
	private static byte comboState;
	private static int hudX;
	private static int hudY;
	private static int[] recordScores;
	private static int[] recordSpeeds;
	/**
	 * Per floating score: y position in 22.10 fixed point; a negative y hides it.
	 */
	private static int[] recordTimers;
	private static int hudRefresh;
	public static int bestScore;

	/* === Horizon / front === */

	private static final void drawStars( Graphics graphics )
	{
		/* --- Black sky region above horizon --- */
		int skyH;
		// Height from the top down to the raised horizon, inclusive; skipped when the horizon is
		// lifted above the top.
		if( ( skyH = horizonY - 0 - horizonOffset2 + 1 ) > 0 )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 352, skyH );
		}

		/* --- stars ---
		 * horizonOffset is in 24.8 fixed format; drop the fractional part. */
		int offset = horizonOffset >> 8;

		for( int i = 0; i < 88; i++ )
		{
			// Scroll horizontally and wrap around the screen width.
			int sx = 0 + ( starX[i] + offset ) % 352;
			int sy = starY[i];

			// Low 7 bits of sx*sy plus 128 give a gray in 128..255; e.g. sx 10, sy 5 gives 178.
			int gray = ( ( sx * sy ) & 0x7F ) + 0x80;
			graphics.setColor( gray, gray, gray );
			// sy is a height above the horizon line, so stars are plotted upward from horizonY.
			graphics.fillRect( sx, horizonY - sy, 1, 1 );
		}
	}

	private static final void initStars()
	{
		for( int i = 0; i < 88; i++ )
		{
			// The unsigned shift clears the sign bit, so the remainder is never negative.
			starX[i] = ( nextRandom() >>> 1 ) % 352;
			starY[i] = ( nextRandom() >>> 1 ) % starHeightRange;
		}
	}

	/* === Time / HUD === */

	public static void splitTime( int ms )
	{
		// E.g. 83456 ms gives 1 minute, 23 seconds, 45 hundredths.
		timeParts[ 0 ] = ms / 60000;
		ms -= timeParts[ 0 ] * 60000;
		timeParts[ 1 ] = ms / 1000;
		timeParts[ 2 ] = ( ms - timeParts[ 1 ] * 1000 ) / 10;
	}

	/**
	 * Draws a time value as a row of digit sprites with two colons.
	 * digitOffsets layout: [0..9] = digit sprites, [10] = colon sprite.
	 * Format: mm:ss:cc
	 */
	private static void drawTime( int x, int y, int ms, short[] digitOffsets, Graphics graphics )
	{
		final int cellW = Sprites.spriteInfo( digitOffsets[ 0 ], 0 );
		final int colonW = Sprites.spriteInfo( digitOffsets[ 10 ], 0 );
		// Half the row width (six digits and two colons), so x is the centre of the row.
		int dx = x - ( cellW * 2 + cellW + colonW );

		splitTime( ms );
		// Packs the parts into a decimal mmsscc; 1, 23, 45 becomes 12345 and prints as 01:23:45.
		int z = timeParts[ 0 ] * 10000 + timeParts[ 1 ] * 100 + timeParts[ 2 ];

		int divisor = 100000;
		int halfW = cellW >> 1;

		for( int i = 0; i < 6; i++ )
		{
			if( i == 2 || i == 4 )
			{
				// Sprites are drawn centred, so dx moves half a cell to the centre, draws, then
				// moves another half to the next cell edge.
				drawCenteredSprite( dx += colonW >> 1, y, digitOffsets[ 10 ], graphics );
				dx += halfW;
			}

			// Takes the most significant remaining digit, then drops the divisor by one decade.
			final int digit = z / divisor;
			z -= digit * divisor;
			divisor /= 10;

			drawCenteredSprite( dx += halfW, y, digitOffsets[ digit ], graphics );
			dx += halfW;
		}
	}

	private static final void drawHud( Graphics graphics )
	{
		/* clip bottom hud */
		graphics.setClip( 0, 0, 352, 416 );

		int col = 0;
		int row = 0;
		int width = 0;
		int height = 0;

		/* group icon */
		drawCenteredSprite( 19, 31, 825, graphics );

		/* car position in group */
		drawCenteredSprite( 19, 17, doorTileIds[ activeCars ], graphics );

		/* lap */
		drawCenteredSprite( 19, 45, brickTileIds[ lapCount + 1 ], graphics );

		final int digitW = Sprites.spriteInfo( brickTileIds[ 0 ], 0 );
		final int digitH = Sprites.spriteInfo( brickTileIds[ 0 ], 1 );
		// Bottom of the digit row sits 2 pixels above the screen bottom.
		int y = 416 - digitH - 2;

		/* speed; scaled by 1000/1609 (km to miles) unless isLevelCleared */
		int ib = speed * gripFactor >> 8;
		int hz = ib + ( ib >> 1 );
		if( !isLevelCleared )
			hz = hz * 1000 / 1609;
		drawSpriteRow( 2, y, hz, 3, brickTileIds, graphics );

		// x just right of the three speed digits.
		int ia = 2 + digitW * 3;
		int spare = 0;
		int q = y + digitH;

		if( lapTimer > 0 )
		{
			int unitSprite = 673;
			if( isLevelCleared )
				unitSprite = 277;
			// Aligns the unit sprite's bottom with the bottom of the digit row.
			int gz = q - Sprites.spriteInfo( unitSprite, 1 );
			Sprites.drawSprite( ia, gz, unitSprite, graphics );

			ia += Sprites.spriteInfo( unitSprite, 0 ) + 3;

			/* gear 1..6 derived from speed */
			int gear;
			// gear = speed*6/256 + 1; speed 0 gives 1, speed 200 gives 5, and 256 or more would
			// give 7 and is clamped to 6.
			if( ( gear = ( speed * 6 >> 8 ) + 1 ) > 6 )
				gear = 6;
			Sprites.drawSprite( ia, y, brickTileIds[ gear ], graphics );

			ia += digitW;
			Sprites.drawSprite( ia, gz, 258, graphics );
		}

		// drawRadar leaves its own clip set, so the full-screen clip is restored right after.
		drawRadar( graphics );

		/* clip bottom hud */
		graphics.setClip( 0, 0, 352, 416 );

		/* start lights */
		if( lapTimer > 0 )
		{
			int light = 853;
			// Bits 0, 1 and 2 of eventFlags choose the lit sprite of the three lights.
			if( ( eventFlags & 1 ) != 0 )
				light = 852;

			drawCenteredSprite( 127, 18, light, graphics );
		}

		if( lapTimer > 0 )
		{
			int light = 855;
			if( ( eventFlags & 2 ) != 0 )
				light = 854;

			drawCenteredSprite( 161, 18, light, graphics );
		}

		if( lapTimer > 0 )
		{
			int light = 849;
			if( ( eventFlags & 4 ) != 0 )
				light = 848;

			drawCenteredSprite( 195, 18, light, graphics );
		}

		int lightY = 27;

		if( lapTimer > 0 )
			for( int i = 0; i < 3; i++ )
			{
				int spr;
				// Three sprites stacked 9 pixels apart, going up from y 27; the first activeCount
				// use sprite 2 and the rest use sprite 3.
				if( i < activeCount )
					spr = 2;
				else
					spr = 3;

				drawCenteredSprite( 216, lightY, spr, graphics );

				lightY -= 9;
			}

		/* balance bar */
		if( gameMode == 1 && flagByteD != 2 )
		{
			int offset = angleOffsets[ 0 ] >> 8;
			int red = 0;
			int green = 0;
			int blue = 0;

			if( offset < 0 )
			{
				offset = -offset;
				green = 255;
			}
			else
				red = 255;

			if( offset > 150 )
				offset = 150;

			// Blends linearly from (243,169,0) towards green for negative offsets or red for
			// positive ones; offset 75 to the red side gives r 249, g 84.
			int rest = 150 - offset;
			int r = red * offset + 243 * rest;
			int g = green * offset + 169 * rest;
			int b = 0 * offset + 0 * rest;

			int visible = 1;
			// Blinks while distanceCounter is positive: in 250 of every 700 units the outline and
			// colour are skipped, leaving the bar black.
			if( distanceCounter > 0 && distanceCounter % 700 < 250 )
				visible = 0;

			graphics.setColor( 0 );

			if( visible == 1 )
			{
				graphics.drawRect( 111, 37, 109, 6 );
				graphics.setColor( r / 150, g / 150, b / 150 );
			}

			graphics.fillRect( 112, 38, 108, 5 );

			int marker;
			if( ( marker = angleOffsets[ 0 ] >> 8 ) > 150 )
				marker = 150;
			else if( marker < -150 )
				marker = -150;

			// Maps -150..150 onto x 220..112 around centre 166; marker 75 gives x 139, so positive
			// values move left.
			int markerX = 166 - marker * 54 / 150;

			graphics.setColor( 0 );
			graphics.fillRect( markerX - 2, 38, 5, 5 );

			graphics.setColor( 16776960 );
			graphics.fillRect( markerX - 1, 39, 3, 3 );
		}

		/* time */
		final int rowW = Sprites.spriteInfo( coinTileIds[ 0 ], 0 ) * 7;
		final int timeH = Sprites.spriteInfo( coinTileIds[ 0 ], 1 );

		// drawTime centres on its x, so the seven-cell-wide time row ends 4 pixels from the right
		// edge.
		final int timeX = 352 - ( ( rowW >> 1 ) + 4 );
		int timeY = 416 - ( timeH << 1 );

		timeY += 2;
		drawTime( timeX, timeY, budget, coinTileIds, graphics );

		/* best time */
		if( lapTimer > 0 )
		{
			int bestY = timeY + ( ( timeH >> 1 ) + 2 );
			bestY -= 3;
			// The best-time row sits about one digit height below the running time, 3 pixels
			// closer.
			int bestRowY = bestY + ( ( timeH >> 1 ) + 2 );

			int best = 0;

			// With flagByteD 2 the reference time is chosenSlots[0], or 0 when that is negative;
			// otherwise it is the stored best time for levelIndex2.
			if( flagByteD == 2 )
			{
				if( chosenSlots[ 0 ] >= 0 )
					best = chosenSlots[ 0 ];
			}
			else
				best = bestTimes[ levelIndex2 ];

			drawTime( timeX, bestRowY, best, needleSprites, graphics );
		}
	}

	/**
	 * Top-view minimap.
	 *
	 * Walks the track ten steps of 8 segments forward and five steps
	 * backward from the camera segment, drawing a line per step and
	 * storing the step points for placing the opponents.
	 */
	private static void drawRadar( Graphics graphics )
	{
		int k = 0;
		int i = 0;

		// Everything below is clipped to the radar box until the clip is reset at the end.
		graphics.setClip( 291, 2, 59, 56 );
		drawCenteredSprite( 321, 30, 622, graphics );

		graphics.setColor( 5733311 );

		/* positions in 22.10 fixed point, starting at the radar center */
		int segment;
		// Front and back walks both start at the camera segment, one going forward and one going
		// backward.
		int backSegment = segment = cameraPos >> 8;
		int backX = 321 << 10;
		int backY = 39 << 10;
		int frontX = backX;
		int frontY = backY;
		int backEndX = backX;
		int backEndY = backY;
		int frontEndX = frontX;
		int frontEndY = frontY;
		int frontAngle = 0;
		int backAngle = 0;
		int pointCount = 4;

		for( int y = 0; y < 10; y++ )
		{
			for( int x = 0; x < 8; x++ )
			{
				int index = segment++ & 0x1FF;
				frontAngle += curveTable2[ index ];
				// Heading >> 13 picks one of 256 directions; each table value << 2 in 22.10 adds
				// value/256 pixels per segment.
				frontEndX += loadBuffer[ frontAngle >> 13 & 0xFF ] << 2;
				// Negated so the track ahead runs up the screen; the back walk adds instead and
				// runs downward.
				frontEndY += -( loadBuffer[ ( frontAngle >> 13 ) + 64 & 0xFF ] << 2 );

				if( y < 5 )
				{
					int back = backSegment;
					backSegment = back - 1;
					backAngle += curveTable2[ back & 0x1FF ];
					backEndX += loadBuffer[ backAngle >> 13 & 0xFF ] << 2;
					backEndY += loadBuffer[ ( backAngle >> 13 ) + 64 & 0xFF ] << 2;
				}
			}

			// One line per eight segments, from the step's start to its end.
			graphics.drawLine( frontX >> 10, frontY >> 10, frontEndX >> 10, frontEndY >> 10 );

			if( y < 5 )
				graphics.drawLine( backX >> 10, backY >> 10, backEndX >> 10, backEndY >> 10 );

			/* marker line across the track at markerSegment */
			if( markerSegment >= 0 )
			{
				// After the inner loop, segment is one past the step, so this tests whether
				// markerSegment lies in this step's eight segments.
				if( ( segment - 8 < markerSegment ) && ( segment >= markerSegment ) )
				{
					int ldy = frontEndY - frontY >> 8;
					int ldx = frontEndX - frontX >> 8;

					// Draws through the step's start along (-dy, dx), which is perpendicular to
					// the step.
					graphics.drawLine( ( frontX >> 10 ) - ldy, ( frontY >> 10 ) + ldx, ( frontX >> 10 ) + ldy, ( frontY >> 10 ) - ldx );
				}

				if( ( y < 5 ) && ( backSegment <= markerSegment ) && ( backSegment + 8 > markerSegment ) )
				{
					int ldy = backEndY - backY >> 8;
					int ldx = backEndX - backX >> 8;

					graphics.drawLine( ( backX >> 10 ) - ldy, ( backY >> 10 ) + ldx, ( backX >> 10 ) + ldy, ( backY >> 10 ) - ldx );
				}
			}

			// Stores each step's start point; front starts go to 5..14 and back starts to 4..0.
			vx3[ y + 5 ] = (short)( frontX >> 10 );
			vy3[ y + 5 ] = (short)( frontY >> 10 );

			// Starts at 4 and ends at 14 after ten steps, which bounds the opponent point search.
			pointCount++;

			if( y < 5 )
			{
				vx3[ 5 - y - 1 ] = (short)( backX >> 10 );
				vy3[ 5 - y - 1 ] = (short)( backY >> 10 );
			}

			frontX = frontEndX;
			frontY = frontEndY;
			backX = backEndX;
			backY = backEndY;
		}

		/* opponents, placed at the stored point matching their distance */
		int carDistance = -10200;
		int point = 0;

		// point is kept across cars, so a car is never placed before the point of the car drawn
		// before it.
		for( int ic = 15; ic >= 0; ic-- )
		{
			byte car = inputBuffer[ ic ];

			// Only cars with status 3..7 appear on the radar.
			if( carStatus[ car ] >= 3 && carStatus[ car ] < 8 )
			{
				for( ; point < pointCount && angleOffsets[ car ] > carDistance; carDistance += 2048, point++ )
				{
				}

				short scarX = vx3[ point ];
				short scarY = vy3[ point ];

				graphics.setColor( 0 );
				graphics.fillRect( scarX - 2, scarY - 2, 5, 5 );
				graphics.setColor( 16711680 );
				graphics.fillRect( scarX - 1, scarY - 1, 3, 3 );
			}
		}

		/* player */
		graphics.setColor( 0 );
		// The player is always the radar centre (321,39), drawn last so it sits on top.
		graphics.fillRect( 319, 37, 5, 5 );

		graphics.setColor( 16776960 );
		graphics.fillRect( 320, 38, 3, 3 );

		graphics.setClip( 0, 0, 352, 416 );
	}

	/* === Particles === */

	private static final void clearParticles()
	{
		for( int i = 0; i < 128; i++ )
			particleTypes[ i ] = 0;

		particleCount = 0;
	}

	private static final void spawnParticle( byte type, int x, int y, int life, int velX, int velY )
	{
		// Capacity is fixed at 128; a spawn is dropped when the pool is full.
		if( particleCount >= 128 )
			return;

		// Find an inactive slot.
		int idx = 0;
		for( ; idx < 128; idx++ )
		{
			if( particleTypes[ idx ] == 0 )
				break;
		}

		// The new slot is appended unsorted; the next updateParticles sorts it into place.
		particleOrder[ particleCount++ ] = (byte)idx;

		particleTypes[ idx ] = type;
		particleX[ idx ] = x;
		particleY[ idx ] = y;
		particleLife[ idx ] = life;
		particleVelX[ idx ] = velX;
		particleVelY[ idx ] = velY;
		// Subtracting a random 0..511 keeps particles from a burst from expiring on the same
		// frame.
		particleTimer[ idx ] = particleLifetimes[ type ] - ( nextRandom() & 0x1FF );
	}

	private static final void updateParticles( int dt, int lifeDecay )
	{
		// update for deaths
		for( int i = 0; i < particleCount; i++ )
		{
			int index = particleOrder[ i ] & 0xFF;

			// reduce life
			switch( particleTypes[ index ] )
			{
			default:
				particleLife[ index ] -= lifeDecay;
				break;
			case 3:
				particleLife[ index ] -= lifeDecay >> 4;
				break;
			case 2:
			case 4:
				particleLife[ index ] -= lifeDecay >> 2;
				break;
			case 6:
				particleLife[ index ] += dt - ( lifeDecay >> 1 );
				break;
			case 5:
				particleLife[ index ] -= lifeDecay << 1;
				break;
			}

			// reduce timer
			particleTimer[ index ] -= dt;

			// check deaths
			if( particleLife[ index ] <= 0 || particleTimer[ index ] <= 0 )
			{
				particleTypes[ index ] = 0;
			}
			else
			{
				// Type 5 particles keep their world position, because drawParticles projects them
				// by depth instead.
				if( particleTypes[ index ] != 5 )
				{
					// Velocity is in 1/256 units per dt; velX 512 with dt 20 moves x by 40.
					particleX[ index ] += particleVelX[ index ] * dt >> 8;
					particleY[ index ] += particleVelY[ index ] * dt >> 8;
				}
				switch( particleTypes[ index ] )
				{
				case 3:
				case 2:
					// Types 2 and 3 gain dt of downward velocity every update.
					particleVelY[ index ] += dt;
					break;
				}
			}
		}

		// delete
		// move live entries of the draw order to the front, dead ones to the back

		int pos_k = 0;
		// pos_i always stays ahead of pos_k, looking for the next live entry to swap into a dead
		// one; e.g. [dead A, live B, dead C] becomes [B, A, C] with count 1.
		int pos_i = 1;

		for( ; pos_k < particleCount; pos_k++ )
		{
			int index_k = particleOrder[ pos_k ] & 0xFF;
			if( particleTypes[ index_k ] == 0 )
			{
				for( ; pos_i < particleCount; pos_i++ )
				{
					int index_i = particleOrder[ pos_i ] & 0xFF;
					if( particleTypes[ index_i ] != 0 )
					{
						byte temp = particleOrder[ pos_k ];
						particleOrder[ pos_k ] = particleOrder[ pos_i ];
						particleOrder[ pos_i ] = temp;
						break;
					}
				}
				// No live entry remains past pos_k, so pos_k is the live count.
				if( pos_i >= particleCount )
				{
					break;
				}
			}
			pos_i++;
		}

		particleCount = pos_k;

		/* sort */
		if( pos_k > 0 )
			sortParticles( 0, pos_k );
	}

	/** Quicksort of the draw order by particleLife, largest first. */
	private static final void sortParticles( int start, int size )
	{
		// size is an exclusive end, so ranges of zero or one entry are already sorted.
		if( size <= start + 1 )
			return;

		int len_k = particleLife[ particleOrder[ start ] & 0xFF ];
		int len_i = start + 1;
		int len_j = size;

		while( len_i < len_j )
		{
			// Entries at least as long-lived as the pivot at start stay on the left; shorter ones
			// are swapped to the shrinking right end.
			if( particleLife[ particleOrder[ len_i ] & 0xFF ] >= len_k )
			{
				len_i++;
			}
			else
			{
				len_j--;
				swapParticles( len_i, len_j );
			}
		}

		len_i--;
		// Puts the pivot between the two halves; it is left out of both recursive calls.
		swapParticles( len_i, start );

		sortParticles( start, len_i );
		sortParticles( len_j, size );
	}

	/**
	 * Swap two slots in the draw-order queue.  The queue holds particle
	 * indices only (not the per-particle data), so this is just a byte
	 * exchange.
	 */
	private static final void swapParticles( int slotA, int slotB )
	{
		byte tmp = particleOrder[ slotA ];
		particleOrder[ slotA ] = particleOrder[ slotB ];
		particleOrder[ slotB ] = tmp;
	}

	private static final void resetParticleCursor()
	{
		particleCursor = 0;
	}

	private static final void drawParticles( Graphics graphics, int startDistance, int drawOffsetX, int drawOffsetY, int maxLife, int minLife, int carID )
	{
		// ix scales particle offsets by ix/4096 to get screen offsets.
		int ix = startDistance >> 4;

		int iz = particleCursor;

		/* falloff frame */
		int io;
		// io picks one of three sizes or frame sets from the band's lower bound, clamped to 2.
		if( ( io = minLife / 3741 ) > 2 )
			io = 2;

		int ij;
		// Speedline gray (8192 - maxLife)/32 clamped to 0..255; maxLife 4096 gives 128.
		if( ( ij = 8192 - maxLife >> 5 ) < 0 )
			ij = 0;
		if( ij > 255 )
			ij = 255;

		for( ; iz < particleCount; iz++ )
		{
			int index = particleOrder[ iz ] & 0xFF;

			// Particles above the band are skipped but the cursor still passes them, so later
			// bands never draw them.
			if( particleLife[ index ] > maxLife )
				continue;

			// The order is sorted by life, largest first, so the first particle below the band
			// ends it; the cursor stays here for the next call.
			if( particleLife[ index ] < minLife )
				break;

			int particleScreenX, particleScreenY;

			// convert to screen coordinates
			if( particleTypes[ index ] == 5 )
			{
				int _istartDistance;

				// Depth is reduced by half of cameraX; particles at or behind that point are not
				// drawn.
				if( ( _istartDistance = ( ix << 4 ) - ( cameraX >> 1 ) ) <= 0 )
					continue;

				int scale = _istartDistance >> 3;

				particleScreenX = drawOffsetX + ( particleX[ index ] * scale >> 12 ) + ( ( viewShiftX >> 3 ) * ix >> 12 );
				particleScreenY = drawOffsetY + ( particleY[ index ] * scale >> 12 );
			}
			else
			{
				particleScreenX = drawOffsetX + ( particleX[ index ] * ix >> 12 );
				particleScreenY = drawOffsetY + ( particleY[ index ] * ix >> 12 );
			}

			// draw each particle + timers for color or picture
			switch( particleTypes[ index ] )
			{
			case 1:
			case 4:
				{
					/* particle(dying) bitmaps */
					int ip = particleTimer[ index ] * 6 >> 12;
					if( explosionSprites != null )
					{
						short sprite;
						if( ( sprite = explosionSprites[ io + ip ] ) >= 0 )
						{
							Sprites.drawSprite( particleScreenX, particleScreenY, sprite, graphics );
						}
						break;
					}

					// Without sprites, a gray square is drawn, going from shade 16 at timer 4096
					// to 96 at timer 0; e.g. ip 2 and io 1 give size 10.
					int shade = ( ( 4096 - particleTimer[ index ] ) * 80 >> 12 ) + 16;
					graphics.setColor( shade, shade, shade );
					int size = ( 7 - ip ) * ( 3 - io );
					graphics.fillRect( particleScreenX - ( size >> 1 ), particleScreenY - ( size >> 1 ), size, size );
					break;
				}
			case 2:
			case 3:
				{
					// The streak points opposite the velocity; odd slots shift one bit more, so
					// their streaks are half as long.
					int shift = 14 + ( index & 1 );
					int data1 = -particleVelX[ index ] * ix >> shift;
					int data2 = -particleVelY[ index ] * ix >> shift;

					int color = particleTimer[ index ] >> 2;
					graphics.setColor( color, color, 0 );
					graphics.drawLine( particleScreenX, particleScreenY, particleScreenX + data1, particleScreenY + data2 );
					break;
				}
			case 5:
				{
					// Type 5 reuses its velocity fields to hold the previous frame's screen
					// position.
					int x1 = particleVelX[ index ];
					int y1 = particleVelY[ index ];

					/* store for the next frame's line */
					particleVelX[ index ] = particleScreenX;
					particleVelY[ index ] = particleScreenY;

					/* speedlines */
					if( x1 > -1000 )
					{
						int dx = x1 - particleScreenX;
						int dy = y1 - particleScreenY;
						graphics.setColor( ij, ij, ij );
						graphics.drawLine( particleScreenX, particleScreenY, particleScreenX + ( dx >> 1 ), particleScreenY + ( dy >> 1 ) );
					}
					break;
				}
			case 6:
				{
					short sprite;
					// Sprite chosen by carID; a negative entry draws nothing.
					if( ( sprite = bossTileIds[ carID ] ) >= 0 )
					{
						Sprites.drawSprite( particleScreenX, particleScreenY, sprite, graphics );
					}
					break;
				}
			default:
				break;
			}
		}

		particleCursor = iz;
	}

	/* === Score === */

	/** Resets the race score state. */
	private static void resetScore()
	{
		distance = 0;
		bonus = 0;
		multiplier = 1;
		stateTimer = 0;
		// Idle state: updateScore does nothing for it and drawScore hides the combo row.
		comboState = 3;

		for( int i = 0; i < 2; i++ )
			recordTimers[ i ] = -1;

		hudY = 60;
		hudX = 350;
	}

	private static void setComboState( byte state )
	{
		// Score changes are ignored while flagByteD is 2; a repeated state, or entering 0 from
		// idle or draining, is also ignored.
		if( flagByteD == 2 )
		{
			return;
		}
		else if( state == comboState || ( state == 0 && ( comboState == 3 || comboState == 2 ) ) )
			return;

		// Every accepted change restarts stateTimer, including the early return below.
		stateTimer = 0;

		// Draining from idle is refused, so the state stays 3.
		if( state == 2 && comboState == 3 )
			return;

		// Going from banking back to accumulating keeps the distance and only restarts the
		// multiplier.
		if( state == 1 && comboState == 0 )
		{
			multiplier = 1;
			comboState = state;
			return;
		}

		comboState = state;

		switch( comboState )
		{
		case 2:
			multiplier = 1;
			// Rate chosen so that distance drains to about zero over the 1000 timer units of state
			// 2; distance 50000 gives rate 50.
			penaltyRate = distance / 1000;
			break;
		case 1:
			distance = 0;
			multiplier = 1;

			return;
		}
	}

	private static void updateScore( int dt )
	{
		if( flagByteD == 2 )
			return;

		stateTimer += dt;

		for( int i = 0; i < 2; i++ )
			if( recordTimers[ i ] >> 10 >= 0 )
				recordTimers[ i ] -= recordSpeeds[ i ] * dt;

		switch( comboState )
		{
		case 2:
			multiplier = 1;
			if( stateTimer < 1000 )
			{
				distance -= penaltyRate * dt;
				return;
			}
			distance = 0;
			comboState = 3;
			break;
		case 1:
			// Adds multiplier*2500 per call, not scaled by dt; since stateTimer is not reset, the
			// multiplier rises at 3000, 6000 and 9000 up to 4.
			distance += multiplier * 50 * 50;
			if( multiplier < 4 && stateTimer > multiplier * 3000 )
			{
				multiplier++;
				return;
			}
			break;
		case 0:
			// After 1000 units in banking, distance >> 10 is added to bonus and written into the
			// two record slots in turn, which starts that slot's float.
			if( stateTimer > 1000 )
			{
				recordScores[ hudRefresh ] = distance >> 10;
				bonus += recordScores[ hudRefresh ];

				if( recordScores[ hudRefresh ] > bestScore )
					bestScore = recordScores[ hudRefresh ];

				recordSpeeds[ hudRefresh ] = 276;
				recordTimers[ hudRefresh ] = 138240;
				hudRefresh = ( hudRefresh + 1 ) % 2;

				comboState = 3;
				return;
			}
			break;
		}
	}

	private static void drawScore( Graphics graphics )
	{
		if( flagByteD == 2 )
			return;

		// Right-aligned total, 12 pixels per digit with the icon 13 pixels further left.
		int scoreDigits = countDigits( bonus );

		Sprites.drawSprite( hudX - scoreDigits * 12 - 13, hudY - 2, 711, graphics );
		drawSpriteRow( hudX - scoreDigits * 12, hudY, bonus, scoreDigits, coinTileIds, graphics );
		// Floating and combo rows are hidden while animationFrame is positive.
		if( animationFrame > 0 )
			return;

		// Two recorded scores, then the running combo distance.
		for( int i = 0; i < 3; i++ )
		{
			int animY;
			int value;

			if( i == 2 )
			{
				if( comboState == 3 )
					continue;

				animY = 135;
				value = distance >> 10;
			}
			else
			{
				if( ( animY = recordTimers[ i ] >> 10 ) < 0 )
					continue;

				value = recordScores[ i ];
			}

			// Center the cluster (icon + digits) around x = 176.
			int digits = countDigits( value );
			// Centres digits plus one icon, each 30 pixels wide, on x 176; three digits give
			// startX 116.
			int startX = 176 - ( ( digits + 1 ) * 30 >> 1 );

			drawSpriteRow( startX + 30, animY, value, digits, rockTileIds, graphics );
			Sprites.drawSprite( startX, animY - 2, 26, graphics );

			if( i == 2 )
			{
				// Combo multiplier indicator above the row.
				Sprites.drawSprite( startX, animY - 17, 678, graphics );
				// Shows multiplier - 1 as a single digit, so multipliers 1..4 appear as 0..3.
				drawSpriteRow( startX + 21, animY - 17, multiplier - 1, 1, cloudTileIds, graphics );
			}
		}
	}
}
