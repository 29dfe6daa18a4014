import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares one track, image set and sine table.
 */
public final class GameCanvas
   extends Canvas
   implements Runnable
{
   public static Graphics graphics;
   public static int animFrame;
   public static long frameStart;
   public static long startTime;
   public static long elapsedTime;
   public static int currentLap;
   public static boolean active;
   public static byte[] dataBuffer = null;
   public static int scrollOffset = 0;
   public static int frameTicks;
   public static int[] levelParams;
   public static int[][][] carData;
   public static int gear;
   public static int gameState;
   public static int money;
   public static Image[][] frameImages;
   public static byte[][] frameData;
   public static int[][] imageWidths;
   public static int[][] imageHeights;
   public static int[][] imageOffsetX;
   public static int[][] cellSizes;
   public static int[][] cellOffsets;
   public static int[][][] layers;
   public static Image[][][] spriteImages;
   public static short[] sineTable;
   public static int cameraX;
   public static int[] lineY;
   public static int colorA;
   public static int colorB;
   public static int colorC;
   public static int fadeAmount;
   public static int fadeStart;
   public static Image[][] hudImages;
   public static int hudWidth;
   public static int hudHeight;
   public static int hudLayers;
   public static int halfRoadWidth;
   public static int horizonOffset;
   public static int colorLane;
   public static int colorOther;
   public static int accentColor;
   public static byte channelCount;
   public static int shoulderWidth;
   public static int laneWidth;
   public static int laneOffset;
   public static int leftLaneCount;
   public static int rightLaneCount;
   public static int leftMask;
   public static int rightMask;
   public static byte[] channelSettings;
   public static int trackLength;
   public static byte[] curvature;
   public static byte[] elevation;
   public static byte[] enemyData;
   public static boolean isLooped;
   public static byte[][] sectionBytes;
   public static short shapeCount;
   public static byte[] itemData;
   public static short[][][] collisionMaps;
   public static int[] shapeOffsets;
   public static byte[][] soundData;
   public static byte[][] enemyTable;
   public static int[] entityX;
   public static int[] entityY;
   public static int[] entityZ;
   public static byte[] objectFlags;
   public static byte[] colorData;
   public static short keyCount;
   public static byte[] keyIndices;
   public static short[] frameIndexes;
   public static short[] cellTypes;
   public static int extraCount;
   public static int[] counts;
   public static short[] dropTable;
   public static short[] extraHeights;
   public static int sunColor;
   public static int cloudColor;
   public static int altTrackColor;
   public static int altTrackEdgeColor;
   public static int sideColor;
   public static int perspectiveA;
   public static int checkpointCount;
   public static int heightDen;
   public static int[] detailScales;
   public static int[] detailHeights;
   public static int[] detailOffsets;
   public static byte spriteCount;
   public static boolean isLoading;
   public static boolean isReady;
   /**
    * 205887 / 65536 ≈ 3.14159, so this is π in 16.16 fixed point, the point fixedSin reflects
    * around; halfTurn is then π/2.
    */
   public static int fullTurn = 205887;
   public static int halfTurn = fullTurn / 2;

   /**
    * Reads one section of TRACK.pak as a fixed sequence of fields. Every read advances the stream,
    * so the unused reads must stay or later fields misalign. Any exception ends reading silently:
    * fields read so far keep their new values, later ones keep old ones, and the stream is closed
    * either way.
    */
   private static void loadTrack(int section)
   {
      openResource("/TRACK.pak");
      seekEntry(section);
      lineY = new int[6];
      try
      {
         lineY[0] = readUnsignedByte();
         // Three bytes give red, green and blue packed into an opaque ARGB value: 0x12 0x34 0x56
         // becomes 0xFF123456.
         colorA = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         colorB = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         colorC = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         fadeAmount = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         fadeStart = readUnsignedShort();
         lineY[1] = readUnsignedByte();
         lineY[2] = readUnsignedByte();
         lineY[3] = readUnsignedShort();
         lineY[4] = readUnsignedShort();
         lineY[5] = readUnsignedShort();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         halfRoadWidth = readUnsignedShort();
         horizonOffset = readUnsignedShort();
         readUnsignedShort();
         colorLane = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         colorOther = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         // The low seven bits are the lane count; the high bit marks a looped track.
         byte fileVar = (byte)readUnsignedByte();
         channelCount = (byte)(fileVar & 0x7F);
         isLooped = ((fileVar & 0x80) != 0);
         channelSettings = new byte[channelCount];
         byte laneVar = (byte)readUnsignedByte();
         // Example: halfRoadWidth 1000 gives a 160 shoulder and, for three lanes, lanes 560 wide.
         // laneOffset goes to −840, then −560, the centre of the leftmost lane.
         shoulderWidth = halfRoadWidth * 16 / 100;
         // A lane count of 0 throws here and ends the load.
         laneWidth = (halfRoadWidth - shoulderWidth) * 2 / channelCount;
         if (channelCount == 2) {
            laneOffset = -laneWidth;
         } else if (channelCount == 3) {
            laneOffset = -laneWidth - laneWidth / 2;
         } else if (channelCount == 4) {
            laneOffset = -2 * laneWidth;
         }
         laneOffset += laneWidth / 2;
         leftMask = (laneVar & 0xF0) >>> 4 & 0xFF &0xF;
         rightMask = (laneVar & 0xF) & 0xFF &0xF;
         leftLaneCount = 0;
         rightLaneCount = 0;
         // leftLaneCount counts the set bits of rightMask; rightLaneCount counts those also clear
         // in leftMask.
         for (int i = 0; i < channelCount; i++) {
            if ((rightMask >> i & 0x1) == 1) {
               leftLaneCount++;
            }
         }
         for (int i = 0; i < channelCount; i++) {
            if (((rightMask & (leftMask ^ 0xFFFFFFFF)) >> i & 0x1) == 1) {
               rightLaneCount++;
            }
         }
         accentColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         trackLength = readUnsignedShort();
         curvature = new byte[trackLength];
         elevation = new byte[trackLength];
         enemyData = new byte[trackLength];
         for (int i = 0; i < trackLength; i++)
         {
            // Only stored values −32..31 survive the shift and byte cast; 10 is kept as 40.
            curvature[i] = (byte)(readByte() << 2);
            elevation[i] = (byte)(readByte() << 2);
            enemyData[i] = (byte)readByte();
         }
         sunColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         cloudColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         altTrackColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         altTrackEdgeColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         sideColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
         perspectiveA = readUnsignedShort();
         checkpointCount = readUnsignedShort();
         heightDen = readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         readUnsignedShort();
         extraCount = readUnsignedShort();
         // With no extras these three arrays are null, so readers must check before indexing.
         if (extraCount != 0)
         {
            counts = new int[extraCount];
            dropTable = new short[extraCount];
            extraHeights = new short[extraCount];
            for (int i = 0; i < extraCount; i++)
            {
               counts[i] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
               dropTable[i] = readShort();
               extraHeights[i] = readShort();
            }
         }
         else
         {
            counts = null;
            dropTable = null;
            extraHeights = null;
         }
         int offset;
         entityX = new int[offset = readUnsignedShort()];
         entityY = new int[offset];
         entityZ = new int[offset];
         objectFlags = new byte[offset];
         colorData = new byte[offset];

         soundData = new byte[offset][];
         enemyTable = new byte[offset][];
         for (int i = 0; i < offset; i++)
         {
            // Each entity starts with six bytes. 255 in the first byte means no soundData entry;
            // enemyTable gets an entry unless all of the next three are 255.
            byte file_n0 =(byte) readUnsignedByte();
            byte file_n1 =(byte) readUnsignedByte();
            byte file_n2 =(byte) readUnsignedByte();
            byte file_n3 =(byte) readUnsignedByte();
            byte file_n4 =(byte) readUnsignedByte();
            byte file_n5 =(byte) readUnsignedByte();
            if (file_n0 != (byte)255)
            {
               soundData[i] = new byte[3];
               soundData[i][0] = (byte)file_n0;
               soundData[i][1] = (byte)file_n1;
               soundData[i][2] = (byte)file_n2;
            }
            if ((file_n3 != (byte)255) || (file_n4 != (byte)255) || (file_n5 != (byte)255))
            {
               enemyTable[i] = new byte[3];
               enemyTable[i][0] = (byte)file_n3;
               enemyTable[i][1] = (byte)file_n4;
               enemyTable[i][2] = (byte)file_n5;
            }
            entityX[i] = readUnsignedShort();
            entityY[i] = readUnsignedShort();
            entityZ[i] = readUnsignedShort();
            objectFlags[i] =(byte) readByte();
            colorData[i] =(byte) readByte();
            // cameraX must be set and non-zero before loading. The product stays inside int only
            // while entityY is below 6554. Example: 100 with cameraX 256 gives 1280.
            entityY[i] = (entityY[i] * 640 * 512 / (cameraX * 100));
         }
         shapeCount =(short) readShort();
         itemData = new byte[shapeCount];
         collisionMaps = new short[shapeCount][][];
         shapeOffsets = new int[shapeCount];
         for (int i = 0; i < shapeCount; i++)
         {
            itemData[i] =(byte) readByte();
            // The count is a signed byte, so a shape holds at most 127 parts.
            collisionMaps[i] = new short[itemData[i]][];
            shapeOffsets[i] = readUnsignedShort();
            for (int j = 0; j < itemData[i]; j++)
            {
               byte file_shape_type;
               // Element 0 keeps the type; types 0 to 4 carry 3, 4, 6, 4 and 2 values. Any other
               // code leaves the entry null and reads no payload, so the following bytes are read
               // as the next part.
               if ((file_shape_type =(byte) readByte()) == 0)
               {
                  collisionMaps[i][j] = new short[4];
                  collisionMaps[i][j][0] =(short) file_shape_type;
                  collisionMaps[i][j][1] =(short) readUnsignedByte();
                  collisionMaps[i][j][2] =(short) readUnsignedByte();
                  collisionMaps[i][j][3] =(short) readUnsignedByte();
               }
               else if (file_shape_type == 1)
               {
                  collisionMaps[i][j] = new short[5];
                  collisionMaps[i][j][0] =(short) file_shape_type;
                  // Unsigned values above 32767 turn negative when stored as short.
                  collisionMaps[i][j][1] =(short) readUnsignedShort();
                  collisionMaps[i][j][2] =(short) readUnsignedShort();
                  collisionMaps[i][j][3] =(short) readUnsignedShort();
                  collisionMaps[i][j][4] =(short) readUnsignedShort();
               }
               else if (file_shape_type == 2)
               {
                  collisionMaps[i][j] = new short[7];
                  collisionMaps[i][j][0] =(short) file_shape_type;
                  collisionMaps[i][j][1] =(short) readUnsignedShort();
                  collisionMaps[i][j][2] =(short) readUnsignedShort();
                  collisionMaps[i][j][3] =(short) readUnsignedShort();
                  collisionMaps[i][j][4] =(short) readUnsignedShort();
                  collisionMaps[i][j][5] =(short) readUnsignedShort();
                  collisionMaps[i][j][6] =(short) readUnsignedShort();
               }
               else if (file_shape_type == 3)
               {
                  collisionMaps[i][j] = new short[5];
                  collisionMaps[i][j][0] =(short) file_shape_type;
                  collisionMaps[i][j][1] =(short) readUnsignedShort();
                  collisionMaps[i][j][2] =(short) readUnsignedShort();
                  collisionMaps[i][j][3] =(short) readUnsignedShort();
                  collisionMaps[i][j][4] =(short) readUnsignedShort();
               }
               else if (file_shape_type == 4)
               {
                  collisionMaps[i][j] = new short[3];
                  collisionMaps[i][j][0] =(short) file_shape_type;
                  collisionMaps[i][j][1] =(short) readUnsignedShort();
                  collisionMaps[i][j][2] =(short) readUnsignedShort();
               }
            }
         }
         keyCount =(short) readUnsignedShort();
         keyIndices = new byte[keyCount];
         frameIndexes = new short[keyCount];
         for (int i = 0; i < keyCount; i++)
         {
            keyIndices[i] =(byte) readUnsignedByte();
            frameIndexes[i] =(short) readUnsignedShort();
         }
         cellTypes = new short[trackLength];
         for (int i = 0; i < trackLength; i++)
         {
            short file_cell;
            // Top nibble 6 (0x6000) marks a cell pointing at an entity. The low 11 bits index
            // keyIndices, which names the entity, and that entity's enemyTable entry must exist.
            // When levelParams[2] is 1 or 3 and the entity's third byte is neither 0 nor 1, the
            // cell is cleared to 0. levelParams must be set before loading.
            if (((file_cell =(short) readUnsignedShort()) & 0xF000) == 24576)
            {
               int cell_id = keyIndices[(file_cell & 0x7FF)] & 0xFF;
               byte cell_car = enemyTable[cell_id][2];
               if (((levelParams[2] == 1) || (levelParams[2] == 3)) && (cell_car != 0) && (cell_car != 1)) {
                  cellTypes[i] = 0;
               } else {
                  cellTypes[i] = file_cell;
               }
            }
            else
            {
               cellTypes[i] = file_cell;
            }
         }
         // The first five slots are reserved; entity i uses slot 5 + i, as cacheTrackImages
         // expects.
         spriteImages = new Image[5 + offset][][];
         layers = new int[5 + offset][][];
         imageWidths = new int[5 + offset][];
         imageHeights = new int[5 + offset][];
         imageOffsetX = new int[5 + offset][];
         cellSizes = new int[5 + offset][];
         cellOffsets = new int[5 + offset][];
         spriteCount =(byte) readUnsignedByte();
         // Two rows beyond spriteCount are created but never read into, so they stay zero.
         Car.carParams = new int[spriteCount + 2][];
         for (int i = 0; i < spriteCount + 2; i++) {
            Car.carParams[i] = new int[7];
         }
         for (int i = 0; i < spriteCount; i++)
         {
            Car.carParams[i][0] = readUnsignedByte();
            Car.carParams[i][1] = readUnsignedShort();
            Car.carParams[i][2] = readUnsignedByte();
            Car.carParams[i][5] = readUnsignedByte();
            Car.carParams[i][3] = readUnsignedShort();
            Car.carParams[i][4] = Car.carParams[i][5];
            Car.carParams[i][6] = -1;
            // The stored percent becomes a 256-based fraction: 50 becomes 128.
            Car.carParams[i][0] = (short)((Car.carParams[i][0] << 8) / 100);
            Car.carParams[i][2] *= 1000;
         }
         detailScales = new int[3];
         detailScales[0] = 76800;
         detailScales[1] = 69120;
         detailScales[2] = 64000;
         detailHeights = new int[3];
         detailHeights[0] = 32768;
         detailHeights[1] = 29184;
         detailHeights[2] = 26880;
         detailOffsets = new int[3];
         detailOffsets[0] = 0;
         detailOffsets[1] = 2560;
         detailOffsets[2] = 5120;
         isLoading = (isReady = false);
      }
      catch (Exception e1) {}
      closeStream();
   }

   /**
    * With load false, registers each entity's section and actor slot, plus the secondary entity
    * when objectFlags bit 1 is set and its first byte is non-negative. With load true, builds
    * images and then drops soundData. After a true call, any further call fails on
    * soundData.length until loadTrack runs again, so a false call must come first.
    */
   private static void cacheTrackImages(boolean load)
   {
      int[] object_index = new int[1];
      if (load) {
         for (int i = 0; i < soundData.length; i++) {
            if (soundData[i] != null)
            {
               byte object_type = soundData[i][1];
               // Builds frame 0 once per type, then frees its source data; later entities of the
               // same type skip this.
               if (frameImages[object_type][0] == null)
               {
                  buildImageInPlace(object_type, 0, 1);
                  frameData[object_type] = null;
               }
            }
         }
         System.gc();
      }
      for (int i = 0; i < soundData.length; i++) {
         if (soundData[i] != null)
         {
            byte object_car = soundData[i][0];
            byte object_type = soundData[i][1];
            byte object_state = soundData[i][2];
            if (load)
            {
               object_index[0] = object_state;
               int object_uk1 = 5;
               if (object_type == 100) {
                  object_uk1 = 3;
               }
               loadImageSet(5 + i, object_car, object_type, object_index, 0, object_uk1);
            }
            else
            {
               markSectionLoaded(object_type, true, -1);
               addActorSlot(object_car, null);
            }
            if (((objectFlags[i] & 0x2) != 0) && (enemyTable[i] != null)) {
               byte object_subcar1 = enemyTable[i][0];
               byte object_subtype1 = enemyTable[i][1];
               if ((object_subcar1 >= 0) && (!load))
               {
                  markSectionLoaded(object_subtype1, false, 0);
                  addActorSlot(object_subcar1, null);
               }
            }
         }
      }
      if (load)
      {
         for (int i = 0; i < soundData.length; i++) {
            if (soundData[i] != null)
            {
               byte object_type = soundData[i][1];
               // Frees the per-type images once each entity has its own set in slot 5 + i.
               if (frameImages[object_type][0] != null) {
                  clearImageSlots(object_type);
               }
               soundData[i] = null;
            }
         }
         soundData = (byte[][])null;
      }
      System.gc();
   }

   /**
    * Must run after loadTrack and only once: it reads colorB, colorC and lineY, then drops
    * sectionBytes and lineY.
    */
   private static void buildHudImages()
   {
      hudHeight = 40;
      hudWidth = 484;
      hudImages = new Image[2][256];
      hudLayers = 2;
      byte[][] expanded;
      expandImageData(expanded = new byte[2][], sectionBytes);
      // hudWidth lands in the height parameter and hudHeight in distance. Widths therefore run 40
      // to 484 in steps of 12, giving 38 images per layer, each hudLayers rows tall.
      buildScaledImages(expanded, hudImages, hudWidth, hudHeight, hudLayers, colorB, colorC, lineY[5], lineY[4], lineY[3]);
      sectionBytes[1] = null;
      sectionBytes[0] = null;
      sectionBytes = (byte[][])null;
      expanded[1] = null;
      expanded[0] = null;
      lineY = null;
      System.gc();
   }

   // Doubles each row's width: copies the left half, then mirrors it into the right half.
   private static void expandImageData(byte[][] expanded, byte[][] original)
   {
      for (int i = 0; i < 2; i++)
      {
         // Layout: width byte, height byte, 768 palette bytes (256 RGB triples), then one index
         // byte per pixel. newWidth is stored in one byte, so width must be at most 127.
         int width = original[i][0] & 0xFF;
         int height = original[i][1] & 0xFF;
         int newWidth = width * 2;
         expanded[i] = new byte[770 + newWidth * height];
         expanded[i][0] =(byte) newWidth;
         expanded[i][1] =(byte) height;
         System.arraycopy(original[i], 2, expanded[i], 2, 768);

         int j = 770;
         int k = 770;
         for (int y = 0; y < height; y++)
         {
            System.arraycopy(original[i], j, expanded[i], k, width);
            j += width;
            k += newWidth;
         }

         j = 770;
         // Writes the left half backwards from the row's end, so "abc" becomes "abccba". The two
         // adjustments below move both cursors to the next row.
         k = 770 + newWidth - 1;
         for (int y = 0; y < height; y++)
         {
            for (int x = newWidth >> 1; x != 0; x--) {
               expanded[i][(k--)] = expanded[i][(j++)];
            }
            k += newWidth + (newWidth >> 1);
            j += newWidth >> 1;
         }
      }
   }
   private static void buildScaledImages(byte[][] expanded, Image[][] images, int height, int distance, int divisor, int color1, int color2, int fadeZone1, int fadeZone2, int fadeZone3)
   {
      int[] row = new int[height * 2];
      int[] optimizedRow = new int[256];
      for (int i = 0; i < 2; i++)
      {
         int expandedHeight = expanded[i][1] & 0xFF;

         int c = 0;
         for (int y = distance; y <= height; y += 12)
         {
            int fadePercent = 0;
            int fadeColor = 0;
            if (y >= fadeZone1)
            {
               // Strength is 0 at fadeZone1 and rises to 256, full color1, at height; near
               // fadeZone2 it rises toward color2 at distance.
               fadePercent = (y - fadeZone1 << 8) / (height - fadeZone1);
               fadeColor = color1;
            }
            else if (y <= fadeZone2)
            {
               fadePercent = (fadeZone2 - y << 8) / (fadeZone2 - distance);
               fadeColor = color2;
            }
            if (fadePercent != 0) {
               blendPalette(optimizedRow, expanded[i], fadeColor, fadePercent, -1);
            } else {
               loadPalette(optimizedRow, expanded[i], -1);
            }
            int lineWidth = 256000 / y;
            int sourceOffset = lineWidth * (expandedHeight - 1) / fadeZone3;

            extracted(row, optimizedRow, expanded[i], 0, y, sourceOffset % expandedHeight);

            // Copies the first row into the second, so each image is two identical rows of y
            // pixels.
            System.arraycopy(row, 0, row, y, y);

            images[i][c] = Image.createRGBImage(row, y, divisor, false);

            c++;
         }
      }
      System.gc();
   }

   // Scales one source row into the first 'right' entries of row, filling from both ends toward the middle.
   private static void extracted(int[] row, int[] optimizedRow, byte[] expanded, int left, int right, int sourceRow) {
      int width = right;
      int rowWidth = expanded[0] & 0xFF;
      // The shift applies to the whole sum, since + binds tighter than <<, so positions are 8.8
      // fixed point. Sampling starts half a step in.
      int sourceY = rowWidth * sourceRow + 768 + 2 << 8;
      int sourceStep = (rowWidth << 8) / right;
      int sourceOffset1 = sourceY + (sourceStep >> 1);
      // Runs from the right end to the middle, writing both ends at once. The result is
      // mirror-symmetric, and only the left half of the source row is sampled.
      for (; right >= width / 2; right--)
      {
         // Blends the two neighbouring source pixels by the fraction; at a whole position or the
         // last byte it copies one pixel.
         if (((sourceOffset1 & 0xFF) > 0) && (sourceOffset1 >> 8 < expanded.length - 1))
         {
            int colorPos2 = sourceOffset1 & 0xFF;
            int tempC_0 = optimizedRow[(expanded[(sourceOffset1 >> 8)] & 0xFF)];
            int tempC_1 = optimizedRow[(expanded[((sourceOffset1 >> 8) + 1)] & 0xFF)];
            int temp_result = ((tempC_0 & 0xFF) * (255 - colorPos2) + (tempC_1 & 0xFF) * colorPos2) / 255 & 0xFF |
                  ((tempC_0 & 0xFF00) * (255 - colorPos2) + (tempC_1 & 0xFF00) * colorPos2) / 255 & 0xFF00 |
                  ((tempC_0 & 0xFF0000) * (255 - colorPos2) + (tempC_1 & 0xFF0000) * colorPos2) / 255 & 0xFF0000 |
                  ((tempC_0 & 0xFF000000) * (255 - colorPos2) + (tempC_1 & 0xFF000000) * colorPos2) / 255 & 0xFF000000;

            row[(left++)] = temp_result;
            row[right] = temp_result;
         }
         else
         {
            row[(left++)] = optimizedRow[(expanded[(sourceOffset1 >> 8)] & 0xFF)];
            row[right] = optimizedRow[(expanded[(sourceOffset1 >> 8)] & 0xFF)];
         }
         sourceOffset1 += sourceStep;
      }
   }

   private static void blendPalette(int[] optimizedRow, byte[] expanded, int color, int strength, int offset)
   {
      int color_over = (color >> 16 & 0xFF) * strength;
      int gradColor1 = (color >> 8 & 0xFF) * strength;
      int color_blue = (color >> 0 & 0xFF) * strength;
      // Strength is out of 256: 0 keeps the palette, 256 gives the solid color, 128 an even mix.
      int strengthBalance = 256 - strength;
      int i = 2;
      for (int j = 0; j < 256;)
      {
         int colorOriginal1 = expanded[(i++)] & 0xFF;
         int colorOriginal2 = expanded[(i++)] & 0xFF;
         int finalColor1 = expanded[(i++)] & 0xFF;
         // The palette index equal to offset becomes 0, fully transparent; −1 never matches.
         if (j == offset)
         {
            optimizedRow[(j++)] = 0;
          }
         else optimizedRow[(j++)] = (0xFF000000 | (color_over + colorOriginal1 * strengthBalance >> 8) << 16 | (gradColor1 + colorOriginal2 * strengthBalance >> 8) << 8 | (color_blue + finalColor1 * strengthBalance >> 8));
      }
   }

   private static void loadPalette(int[] optimizedRow, byte[] expanded, int offset)
   {
      int i = 2;
      for (int j = 0; j < 256;)
      {
         int colorOriginal1 = expanded[(i++)] & 0xFF;
         int colorOriginal2 = expanded[(i++)] & 0xFF;
         int finalColor1 = expanded[(i++)] & 0xFF;
         if (j == offset) {
            optimizedRow[(j++)] = 0;
         } else optimizedRow[(j++)] = (0xFF000000 | colorOriginal1 << 16 | colorOriginal2 << 8 | finalColor1 << 0);
      }
   }

   private static int blendColors(int color1, int color2, int strength)
   {
      // Clamped at 255: 255 returns color1 and 0 returns color2. A negative strength is not
      // clamped.
      if (strength > 255) {
         strength = 255;
      }
      return color1 = (0xFF000000 | ((color1 >> 16 & 0xFF) * strength / 255 + (color2 >> 16 & 0xFF) * (255 - strength) / 255 << 16 | (color1 >> 8 & 0xFF) * strength / 255 + (color2 >> 8 & 0xFF) * (255 - strength) / 255 << 8 | (color1 >> 0 & 0xFF) * strength / 255 + (color2 & 0xFF) * (255 - strength) / 255));
   }

   public static int fixedMul(int a, int b)
   {
      // Widened to long so the full product cannot overflow before the shift. Example: 131072 ×
      // 98304 >> 16 = 196608, i.e. 2.0 × 1.5 = 3.0.
      long c = a;
      c *= b;
      c >>= 16;
      return (int)c;
   }

   // Polynomial sine approximation in 16.16 fixed point.
   public static int fixedSin(int angle)
   {
      // Folds the angle into 0..halfTurn and keeps the sign in phase. Angles 0 to 2.5·fullTurn
      // work: past 2·fullTurn the last branch gives a negative angle, and the odd polynomial times
      // −1 restores the right sign, which the sine table's extra entries rely on.
      int phase = 1;
      int y;
      if ((angle > halfTurn) && (angle <= fullTurn)) {
         angle = fullTurn - angle;
      } else if ((angle > fullTurn) && (angle <= fullTurn + halfTurn))
      {
         angle -= fullTurn;
         phase = -1;
      }
      else if (angle > fullTurn + halfTurn)
      {
         angle = (fullTurn << 1) - angle;
         phase = -1;
      }
      // Computes angle·(1 − 0.16605·angle² + 0.0076·angle⁴), from 10882/65536 and 498/65536.
      // Example: angle 65536 (1.0) gives 55152 (0.8416).
      int x = y = fixedMul(angle, angle);
      y = fixedMul(498, x);

      y -= 10882;
      y = fixedMul(y, x);

      y += 65536;
      x = 0;
      y = fixedMul(y, angle);
      return phase * y;
   }

   private static void initSineTable()
   {
      try
      {
         sineTable = new short[2560];
         for (int i = 0; i < 2560; i++)
         {
            int lut_index = i;
            // 2048 entries span 2·fullTurn, one full circle, so the 512 entries past 2048 repeat
            // the first quarter. i·fullTurn·2 peaks near 1.05e9, still inside int.
            int lut_angle = lut_index * fullTurn * 2 / 2048;
            // >>4 then /2 scales 65536 down to 2048; readers shift left once more, so lookups
            // return 4096 for 1.0. Example: entry 512 holds 2048.
            sineTable[i] = (short)((fixedSin(lut_angle) >> 4) / 2);
         }
      }
      catch (Exception localException) {}
      System.gc();
   }

   private static int fixedCos(int angle)
   {
      // Angle runs 256 per full circle (×8 gives a 2048 index). Adding 512 moves a quarter circle
      // to turn sine into cosine, and the mask wraps. Example: angle 0 reads index 512 and returns
      // 4096.
      return sineTable[((512 + (angle * 2048 >> 8)) & 0x7FF)] << 1;
   }
   public static final int sinLookup(int val) {
      // No wrap here: val·8 must stay below 2560, so val must be 0..319; a negative val throws.
      return sineTable[val * 2048 >> 8] << 1;
   }
   private static void drawDivider(int x, int y)
   {
      graphics.setColor(0);
      // Black lines one pixel above and below span x to x + 176; anchor 20 is TOP | LEFT.
      graphics.drawLine(x, y - 1, x + 176, y - 1);
      drawImageAt(frameImages[2][0], x, y, 20);
      graphics.drawLine(x, y + 1, x + 176, y + 1);
   }
}
