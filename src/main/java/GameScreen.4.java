/*
 * Runs a pseudo-3D racing screen: each frame the physics step turns key bits and elapsed
 * milliseconds into throttle, speed, steering and a lateral position on a looping 512-segment
 * track, then settles wall contact, surface grip, race end, overtake messages and HUD flags. The
 * road projection reads the trackPos and shakenPos left by that step and fills 124 per-row arrays
 * for painting. All state is held in static fields, and positions use 8 fractional bits, so a
 * value shifted right by 8 gives whole track rows or pixels. renderScene picks a painter from the
 * shared state byte.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    public static final int SCREEN_ID;
    public static byte state;
    public static byte subState;
    public static byte selection;
    public static byte cursorIndex;
    public static boolean running;
    public static boolean repaintNeeded;
    public static int keyState;
    private static int animTick2;
    private static int frameTick;
    private static int[] curves;
    private static int[] roadLeft;
    private static int[] roadRight;
    private static int[] segmentZ;
    private static int[] stripeWidth;
    private static int[] rowWidth;
    private static short[] rowCurve;
    private static short[] rowY;
    private static short[] segmentHeights;
    private static byte[] rowShade;
    private static boolean shadesReady;
    private static int zAccel;
    private static int nearWidth;
    private static int widthStep;
    private static int[] trackLayout;
    private static int[] trackScenery;
    private static int[] segmentFlags;
    private static int skyScroll;
    private static int skyOffset;
    /**
     * Track distance with 8 fractional bits; (trackPos >> 8) & 0x1ff selects one of the 512
     * entries in curves, segmentHeights and segmentFlags, so the track repeats.
     */
    private static int trackPos;
    private static int lastTrackPos;
    public static int raceResult;
    private static int lateralPos;
    private static int shakenPos;
    private static int speed;
    private static int throttle;
    private static int maxThrottle;
    /**
     * Bit set built each frame from leftWallBit and rightWallBit; steering input towards a side
     * whose bit is set is ignored on the next frame.
     */
    private static int wallContact;
    private static int rightWallBit;
    private static int leftWallBit;
    private static int shake;
    private static int topSpeed;
    private static int lastSpeed;
    private static int corneringForce;
    private static int steer;
    private static int maxSteer;
    private static boolean autoDrive;
    private static int raceTime;
    public static int[] bestTimes;
    private static boolean sliding;
    private static int slideState;
    private static int tickPeriod;
    private static int carType;
    private static int boostTimer;
    private static int flashTimer;
    private static int warnTimer;
    private static int hudDelay;
    private static int hudLevel;
    private static int hudFlags;
    private static int finishTimer;
    private static int gamePaused;
    private static int countdown2;
    private static int activeMask;
    private static boolean hitLeft;
    private static boolean hitRight;
    private static int stallTime;
    private static final int[] digitDivisors;
    private static byte[] curveDeltas;
    private static byte[] racerTypes;
    private static int[] racerGaps;
    private static boolean[] wasBehind;
    private static int racerCount;
    private static int targetRacer;
    private static int[] carWidths;
    private static int finishPos;
    public static int trackIndex;
    private static int raceMode;
    public static short[] overtakeLines;
    public static short[] overtakenLines;
    private static byte[][] messageVoices;
    private static int[] finishTimes;
    private static byte overlayMode;
    private static int cloudOffset;
    private static int hillOffset;
    private static int hillWidth;
    public static int hudDirty;
    private static int animationFrame;
    private static byte[] particleKinds;
    private static byte[] particleSlots;
    private static int particleCount;

    /**
     * Advances the race by dt milliseconds. While gamePaused is positive only animTick2,
     * animationFrame and the sky scroll move, so paused frames cost no race time.
     */
    private static final void updatePhysics(int dt) {
        animTick2 += dt;
        if (animationFrame > 0) {
            animationFrame -= dt;
        }
        skyOffset -= dt * skyScroll;
        // Keeps the sky offset in one period: for example -262200 becomes 262088.
        if (skyOffset < -262144) {
            skyOffset += 524288;
        }
        if (gamePaused > 0) {
            gamePaused -= dt;
            return;
        }
        if (countdown2 > 0) {
            countdown2 -= dt;
        }
        if (raceMode == 1 && cursorIndex != 2) {
            finishTimer += dt;
        }
        if (!autoDrive) {
            raceTime += dt;
        }
        if (boostTimer > 0) {
            boostTimer -= dt;
        }
        if (flashTimer > 0) {
            flashTimer -= dt;
        }
        if (warnTimer > 0) {
            warnTimer -= dt;
        }
        if (hudDelay > 0) {
            hudDelay -= dt;
        }
        if (stallTime >= 15000) {
            autoDrive = true;
        }
        // After finishTimer reaches 5000 in race mode 1, the sign of racerGaps[0] decides the
        // result; a negative gap gives result 0, a time just after raceTime and a best-time check.
        if (finishTimer >= 5000 && !autoDrive) {
            if (racerGaps[0] < 0) {
                raceResult = 0;
                finishTimes[0] = raceTime + 10;
                if (bestTimes[trackIndex] == 0 || bestTimes[trackIndex] > raceTime) {
                    bestTimes[trackIndex] = raceTime;
                }
            } else {
                raceResult = 1;
                finishTimes[0] = raceTime - 10;
            }
            autoDrive = true;
        }
        if (autoDrive && speed == 0) {
            // give every racer that has not finished yet a time after the latest one
            int latest = raceTime;
            // Finds the latest finish time so far, so the times added below come strictly after it
            // and after each other.
            for (int racer = 0; racer < racerCount; racer++) {
                if (latest < finishTimes[racer]) {
                    latest = finishTimes[racer];
                }
            }
            for (int racer = 0; racer < racerCount; racer++) {
                if (finishTimes[racer] == 0) {
                    finishTimes[racer] = latest + (nextRandom() & 0xfff) + 123;
                    latest = finishTimes[racer];
                }
            }
            setState((byte) 5, false, false);
        }
        // Slows the tick from 200 ms at speed 0 to 100 ms at speed 256; tick is 1 on frames where
        // animTick2 crosses a multiple of the period, e.g. 190 to 210 with a period of 200.
        tickPeriod = 200 - (speed * 100 >> 8);
        int tick = 0;
        if ((animTick2 - dt) / tickPeriod != animTick2 / tickPeriod) {
            tick = 1;
        }
        if (tick == 1 && countdown2 > 0) {
            drawWaves(activeMask);
        }
        if (tick == 1 && boostTimer > 0) {
            drawGuardrails(false);
        }
        if ((keyState & 2) == 0 && !autoDrive) {
            if (slideState == 0) {
                // Acceleration per frame is dt << 8 times 4 below velocity 50 or during boost,
                // times 2 otherwise, and halved while a steer key is held; dt 20 gives 20480 or
                // 10240.
                int step = dt << 8;
                int current;
                int accel;
                if ((current = speed * topSpeed >> 8) < 50) {
                    accel = step << 2;
                } else if (boostTimer > 0) {
                    accel = step << 2;
                } else {
                    accel = step << 1;
                }
                if ((keyState & 4) != 0 || (keyState & 8) != 0) {
                    accel >>= 1;
                }
                throttle += accel;
                if (throttle > maxThrottle) {
                    throttle = maxThrottle;
                }
            }
        } else {
            // Braking removes 50 speed units per second of topSpeed scale. The integer division
            // comes first, so a topSpeed above maxThrottle gives zero braking.
            int brake = maxThrottle / topSpeed * 50 * dt / 1000;
            if (tick == 1 && speed > 128) {
                drawGuardrails(false);
            }
            throttle -= brake;
            if (throttle < 0) {
                throttle = 0;
            }
        }
        // Normalises throttle to a 0..256 scale; boost then adds a fifth, so 200 becomes 240.
        speed = throttle / (maxThrottle >> 8);
        if (boostTimer > 0) {
            speed += speed / 5;
        }
        int velocity = speed * topSpeed >> 8;
        // Dropping below velocity 100 clears every live kind-5 particle, while boosting at 100 or
        // above emits 64 on the first such frame and (velocity - 100) / 4 + 1 after, e.g. 11 at
        // velocity 140.
        if (lastSpeed >= 100 && velocity < 100) {
            for (int n = 0; n < particleCount; n++) {
                int slot = particleSlots[n] & 0xff;
                if (particleKinds[slot] == 5) {
                    particleKinds[slot] = 0;
                }
            }
        } else if (velocity >= 100 && boostTimer > 0) {
            int sparks = 64;
            if (lastSpeed >= 100) {
                sparks = (velocity - 100 >> 2) + 1;
            }
            for (int n = 0; n < sparks; n++) {
                spawnParticle((byte) 5, nextRandom() % 2047, -(nextRandom() & 0x7ff), nextRandom() % 2806 + 2806, -1000, 0);
            }
        }
        lastSpeed = velocity;
        int steerDelta = 0;
        if (!autoDrive) {
            int input = 0;
            if (slideState == 0) {
                if ((keyState & 4) != 0) {
                    if ((wallContact & leftWallBit) == 0) {
                        input = -dt;
                    }
                } else if ((keyState & 8) != 0 && (wallContact & rightWallBit) == 0) {
                    input = dt;
                }
                if (input == 0) {
                    // steering returns to the centre when no key is held
                    if (steer > 0) {
                        steer -= dt << 1;
                        if (steer < 0) {
                            steer = 0;
                        }
                    } else if (steer < 0) {
                        steer += dt << 1;
                        if (steer > 0) {
                            steer = 0;
                        }
                    }
                } else {
                    steer += input;
                    if (steer < -maxSteer) {
                        steer = -maxSteer;
                    }
                    if (steer > maxSteer) {
                        steer = maxSteer;
                    }
                }
            }
            // Lateral movement from steering scales with lock and speed: full lock, dt 20 and
            // speed 256 give 64 * 20 = 1280, that is 5 pixels.
            steerDelta = steer * 64 * dt / maxSteer * speed >> 8;
        }
        // The negated curve of the current segment, in whole units, pushes the car outward; bends
        // within ±6 give no drift.
        int slope = -curves[trackPos >> 8 & 0x1ff] >> 8;
        int drift = 0;
        if (slope < -6 && slideState != 4 || slope > 6 && slideState != 3) {
            drift = dt * slope * velocity * corneringForce >> 5 >> 5;
        }
        // In slide states 4 and 3 a bend of the matching sign blocks all lateral movement for the
        // frame, steering included, not only drift.
        if ((slope >= -6 || slideState != 4) && (slope <= 6 || slideState != 3)) {
            lateralPos += steerDelta + drift;
        }
        shakenPos = lateralPos;
        // Shake never falls below four times velocity, so the random offset in shakenPos grows
        // with speed and only decays once the car slows.
        int shakeLimit = velocity << 2;
        if (shake < shakeLimit) {
            shake = shakeLimit;
        }
        if (shake > 0) {
            shakenPos += nextRandom() % shake;
            shake -= dt;
        }
        // Forward distance this frame: dt 20 at velocity 200 gives 64000 >> 8 = 250, just under
        // one row of 256.
        int advance = dt * velocity * 16 / 1 >> 8;
        if (velocity < 100) {
            sliding = false;
            slideState = 0;
            setComboState((byte) 0);
        }
        if (tick == 1 && slideState != 0) {
            drawGuardrails(true);
        }
        updateParticles(dt, dt * velocity * 16 / 1 >> 8);
        // wasBehind records each racer's gap sign before the cars move, so a sign change after
        // updateCars marks an overtake in either direction.
        int ahead = segmentZ[0] - trackPos;
        for (int racer = 0; racer < racerCount; racer++) {
            if (racerGaps[racer] < 0) {
                wasBehind[racer] = true;
            } else {
                wasBehind[racer] = false;
            }
        }
        if (ahead > 0) {
            int chunk;
            // Racer movement is stepped in slices of at most 15 ms, e.g. dt 40 runs as 15, 15 and
            // 10, keeping each step small on slow frames.
            for (int remaining = dt; remaining > 0; remaining -= chunk) {
                chunk = 15;
                if (remaining < 15) {
                    chunk = remaining;
                }
                updateCars(chunk, chunk * velocity * 16 / 1 >> 8);
            }
            sortByDepth(0, 16);
        }
        if (animationFrame <= 0) {
            for (int racer = 0; racer < racerCount; racer++) {
                // A crossing shows a message with chance 17 in 64 and only while no other message
                // runs; racer types 4 and 5 use voice slots 1 and 2, all others slot 0.
                if ((!wasBehind[racer] && racerGaps[racer] < 0 || wasBehind[racer] && racerGaps[racer] >= 0) && (nextRandom() & 0x3f) <= 16) {
                    animationFrame = 2000;
                    enqueue(wasBehind[racer] ? (int) overtakeLines[(nextRandom() & 0xff) % overtakeLines.length] : (int) overtakenLines[(nextRandom() & 0xff) % overtakenLines.length],
                            messageVoices[trackIndex][racerTypes[racer] != 4 && racerTypes[racer] != 5 ? 0 : racerTypes[racer] - 3]);
                    showNextMessage();
                    break;
                }
            }
        }
        trackPos += advance;
        // The car spans center ± carWidth / 32 pixels; both edges are tested against the segment
        // under the new position.
        int carWidth = carWidths[carType];
        int center;
        int right = (center = lateralPos >> 8) + (carWidth >> 5);
        int left = center - (carWidth >> 5);
        // collidesAt only ever sets hitLeft and hitRight, so they and wallContact must be cleared
        // before the two tests.
        wallContact = 0;
        hitLeft = false;
        hitRight = false;
        if (collidesAt(left, trackPos >> 8)) {
            wallContact |= leftWallBit;
        }
        if (collidesAt(right, trackPos >> 8)) {
            wallContact |= rightWallBit;
        }
        int segment = trackPos >> 8 & 0x1ff;
        int flags = segmentFlags[segment];
        int halfWidth = carWidth >> 5;
        // A hard hit snaps the car back inside the road edge, at ±128 on narrowed segments and
        // ±256 otherwise, less half the car width.
        if ((flags & 0x400000) != 0) {
            if (hitLeft) {
                lateralPos = -128 + halfWidth << 8;
            } else if (hitRight) {
                lateralPos = 128 - halfWidth << 8;
            }
        } else if (hitLeft) {
            lateralPos = -256 + halfWidth << 8;
        } else if (hitRight) {
            lateralPos = 256 - halfWidth << 8;
        }
        updateCarPosition();
        if (left < -320) {
            wallContact |= leftWallBit;
        } else if (right > 320) {
            wallContact |= rightWallBit;
        }
        // The worse grip of the two edges caps throttle; grip 128 halves the cap, and any excess
        // is bled at dt << 9 per frame rather than cut at once.
        int grip = surfaceGrip(flags, left);
        int gripRight;
        if ((gripRight = surfaceGrip(flags, right)) < grip) {
            grip = gripRight;
        }
        int throttleCap = maxThrottle * grip >> 8;
        if (throttle > throttleCap) {
            throttle -= dt << 9;
        }
        // Minimum rebound is 3/8 of full lock: with maxSteer 800 it is 300.
        int rebound = maxSteer * 3 >> 3;
        // Contact on both sides pushes towards the centre by dt << 5 and fixes steering that way;
        // one side pushes by dt << 4.
        if (wallContact == (leftWallBit | rightWallBit)) {
            playBump(true);
            if (lateralPos < 0) {
                steer = rebound;
                lateralPos += dt << 5;
            } else {
                steer = -rebound;
                lateralPos -= dt << 5;
            }
        } else if (wallContact != 0) {
            playBump(false);
            if (wallContact == leftWallBit) {
                lateralPos += dt << 4;
            } else {
                lateralPos -= dt << 4;
            }
            if ((wallContact & leftWallBit) != 0 && steer < 0 || (wallContact & rightWallBit) != 0 && steer > 0) {
                // bounce the steering away from the wall
                int bounced;
                // Steering into the wall is reversed at two thirds strength but never less than
                // rebound: steer -300 with rebound 300 gives 200, raised to 300.
                if ((bounced = -(steer << 1) / 3) < 0 && bounced > -rebound) {
                    steer = -rebound;
                } else if (bounced > 0 && bounced < rebound) {
                    steer = rebound;
                } else {
                    steer = bounced;
                }
            }
        }
        checkTrackEvents(trackPos >> 8);
        // A negative finishPos turns this finish check off; otherwise passing its row ends player
        // control and records a best time.
        if (finishPos >= 0 && trackPos >> 8 > finishPos) {
            autoDrive = true;
            if (bestTimes[trackIndex] == 0 || bestTimes[trackIndex] > raceTime) {
                bestTimes[trackIndex] = raceTime;
            }
        }
        int previousHud = hudFlags;
        hudFlags = 0;
        // HUD bit 1 needs hudLevel above zero, an expired hudDelay, and either no target racer or
        // an expired warning with the target gap at 11224 or more, or at zero or below.
        if (hudLevel > 0 && hudDelay <= 0 && (targetRacer == -1 || warnTimer <= 0 && (racerGaps[targetRacer] >= 11224 || racerGaps[targetRacer] <= 0))) {
            hudFlags |= 1;
            if (raceMode != 1) {
                if (trackIndex >= 4) {
                    hudFlags |= 2;
                }
                if (trackIndex >= 8) {
                    hudFlags |= 4;
                }
            }
        }
        // hudDirty is only raised, never cleared here, so the painter must reset it.
        if (previousHud != hudFlags) {
            hudDirty = 1;
        }
        int row = lastTrackPos >> 8;
        int currentRow = trackPos >> 8;
        // Every whole row crossed this frame shifts the hills by its curve / 16 and the clouds by
        // half that, so scenery slides against bends.
        for (; row != currentRow; row++) {
            int bend = curves[row & 0x1ff] >> 4;
            hillOffset -= bend;
            cloudOffset -= bend >> 1;
        }
        int wrap = hillWidth << 8;
        // Hills stay strictly inside ±hillWidth << 8; clouds are only kept non-negative here.
        while (hillOffset <= -wrap) {
            hillOffset += wrap;
        }
        while (hillOffset >= wrap) {
            hillOffset -= wrap;
        }
        while (cloudOffset < 0) {
            cloudOffset += 90112;
        }
        lastTrackPos = trackPos;
        updateEffects(dt);
    }

    /**
     * Projects the 124 screen rows. Index 123 holds trackPos and the nearest, widest row, at y
     * 415; each lower index lies further away and higher.
     */
    private static final void buildSegments() {
        int rowZ = trackPos;
        int scanZ = trackPos;
        int zStep = 0;
        int bendSpeed = 0;
        int spare = 0;
        int bendOffset = 0;
        int totalBend = 0;
        int width = nearWidth;
        int horizon = 106240;
        // rows are filled from the far end towards the screen bottom
        for (int n = 0; n < 124; n++) {
            int index = 124 - n - 1;
            int bend = 0;
            short height = segmentHeights[scanZ >> 8 & 0x1ff];
            // Walks scanZ one row at a time up to rowZ, summing the curve of every row passed and
            // keeping the last height for the vertical step.
            for (; rowZ > scanZ; scanZ += 256) {
                int seg = scanZ >> 8 & 0x1ff;
                bend += curves[seg];
                height = segmentHeights[seg];
            }
            segmentZ[index] = rowZ;
            horizon -= height;
            rowY[index] = (short) (horizon >> 8);
            totalBend += bend;
            // bendSpeed and bendOffset integrate the curveDeltas lookup twice, so sideways shift
            // builds up with distance and a bend bows the road.
            bendSpeed += curveDeltas[bend >> 8 & 0xff];
            int shift = (bendOffset += bendSpeed) >> 8;
            // Sway follows the car's lateral offset, weighted by 256 - width/8, so rows of
            // different width shift by different amounts.
            int sway = (256 - (width >> 3)) * (shakenPos >> 8) >> 8;
            // Without sway or shift the road is centred on x 176: width 1024 gives 48 to 304.
            roadLeft[index] = 176 - (width >> 3) + sway + shift;
            roadRight[index] = roadLeft[index] + (width >> 2);
            stripeWidth[index] = width;
            rowWidth[index] = width;
            rowCurve[index] = (short) (totalBend >> 12);
            int rowFlags;
            if (((rowFlags = segmentFlags[rowZ >> 8 & 0x1ff]) & 0x400000) != 0) {
                roadLeft[index] += width >> 4;
                roadRight[index] -= width >> 4;
                stripeWidth[index] = width >> 1;
            }
            // The z step grows by zAccel per row, so spacing between rows widens with distance;
            // the first step is zero, so rows 123 and 122 share the same z.
            rowZ += zStep >> 2;
            zStep += zAccel;
            width -= widthStep;
        }
        // Shades depend only on the row's distance ahead, worked out from the first projection and
        // reused afterwards.
        if (!shadesReady) {
            for (int n = 0; n < 124; n++) {
                rowShade[n] = (byte) depthShade(segmentZ[n] - trackPos);
            }
            shadesReady = true;
        }
    }

    /**
     * Reports whether x lies past the usable lanes of the given row. Lane is x / 128 + 2, so x
     * from -256 to 255 gives lanes 0 to 3, and x -300 gives lane -1.
     */
    private static final boolean collidesAt(int x, int row) {
        int flags = segmentFlags[row & 0x1ff];
        int lane = (x >> 7) + 2;
        int minLane = 0;
        int maxLane = 3;
        // Segments with 0x400000 allow only lanes 1 and 2, that is x from -128 to 127.
        if ((flags & 0x400000) != 0) {
            minLane++;
            maxLane--;
        }
        if (lane < minLane) {
            // These bits set hitLeft or hitRight, which make updatePhysics snap the car back; the
            // remaining masks only report contact. The left and right masks pair up bit for bit.
            if ((flags & 0x4000002) != 0) {
                hitLeft = true;
                return true;
            }
            if (raceMode == 1 && (flags & 0x14) != 0) {
                hitLeft = true;
                return true;
            }
            if ((flags & 0x1020550) != 0) {
                return true;
            }
        }
        if (lane > maxLane) {
            if ((flags & 0x4000002) != 0) {
                hitRight = true;
                return true;
            }
            if (raceMode == 1 && (flags & 0x28) != 0) {
                hitRight = true;
                return true;
            }
            if ((flags & 0x2020aa0) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grip on a 0..256 scale: 256 on the road, 192 in the edge band from 192 to 256 pixels out
     * when flag 4 or 8 marks that side, 128 beyond ±256.
     */
    private static final int surfaceGrip(int flags, int x) {
        if (x > -256 && x < 256) {
            if ((flags & 4) != 0 && x > -256 && x < -192) {
                return 192;
            }
            if ((flags & 8) != 0 && x < 256 && x > 192) {
                return 192;
            }
            return 256;
        }
        return 128;
    }

    /**
     * Draws exactly digits glyphs, with leading zeros, at a fixed pitch taken from the width of
     * the first frame. The highest digit uses digitDivisors[digits - 1] and the last uses
     * digitDivisors[0].
     */
    private static void drawNumber(int x, int y, int value, int digits, short[] digitFrames, Graphics graphics) {
        int step = Sprites.width(digitFrames[0], 0);
        digits--;
        for (; digits >= 0; digits--) {
            int divisor = digitDivisors[digits];
            // Takes the quotient as the glyph index and keeps the remainder for the next place.
            int digit = value / divisor;
            value -= digit * divisor;
            Sprites.draw(x, y, digitFrames[digit], graphics);
            x += step;
        }
    }

    /**
     * Paints whichever view matches state; an unknown state clears the full 352 by 416 screen to
     * black.
     */
    public final void renderScene(Graphics graphics) {
        switch (state) {
            case 1:
                paintWorld(graphics);
                break;
            case 2:
                paintSummaryView(graphics);
                break;
            case 3:
                paintSlotView(graphics);
                break;
            case 4:
                paintListView(graphics);
                break;
            case 5:
                paintMessageView(graphics);
                break;
            case 6:
                paintInfoView(graphics);
                break;
            case 7:
                paintFooter(graphics);
                break;
            case 8:
                paintLevelView(graphics);
                break;
            default:
                graphics.setClip(0, 0, 352, 416);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                break;
        }
        // During the race the overlay appears only while a message timer runs; in other views it
        // appears when overlayMode is set, except in state 0.
        if (state != 1 && state != 0 && overlayMode != 0 || state == 1 && animationFrame > 0) {
            drawMenu(1, graphics);
        }
    }
}
