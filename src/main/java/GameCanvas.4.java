import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics graphics;
	public static byte[] rawData = null;
	public static int scrollOffset = 0;
	public static int menuTimer;
	public static int menuFrame;
	public static int menuStep;
	public static int selectedIndex;
	public static int lastSelection;
	public static int lightState;
	public static boolean scrollReverse;
	public static boolean menuFlag;
	public static int[] globalProperty;
	public static int[] ondNTagList;
	public static int[] levelStatsSnapshot;
	public static int[][][] levelData;
	public static String[] infoLines;
	public static Image[] itemsChanged;
	public static int[] golbalVariables;
	public static boolean isMetric;
	public static int soundLevel;
	public static int money;
	public static int availableCount;
	public static int ammo2;
	public static int difficulty;
	public static int[] cellOwners;
	public static int availableFlags;
	public static int ammoFlags;
	public static int difficultyFlags;
	public static int[] cellCounts;
	public static int[] enhanceInfo;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static Sprite[] sprites;
	public static Image[][] frameImages;
	public static SpriteAnimator progressIndicator;
	public static SpriteAnimator buttonSprite;
	public static short[][] cellMetrics;
	public static byte[][] messages;
	public static int totalRGB;
	/**
	 * Each table must be ascending for initShopState's tier count.
	 */
	public static int[] equipmentPrice1 = {0, 0, 5000, 60000, 120000, 200000};
	public static int[] equipmentPrice2 = {0, 0, 50000, 120000, 200000, 400000};
	public static int[] equipmentPrice4 = {0, 0, 20000, 90000};
	public static String[] markMessages = {"V", "I", "L"};
	public static byte[][] datingTags = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {76, 77, 78}, {79, 80}, {81, 82}};
	public static byte[] keyState;
	public static int currentMode;

	private static void moveRowDown(int x, int y, int rowHeight, boolean selected) {
		graphics.setColor(0);
		fillClippedRect(0, y + 1 + rowHeight * selectedIndex - cellMetrics[0][1] / 2 - 2, 176, 2 + cellMetrics[0][1] + 4);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 - 7 + rowHeight * selectedIndex) - 1, 20);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 + 7 + rowHeight * selectedIndex) + 4, 20);

		if (selected) {
			buttonSprite.sprite = sprites[3];
			buttonSprite.setFrame(1);
			buttonSprite.drawAt(x, y + 1 + rowHeight * selectedIndex);
		}
	}

	private static void drawHighlightAt(int x, int y, int col, boolean selected) {
		graphics.setColor(0);
		fillClippedRect(0, y + 1 + col - cellMetrics[0][1] / 2 - 2, 176, 2 + cellMetrics[0][1] + 4);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 - 7 + col) - 2, 20);
		drawImageAt(frameImages[3][0], (x + 10), (y + 1 + 7 + col) + 3, 20);
		if (selected) {
			buttonSprite.sprite = sprites[3];
			buttonSprite.setFrame(1);
			buttonSprite.drawAt(x - 5, y + 1 + 18);
		}
	}

	private static void drawRowFrame(int y, int rowHeight) {
		graphics.setColor(0);
		graphics.drawRect(14, y + 1 + rowHeight * selectedIndex - cellMetrics[0][1] / 2, 0x94, 18);
		graphics.setColor(2043745);
		graphics.fillRect(15, (y + 2 + rowHeight * selectedIndex) - cellMetrics[0][1] / 2, 0x93, 17);
	}

	private static void drawSidePortraits(int leftIndex, int rightIndex) {
		buttonSprite.sprite = sprites[3];
		graphics.setColor(16777215);

		// -1 leaves that side empty.
		if (leftIndex != -1) {
			buttonSprite.setFrame(2);
			buttonSprite.drawAt(0, 204);
			drawTextBytes(messages[leftIndex], 1, 8, 195, 36);
		}

		if (rightIndex != -1) {
			buttonSprite.setFrame(3);
			buttonSprite.drawAt(176, 204);
			drawTextBytes(messages[rightIndex], 1, 167, 195, 40);
		}

		graphics.setColor(16777215);
	}

	private static boolean anyKeyPressed() {
		for (int key = 1; key < 15; ++key) {
			// A negative entry means pressed; only keys 1..14 are checked.
			if (keyState[key] < 0) {
				return true;
			}
		}

		return false;
	}

	private static void clearKeyStates2() {
		for (int key = 1; key < 15; ++key) {
			keyState[key] = 0;
		}
	}

	private static int handleNavigation(int i, int soundFlags) {
		if (keyState[1] < 0) {
			// Wraps at both ends of i items, so i must be positive. Returns 1 for keys 7 or 8, -1
			// for key 9 alone, and 0 otherwise.
			selectedIndex = selectedIndex == 0 ? i - 1 : selectedIndex - 1;
			scrollOffset = 0;
			return 0;
		}
		if (keyState[2] < 0) {
			selectedIndex = selectedIndex == i - 1 ? 0 : selectedIndex + 1;
			scrollOffset = 0;
			return 0;
		}
		if ((keyState[7] >= 0) && (keyState[8] >= 0)) {
			if (keyState[9] < 0) {
				// Bit 1 of soundFlags sounds the back key; bit 0 sounds the confirm keys.
				if ((soundFlags & 2) != 0) {
					playSound(3, 1);
				}
				return -1;
			}
			return 0;
		}
		if ((soundFlags & 1) != 0) {
			playSound(3, 1);
		}
		scrollOffset = 0;
		return 1;
	}

	private static void pushMenuState() {
		progressIndicator.sprite = sprites[0];
		progressIndicator.frameIndex = 0;
		int j;
		if (infoLines != null) {
			for (j = 0;j < infoLines.length;++j) {
				infoLines[j] = null;
			}
		}

		if (itemsChanged != null) {
			for (j = 0;j < itemsChanged.length;++j) {
				itemsChanged[j] = null;
			}
		}

		// The current level's selection is saved before the depth increases, and popMenuState
		// reads it back after decreasing.
		levelStatsSnapshot[lightState] = selectedIndex;
		itemsChanged = null;
		scrollReverse = false;
		selectedIndex = 0;
		lastSelection = 0;
		++lightState;
		ondNTagList[lightState] = currentMode;

		System.gc();
	}

	private static void popMenuState() {
		int i;
		if (infoLines != null) {
			for (i = 0;i < infoLines.length;++i) {
				infoLines[i] = null;
			}
		}

		if (itemsChanged != null) {
			for (i = 0;i < itemsChanged.length;++i) {
				itemsChanged[i] = null;
			}
		}

		itemsChanged = null;
		scrollReverse = true;
		selectedIndex = 0;
		lastSelection = 0;
		ondNTagList[lightState] = 0;
		// The depth must be at least 1 here, otherwise the arrays are indexed at -1.
		--lightState;
		currentMode = ondNTagList[lightState];
		selectedIndex = levelStatsSnapshot[lightState];

		System.gc();
	}

	private static int scrollOffsetFor(int i) {
		if (scrollReverse) {
			int off = -i + (secondItem - 1);

			if (off < 0) {
				off = 0;
			}

			// Rows are 20 pixels apart. Forward, i=7 with secondItem=1 scrolls 40; the offset
			// never goes below 0 before scaling.
			return -off * 20;
		}

		int off = i - 5 + (secondItem - 1);

		if (off < 0) {
			off = 0;
		}

		return off * 20;
	}

	private static void unpackSelection() {
		int i = globalProperty[0];
		for (int j = 0;j < 32;++j) {
			if ((enhanceInfo[i] & 1 << j) != 0) {
				// Inverse of packSelection: bit j sets slot j/4 to j%4. If a nibble has several
				// bits set, the highest one wins.
				globalProperty[4 + j / 4] = j % 4;
			}

		}

	}

	private static void packSelection() {
		int i = globalProperty[0];
		for (int j = 0;j < 8;++j) {
			int k = globalProperty[4 + j];
			// Each of the 8 slots owns one nibble holding a single set bit. Slot 2 with value 3
			// sets bit 11. Values must be 0..3 to stay inside the nibble.
			enhanceInfo[i] &= ~(15 << j * 4);
			enhanceInfo[i] |= 1 << j * 4 + k;
		}

	}

	private static void drawSlotImages() {
		int i = globalProperty[0];
		for (int j = 0;j < datingTags[i].length;++j) {
			if (j == 0) {
				int k;
				// Locked entries (index at or past availableCount) show their stored default
				// variant rather than the chosen one.
				if (i >= availableCount) {
					k = levelData[i][0][6];
				} else {
					k = globalProperty[4];
				}

				buildImageInPlace(datingTags[i][j], k, 1);
			} else if (j == 1) {
				buildImageInPlace(datingTags[i][j], 0, 1);
			} else if ((j == 2) && (globalProperty[7] != 0)) {
				buildImageInPlace(datingTags[i][j], globalProperty[7] - 1, 1);
			} else if ((j == 3) && (globalProperty[6] != 0)) {
				buildImageInPlace(datingTags[i][j], globalProperty[6] - 1, 1);
			}
		}

	}

	private static void updateStatText(int i) {
		int speedPct = 0;
		int powerPct = 0;
		int accelPct = 0;
		int weightPct = 0;
		if (i < availableCount) {
			for (int j = 1;j < 8;++j) {
				int k = globalProperty[4 + j];
				int bonus;
				// Each slot j has four variants stored at rows j*4+1 to j*4+4. Slot 1 with variant
				// 2 reads row 7.
				if ((bonus = levelData[globalProperty[0]][j * 4 + 1 + k][2]) != 0) {
					// top three bits select the stat, the rest is the percentage
					int kind = (bonus & 57344) >> 13;
					int amount = bonus & -57345;
					if (kind == 0) {
						accelPct -= amount / 2;
						powerPct += amount;
					} else if (kind == 1) {
						speedPct += amount;
						powerPct += amount;
					} else if (kind == 2) {
						weightPct += amount;
						accelPct += amount / 2;
					} else if (kind == 3) {
						weightPct -= amount;
						accelPct -= amount / 2;
					}
				}
			}

			int speed = levelData[i][0][0] + levelData[i][0][0] * speedPct / 100;
			int power = levelData[i][0][3] + levelData[i][0][3] * powerPct / 100;
			int accel = levelData[i][0][4] + levelData[i][0][4] * accelPct / 100;
			int weight = levelData[i][0][5] + levelData[i][0][5] * weightPct / 100;
			if (!isMetric) {
				// Scales by 0.62139, so 200 becomes 124.
				speed = speed * 62139 / 100000;
			}

			infoLines[0] = new String(new StringBuffer().append(speed).append(isMetric ? "\u516c\u91cc/\u65f6" : "\u82f1\u91cc/\u65f6").toString());
			infoLines[1] = new String(new StringBuffer().append(markMessages[levelData[i][0][2]]).append(levelData[i][0][1]).append(" ").append(power).append("\u9a6c\u529b").toString());
			infoLines[2] = new String(new StringBuffer().append(weight).append("\u516c\u65a4").toString());
			// Acceleration is stored in tenths: 65 is shown as 6.5.
			infoLines[3] = new String(new StringBuffer().append(accel / 10).append(".").append(accel % 10).append("\u79d2").toString());
		} else {
			infoLines[0] = "????";
			infoLines[1] = "????";
			infoLines[2] = "????";
			infoLines[3] = "????";
		}

	}

	private static void drawSelectionIcons(int i, int j, int k) {
		buttonSprite.sprite = sprites[5 + i];
		buttonSprite.setFrame(0);
		buttonSprite.drawAt(j, k);
		if (globalProperty[6] != 0) {
			buttonSprite.setFrame(5);
			buttonSprite.drawAt(j, k);
		}

		buttonSprite.setFrame(2 + globalProperty[5]);
		buttonSprite.drawAt(j, k);
		if (globalProperty[7] != 0) {
			buttonSprite.setFrame(6);
			buttonSprite.drawAt(j, k);
		}

	}

	private static void initShopState() {
		int i = 0;
		int j = 0;

		// Prices must be ascending, because the count stops at the first unaffordable tier. With
		// money 100000 and equipmentPrice4, i reaches 4 and only tiers at or above the current
		// level get new flag bits.
		for (i = 0;i < equipmentPrice4.length && money >= equipmentPrice4[i];++i) {
			if (i >= difficulty) {
				difficultyFlags |= 1 << i;
			}
		}

		if (difficulty < i) {
			// Records how many tiers were gained by this call; it stays untouched when none were.
			golbalVariables[24] = i - difficulty;
			difficulty = i;
		}

		for (i = 0;i < equipmentPrice1.length && money >= equipmentPrice1[i];++i) {
			if (i >= ammo2) {
				ammoFlags |= 1 << i;
			}
		}

		if (ammo2 < i) {
			golbalVariables[25] = i - ammo2;
			ammo2 = i;
		}

		for (i = 0;i < equipmentPrice2.length && money >= equipmentPrice2[i];++i) {
			if (i >= availableCount) {
				availableFlags |= 1 << i;
			}
		}

		if (availableCount < i) {
			golbalVariables[26] = i - availableCount;
			availableCount = i;
		}

		for (i = 0;i < 6;++i) {
			for (j = 0;j < 32;++j) {
				int k = 0;
				// 65535 marks an unpriced cell, and prices are in thousands, so a cell needs
				// strictly more money than price*1000. The cellOwners bit makes each cell count
				// only once across calls.
				if ((levelData[i][1 + j][1] != 65535) && ((cellOwners[i] & 1 << j) == 0) && ((k = levelData[i][1 + j][1] * 1000) < money)) {
					++golbalVariables[27];
					cellOwners[i] |= 1 << j;
					cellCounts[i] |= 1 << j;
				}
			}
		}

	}
	public static InputStream inputStream = null;
	public static long startTime;
	public static long elapsedTime;
	public static int secondItem;
	public static boolean isInit;
	public static String currentPath;
	public static byte[] datas;
	public static int streamPos;
	public static int entryCount;
	public static int[] namesSize;
	public static int dataBase;
	public static int[] entrySizes;

	private static void closeStream() {
		if (currentPath == null) {
			return;
		}
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception ignore) {
		}
		// -1 marks the stream closed, so openResource will not treat the same path as still open.
		streamPos = -1;
		currentPath = null;
		System.gc();
	}

	public static final boolean openResource(String path) {
		// Reference comparison: only the very same String object reuses the open stream, not an
		// equal one.
		if ((path == currentPath) && (streamPos != -1)) {
			return true;
		}
		closeStream();
		if (datas == null) {
			datas = new byte[1024];
		}
		currentPath = path;
		try {
			inputStream = currentPath.getClass().getResourceAsStream(path);
			// header: 16-bit entry count, then one 32-bit little-endian offset per entry
			entryCount = (inputStream.read() & 0xFF) | ((inputStream.read() & 0xFF) << 8);
			// The data area starts after the 2-byte count and the 4-byte offsets. 19 entries give
			// 2 + 76 = 78.
			dataBase = 2 + (entryCount << 2);
			namesSize = new int[entryCount];
			entrySizes = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				int lowWord = (inputStream.read() & 0xFF) | ((inputStream.read() & 0xFF) << 8);
				int highWord = (inputStream.read() & 0xFF) | ((inputStream.read() & 0xFF) << 8);
				namesSize[i] = lowWord | (highWord << 16);
				if (i != 0) {
					// Sizes come from consecutive offsets, so the last entry has no following
					// offset and its size stays 0.
					entrySizes[i - 1] = namesSize[i] - namesSize[i - 1];
				}

			}
			streamPos = dataBase;
			return true;
		} catch (Exception ex) {
		}
		// A missing resource makes getResourceAsStream return null; the first read then throws and
		// ends up here.
		return false;
	}

	public static final void seekEntry(int index) {
		if ((index < 0) || (index >= entryCount)) {
			return;
		}
		int position = namesSize[index] + dataBase;
		try {
			// streamPos must match the real stream position: forward seeks only skip, and backward
			// seeks reopen the resource and read from the start.
			if (position >= streamPos) {
				int skipBytes = position - streamPos;
				skipBytes(skipBytes);
			} else {
				// seeking backwards: reopen the resource and read up to the position
				try {
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (Exception ignore) {
				}
				System.gc();

				inputStream = currentPath.getClass().getResourceAsStream(currentPath);
				streamPos = position;
				// Reading into the shared 1024-byte scratch buffer needs datas allocated, which
				// openResource guarantees.
				while (position > 1024) {
					inputStream.read(datas, 0, 1024);
					position -= 1024;
				}

				if (position > 0) {
					inputStream.read(datas, 0, position);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final int readBytes(byte[] data, int length) {
		int readSize = 0;
		try {
			readSize = inputStream.read(data, 0, length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// streamPos advances by the requested length even if read returns fewer bytes.
		streamPos += length;
		return readSize;
	}

	private static int readBytesAt(byte[] data, int offset, int length) {
		int readSize = 0;
		try {
			readSize = inputStream.read(data, offset, length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		streamPos += length;
		return readSize;
	}

	public static final int readUnsignedByte() {
		try {
			++streamPos;
			// At end of stream, -1 masks to 255; readByte returns -1 instead.
			return inputStream.read() & 0xFF;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	private static int readByte() {
		try {
			++streamPos;
			return inputStream.read();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	public static final short readShort() {
		try {
			streamPos += 2;
			// Little-endian and sign-extended to short. readUnsignedShort gives 0..65535 for the
			// same bytes.
			return (short) (inputStream.read() & 0xFF | (inputStream.read() & 0xFF) << 8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	private static int readUnsignedShort() {
		try {
			streamPos += 2;
			return (inputStream.read() & 0xFF | (inputStream.read() & 0xFF) << 8) & 0xFFFF;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	private static void skipBytes(int length) {
		try {
			streamPos += length;
			while (length > 1024) {
				inputStream.read(datas, 0, 1024);
				length -= 1024;
			}

			if (length > 0) {
				inputStream.read(datas, 0, length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	public static Image[][][] imageCache;
	public static int[][][] rgbCache;
	public static int[][] imageCacheWidths;
	public static int[][] imageCacheHeights;
	public static int[][] imageCacheAnchorX;
	public static int[][] imageCacheAnchorY;
	public static int[][] imageCacheOffsets;

	private static void loadImageSet(int cacheIndex, int spriteIndex, int frameBase, int[] frames, int groupId, int scaleCount) {
		int[] imageOffsets = new int[4];
		Sprite spriteSet = sprites[spriteIndex];
		Graphics G = graphics;

		rgbCache[cacheIndex] = new int[frames.length][];
		imageCacheWidths[cacheIndex] = new int[frames.length];
		imageCacheHeights[cacheIndex] = new int[frames.length];
		imageCacheAnchorX[cacheIndex] = new int[frames.length];
		imageCacheAnchorY[cacheIndex] = new int[frames.length];
		imageCacheOffsets[cacheIndex] = new int[frames.length + 1];
		imageCache[cacheIndex] = new Image[frames.length][];

		for (int imageIdx = 0; imageIdx < frames.length; imageIdx++) {
			imageCache[cacheIndex][imageIdx] = new Image[scaleCount];
		}

		buttonSprite.sprite = spriteSet;
		for (int imageIdx = 0; imageIdx < frames.length; imageIdx++) {
			buttonSprite.setFrame(frames[imageIdx]);
			buttonSprite.setMode(0);
			buttonSprite.fillOffsets(imageOffsets);
			int imageWidth = buttonSprite.width;
			int imageHeight = buttonSprite.height;
			Image img = Image.createImage(imageWidth, imageHeight);
			int[] rgbData = new int[imageWidth * imageHeight];
			// The static graphics is pointed at the offscreen image for the rendering below and
			// restored from G before returning.
			graphics = img.getGraphics();
			graphics.setColor(16711935);
			fillClippedRect(0, 0, imageWidth, imageHeight);
			int anchorXTW = -imageOffsets[0];
			int anchorYTW = -imageOffsets[1];
			buttonSprite.drawAt(anchorXTW, anchorYTW);
			img.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);

			// the background colour in the first pixel becomes transparent
			int color = rgbData[0];
			int rgbLen = imageWidth * imageHeight;

			for (int idx = 0; idx < rgbLen; idx++) {
				if (rgbData[idx] == color) {
					rgbData[idx] = 0;
				}
			}

			rgbCache[cacheIndex][imageIdx] = null;
			imageCacheWidths[cacheIndex][imageIdx] = imageWidth;
			imageCacheHeights[cacheIndex][imageIdx] = imageHeight;
			imageCacheAnchorX[cacheIndex][imageIdx] = anchorXTW;
			imageCacheAnchorY[cacheIndex][imageIdx] = anchorYTW;
			// Slot 0 holds the sprite index; the frame numbers follow from slot 1.
			imageCacheOffsets[cacheIndex][imageIdx + 1] = frames[imageIdx];
			if (imageIdx == 0) {
				imageCacheOffsets[cacheIndex][0] = spriteIndex;
			}

			imageCache[cacheIndex][imageIdx][0] = Image.createRGBImage(rgbData, imageWidth, imageHeight, true);

			// smaller copies, each one step further tinted toward totalRGB
			int colorFactorMultp = 1024 / scaleCount;
			int colorFactor_Max = 1024 - colorFactorMultp;

			for (int k1 = 1; k1 < scaleCount; k1++) {
				int i2 = (imageWidth * colorFactor_Max) >> 10;
				int j2 = (imageHeight * colorFactor_Max) >> 10;
				int[] ai = new int[i2 * j2];

				int alpha = (scaleCount >= 4) ? 2 : scaleCount;
				int alpha2 = 0;

				if (k1 < alpha) {
					alpha2 = 0;
				} else {
					// Tint grows quadratically and tops out at 140/256. With scaleCount 4 (alpha
					// 2), copy 1 is untinted, copy 2 gets 35 and copy 3 gets 140. Copies are never
					// tinted when scaleCount is 2 or 3, so the division by scaleCount - alpha is
					// never reached with zero.
					alpha2 = ((k1 - (alpha - 1)) << 8) / (scaleCount - alpha);
					alpha2 = (alpha2 * alpha2 >> 8) * 140 >> 8;
				}

				int setR = (totalRGB & 0xFF0000) >> 16;
				int setG = (totalRGB & 0xFF00) >> 8;
				int setB = totalRGB & 0xFF;
				int imageAlpha = 255 - alpha2;

				for (int i1 = 0; i1 < j2; i1++) {
					for (int k3 = 0; k3 < i2; k3++) {
						// Nearest-neighbour sampling about the centre: each target pixel maps back
						// through the 10-bit scale factor to a source pixel, so the shrunken copy
						// stays centred on the original.
						int k4 = ((((k3 - (i2 >> 1)) << 10) / colorFactor_Max) + (imageWidth >> 1)) + ((((i1 - (j2 >> 1)) << 10) / colorFactor_Max) + (imageHeight >> 1)) * imageWidth;
						int color2 = rgbData[k4];
						int r2 = color2 & 0xFF0000;
						int g2 = color2 & 0xFF00;
						int b2 = color2 & 0xFF;

						if (alpha2 != 0) {
							r2 = (((r2 >> 16) * imageAlpha) + (setR * alpha2)) >> 8;
							g2 = (((g2 >> 8) * imageAlpha) + (setG * alpha2)) >> 8;
							b2 = ((b2 * imageAlpha) + (setB * alpha2)) >> 8;

							// Only RGB is blended; the alpha byte is kept, so pixels cleared to 0
							// earlier stay invisible after tinting.
							color2 = color2 & ~0xFFFFFF | (r2 << 16) | (g2 << 8) | b2;
						}

						ai[i1 * i2 + k3] = color2;
					}

				}

				imageCache[cacheIndex][imageIdx][k1] = Image.createRGBImage(ai, i2, j2, true);
				colorFactor_Max -= colorFactorMultp;
			}
		}

		if (sprites[spriteIndex] == null) {
			spriteSet.load();
		}

		buttonSprite.source = null;
		buttonSprite.sprite = null;
		graphics = G;
		System.gc();
	}
	public static byte[][] cutImageOfBackground;

	private static void clearMusicTrack(int index) {
		if (cutImageOfBackground == null) {
			return;
		}
		cutImageOfBackground[index] = null;
	}

	private static void clearAllMusic() {
		if (cutImageOfBackground == null) {
			return;
		}
		try {
			for (int i = 0;i < 19;++i) {
				clearMusicTrack(i);
			}

			cutImageOfBackground = (byte[][]) null;
			System.gc();
		} catch (Exception ignore) {
		}
	}

	private static void loadMusicTrack(int index, int bmp) {
		try {
			// Bit 0 marks a track as loadable, and the remaining bits must overlap the level mask:
			// 37 with level 4 loads.
			if ((musicType[index] & 1) == 0) {
				return;
			}

			if ((musicType[index] & bmp) == 0) {
				return;
			}

			if (cutImageOfBackground == null) {
				cutImageOfBackground = new byte[19][];
			}

			seekEntry(index);
			int exists = entrySizes[index];

			cutImageOfBackground[index] = new byte[exists];
			readBytes(cutImageOfBackground[index], exists);
		} catch (Exception ignore) {
		}
	}

	private static void loadMusicBank(int level) {
		openResource("/BGM.pak");
		for (int i = 0;i < 19;++i) {
			loadMusicTrack(i, level);
		}

		closeStream();
		System.gc();
	}
	public static Player player2;
	public static int currentTrack = -1;
	/**
	 * One entry per track in BGM.pak; the loops over 19 tracks rely on this length.
	 */
	public static byte[] musicType = {
			11, 11, 11, 7, 37, 37, 5, 0, 0, 0,
			13, 0, 0, 29, 0, 0, 0, 0, 37
	};

	private static void playTrack(int id) {
		if (soundLevel == 0) {
			return;
		}
		if ((id < 0) || (id >= 19)) {
			return;
		}
		if ((cutImageOfBackground == null) || (cutImageOfBackground[id] == null)) {
			return;
		}
		// Requesting the current track again keeps the existing player untouched.
		if (currentTrack == id) {
			return;
		}
		boolean isStart = false;
		boolean isPlay = false;

		if ((player2 != null) && (currentTrack >= 0)) {
			// 400 and 300 are the MMAPI Player STARTED and PREFETCHED states; the old player is
			// stopped, released and closed before it is replaced.
			isStart = player2.getState() == 400;
			isPlay = player2.getState() == 300;
		}

		try {
			if (isStart || isPlay) {
				if (player2.getState() == 400) {
					player2.stop();
				}
				if (player2.getState() == 300) {
					player2.deallocate();
				}
				player2.close();
			}

			// The new player is only realized and prefetched here, not started. currentTrack
			// changes only if both calls succeed.
			player2 = Manager.createPlayer(new ByteArrayInputStream(cutImageOfBackground[id]), "audio/midi");
			player2.realize();
			player2.prefetch();
			currentTrack = id;
		} catch (Exception ignore) {
		}
	}
}
