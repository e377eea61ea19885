/*
 * Keeps up to 16 cars in parallel arrays indexed by slot, spawns them at a depth ahead of a
 * camera, and draws them back to front as composites of image parts cut from one sprite sheet per
 * car type. loadLevel picks the car types a level needs and loads their images, then loadTrackData
 * reads per-row part geometry and glyph points from numbered resources. At draw time drawCars
 * chooses a geometry row from each car's depth and blends that row's start and end values. It then
 * calls drawSegmentLayer and drawSpriteGroup, which share state through static fields such as
 * screenX, subStep, attachMode and pixelBuffer. The draw list must be ordered by sortByDepth, and
 * drawIndex reset, before a pass of drawCars calls begins.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

	public static int version;
	public static byte state;
	public static byte nextState;
	public static byte prevState;
	public static byte cursorIndex;
	public static int[] chosenSlots;
	public static int playerSpeed;
	public static boolean singlePlayer;
	public static int frameCounter;

	private static final int PHYS_X_LIMIT = 6144;
	/**
	 * Read through a 512-entry window: index (cameraPos + distance) >> 8 & 0x1ff; the entry >> 6
	 * is the curve value tested in spawnCar.
	 */
	private static int[]  curveTable;
	private static short[]  labelSprites;
	private static short[]   cellPositions;
	private static short[]   baseY;
	private static byte[]   segmentIds;
	private static int[]   carIds;
	private static int cameraPos;
	private static int leftEdgeFlag;
	private static int dragLevel;
	private static int brakeLevel;
	public static int[] bestTimes2;
	private static int countdown2;
	private static int activeMask;
	private static long time;

	/**
	 * Per-slot state for the 16 slots: 0 means free, 2 is skipped when drawing, and the value also
	 * indexes enemyXs to give the car's sprite type.
	 */
	private static byte[] slotState;
	private static int[] carX;
	private static int[] angleOffsets;
	private static boolean[] carReversed;
	private static int[] carVelocity;
	private static int[] carMaxVel;
	private static int[] carMass;
	private static int[] carGrip;
	// draw order of the car slots, sorted by depth
	private static byte[] channelWaveforms;
	private static int playerSlot;
	/**
	 * Position in the draw order where the next drawCars call resumes.
	 */
	private static int drawIndex;
	// draws the clip rectangles of car parts in red
	public static boolean isSoundEnabled;

	private static int[] enemyXs;
	private static int[] enemyYs;
	private static Image[] sprites;
	private static byte loadedCount;
	private static int stripCount;
	/**
	 * Number of geometry rows per layer; row r of layer L lives at L * segmentSize + r.
	 */
	private static byte segmentSize;
	/**
	 * Geometry row chosen from the current car's depth; subStep is the distance back from the far
	 * end of that row, and stepSize is one row's depth span.
	 */
	private static int baseIndex;
	private static int tilt;
	private static short leftSpriteIndex;
	private static short rightSpriteIndex;
	private static int stepSize;
	/**
	 * Set after layer 4 or 5 is drawn and consumed by the layers attached after it.
	 */
	private static int bumpOffset;
	private static int subStep;
	private static int depth;
	private static Image backgroundImage;
	private static int screenX;
	private static int screenY;
	private static int shiftX;
	/**
	 * Edge x of each part of the first layer drawn for the current car; later layers snap their
	 * parts to these edges.
	 */
	private static int[] pixelBuffer;
	/**
	 * Bottom y of the previous part in the same layer, or -1 before the first part.
	 */
	private static int lastBottom;
	private static boolean firstFrame;
	private static boolean isActive;
	/**
	 * 0 when the car is drawn unturned, 2 for a left-turned car (negative tilt) and 1 for a
	 * right-turned car.
	 */
	public static byte attachMode;

	private static byte[][] spriteX1;
	private static byte[][] spriteY1;
	private static byte[][] spriteX0;
	private static byte[][] spriteY0;
	private static short[][]   digitGlyphs;
	public static int[] keyCodeTable;
	private static byte[] imageIndex;
	private static int spriteType;
	public static int playerRow;
	public static int opponentSpriteType;
	public static int extraSpriteType;

	/**
	 * Per geometry row and part: offsets into the sheet, sizes and anchors, each with an End and a
	 * Start value; a null row means the row has no parts.
	 */
	private static byte[][] drawOffsetXEnd;
	private static byte[][] drawOffsetYEnd;
	private static byte[][] drawOffsetXStart;
	private static byte[][] drawOffsetYStart;
	private static byte[][] widthEnd;
	private static byte[][] heightEnd;
	private static byte[][] widthStart;
	private static byte[][] heightStart;
	private static byte[][] anchorXEnd;
	private static byte[][] anchorYEnd;
	private static byte[][] anchorXStart;
	private static byte[][] anchorYStart;

	private static byte[] frameTable2;
	private static int frameIndex;
	private static int frameTime;
	private static int checkpointDist;
	private static boolean frameWrapped;
	public static int levelIndex2;
	private static boolean forward;
	private static boolean[] enabledFlags;
	private static byte[] courseIds;
	private static byte[][] courseData;

	/**
	 * Velocity takes half the maximum, with a sign set by carX: x < -6144 gives +half, -6144..-1
	 * gives -half, 0..6144 gives +half, above 6144 gives -half. Example: x = 7000 and carMaxVel
	 * 200 give -100. For the player slot it also refreshes activeMask and restarts countdown2 at
	 * 400.
	 */
	private static final void updateSway(int slot, int index) {
		if (slot == playerSlot) {
			activeMask = dragLevel | leftEdgeFlag | brakeLevel;
			countdown2 = 400;
		}
		int x = carX[index];
		int halfMax = carMaxVel[index] >> 1;
		if (x >= -PHYS_X_LIMIT) {
			if (x > PHYS_X_LIMIT) {
				carVelocity[index] = -halfMax;
				return;
			}
			if (x < 0) {
				carVelocity[index] = -halfMax;
				return;
			}
		}
		carVelocity[index] = halfMax;
	}

	// places a new car ahead of the camera, only on a nearly straight stretch
	private static final void spawnCar(boolean reversed, int intensity) {
		int slot;
		if ((slot = findFreeSlot()) < 0) {
			return;
		}
		// The distance ahead starts at 16836 and adds a random spread that narrows as intensity
		// rises. For intensity 0 the modulus is (255 * 11224 >> 8) + 1 = 11181, so the distance is
		// 16836..28016; for intensity 255 it is 1, so exactly 16836.
		int segDist = 16836 + (nextRandom() >>> 1) % (((255 - intensity) * 11224 >> 8) + 1);
		int mapIdx = cameraPos + segDist >> 8 & 0x1ff;
		int curve;
		// If the curve at the spawn point is outside -10..10, the slot stays free and nothing
		// spawns this time.
		if ((curve = curveTable[mapIdx] >> 6) < -10 || curve > 10) {
			return;
		}
		angleOffsets[slot] = segDist;
		slotState[slot] = 1;
		carReversed[slot] = reversed;
		carGrip[slot] = 5000;
		if (reversed) {
			carMass[slot] = -480;
			// Reversed cars start offset 4096 to the left of the random lateral value and forward
			// cars 4096 to the right.
			carX[slot] = nextRandom() % 4096 - 4096;
		} else {
			carMass[slot] = 1120;
			carX[slot] = nextRandom() % 4096 + 4096;
		}
	}

	private static final int findFreeSlot() {
		// Returns the first slot with state 0, or -1 when all 16 are taken.
		for (int i = 0; i < 16; ++i) {
			if (slotState[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	private static final void resetDrawIndex() {
		drawIndex = 0;
	}

	private static final void drawCars(Graphics graphics, int widthFactor, int centerX, int centerY, int heading, int nearSeg, int farSeg) {
		int idx;
		// Because the order runs farthest first, cars deeper than nearSeg are skipped. The loop
		// stops at the first car shallower than farSeg and keeps it in drawIndex, so the next
		// call, with a nearer band, starts there.
		for (idx = drawIndex; idx < 16; ++idx) {
			byte carSlot = channelWaveforms[idx];
			byte carState = slotState[carSlot];
			isActive = false;
			if (carState == 0 || carState == 2) continue;
			if (carState == 1 && carReversed[carSlot]) {
				isActive = true;
			}
			depth = angleOffsets[carSlot];
			if (depth > nearSeg) continue;
			if (depth < farSeg) break;
			screenX = centerX + (carX[carSlot] * widthFactor >> 16);
			screenY = centerY;
			spriteType = enemyXs[slotState[carSlot]];
			// Example with segmentSize 8 (stepSize 1403) and depth 5000: baseIndex = 39992 / 11224
			// = 3 and subStep = 1403 - (4999 - 4209) = 613. A smaller depth within the row pushes
			// subStep toward stepSize, and so toward the End values.
			baseIndex = segmentSize * (depth - 1) / 11224;
			// Seven glyph sets per sprite type, picked by depth bucket 0..6; reversed cars use the
			// next group of seven.
			int glyphIndex = 7 * (spriteType + (carReversed[carSlot] ? 1 : 0)) + 7 * (depth - 1) / 11224;
			subStep = stepSize - (depth - 1 - baseIndex * stepSize);
			stripCount = 3;
			int extraOffset = 0;
			if (spriteType == playerRow && carReversed[carSlot]) {
				extraOffset = 4;
			}
			int pivotRow = baseIndex + 2 * segmentSize;
			// Twice the first part's width in layer 2 serves as the car's half-width for culling
			// against the 352-pixel-wide screen. A type with imageIndex -1 has no loaded sheet and
			// is not drawn.
			int halfWidth = ((widthStart[pivotRow][0] & 0xFF) + subStep * ((widthEnd[pivotRow][0] & 0xFF) - (widthStart[pivotRow][0] & 0xFF)) / stepSize) << 1;
			if (screenX - halfWidth < 352 && screenX + halfWidth > 0 && (imageIndex[spriteType]) >= 0) {
				backgroundImage = sprites[imageIndex[spriteType]];
				tilt = heading;
				// Tilt is heading plus velocity scaled to ±90, then doubled. Example: heading 10
				// and velocity at half its maximum give (10 + 45) * 2 = 110, clamped below to 90.
				tilt += carVelocity[carSlot] * 90 / carMaxVel[carSlot];
				tilt <<= 1;
				if (depth < 5612) {
					// Cars nearer than half the depth span also turn by their lateral distance
					// from the player, fading to nothing at depth 11224.
					int curveShift = 90 * (11224 - depth) * (carX[carSlot] - carX[playerSlot]) / 11224 >> 12;
					tilt += curveShift;
				}
				if (carReversed[carSlot]) {
					tilt *= (-1);
				}
				if (tilt < -90) {
					tilt = -90;
				} else if (tilt > 90) {
					tilt = 90;
				}
				attachMode = 0;
				bumpOffset = 0;
				// Cleared per car so that the first layer drawn records edges in pixelBuffer and
				// the later layers join to them.
				pixelBuffer = null;
				if (Math.abs(tilt) > 35) {
					// Example at depth 1 and tilt 45: shiftX = 5 * 11224 * 45 / 90 / 11224 = 2,
					// and screenX moves 5 against the tilt.
					shiftX = 5 * (11224 - (depth - 1)) * (90 - Math.abs(tilt)) / 90 / 11224;
					int curveShift = 10 * (11224 - (depth - 1)) * Math.abs(tilt) / 90 / 11224;
					screenX += tilt > 0 ? -curveShift : curveShift;
					int side;
					if ((side = tilt < 0 ? 0 : 1) == 0) {
						// Left turn: layer 0 is squeezed and recorded from its right edges, then
						// layers 4 and 3 (or 7 with extraOffset) attach to it. The glyphs are
						// blended from layer 1 points toward layer 0 points.
						drawSegmentLayer(graphics, (byte)side, side * segmentSize + baseIndex, tilt, true);
						drawSegmentLayer(graphics, (byte)4, 4 * segmentSize + baseIndex, 0, true);
						attachMode = 2;
						drawSegmentLayer(graphics, (byte)3, baseIndex + (3 + extraOffset) * segmentSize, 0, true);
						if (spriteType != opponentSpriteType) {
							drawSpriteGroup(graphics, digitGlyphs[glyphIndex], 1 * segmentSize + baseIndex, 0 * segmentSize + baseIndex, Math.abs(tilt));
						}
					} else {
						// Right turn mirrors this with layers 1, 5 and 2 (or 6), attaching at left
						// edges, with glyphs blended toward layer 2.
						drawSegmentLayer(graphics, (byte)side, side * segmentSize + baseIndex, tilt, false);
						drawSegmentLayer(graphics, (byte)5, 5 * segmentSize + baseIndex, 0, false);
						attachMode = 1;
						drawSegmentLayer(graphics, (byte)2, baseIndex + (2 + extraOffset) * segmentSize, 0, false);
						if (spriteType != opponentSpriteType) {
							drawSpriteGroup(graphics, digitGlyphs[glyphIndex], 1 * segmentSize + baseIndex, 2 * segmentSize + baseIndex, Math.abs(tilt));
						}
					}
				} else {
					drawSegmentLayer(graphics, (byte)2, baseIndex + 2 * segmentSize, 0, true);
					drawSegmentLayer(graphics, (byte)3, baseIndex + 3 * segmentSize, 0, true);
					if (spriteType != opponentSpriteType) {
						drawSpriteGroup(graphics, digitGlyphs[glyphIndex], 1 * segmentSize + baseIndex, -1, 0);
					}
				}
				// Restores the full 352x416 clip that the part drawing narrowed.
				graphics.setClip(0, 0, 352, 416);
			}
		}
		drawIndex = idx;
	}

	private static void drawSpriteGroup(Graphics graphics, short[] ss, int seg, int blendSeg, int blend) {
		int x;
		int y;
		// The blend is raised by 15 and capped at 90. Example: tilt 40 blends 55/90 of the way
		// toward blendSeg's x, and tilt 80 or more moves all the way. y is never blended.
		if (blend > 0) {
			blend += 15;
			if (blend > 90) {
				blend = 90;
			}
		}
		if (ss.length == 2) {
			// A two-glyph set reads its points three layers further on in the point tables.
			seg += 3 * segmentSize;
		}
		graphics.setClip(0, 0, 352, 416);
		int k = 0;
		while (k < ss.length) {
			x = spriteX0[seg][k] + subStep * (spriteX1[seg][k] - spriteX0[seg][k]) / stepSize;
			y = spriteY0[seg][k] + subStep * (spriteY1[seg][k] - spriteY0[seg][k]) / stepSize;
			if (blendSeg > -1) {
				x += (spriteX0[blendSeg][k] + subStep * (spriteX1[blendSeg][k] - spriteX0[blendSeg][k]) / stepSize - x) * blend / 90;
			}
			Sprites.draw(screenX + x, screenY + y, ss[k], graphics);
			++k;
		}
	}

	private static void drawSegmentLayer(Graphics graphics, byte layer, int seg, int tiltVal, boolean fromLeft) {
		lastBottom = -1;
		if (drawOffsetXEnd == null) {
			return;
		}
		// Rows with a part count of 0 are stored as null by readSegmentLayers, so such a layer
		// draws nothing.
		if (drawOffsetXEnd[seg] == null) {
			return;
		}
		int width = 0;
		int anchorX = 0;
		if (drawOffsetXEnd[seg].length == 0) {
			return;
		}
		if (pixelBuffer == null) {
			firstFrame = true;
			pixelBuffer = new int[drawOffsetXEnd[seg].length];
		}
		for (int k = 0; k < drawOffsetXEnd[seg].length; ++k) {
			int flip = 0;
			int frameSel = seg;
			// Only the first part of an attached layer can use the two extra rows after the eight
			// layers, and only for non-playerRow types in the nearest row. That part also gets a
			// flip shift. Example: tilt 90 at depth 1 gives (-360 * 11223 / 11224) / 90 = -359 /
			// 90 = -3.
			if (k == 0 && stripCount > 1 && attachMode != 0) {
				if (spriteType != playerRow && baseIndex == 0) {
					if (attachMode == 2) {
						frameSel = leftSpriteIndex;
					} else {
						frameSel = rightSpriteIndex;
					}
				}
				flip = -tilt * 4 * (11224 - depth) / 11224 / 90;
			}
			int offsetX = (drawOffsetXStart[frameSel][k] & 0xFF) + subStep * ((drawOffsetXEnd[frameSel][k] & 0xFF) - (drawOffsetXStart[frameSel][k] & 0xFF)) / stepSize;
			int offsetY = (drawOffsetYStart[frameSel][k] & 0xFF) + subStep * ((drawOffsetYEnd[frameSel][k] & 0xFF) - (drawOffsetYStart[frameSel][k] & 0xFF)) / stepSize;
			width = (widthStart[frameSel][k] & 0xFF) + subStep * ((widthEnd[frameSel][k] & 0xFF) - (widthStart[frameSel][k] & 0xFF)) / stepSize;
			int height = (heightStart[frameSel][k] & 0xFF) + subStep * ((heightEnd[frameSel][k] & 0xFF) - (heightStart[frameSel][k] & 0xFF)) / stepSize;
			anchorX = anchorXStart[frameSel][k] + subStep * (anchorXEnd[frameSel][k] - anchorXStart[frameSel][k]) / stepSize;
			int anchorY = anchorYStart[frameSel][k] + subStep * (anchorYEnd[frameSel][k] - anchorYStart[frameSel][k]) / stepSize;
			if (firstFrame) {
				// First layer of the car: remember each part's right edge when building from the
				// left, or its left edge otherwise.
				if (fromLeft) {
					pixelBuffer[k] = screenX - anchorX + width;
				} else {
					pixelBuffer[k] = screenX - anchorX;
				}
			} else if (fromLeft) {
				// Moves this part's left edge onto the stored right edge by growing the width and
				// the anchor by the same delta. offsetX shifts back so the sheet pixels do not
				// slide, apart from bumpOffset.
				int delta = screenX - anchorX - pixelBuffer[k];
				width += delta;
				anchorX += delta;
				pixelBuffer[k] = screenX - anchorX + width;
				offsetX -= delta - bumpOffset;
			} else {
				// Trims the width so the right end lands one pixel past the previous layer's left
				// edge: right' = stored + 1.
				width -= screenX - anchorX + width - pixelBuffer[k] - 1;
				pixelBuffer[k] = screenX - anchorX;
			}
			if (flip == 0 && attachMode != 0) {
				width += shiftX;
				if (attachMode == 2) {
					offsetX -= shiftX;
				} else {
					offsetX += shiftX;
				}
			}
			if (lastBottom > 0) {
				// Stretches each later part so its top meets the previous part's bottom, and moves
				// offsetY so the image rows stay aligned.
				int delta = screenY - anchorY - lastBottom;
				height += delta;
				anchorY += delta;
				offsetY -= delta;
			}
			if (tiltVal != 0) {
				// turned part: drawn as strips squeezed by the tilt
				int delta = screenX - anchorX;
				int drawY = screenY - anchorY;
				byte endWidth = widthEnd[seg][k];
				int scaled = width * Math.abs(tiltVal) / 90;
				int srcStep;
				// The source advances endWidth / stripCount per strip while the screen advances
				// scaled / stripCount, both at least 1. Example: width 30 and tilt 45 give scaled
				// 15, srcStep 10 and dstStep 5, so each 5-pixel strip shows the next 10 source
				// columns.
				if ((srcStep = endWidth / stripCount) < 1) {
					srcStep = 1;
				}
				int clipLeft = delta;
				int srcLeft = screenX - anchorX;
				int dstStep;
				if ((dstStep = scaled / stripCount) < 1) {
					dstStep = 1;
				}
				if (tiltVal < 0) {
					// For a negative tilt the squeezed part is right-aligned within the unsqueezed
					// width, and the source start is moved to match.
					clipLeft += width - width * Math.abs(tiltVal) / 90;
					int tmp = screenX - anchorX + (endWidth - scaled);
					srcLeft = tmp - (srcStep - dstStep);
				}
				int clipRight = clipLeft + scaled;
				int tileIdx = 1;
				// Draws stripCount - 1 strips of dstStep here; the last strip below takes the
				// remainder up to clipRight.
				while (tileIdx < stripCount) {
					++tileIdx;
					graphics.setClip(clipLeft, drawY, dstStep, height);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					graphics.drawImage(backgroundImage, srcLeft - offsetX, drawY - offsetY, 20);
					if (isSoundEnabled) {
						graphics.setClip(0, 0, 352, 416);
						graphics.setColor(0xFF0000);
						graphics.drawRect(clipLeft, drawY, dstStep - 1, height - 1);
					}
					clipLeft += dstStep;
					srcLeft -= srcStep - dstStep;
				}
				graphics.setClip(clipLeft, drawY, clipRight - clipLeft, height);
				graphics.drawImage(backgroundImage, srcLeft - offsetX, drawY - offsetY, 20);
				if (isSoundEnabled) {
					graphics.setClip(0, 0, 352, 416);
					graphics.setColor(0xFF0000);
					graphics.drawRect(clipLeft, drawY, clipRight - clipLeft - 1, height - 1);
				}
			} else {
				int delta = screenX - anchorX;
				int drawY = screenY - anchorY;
				int clipX = delta;
				if (flip != 0) {
					delta -= flip;
					// A negative flip moves the image right and trims the clip from the left; a
					// positive flip moves it left and trims the width from the right.
					if (flip < 0) {
						clipX -= flip;
						width += flip;
					} else {
						width -= flip;
					}
				}
				graphics.setClip(clipX, drawY, width, height);
				graphics.drawImage(backgroundImage, delta - offsetX + (attachMode == 2 ? bumpOffset : 0), drawY - offsetY, 20);
				if (isSoundEnabled) {
					graphics.setClip(0, 0, 352, 416);
					graphics.setColor(0xFF0000);
					graphics.drawRect(clipX, drawY, width - 1, height - 1);
				}
			}
			lastBottom = screenY - anchorY + height;
		}
		if (firstFrame) {
			firstFrame = false;
		}
		// Layer 4's last part leaves anchorX - width and layer 5 leaves -width in bumpOffset for
		// the layer attached next.
		if (layer == 4) {
			bumpOffset = anchorX - width;
			return;
		}
		if (layer == 5) {
			bumpOffset = -width;
		}
	}

	public static void clearSpriteMap() {
	    // With -1 everywhere, drawCars treats every type as having no sheet until loadLevel fills
	    // the maps again.
	    for (int i = 0; i < enemyXs.length; i++) {
	        enemyXs[i] = enemyYs[i] = -1;
	    }
	    for (int i = 0; i < imageIndex.length; i++) {
	        imageIndex[i] = (byte) -1;
	    }
	}

	private static final void initTrack() {
		frameWrapped = false;
		checkpointDist = -1;
		frameIndex = 0;
		frameTime = 0;
		int offset = 0;
		int index = 0;
		int pass = 0;
		// Decodes the first three frame triples; each triple's first byte is a length that moves
		// the running offset.
		while (pass < 3) {
			decodeFrame(offset, index);
			offset += frameTable2[index];
			index += 3;
			++pass;
		}
		if (cursorIndex == 2 && chosenSlots[0] > -1) {
			int total = 0;
			int i = 0;
			while (i < frameTable2.length) {
				total += frameTable2[i];
				i += 3;
			}
			// Twice the sum of all triple lengths minus the lengths of the last two triples.
			// Example: lengths 10, 20, 30 and 40 give 200 - 40 - 30 = 130.
			playerSpeed = total * 2 - frameTable2[frameTable2.length - 3] - frameTable2[frameTable2.length - 6];
		}
		int i = 0;
		// Fills all 512 carIds entries with fresh random values.
		while (i < 512) {
			carIds[i] = nextRandom();
			++i;
		}
	}

	public static void loadLevel() {
		if (levelIndex2 >= AppMain.levelIds.length || state != 1) {
			return;
		}
		loadedCount = 0;
		boolean[] zs = new boolean[keyCodeTable.length];
		byte idx;
		boolean[] zs1 = zs;
		int i = 0;
		while (i < zs1.length) {
			zs1[i] = false;
			++i;
		}
		for (idx = 0; idx < courseIds[levelIndex2]; ++idx) {
			byte value;
			// Course records are four bytes long, starting at byte 3. A type that is negative or
			// past keyCodeTable is skipped; a valid one is mapped to slot state 3 + idx.
			if ((value = courseData[levelIndex2][3 + (idx << 2)]) <= -1 || value >= zs1.length) continue;
			enemyXs[3 + idx] = value;
			zs1[value] = true;
		}
		if (enabledFlags[levelIndex2]) {
			// Slot state 1, the state spawnCar sets, draws with playerRow's sheet when the level
			// enables it.
			enemyXs[1] = playerRow;
			zs1[playerRow] = true;
		}
		if (cursorIndex == 2 && chosenSlots[0] > -1) {
			enemyXs[7] = opponentSpriteType;
			zs1[opponentSpriteType] = true;
		}
		if (levelIndex2 >= 8) {
			enemyXs[8] = extraSpriteType;
			zs1[extraSpriteType] = true;
		}
		for (idx = 0; idx < zs1.length; ++idx) {
			if (!zs1[idx]) continue;
			++loadedCount;
		}
		// The array is sized to the exact number of distinct types needed; imageIndex maps each
		// type to its position.
		sprites = new Image[loadedCount];
		byte spriteIdx = 0;
		for (int i2 = 0; i2 < zs1.length; ++i2) {
			if (!zs1[i2]) continue;
			byte[] bytes;
			// The first two bytes of the type's resource form the image id in Sprites.images.
			int imageId = (bytes = (byte[])Sprites.load(keyCodeTable[i2]))[0] << 8 | bytes[1];
			sprites[spriteIdx] = Sprites.images[imageId];
			imageIndex[i2] = spriteIdx;
			++spriteIdx;
			Sprites.release(keyCodeTable[i2]);
		}
		loadTrackData();
		// The type resources are released while track data is read and loaded again afterwards.
		for (int i2 = 0; i2 < zs1.length; ++i2) {
			if (!zs1[i2]) continue;
			Sprites.load(keyCodeTable[i2]);
		}
	}

	private static void loadTrackData() {
		Sprites.load(1);
		byte[] bs = (byte[])Sprites.get(1);
		int offset = 0;
		++offset;
		// Example: a first byte of 8 gives stepSize 1403 and 66 geometry rows, the last two being
		// leftSpriteIndex and rightSpriteIndex.
		segmentSize = (byte) (bs[0] & 0xFF);
		stepSize = 11224 / segmentSize;
		int count = 8 * segmentSize;
		count += 2;
		leftSpriteIndex = (short) (count - 2);
		rightSpriteIndex = (short) (count - 1);
		drawOffsetXEnd = new byte[count][];
		drawOffsetYEnd = new byte[count][];
		widthEnd = new byte[count][];
		heightEnd = new byte[count][];
		anchorXEnd = new byte[count][];
		anchorYEnd = new byte[count][];
		drawOffsetXStart = new byte[count][];
		drawOffsetYStart = new byte[count][];
		widthStart = new byte[count][];
		heightStart = new byte[count][];
		anchorXStart = new byte[count][];
		anchorYStart = new byte[count][];
		byte b = 0;
		while (b < 6) {
			// Resource 1 holds layers 0..5 and resource 2 holds layers 6 and 7. Resource 3 holds
			// the two extra rows and resources 4 and 5 hold the glyph points. Each resource is
			// read from byte 1.
			offset = readSegmentLayers(offset, bs, b * segmentSize, (b + 1) * segmentSize);
			++b;
		}
		Sprites.release(1);
		Sprites.load(2);
		byte[] bs1 = (byte[])Sprites.get(2);
		offset = 1;
		b = 6;
		while (b < 8) {
			offset = readSegmentLayers(offset, bs1, b * segmentSize, (b + 1) * segmentSize);
			++b;
		}
		Sprites.release(2);
		Sprites.load(3);
		byte[] bs2 = (byte[])Sprites.get(3);
		int sprStart;
		int sprEnd = (sprStart = 8 * segmentSize) + 2;
		readSegmentLayers(1, bs2, sprStart, sprEnd);
		Sprites.release(3);
		Sprites.load(4);
		byte[] bs3 = (byte[])Sprites.get(4);
		int spriteCount;
		spriteX1 = new byte[spriteCount = 6 * segmentSize][];
		spriteY1 = new byte[spriteCount][];
		spriteX0 = new byte[spriteCount][];
		spriteY0 = new byte[spriteCount][];
		readSpriteBlocks(0, 3 * segmentSize - 1, 1, bs3);
		Sprites.release(4);
		Sprites.load(5);
		byte[] bs4 = (byte[])Sprites.get(5);
		readSpriteBlocks(3 * segmentSize, spriteCount - 1, 1, bs4);
		Sprites.release(5);
	}

	/**
	 * Fills the point rows from i to i2 inclusive. Each row is a count byte, then four bytes per
	 * point in the order x1, y1, x0, y0. A count of 0 gives empty arrays, and the method returns
	 * the offset after the last row.
	 */
	private static int readSpriteBlocks(int i, int i2, int n, byte[] arrby) {
		int n2;
		int n3 = i;
		while (n3 <= i2) {
			n2 = arrby[n++] & 0xFF;
			spriteX1[n3] = new byte[n2];
			spriteY1[n3] = new byte[n2];
			spriteX0[n3] = new byte[n2];
			spriteY0[n3] = new byte[n2];

			for (int j = 0; j < n2; j++) {
				spriteX1[n3][j] = arrby[n++];
				spriteY1[n3][j] = arrby[n++];
				spriteX0[n3][j] = arrby[n++];
				spriteY0[n3][j] = arrby[n++];
			}
			++n3;
		}
		return n;
	}

	/**
	 * Fills rows i2 up to but not including i3. Each row is a count byte, then twelve bytes per
	 * part. Returns the next offset so that calls can chain through one resource.
	 */
	private static int readSegmentLayers(int offset, byte[] arrby, int i2, int i3) {
		int n;

		for (int n2 = i2; n2 < i3; n2++) {

			if ((n = arrby[offset++] & 0xFF) == 0) {
				drawOffsetXEnd[n2] = null;
				drawOffsetYEnd[n2] = null;
				widthEnd[n2] = null;
				heightEnd[n2] = null;
				anchorXEnd[n2] = null;
				anchorYEnd[n2] = null;
				drawOffsetXStart[n2] = null;
				drawOffsetYStart[n2] = null;
				widthStart[n2] = null;
				heightStart[n2] = null;
				anchorXStart[n2] = null;
				anchorYStart[n2] = null;
			} else {
				drawOffsetXEnd[n2] = new byte[n];
				drawOffsetYEnd[n2] = new byte[n];
				widthEnd[n2] = new byte[n];
				heightEnd[n2] = new byte[n];
				anchorXEnd[n2] = new byte[n];
				anchorYEnd[n2] = new byte[n];
				drawOffsetXStart[n2] = new byte[n];
				drawOffsetYStart[n2] = new byte[n];
				widthStart[n2] = new byte[n];
				heightStart[n2] = new byte[n];
				anchorXStart[n2] = new byte[n];
				anchorYStart[n2] = new byte[n];

				for (int n4 = 0; n4 < n; n4++) {
					drawOffsetXEnd[n2][n4] = arrby[offset++];
					drawOffsetYEnd[n2][n4] = arrby[offset++];
					widthEnd[n2][n4] = arrby[offset++];
					heightEnd[n2][n4] = arrby[offset++];
					anchorXEnd[n2][n4] = arrby[offset++];
					anchorYEnd[n2][n4] = arrby[offset++];
					drawOffsetXStart[n2][n4] = arrby[offset++];
					drawOffsetYStart[n2][n4] = arrby[offset++];
					widthStart[n2][n4] = arrby[offset++];
					heightStart[n2][n4] = arrby[offset++];
					anchorXStart[n2][n4] = arrby[offset++];
					anchorYStart[n2][n4] = arrby[offset++];
				}
			}

		}
		return offset;
	}

	// sorts the draw order by depth, farthest first
	private static final void sortByDepth(int lo, int hi) {
		// Ranges run from lo up to but not including hi, and fewer than two entries need no
		// sorting. Entries at least as deep as the pivot gather on the left, the pivot is swapped
		// into place, and each side is sorted.
		if (hi > lo + 1) {
			int pivot = angleOffsets[channelWaveforms[lo]];
			int left = lo + 1;
			int right = hi;
			while (left < right) {
				if (angleOffsets[channelWaveforms[left]] >= pivot) {
					++left;
					continue;
				}
				--right;
				swapSlots(left, right);
			}
			--left;
			swapSlots(left, lo);
			sortByDepth(lo, left);
			sortByDepth(right, hi);
		}
	}

	private static final void swapSlots(int a, int b) {
		byte tmp = channelWaveforms[a];
		channelWaveforms[a] = channelWaveforms[b];
		channelWaveforms[b] = tmp;
	}

	// copies the triples of a chunk, reversed when not driving forward
	public static void loadTrackChunk(int index) {
		Sprites.load(index);
		byte[] bs;
		int i2;
		// frameTable2 is as long as the whole resource; bytes past the last complete triple stay
		// 0.
		frameTable2 = new byte[(bs = (byte[])Sprites.get(index)).length];
		int chunk = 0;
		while (chunk < bs.length / 3) {
			int pos = i2 = chunk * 3;
			if (forward) {
				frameTable2[pos] = bs[pos];
				frameTable2[i2 + 1] = bs[i2 + 1];
				frameTable2[i2 + 2] = bs[i2 + 2];
			} else {
				// Example with 9 bytes: triple 0 lands at 6 and triple 2 at 0, each keeping its
				// inner byte order.
				int rev = bs.length - 3 - pos;
				frameTable2[rev] = bs[pos];
				frameTable2[rev + 1] = bs[i2 + 1];
				frameTable2[rev + 2] = bs[i2 + 2];
			}
			++chunk;
		}
		Sprites.release(index);
	}
}
