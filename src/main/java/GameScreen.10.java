/*
 * Decodes a looping list of three-byte entries into 512-slot ring arrays, loads course and bank
 * tables from resources, keeps a 128-byte settings record, and steps menu selection. loadBank must
 * run first, since decodeFrame reads gameMode and the instrumentIds, volumes, pans and sequence
 * arrays it fills. Each advanceFrame call with the current time moves at most one entry forward
 * and decodes the entry two places ahead of it. saveSettings and loadSettings share the record "G"
 * and must keep the same field order, offsets and array lengths.
 */
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Screen {
   public static final int BUFFER_SIZE;
   public static byte flagByteA;
   public static byte flagByteB;
   public static boolean hasBonus;
   public static int frameCounter;
   private static int groundY;
   private static int[] curveTable2;
   /**
    * Lane arrays such as cellPositions, carIds, flags and effectTypes are indexed by lane, which
    * runs from 0 to 511, so each needs at least 512 slots.
    */
   private static short[] cellPositions;
   private static short[] labelSprites;
   private static int[] detuneValues;
   private static byte[] effectTypes;
   private static int[] carIds;
   private static int[] flags;
   private static short[] beamSprites;
   private static byte[] loopFlags;
   private static byte[] paletteData;
   private static byte[] rateValues;
   private static final int[][] instrumentTables;
   public static int[] bestTimes;
   private static int[] weaponDamage;
   /**
    * Entries are three bytes: a length in ticks (also used as the channel count), a step value,
    * and a byte that sets pitch; entry n starts at offset 3n.
    */
   private static byte[] scratchBuffer;
   private static int frameIndex;
   private static int frameTime;
   private static int checkpointDist;
   private static boolean frameWrapped;
   /**
    * One counter for each of four voices, reset on every decodeFrame call.
    */
   private static int[] envelopeStates;
   private static final int[] bitMasks;
   private static byte[] musicBuffer;
   private static int[] instrumentIds;
   private static byte[] volumes;
   private static byte[] pans;
   private static byte[] sequence;
   public static int levelIndex3;
   private static int gameMode;
   public static int tempoIndex;
   private static boolean forward;
   public static int bestBonus;
   public static int bestScore;
   private static boolean[] visitedStages;
   private static byte[] rawConfig;
   private static byte[][] courseData;
   public static boolean touchEnabled;
   public static int totalKills;
   private static int gold;
   private static byte[][] spriteSheets;
   private static byte[] channelIds;
   private static byte[] backupLane;
   private static boolean[] cellFlags;
   public static byte cupLevel;
   public static byte lastKey;
   public static boolean[] enabled;
   private static byte hoverState;
   private static byte cursorDir;
   private static Menu[] menuItems;
   public static int backgroundFrame;

   // Expands one sequence entry into the 512-slot ring buffers, starting at startTick.
   private static void decodeFrame(int startTick, int offset) {
      // lane is the tick folded into 0..511, so tick 515 writes slot 3.
      int tick = startTick;
      int lane = startTick & 0x1ff;

      while(offset >= scratchBuffer.length) {
         offset -= scratchBuffer.length;
      }

      byte count = scratchBuffer[offset];
      // count must be nonzero or this division throws; for example, step byte 2 and count 4 give
      // -(8192)/4 = -2048.
      int step = -(scratchBuffer[offset + 1] << '\f') / count;
      // offset is always a multiple of 3 here, so offset/3 is the entry number that selects the
      // sequence byte.
      int id = sequence[offset / 3] & 255;
      int bits = instrumentIds[id];
      byte vol = volumes[id];
      byte pan = pans[id];
      // Shift binds after the multiply, so byte 0 gives 256 - 32 = 224, byte 127 gives 256 and
      // byte -128 gives 192, keeping pitch in 192..256.
      short pitch = (short)(256 - (64 * (128 - scratchBuffer[offset + 2]) >> 8));
      int[] counters = envelopeStates;

      for(int ch = 0; ch < 4; counters[ch++] = 0) {
      }

      byte[] musicBuf = musicBuffer;
      // After either reduction only bit 2 or 67108864 plus 4194304 can remain, and none of those
      // are in 402653232, so the voice loop below is skipped for such entries.
      if ((bits & 2) != 0) {
         bits = 2 | bits & 4194304;
      } else if ((bits & 67108864) != 0) {
         bits = 67108864 | bits & 4194304;
      }

      for(int ch = 0; ch < count; ++ch) {
         int bitsOut = bits;
         int loopFlag = 0;
         if (ch == 0) {
            // bitsOut was copied before this, so channel 0 keeps the 0x300 bits while every later
            // channel of the entry has them cleared.
            bits &= ~0x300;
            if ((bits & 1) != 0) {
               loopFlag = 1;
            }
         } else if (ch == count - 1 && (bits & 1) != 0) {
            loopFlag = 1;
         }

         // Only after the entry list has wrapped do the first two channels of entry 0 get bit
         // 8388608, and checkpointDist records the tick of the first.
         if (ch < 2 && offset == 0 && frameWrapped) {
            bitsOut |= 8388608;
            if (ch == 0) {
               checkpointDist = tick;
            }
         }

         // This reads the value left in this lane by an earlier pass, before it is overwritten
         // below.
         int word = carIds[lane];
         if (gameMode != 1 && (bits & 402653232) != 0) {
            for(int voice = 0; voice < 4; ++voice) {
               if ((bits & bitMasks[voice]) != 0) {
                  // A negative counter hides the voice: its mask is removed from bitsOut until the
                  // counter climbs back to zero.
                  if (counters[voice] < 0) {
                     bitsOut &= ~bitMasks[voice];
                  } else if (counters[voice] > 3) {
                     // A voice that has counted past 3 draws from word. On a zero low bit it is
                     // muted for 6 to 13 channels and gets a new 3-bit value in musicBuf.
                     if ((word & 1) == 0) {
                        int tmp = word >> 1;
                        counters[voice] = -((tmp & 7) + 6);
                        tmp >>= 3;
                        musicBuf[voice] = (byte)(tmp & 7);
                        // This shift is two, not three, so the next draw overlaps the top bit of
                        // the value just taken.
                        tmp >>= 2;
                        word = tmp;
                     }

                     word >>= 1;
                  }

                  counters[voice]++;
               }
            }

            // four 3-bit values packed into one short
            cellPositions[lane] = (short)(musicBuf[0] << 0 | musicBuf[1] << 3 | musicBuf[2] << 6 | musicBuf[3] << 9);
         }

         carIds[lane] = nextRandom();
         curveTable2[lane] = step;
         labelSprites[lane] = pitch;
         paletteData[lane] = vol;
         rateValues[lane] = pan;
         effectTypes[lane] = -1;
         // A 1-in-16 test on bits 1..4 of nextRandom() adds effect 0 with detune (x & 511) - 255,
         // in -255..256.
         if ((nextRandom() >>> 1 & 15) == 0) {
            effectTypes[lane] = 0;
            detuneValues[lane] = (nextRandom() & 511) - 255;
            if ((bits & 4194304) != 0) {
               // With bit 4194304 the detune is folded toward zero by 128; for example -200
               // becomes -72 and 256 becomes 128.
               if (detuneValues[lane] <= -128) {
                  detuneValues[lane] += 128;
               } else if (detuneValues[lane] >= 128) {
                  detuneValues[lane] -= 128;
               }
            }
         }

         // On even lanes the slot's position in each group of eight picks one of four detune
         // bands, each set by its own flag. Slot 0 gives -224..-161, slot 2 gives -96..-33, slot 4
         // gives 32..95 and slot 6 gives 160..223. Such a lane is marked effect 1, replacing any
         // effect 0 set above.
         if ((bitsOut & 122880) != 0 && (lane & 1) == 0) {
            int shaped = 0;
            if ((lane & 7) == 0 && (bitsOut & 8192) != 0) {
               detuneValues[lane] = (nextRandom() & 63) - 256 + 64 - 32;
               shaped = 1;
            } else if ((lane & 7) == 2 && (bitsOut & 16384) != 0) {
               detuneValues[lane] = (nextRandom() & 63) - 128 + 64 - 32;
               shaped = 1;
            } else if ((lane & 7) == 4 && (bitsOut & '耀') != 0) {
               detuneValues[lane] = (nextRandom() & 63) + 32;
               shaped = 1;
            } else if ((lane & 7) == 6 && (bitsOut & 65536) != 0) {
               detuneValues[lane] = (nextRandom() & 63) + 128 + 32;
               shaped = 1;
            }

            if (shaped == 1) {
               effectTypes[lane] = 1;
            }
         }

         flags[lane] = bitsOut;
         loopFlags[lane] = (byte)loopFlag;
         ++lane;
         if (lane == 512) {
            lane = 0;
         }

         ++tick;
      }

   }

   /**
    * Does nothing until now reaches the end of the current entry (frameTime plus its length byte).
    * Only one entry is consumed per call, even if now is several entries ahead.
    */
   private static void advanceFrame(int now) {
      byte step = scratchBuffer[frameIndex * 3];
      int nextTime = frameTime + step;
      if (now < nextTime) {
         return;
      }

      frameTime = nextTime;
      ++frameIndex;
      // Wrapping frameIndex to 0 also raises frameWrapped, which decodeFrame reads for entry 0.
      if (frameIndex == scratchBuffer.length / 3) {
         frameIndex = 0;
         frameWrapped = true;
      }

      // decode two entries ahead of the current one
      int idx = frameIndex * 3;
      int tick = nextTime;

      // Adds the lengths of the current and next entry. For example, nextTime 100 with lengths 10
      // and 12 at entries 5 and 6 decodes entry 7 at tick 122.
      for(int n = 0; n < 2; ++n) {
         tick += scratchBuffer[idx];
         idx += 3;
         if (idx == scratchBuffer.length) {
            idx = 0;
         }
      }

      decodeFrame(tick, idx);
   }

   public static void loadTables() {
      Sprites.open(0);
      byte[] data = (byte[])Sprites.get(0);

      int pos = 0;
      ++pos;
      int count;
      // Resource 0 holds an unsigned count, then per course a visited byte (nonzero means true), a
      // length byte, and length*4 data bytes; length 3 reads 12 bytes.
      visitedStages = new boolean[count = data[0] & 255];
      rawConfig = new byte[count];
      courseData = new byte[count][];

      int idx;
      for(idx = 0; idx < count; ++idx) {
         if (data[pos++] == 0) {
            visitedStages[idx] = false;
         } else {
            visitedStages[idx] = true;
         }

         byte len = data[pos++];
         rawConfig[idx] = len;
         courseData[idx] = new byte[len << 2];

         for(int j = 0; j < len << 2; ++j) {
            courseData[idx][j] = data[pos++];
         }
      }

      Sprites.close(0);
   }

   public static void loadBank(int id) {
      Sprites.open(id);
      byte[] data = (byte[])Sprites.get(id);
      int pos = 0;
      ++pos;
      // Header bytes 0..3 are gameMode, tempoIndex, a direction byte (0 means forward) and
      // backgroundFrame; byte 4 is the instrument count.
      gameMode = data[0];
      ++pos;
      tempoIndex = data[1];
      ++pos;
      if (data[2] == 0) {
         forward = true;
      } else {
         forward = false;
      }

      ++pos;
      backgroundFrame = data[3];
      ++pos;
      byte count;
      instrumentIds = new int[count = data[4]];
      volumes = new byte[count];
      pans = new byte[count];

      int idx;
      // Each instrument record is six bytes: a big-endian int from readInt, then volume, then pan.
      for(idx = 0; idx < count; ++idx) {
         instrumentIds[idx] = readInt(data, pos);
         pos += 4;
         volumes[idx] = data[pos++];
         pans[idx] = data[pos++];
      }

      int seqLen;
      sequence = new byte[seqLen = data[pos++] & 255];

      for(idx = 0; idx < seqLen; ++idx) {
         if (forward) {
            sequence[idx] = data[pos++];
         } else {
            // A nonzero direction byte stores the sequence reversed, so the last byte read lands
            // in slot 0.
            sequence[seqLen - 1 - idx] = data[pos++];
         }
      }

      Sprites.close(id);
   }

   // big-endian 32-bit read
   private static final int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static void saveSettings() {
      byte[] data = new byte[128];
      int pos = 0;
      // data[0] holds the saveFlag value from before this save; the flag is set true only after
      // writeRecord returns.
      data[0] = (byte)(AppMain.saveFlag ? 1 : 0);
      data[1] = (byte)(hasBonus ? 1 : 0);
      data[2] = (byte)(touchEnabled ? 1 : 0);
      data[3] = (byte)levelIndex3;
      // a pending value (> -1) is stored in place of the current one
      data[4] = lastKey > -1 ? lastKey : cupLevel;

      pos = writeInt(data, 5, gold);

      // Layout after the int gold at bytes 5..8: a pair per channel, all spriteSheets bytes, one
      // byte per enabled flag, four per best time, then bestBonus and bestScore; it all must fit
      // in 128 bytes.
      for(int idx = 0; idx < channelIds.length; ++idx) {
         data[pos++] = backupLane[idx] > -1 ? backupLane[idx] : channelIds[idx];
         data[pos++] = (byte)(cellFlags[idx] ? 1 : 0);
      }

      for(int idx = 0; idx < spriteSheets.length; ++idx) {
         for(int j = 0; j < spriteSheets[idx].length; ++j) {
            data[pos++] = spriteSheets[idx][j];
         }
      }

      for(int idx = 0; idx < enabled.length; ++idx) {
         data[pos++] = (byte)(enabled[idx] ? 1 : 0);
      }

      for(int idx = 0; idx < bestTimes.length; ++idx) {
         pos = writeInt(data, pos, bestTimes[idx]);
      }

      pos = writeInt(data, pos, bestBonus);
      pos = writeInt(data, pos, bestScore);

      try {
         ScreenManager.writeRecord(data, "G");
         AppMain.saveFlag = true;
      } catch (Exception e) {
      }

   }

   // Returns whether the record store exists; deletes it afterwards when asked to.
   public static boolean probeRecordStore(String name, boolean delete) {
      RecordStore store = null;

      boolean result;
      try {
         // Passing false means a missing store is not created, so opening fails instead.
         store = RecordStore.openRecordStore(name, false);
         if (store == null) {
            return false;
         }

         result = true;
         return result;
      } catch (Exception e) {
         result = false;
      } finally {
         // finally runs on the true path too, so the store is closed and, when delete is set,
         // removed before true is returned. If opening threw, store is null and this close throws,
         // so the method returns false without deleting.
         try {
            store.closeRecordStore();
            if (delete) {
               RecordStore.deleteRecordStore(name);
            }
         } catch (Exception e) {
            return false;
         }

      }

      return result;
   }

   public static boolean loadSettings() {
      if (!probeRecordStore("G", false)) {
         return false;
      } else {
         // Fields are read in the order saveSettings writes them, and the arrays must already have
         // their saved lengths. An exception partway returns false but leaves the fields read so
         // far changed.
         try {
            byte[] data = ScreenManager.readRecord("G");
            int pos = 0;
            ++pos;
            AppMain.saveFlag = data[0] == 1;
            ++pos;
            hasBonus = data[1] == 1;
            ++pos;
            touchEnabled = data[2] == 1;
            ++pos;
            levelIndex3 = data[3];
            ++pos;
            cupLevel = data[4];
            // Clears the pending value so a later save writes the loaded cupLevel.
            lastKey = -1;
            weaponDamage[2] = cupLevel;
            gold = readInt(data, 5);

            pos += 4;

            for(int idx = 0; idx < channelIds.length; ++idx) {
               channelIds[idx] = data[pos++];
               // No channel value is pending after a load.
               backupLane[idx] = (byte)-1;
               cellFlags[idx] = data[pos++] == 1;
            }

            for(int idx = 0; idx < spriteSheets.length; ++idx) {
               for(int j = 0; j < spriteSheets[idx].length; ++j) {
                  spriteSheets[idx][j] = data[pos++];
               }
            }

            for(int idx = 0; idx < enabled.length; ++idx) {
               enabled[idx] = data[pos++] == 1;
            }

            for(int idx = 0; idx < bestTimes.length; ++idx) {
               bestTimes[idx] = readInt(data, pos);
               pos += 4;
            }

            bestBonus = readInt(data, pos);
            pos += 4;
            bestScore = readInt(data, pos);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   // big-endian 32-bit write; returns the position after the written bytes
   private static int writeInt(byte[] data, int pos, int value) {
      data[pos++] = (byte)(value >> 24 & 255);
      data[pos++] = (byte)(value >> 16 & 255);
      data[pos++] = (byte)(value >> 8 & 255);
      data[pos++] = (byte)(value & 255);
      return pos;
   }

   /**
    * menuItems[1] is used while hoverState is nonzero; otherwise menuItems[0] is used and
    * showNextMessage is called. A stored cursorDir moves the selection one step and is then
    * cleared, so each request acts only once.
    */
   private static void advanceTime(int delta) {
      totalKills += delta;
      Menu menu = menuItems[0];
      if (hoverState != 0) {
         menu = menuItems[1];
      } else {
         showNextMessage();
      }

      if (cursorDir != 0) {
         if (cursorDir < 0) {
            menu.selectPrevious();
         } else {
            menu.selectNext();
         }

         cursorDir = 0;
      }

   }
}
