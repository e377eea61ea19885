/**
 * Runs the race simulation for up to sixteen car slots that all live in parallel static arrays.
 * initRace resets the race values, reads the player's stats from the upgrade tables, fills the
 * slots through setupCars and then prepares the track, scenery, particles and HUD before setting
 * state to 1. Each tick, updateCars moves the opponents and traffic relative to cameraPos and the
 * player's speed. It resolves collisions, steers cars around blocked lanes and other cars, spawns
 * and removes traffic, and emits particles. Track data lives in 512-entry tables indexed by
 * (cameraPos + z) >> 8 masked to 0x1ff, so the course wraps around.
 */
public final class GameScreen extends Screen {

    public static final int DEFAULT_LEVEL;
    public static byte state;
    public static byte cursorRow;
    public static byte cursorIndex;
    /**
     * Element 0 divides the race-time position of the type-7 car, and that car is only created
     * when this element is greater than -1.
     */
    public static int[] chosenSlots;
    public static int playerSpeed;
    public static boolean hasBonus;
    public static boolean finished;
    public static int raceStatus;
    private static int raceTime;
    /**
     * Per-segment curve values; updateCars shifts them right by 6 to get a small signed curve
     * strength.
     */
    private static int[] curveTable2;
    private static short[] curveTable;
    private static int curveStep;
    private static int baseSpeed;
    private static int baseWidth;
    private static int[] effectX;
    private static byte[] effectTypes;
    private static int[] sceneryTable;
    /**
     * Per-segment bit masks. updateCars reads bits 13 to 16 as blocked lanes, 0x2000 and 0x10000
     * as edge pushes, and 0x400000 as a narrowed road.
     */
    private static int[] flags;
    /**
     * Per-segment traffic spawn rates for reversed cars; a zero entry spawns nothing in that
     * segment.
     */
    private static byte[] reversedSpawnRates;
    private static byte[] forwardSpawnRates;
    private static int scrollOffset;
    /**
     * Every car's z is relative to this value, so a car's track segment is (cameraPos + z) >> 8.
     */
    private static int cameraPos;
    private static int lapTimer;
    public static int activeCars;
    private static int playerX;
    private static int cameraX;
    private static int speed;
    private static int dragLevel;
    private static int comboLevel;
    private static int statusFlagActive;
    private static int statusFlagMain;
    private static int statusFlagHit;
    private static int statusFlagNormal;
    private static int bonusTimer;
    private static int gripFactor;
    private static int highWater;
    private static int stabilityStat;
    /**
     * Rows 0, 1 and 2 give grip, maximum steer and stability; each row is indexed by the matching
     * upgradeLevels entry.
     */
    private static final int[][] statTables;
    private static int lateralOffset;
    private static int maxSteer;
    private static boolean autoDrive;
    private static int countdown;
    public static int[] bestTimes;
    private static boolean paused;
    private static int crashCount;
    private static int bonusEnergy;
    private static int widthLevel;
    private static int eventFlags;
    private static int spawnDelay;
    private static int cooldown;
    private static int rumbleRange;
    private static int attemptsLeft;
    private static int comboCount;
    private static int soloTime;
    private static int startDelay;
    private static boolean raceOver;
    private static int statusTimer;
    private static int statusFlags;
    private static int leadTime;
    private static byte[] sineQuarter;
    private static byte[] sineTable;
    private static long randomSeed;
    /**
     * Slot type codes used here: 0 empty, 1 traffic, 2 player, 3 and above opponents, 7 a car
     * placed from race time, 8 the rival.
     */
    private static byte[] carTypes;
    /**
     * Lateral position; roughly -6144 to 6144 after clamping, and (x >> 12) + 2 gives the lane
     * number 0 to 3.
     */
    private static int[] carX;
    private static int[] carZ;
    private static boolean[] carReversed;
    private static boolean[] carCollided;
    private static boolean[] carSteered;
    private static int[] carVelocity;
    private static int[] carMaxVel;
    private static int[] carAccel;
    /**
     * Signed forward push; updateCars adds (force * elapsedTime) >> 8 to z each tick.
     */
    private static int[] carForce;
    private static int[] carMass;
    private static int[] carGrip;
    private static int[] carBoost;
    private static int[] carStun;
    private static byte[] drawOrder;
    private static int carCount;
    private static int playerSlot;
    private static int rivalSlot;
    private static int rivalSource;
    /**
     * Collision half-widths for the player, indexed by widthLevel; the other cars use a fixed
     * 1536.
     */
    private static int[] hitWidths;
    private static int particleClock;
    /**
     * Pairs of x and z starting positions, one pair per opponent.
     */
    private static final short[] gridPositions;
    private static int checkpointDist;
    public static int courseIndex;
    private static int gameMode;
    private static boolean[] trafficEnabled;
    private static byte[] opponentCounts;
    /**
     * Four bytes per opponent for each course: mass, maximum velocity and curve weight, with the
     * fourth unused here.
     */
    private static byte[][] opponentData;
    private static byte[] upgradeLevels;
    /**
     * Holds zero until that opponent first reaches checkpointDist.
     */
    private static int[] checkpointTimes;
    public static byte cupLevel;
    private static final short[] backgroundFrames;
    public static int backgroundFrame;
    private static int backgroundWidth;
    private static int backgroundHeight;

    /**
     * Ordering matters here: the stat lookups need upgradeLevels, and activeCars can only be set
     * after setupCars has fixed carCount.
     */
    public static void initRace(int course) {
        baseSpeed = 2200;
        baseWidth = 16;
        hitWidths = new int[]{2764, 2150, 1843, 1536, 1843, 2150, 2764};
        // Mode 1 makes the race harder: 2200 becomes 2640 and 16 becomes 19 under integer
        // division, and every hit width drops to 80%, so 2764 becomes 2211.
        if (gameMode == 1) {
            baseSpeed = baseSpeed * 120 / 100;
            baseWidth = baseWidth * 120 / 100;
            for (int i = 0; i < hitWidths.length; i++)
                hitWidths[i] = hitWidths[i] * 80 / 100;
        }
        autoDrive = false;
        raceTime = 0;
        countdown = 0;
        cameraPos = 0;
        lapTimer = 0;
        comboLevel = 0;
        playerX = 0;
        cameraX = 0;
        speed = 0;
        highWater = 0;
        lateralOffset = 0;
        dragLevel = 0;
        bonusEnergy = 100;
        // Index 3 selects the middle and smallest width, 1536, from the seven hitWidths entries.
        widthLevel = 3;
        soloTime = 0;
        leadTime = 0;
        startDelay = 2000;
        bonusTimer = 0;
        statusTimer = 0;
        // Starts with the normal status shown, unlike the hit status that a same-direction
        // collision sets.
        statusFlags = statusFlagMain | statusFlagActive | statusFlagNormal;
        eventFlags = 0;
        spawnDelay = 0;
        cooldown = 0;
        rumbleRange = 0;
        // Three attempts are granted per race.
        attemptsLeft = 3;
        comboCount = 0;
        for (int i = 0; i < checkpointTimes.length; i++)
            checkpointTimes[i] = 0;
        // Each player stat comes from its statTables row, indexed by the level bought in the
        // matching upgradeLevels slot.
        gripFactor = statTables[0][upgradeLevels[0]];
        maxSteer = statTables[1][upgradeLevels[1]];
        stabilityStat = statTables[2][upgradeLevels[2]];
        // Cup level 3 trades steering and stability for more grip. The clamps keep both stats at
        // least 1 even when a low upgrade row drops them below zero.
        if (cupLevel == 3) {
            gripFactor += 80;
            maxSteer -= 300;
            stabilityStat -= 9;
            if (maxSteer < 1) maxSteer = 1;
            if (stabilityStat < 1) stabilityStat = 1;
        }
        raceStatus = 0;
        raceOver = false;
        paused = false;
        crashCount = 0;
        setupCars(course);
        activeCars = carCount;
        prepareTrack();
        // Reads the chosen background frame's size into backgroundWidth and backgroundHeight
        // before the scenery, particles and HUD are prepared.
        backgroundWidth = Images.dimension(backgroundFrames[backgroundFrame], 0);
        backgroundHeight = Images.dimension(backgroundFrames[backgroundFrame], 1);
        prepareScenery();
        prepareParticles();
        prepareHud();
        state = 1;
    }

    // Builds the full sine table from its first quarter
    private static void expandSineTable() {
        // The quarter needs 65 entries, because the mirrored lookup reads sineQuarter[64] when i
        // is 0. The full table then holds 256 entries: rising, falling, and the two negated
        // halves.
        int quarter = 64;
        for (int i = 0; i < quarter; i++) {
            sineTable[i] = sineQuarter[i];
            sineTable[quarter + i] = sineQuarter[quarter - i];
            sineTable[quarter * 2 + i] = (byte)(-sineQuarter[i]);
            sineTable[quarter * 3 + i] = (byte)(-sineQuarter[quarter - i]);
        }
        // Dropping the quarter table means this can run only once; a second call would fail on the
        // null array.
        sineQuarter = null;
    }

    private static int nextRandom() {
        // A 48-bit linear congruential step that uses java.util.Random's multiplier and addend,
        // masked to the low 48 bits.
        randomSeed = (randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        // Returns bits 16 to 47 of the seed as a signed int; callers mask off the low bits they
        // need.
        return (int)(randomSeed >>> 16);
    }

    /**
     * Slot layout after setup: opponents from 0, then an optional type-7 car, then an optional
     * rival, then the player, with the remaining slots free for traffic. Only type, velocity, x,
     * direction, boost, stun and maximum velocity are reset for all slots; z, mass, grip and force
     * are set only for opponents.
     */
    private static final void setupCars(int course) {
        for (int i = 0; i < 16; i++) {
            carTypes[i] = 0;
            carVelocity[i] = 0;
            carX[i] = 0;
            carReversed[i] = false;
            carBoost[i] = 0;
            carStun[i] = 0;
            carMaxVel[i] = 1500;
        }
        for (int i = 0; i < 16; i++)
            drawOrder[i] = (byte) i;
        int count = opponentCounts[course];
        // When cursorIndex is 2, no grid opponents are placed.
        if (cursorIndex == 2) count = 0;
        // Opponents start on the grid with their course-specific stats
        for (int i = 0; i < count; i++) {
            carTypes[i] = (byte) (3 + i);
            carX[i] = gridPositions[(i << 1) + 0];
            carZ[i] = gridPositions[(i << 1) + 1];
            // Byte 0 is scaled by 16 to give the mass, which is also the force at full grip.
            carMass[i] = (opponentData[course][i << 2] & 0xff) * 16 / 1;
            carGrip[i] = 2500;
            // Byte 1 is scaled so that 64 gives a maximum lateral velocity of 1000.
            carMaxVel[i] = (opponentData[course][(i << 2) + 1] & 0xff) * 1000 >> 6;
            carBoost[i] = 2000;
        }
        if (cursorIndex == 2 && chosenSlots[0] > -1) {
            carTypes[count] = 7;
            // A maximum velocity of 1 keeps the divisors in the steering and drift maths nonzero.
            carMaxVel[count] = 1;
            count++;
        }
        // carCount includes the type-7 car but not the rival or the player, so the rival, when
        // present, always sits at index carCount.
        carCount = count;
        // The rival depends on the courseIndex field, not on the course argument, and starts 22448
        // ahead.
        if (courseIndex >= 8) {
            carTypes[count] = 8;
            carMaxVel[count] = 1;
            carZ[count] = 22448;
            rivalSlot = count;
            count++;
        } else {
            rivalSlot = -1;
        }
        playerSlot = count;
        carTypes[count] = 2;
    }

    /**
     * Runs several passes in order: AI road following, player values, traffic, opponent
     * collisions, position counting, and movement. The later passes read the carAccel, carSteered
     * and carCollided values that the first pass clears each tick.
     */
    private static final void updateCars(int elapsedTime, int scrollDelta) {
        particleClock += elapsedTime;

        // Road-following and steering of all cars except the player
        for (int carIndex = 0; carIndex < 16; carIndex++) {
            if (carTypes[carIndex] == (byte) 0 || carTypes[carIndex] == (byte) 2) continue;
            // Traffic cars far from the player vanish on sharp curves
            if (carTypes[carIndex] == (byte) 1 && carZ[carIndex] > 11224) {
                // Traffic beyond 11224 whose segment curve strength exceeds 10 either way is
                // removed before any other update.
                int depthTablePos = cameraPos + carZ[carIndex];
                int centerXOffset = depthTablePos >> 8;
                int cornerVal = curveTable2[centerXOffset & 0x1ff] >> 6;
                if (cornerVal < -10 || cornerVal > 10) {
                    carTypes[carIndex] = (byte) 0;
                    continue;
                }
            }

            // Boost and stun are countdowns in elapsed-time units, and they may go slightly
            // negative.
            if (carBoost[carIndex] > 0) carBoost[carIndex] -= elapsedTime;
            if (carStun[carIndex] > 0) carStun[carIndex] -= elapsedTime;
            if (carTypes[carIndex] == (byte) 7) {
                // Position derived from the race time
                carZ[carIndex] = ((playerSpeed * raceTime / chosenSlots[0]) << 8) - cameraPos;
            } else {
                if (carTypes[carIndex] == (byte) 8) {
                    // Rival copies its source car while the cooldown runs
                    if (cooldown > 0) {
                        carX[rivalSlot] = carX[rivalSource];
                        carVelocity[rivalSlot] = carVelocity[rivalSource];
                        carForce[rivalSlot] = (3 * carForce[rivalSource]) >> 2;
                    } else if (carZ[carIndex] < 11224 && carZ[carIndex] > 0) {
                        carForce[rivalSlot] = (3 * gripFactor * speed) >> 1;
                    } else {
                        continue;
                    }
                }

                int absAccel = carAccel[carIndex];
                if (absAccel < 0) absAccel = -absAccel;
                // Hard cornering wears grip at twice the elapsed rate with no floor; gentle
                // driving restores it, capped at 5000.
                if (absAccel > 64) carGrip[carIndex] -= elapsedTime << 1;
                else {
                    carGrip[carIndex] += elapsedTime;
                    if (carGrip[carIndex] > 5000) carGrip[carIndex] = 5000;
                }
                // At full grip of 5000 the force equals the mass. For example, a mass of 1600 at
                // the starting grip of 2500 gives a force of 800.
                carForce[carIndex] = (carGrip[carIndex] * carMass[carIndex]) / 5000;

                // Subtracting the player's scroll keeps every z relative to the player.
                carZ[carIndex] -= scrollDelta;
                carAccel[carIndex] = 0;
                carSteered[carIndex] = carCollided[carIndex] = false;

                int idx = (cameraPos + carZ[carIndex]) >> 8 & 0x1ff;
                int curve = -curveTable2[idx];
                curve >>= 6;

                if (curve != 0) {
                    int weight = 16;
                    if (carIndex < carCount) weight = opponentData[courseIndex][(carIndex << 2) + 2];
                    // For example, a curve of 20, a force of 3200 and a weight of 32 give
                    // 20*200*32 >> 12 = 31; results between -7 and 7 become zero.
                    int adj = curve * (carForce[carIndex] * 1 / 16) * weight >> 12;
                    if (adj > -8 && adj < 8) adj = 0;
                    carAccel[carIndex] = adj;
                }
                int idx1 = idx;
                // The lookahead is 32 segments in the car's travel direction, so reversed cars
                // look back along the table.
                if (!carReversed[carIndex]) idx1 += 32;
                else idx1 -= 32;
                idx1 &= 0x1ff;

                // Adding 13 to the lane number 0 to 3 gives the car's blocked-lane bit, which
                // falls between 13 and 16.
                int shift = (carX[carIndex] >> 12) + 2 + 13;

                // Avoid blocked lanes ahead by moving into a free neighbouring lane
                int pathFlags1 = flags[idx1];
                // On narrowed segments, 73728 is bits 13 and 16, which marks both outer lanes as
                // blocked.
                if ((flags[idx1] & 4194304) != 0) pathFlags1 |= 73728;
                if ((pathFlags1 & (1 << shift)) != 0) {

                    int pathFlags2 = flags[idx];
                    if ((flags[idx] & 4194304) != 0) pathFlags2 |= 73728;

                    // The car moves right only when the neighbouring lane is free both here and at
                    // the lookahead. Otherwise it tries the left lane, and if neither is free it
                    // carries on.
                    if (shift < 16 && (pathFlags2 & (1 << (shift + 1))) == 0 && (pathFlags1 & (1 << (shift + 1))) == 0) {
                        carVelocity[carIndex] += elapsedTime;
                        carSteered[carIndex] = true;
                    } else if (shift > 13 && (pathFlags2 & (1 << (shift - 1))) == 0 && (pathFlags1 & (1 << (shift - 1))) == 0) {
                        carVelocity[carIndex] -= elapsedTime;
                        carSteered[carIndex] = true;
                    }
                }
            }
        }

        // Player car state
        int force = (speed * gripFactor >> 8) * 16 / 1;
        carZ[playerSlot] = 0;
        carX[playerSlot] = playerX >> 3;
        carForce[playerSlot] = force;
        carVelocity[playerSlot] = lateralOffset;
        carMaxVel[playerSlot] = maxSteer;

        if (trafficEnabled[courseIndex]) {
            // Traffic car avoidance and collisions
            for (int carIndex = playerSlot + 1; carIndex < 16; carIndex++) {
                if (carTypes[carIndex] == (byte) 1) {
                    // Find the closest car among the player and the slots before it
                    int hiSpeedDepth1 = -1;
                    int hiSpeedDist = 1073741824;
                    // Only the player and the slots before it are candidates, and the rival counts
                    // only while it copies its source during the cooldown.
                    for (int blockerIdx = playerSlot; blockerIdx >= 0; blockerIdx--) {
                        if (carTypes[blockerIdx] != (byte) 7) {
                            if (carTypes[blockerIdx] == (byte) 8 && cooldown <= 0) continue;

                            int blockerDepth = carZ[blockerIdx];
                            int depthDiff = blockerDepth - carZ[carIndex];
                            int xDiff = carX[blockerIdx] - carX[carIndex];
                            // Squared distance; the starting value of 2^30 is larger than any
                            // expected result.
                            int distApprox = xDiff * xDiff + depthDiff * depthDiff;
                            if (hiSpeedDist > distApprox) {
                                hiSpeedDist = distApprox;
                                hiSpeedDepth1 = blockerIdx;
                            }
                        }
                    }

                    boolean blocker1 = false;

                    if (hiSpeedDepth1 >= 0) {
                        int xGap = carX[hiSpeedDepth1] - carX[carIndex];
                        if (xGap < 0) xGap = -xGap;
                        // The car reacts if either the lateral gap is under 3072 or the depth gap
                        // is under 5612, not both.
                        if (xGap < 3072) blocker1 = true;
                        int zGap = carZ[hiSpeedDepth1] - carZ[carIndex];
                        if (zGap < 0) zGap = -zGap;
                        if (zGap < 5612) blocker1 = true;

                        if (blocker1) {
                            int overSteer = elapsedTime >> 1;
                            // The traffic car moves away from the blocker, at half the elapsed
                            // rate.
                            if (carX[hiSpeedDepth1] > carX[carIndex]) overSteer = -elapsedTime >> 1;
                            if (!carSteered[carIndex]) {
                                carVelocity[carIndex] += overSteer;
                                carSteered[carIndex] = true;
                            }

                            int crashRadius = 1536;
                            if (hiSpeedDepth1 == playerSlot) crashRadius = hitWidths[widthLevel];

                            // A crash needs both gaps inside the crash box: the crash radius
                            // sideways and 863 in depth. A car already hit this tick is not hit
                            // again.
                            if (carCollided[carIndex] || xGap >= crashRadius || zGap >= 863)
                                continue;

                            if (carReversed[carIndex] != carReversed[hiSpeedDepth1]) {
                                // Head-on collision: both cars bounce back
                                if (carReversed[carIndex]) {
                                    // Opposite grips and opposite force signs push the two cars
                                    // apart in z whichever way they were moving.
                                    carGrip[carIndex] = -5000;
                                    carGrip[hiSpeedDepth1] = 5000;
                                    if (carForce[carIndex] < 0) carForce[carIndex] = -carForce[carIndex];
                                    if (carForce[hiSpeedDepth1] > 0) carForce[hiSpeedDepth1] = -carForce[hiSpeedDepth1];
                                } else {
                                    carGrip[carIndex] = 5000;
                                    carGrip[hiSpeedDepth1] = -5000;
                                    if (carForce[carIndex] > 0) carForce[carIndex] = -carForce[carIndex];
                                    if (carForce[hiSpeedDepth1] < 0) carForce[hiSpeedDepth1] = -carForce[hiSpeedDepth1];
                                }
                                carCollided[carIndex] = carCollided[hiSpeedDepth1] = true;
                                if (hiSpeedDepth1 == playerSlot) {
                                    settleRound(true);
                                    updateSway(hiSpeedDepth1, carIndex);
                                }
                            } else {
                                // Same direction: the closer car loses half its speed
                                carForce[hiSpeedDepth1] >>= 1;
                                carGrip[hiSpeedDepth1] >>= 1;
                                carCollided[hiSpeedDepth1] = true;
                                if (hiSpeedDepth1 == playerSlot) {
                                    settleRound(false);
                                    statusFlags = statusFlagMain | statusFlagActive | statusFlagHit;
                                    statusTimer = 400;
                                }
                            }
                        }
                    }

                    // An unblocked traffic car steers against its curve push so it holds its line.
                    if (!blocker1 && !carSteered[carIndex]) {
                        if (carAccel[carIndex] < 0)
                            carVelocity[carIndex] += elapsedTime;
                        else if (carAccel[carIndex] > 0)
                            carVelocity[carIndex] -= elapsedTime;
                        carSteered[carIndex] = true;
                    }
                }
            }

            int maxSpawnLeft = -1;
            int maxSpawnRight = -1;

            // Remove traffic out of range and find the farthest car in each direction
            for (int i = playerSlot + 1; i < 16; i++)
                if (carTypes[i] == (byte) 1) {
                    int depth;
                    // Traffic is removed when it falls behind the player or gets more than 67344
                    // ahead.
                    if ((depth = carZ[i]) < 0 || depth > 67344)
                        carTypes[i] = (byte) 0;
                    else if (carReversed[i] && maxSpawnLeft < depth)
                        maxSpawnLeft = depth;
                    else if (!carReversed[i] && maxSpawnRight < depth)
                        maxSpawnRight = depth;
                }

            // Each direction gets a new car only when its farthest car is closer than 11224; a
            // value of -1 means there is no car in that direction.
            if (spawnDelay <= 0) {
                int segment = cameraPos >> 8;
                segment &= 0x1ff;
                int rate;
                if ((rate = reversedSpawnRates[segment] & 0xFF) > 0 && maxSpawnLeft < 11224) spawnCar(true, rate);
                if ((rate = forwardSpawnRates[segment] & 0xFF) > 0 && maxSpawnRight < 11224) spawnCar(false, rate);
            }
        }

        // The rival joins the opponent pass only while cooldown is strictly negative and it is
        // inside the 0 to 11224 window; it sits at index carCount.
        int spawnThreshold = carCount + (rivalSlot > -1 && cooldown < 0 && carZ[rivalSlot] < 11224 && carZ[rivalSlot] > 0 ? 1 : 0);

        // Opponent collisions and steering around the nearest car
        for (int carIndex = 0; carIndex < spawnThreshold; carIndex++) {
            if (carTypes[carIndex] == (byte) 7) continue;

            int nearest = -1;
            int nearestDist = 100000000;
            for (int i = 0; i < 16; i++) {
                if (carTypes[i] == (byte) 0 || carTypes[i] == (byte) 7 || i == carIndex) continue;
                int xDist = carX[i] - carX[carIndex];

                if (xDist < 0) xDist = -xDist;
                if (xDist > 4096) continue;

                int depthDiff = carZ[i] - carZ[carIndex];
                // Cars more than 863 behind are ignored, so each car reacts only to cars ahead of
                // it or alongside.
                if (depthDiff < -863) continue;
                if (depthDiff < 0) depthDiff = -depthDiff;

                int collideRadius = 1536;

                if (i == playerSlot) collideRadius = hitWidths[widthLevel];

                if (xDist < collideRadius && depthDiff < 863) {
                    // Hitting the player counts only when the opponent is ahead of the player.
                    if (i == playerSlot && carZ[carIndex] > 0) {
                        settleRound(false);
                        updateSway(i, carIndex);
                    } else {
                        carCollided[carIndex] = carCollided[i] = true;
                        if (!carReversed[i]) {
                            // When the other car moves forward, the car behind loses half its
                            // force and grip. Against a reversed car, both lose half.
                            if (carZ[i] >= carZ[carIndex]) {
                                carForce[carIndex] >>= 1;
                                carGrip[carIndex] >>= 1;
                            } else {
                                carForce[i] >>= 1;
                                carGrip[i] >>= 1;
                            }
                        } else {
                            carForce[carIndex] >>= 1;
                            carGrip[carIndex] >>= 1;
                            carForce[i] >>= 1;
                            carGrip[i] >>= 1;
                        }
                    }
                }

                int dist = xDist * xDist + depthDiff * depthDiff;
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = i;
                }
            }

            // Cars already steered this tick, by lane avoidance or traffic, keep that steering.
            if (carSteered[carIndex]) continue;

            if (nearest >= 0) {
                int depthDiff = carZ[nearest] - carZ[carIndex];
                if (depthDiff < 0) depthDiff = -depthDiff;
                if (depthDiff < 5612) {
                    // Near another car, a car beyond 6144 either way steers back inward; otherwise
                    // it steers away from the nearest car's side.
                    if (carX[carIndex] > 6144) carVelocity[carIndex] -= elapsedTime;
                    else if (carX[carIndex] < -6144) carVelocity[carIndex] += elapsedTime;
                    else if (carX[nearest] > carX[carIndex]) carVelocity[carIndex] -= elapsedTime;
                    else carVelocity[carIndex] += elapsedTime;
                    carSteered[carIndex] = true;
                    continue;
                }
            }

            int curvePush = carAccel[carIndex];
            int dir = 0;
            if (curvePush < -8 && carX[carIndex] < 0 || (curvePush > 8 && carX[carIndex] > 0)) {
                // drift scales the velocity to the range -8 to 8, so it can be compared with the
                // curve push.
                int drift = carVelocity[carIndex] * 8 / carMaxVel[carIndex];
                if (curvePush < 0 && drift < -curvePush) dir = elapsedTime;
                else if (curvePush > 0 && drift < -curvePush) dir = -elapsedTime;
            } else if (carX[carIndex] < -2048) dir = elapsedTime >> 1;
            else if (carX[carIndex] > 2048) dir = -elapsedTime >> 1;
            if (dir != 0) {
                carVelocity[carIndex] += dir;
                carSteered[carIndex] = true;
            }
        }

        // Count opponents behind the player and record checkpoint times
        int behindCount = 0;
        for (int i = 0; i < carCount; i++) {
            // Counted before the type-7 skip, so that car also counts as behind when its z is
            // negative.
            if (carZ[i] < 0) behindCount++;
            if (carTypes[i] == (byte) 7) continue;

            if (gameMode == 1) {
                int offset = carZ[i] >> 8;
                // In mode 1, any opponent within 150 segments of the player resets soloTime to 0.
                if (offset > -150 && offset < 150) {
                    soloTime = 0;
                }
            } else if (carZ[i] < -22448) {
                carZ[i] = -22448;
            } else if (carZ[i] > 22448) {
                carZ[i] = 22448;
            }

            int segment = cameraPos + carZ[i];
            segment >>= 8;

            if (checkpointTimes[i] == 0 && checkpointDist >= 0 && segment >= checkpointDist) {
                checkpointTimes[i] = raceTime;
            }
        }
        // Gives the number of carCount slots that are not behind the player.
        if (!autoDrive) activeCars = carCount - behindCount;

        int carNear = 0;
        for (int i = 0; i < carCount; i++) {
            if (carZ[i] < 21045) {
                carNear = 1;
                break;
            }
        }
        // leadTime grows only while every opponent is at least 21045 ahead and cursorIndex is 0;
        // any other case resets it to 0.
        if (carNear == 0 && carCount > 0 && cursorIndex != 2 && gameMode != 1 && cursorIndex == 0) {
            leadTime += elapsedTime;
        } else leadTime = 0;

        // Movement, road edges, particles and obstacles
        for (int carIndex = 0; carIndex < 16; carIndex++) {
            if (carTypes[carIndex] == (byte) 0 || carTypes[carIndex] == (byte) 7 || carTypes[carIndex] == (byte) 2 || (carTypes[carIndex] == (byte) 8 && (rivalSlot == -1 || carZ[rivalSlot] >= 11224 || carZ[rivalSlot] <= 0)))
                continue;
            int maxVel = carMaxVel[carIndex];
            if (carVelocity[carIndex] < -maxVel) carVelocity[carIndex] = -maxVel;
            else if (carVelocity[carIndex] > maxVel)
                carVelocity[carIndex] = maxVel;

            // At full velocity the car moves 8 units sideways per time unit. For example, a
            // velocity of 750 with a maximum of 1500 over 40 units gives 160.
            int drift = carVelocity[carIndex] * 8 * elapsedTime / maxVel;

            int steerVel = drift + (carAccel[carIndex] * elapsedTime >> 3);

            // For example, a force of 1600 over 40 units moves the car 250 forward.
            carZ[carIndex] += (carForce[carIndex] * elapsedTime) >> 8;
            int newX = carX[carIndex] + steerVel;
            int idx = (cameraPos + carZ[carIndex]) >> 8;
            idx &= 0x1ff;
            int shift = (newX >> 12) + 2;
            int pathFlags = flags[idx];

            // Lateral move is refused when it enters a blocked lane
            if (newX >> 12 == carX[carIndex] >> 12 || (pathFlags & (1 << (shift + 13))) == 0)
                carX[carIndex] = newX;
            // The normal road spans -6144 to 6144, and narrowed segments shrink it to -2048 to
            // 2048.
            int leftEdge = -6144;
            int rightEdge = 6144;
            if ((pathFlags & 0x400000) != 0) {
                leftEdge = -2048;
                rightEdge = 2048;
            }
            int pushLeft = 0;
            int pushRight = 0;
            // Traffic keeps to its own side: forward cars stay between 2048 and rightEdge, and
            // reversed cars stay between leftEdge and -2048. On narrowed road both limits meet, so
            // the car is pinned at 2048 or -2048.
            if (carTypes[carIndex] < 3) {
                if (!carReversed[carIndex]) {
                    if (carX[carIndex] > rightEdge) {
                        carX[carIndex] = rightEdge;
                        pushLeft = 1;
                    }
                    if (carX[carIndex] < 2048) {
                        carX[carIndex] = 2048;
                        pushRight = 1;
                    }
                } else {
                    if (carX[carIndex] < leftEdge) {
                        carX[carIndex] = leftEdge;
                        pushRight = 1;
                    }
                    if (carX[carIndex] > -2048) {
                        carX[carIndex] = -2048;
                        pushLeft = 1;
                    }
                }
            } else {
                if (carX[carIndex] > rightEdge) {
                    carX[carIndex] = rightEdge;
                    pushLeft = 1;
                }
                if (carX[carIndex] < leftEdge) {
                    carX[carIndex] = leftEdge;
                    pushRight = 1;
                }
            }
            if ((pathFlags & 0x10000) != 0 && rightEdge == 6144 && carX[carIndex] >= rightEdge)
                pushLeft = 1;
            else if ((pathFlags & 0x2000) != 0 && leftEdge == -6144 && carX[carIndex] <= leftEdge)
                pushRight = 1;
            // A push only cancels velocity that points outward, at twice the elapsed rate.
            if (pushRight == 1) {
                if (carVelocity[carIndex] < 0) carVelocity[carIndex] += elapsedTime << 1;
            } else if (pushLeft == 1 && carVelocity[carIndex] > 0) {
                carVelocity[carIndex] -= elapsedTime << 1;
            }
            if (carIndex < carCount) {
                int velocity = carVelocity[carIndex];
                int velocityLimit = carMaxVel[carIndex];
                // Reaching the velocity limit tops the boost countdown up to at least 1000, and a
                // collision does the same for stun.
                if ((velocity == velocityLimit || velocity == -velocityLimit) && carBoost[carIndex] < 1000)
                    carBoost[carIndex] = 1000;
                if (carCollided[carIndex] && carStun[carIndex] < 1000) carStun[carIndex] = 1000;
                // Each slot's clock is offset by 32, so different cars emit on different ticks.
                // For example, car 0 emits when the clock goes from 390 to 410, because 1 and 2
                // differ.
                int clock = particleClock + (carIndex << 5);

                // Emit particles every 200 time units
                if ((clock - elapsedTime) / 200 != clock / 200) {
                    if (carBoost[carIndex] > 0) {
                        spawnParticle((byte) 0x01, carX[carIndex] - 768 + (nextRandom() & 0x7f),
                                -(nextRandom() & 0xff), carZ[carIndex] - (nextRandom() & 0x1ff),
                                0, -16);
                        spawnParticle((byte) 0x01, carX[carIndex] + 768 - (nextRandom() & 0x7f),
                                -(nextRandom() & 0xff), carZ[carIndex] - (nextRandom() & 0x1ff),
                                0, -16);
                    }
                    if (carStun[carIndex] > 0) {
                        spawnParticle((byte) 0x02, carX[carIndex] - 768 + (nextRandom() & 0x7f),
                                -1024 + (nextRandom() & 0x1ff), carZ[carIndex] - (nextRandom() & 0x1ff),
                                -256 - (nextRandom() >>> 1 & 0xff), -512);
                        spawnParticle((byte) 0x02, carX[carIndex] + 768 - (nextRandom() & 0x7f),
                                -1024 + (nextRandom() & 0x1ff), carZ[carIndex] - (nextRandom() & 0x1ff),
                                256 + (nextRandom() >>> 1 & 0xff), -512);
                    }
                }
            }
            int zIndexStart = cameraPos + carZ[carIndex];
            zIndexStart >>= 8;
            // Scans the segments the car covers: 3452 >> 8 gives about 13 segments from its z
            // forward.
            int zIndexEnd = (cameraPos + carZ[carIndex] + 3452);
            zIndexEnd >>= 8;

            // Obstacles along the car's length are knocked away and slow the car
            while (zIndexStart < zIndexEnd) {
                int z = zIndexStart & 0x1ff;
                if (effectTypes[z] == 0x01) {
                    // effectX is in units of 32, so the car's half-width of 2304 becomes 72 in
                    // those units.
                    int xL = carX[carIndex] - (18 * 128);
                    int xR = carX[carIndex] + (18 * 128);
                    xL >>= 5;
                    xR >>= 5;
                    if (xL <= effectX[z] && xR >= effectX[z]) {
                        // Marking the obstacle as -1 ensures it is hit only once.
                        effectTypes[z] = (byte) -0x01;
                        int impact = carForce[carIndex] * 1 / 16;
                        if (impact < 0) impact = -impact;
                        if (impact > 50)
                            spawnParticle((byte) 0x06, (effectX[z] << 5), -(4 * 64),
                                    carZ[carIndex],
                                    (effectX[z] - (carX[carIndex] >> 5)) * impact,
                                    -(8 * 64) - (impact << 2));
                        // Each hit takes away one sixth of force and grip, floored at 0; for
                        // example, a force of 1200 drops to 1000.
                        carForce[carIndex] -= carForce[carIndex] / 6;
                        if (carForce[carIndex] < 0) carForce[carIndex] = 0;
                        carGrip[carIndex] -= carGrip[carIndex] / 6;
                        if (carGrip[carIndex] < 0) carGrip[carIndex] = 0;
                    }
                }
                zIndexStart++;
            }
        }
    }

}
