import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Graphics graphics;
	public static InputStream dataStream;
	public static long startTime;
	public static long elapsedTime;
	public static boolean active;

	public static byte[] buffer = null;
	public static int scrollOffset = 0;
	public static int animStep;
	public static int lastSelection;
	public static int lapCount;
	public static int[][][] carData;
	public static int menuIndex;
	public static boolean exitRequested2;
	public static int ammo2;
	public static int distance;
	public static int cursor;
	public static int bonusProgress;
	public static Image fontImage;
	public static SpriteBank[] sprites;
	public static Image[][] frameImages;
	public static byte[][] frameData;
	public static int[] pixelBuffer;

	public static int[][] imageWidths;
	public static int[][] imageHeights;
	public static int[][] imageOffsetX;
	public static int[][] cellSizes;
	public static int[][] cellOffsets;

	public static int[][][] layers;
	public static Image[][][] spriteImages;

	public static Actor bannerSprite;
	public static Actor buttonSprite;
	public static Actor effects;
	public static Actor barSprite;
	public static Actor hudLayer;
	public static Actor alertSprite;
	public static Actor endMenu;

	public static byte[][] messages;
	public static int[] lineY;

	public static Image background;
	public static Image[][] hudImages;

	public static byte[] channelSettings;
	public static byte[] curvature;
	public static byte[] elevation;
	public static byte[] enemyData;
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

	public static byte[] keyIndices;
	public static short[] frameIndexes;
	public static short[] cellTypes;

	public static int[] actorKind;
	public static int[] actorX;
	public static int[] actorY;
	public static int[] actorSpeed;
	public static int[] actorLane;
	public static int[] actorTimer;
	public static int[] actorFrame;
	public static int[] accel;
	public static short[] actorHits;
	public static short[][] actorParams;
	public static int[][] actorPaths;

	public static int[] screenX1;
	public static int[] delays;
	public static int[] flags;
	public static int[] screenX2;
	public static int[] owners;
	public static int[] ids;
	public static int[] counts;
	public static short[] dropTable;
	public static short[] extraHeights;
	public static int[] cellMode;
	public static int[] boxLeft;
	public static int[] angles;
	public static int[] boxTop;
	public static int[] boxBottom;
	public static int[] detailScales;
	public static int[] detailHeights;
	public static int[] detailOffsets;

	public static Car player;
	public static Car[] enemies;
	public static Car chaseCar;
	public static Car bgScene;
	public static Car[] effectScenes;
	public static Car bonusCar;
	public static Car[] crashCars;

	public static byte[] iconIds = new byte[]{15, 16, 25, 22, 9, 11};
	public static int[] hullCosts = new int[]{0, 0, 5000, 60000, 120000, 200000};

	public static byte[][] groupSprites = new byte[][]{ {54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {76, 77, 78}, {79, 80}, {81, 82}};

	public static boolean[] sectionLoaded = null;
	public static boolean[] dirty = null;
	public static byte[] saveBuffer = null;
	public static boolean[] actorLoaded = null;
	public static Actor[][] actorSlots = (Actor[][])null; 

	/**
	 * Frees every per-session array and image, keeping only sprite bank 0, image slot 40 and the
	 * frameData and sprites arrays themselves.
	 */
	private static void releaseAll()
	{
		lineY = null;
		clearAllMusic();
		fontImage = null;
		sectionLoaded = null;
		saveBuffer = null;
		dirty = null;
		actorLoaded = null;
		if (actorSlots != null)
		{
			for (int i1 = 0; i1 < actorSlots.length; ++i1)
			{
				actorSlots[i1] = null;
			}
			actorSlots = (Actor[][])null;
		}
		actorKind = null;
		actorX = null;
		actorY = null;
		actorSpeed = null;
		actorLane = null;
		actorTimer = null;
		actorFrame = null;
		accel = null;
		actorHits = null;
		if (actorParams != null)
		{
			for (int i1 = 0; i1 < actorParams.length; ++i1)
			{
				actorParams[i1] = null;
			}
			actorParams = (short[][])null;
		}
		if (actorPaths != null)
		{
			for (int i1 = 0; i1 < actorPaths.length; ++i1)
			{
				actorPaths[i1] = null;
			}
			actorPaths = (int[][])null;
		}
		screenX1 = null;
		delays = null;
		flags = null;
		owners = null;
		screenX2 = null;
		ids = null;
		cellMode = null;
		boxLeft = null;
		angles = null;
		boxTop = null;
		boxBottom = null;
		background = null;
		curvature = null;
		elevation = null;
		enemyData = null;
		channelSettings = null;
		counts = null;
		dropTable = null;
		extraHeights = null;
		entityX = null;
		entityY = null;
		entityZ = null;
		objectFlags = null;
		colorData = null;
		if (soundData != null)
		{
			for (int i1 = 0; i1 < soundData.length; ++i1)
			{
				soundData[i1] = null;
			}
			soundData = (byte[][])null;
		}
		if (enemyTable != null)
		{
			for (int i1 = 0; i1 < enemyTable.length; ++i1)
			{
				enemyTable[i1] = null;
			}
			enemyTable = (byte[][])null;
		}
		keyIndices = null;
		frameIndexes = null;
		cellTypes = null;
		int i1;
		if (hudImages != null)
		{
			for (i1 = 0; i1 < hudImages.length; ++i1)
			{
				if (hudImages[i1] != null)
				{
					for (int i2 = 0; i2 < hudImages[i1].length; ++i2)
					{
						hudImages[i1][i2] = null;
					}
				}
				hudImages[i1] = null;
			}
			hudImages = (Image[][])null;
		}
		shapeOffsets = null;
		itemData = null;
		int i2;
		if (collisionMaps != null)
		{
			for (i1 = 0; i1 < collisionMaps.length; ++i1)
			{
				if (collisionMaps[i1] != null)
				{
					for (i2 = 0; i2 < collisionMaps[i1].length; ++i2)
					{
						collisionMaps[i1][i2] = null;
					}
					collisionMaps[i1] = (short[][])null;
				}
			}
			collisionMaps = (short[][][])null;
		}
		detailScales = null;
		detailHeights = null;
		detailOffsets = null;
		if (bannerSprite != null)
		{
			bannerSprite.frameSprites = null;
			bannerSprite.sprite = null;
		}
		if (buttonSprite != null)
		{
			buttonSprite.frameSprites = null;
			buttonSprite.sprite = null;
		}
		if (effects != null)
		{
			effects.frameSprites = null;
			effects.sprite = null;
		}
		if (barSprite != null)
		{
			barSprite.frameSprites = null;
			barSprite.sprite = null;
		}
		if (hudLayer != null)
		{
			hudLayer.frameSprites = null;
			hudLayer.sprite = null;
		}
		if (alertSprite != null)
		{
			alertSprite.frameSprites = null;
			alertSprite.sprite = null;
		}
		if (endMenu != null)
		{
			endMenu.frameSprites = null;
			endMenu.sprite = null;
		}
		pixelBuffer = null;
		if (player != null)
		{
			// Each Car is released before its reference is dropped so its own buffers go too.
			player.release();
			player = null;
		}
		if (bonusCar != null)
		{
			bonusCar.release();
			bonusCar = null;
		}
		if (bgScene != null)
		{
			bgScene.release();
			bgScene = null;
		}

		if (chaseCar != null)
		{
			chaseCar.release();
			chaseCar = null;
		}
		if (enemies != null)
		{
			for (i1 = 0; i1 < enemies.length; ++i1)
			{
				if (enemies[i1] != null)
				{
					enemies[i1].release();
					enemies[i1] = null;
				}
			}
			enemies = null;
		}
		if (effectScenes != null)
		{
			for (i1 = 0; i1 < effectScenes.length; ++i1)
			{
				if (effectScenes[i1] != null)
				{
					effectScenes[i1].release();
					effectScenes[i1] = null;
				}
			}
			effectScenes = null;
		}
		if (crashCars != null)
		{
			for (i1 = 0; i1 < crashCars.length; ++i1)
			{
				if (crashCars[i1] != null)
				{
					crashCars[i1].release();
					crashCars[i1] = null;
				}
			}
			crashCars = null;
		}
		if (Car.shapes != null)
		{
			for (i1 = 0; i1 < Car.shapes.length; ++i1)
			{
				Car.shapes[i1] = null;
			}
			Car.shapes = (int[][])null;
		}
		if (layers != null)
		{
			for (i1 = 0; i1 < layers.length; ++i1)
			{
				if (layers[i1] != null)
				{
					for (i2 = 0; i2 < layers[i1].length; ++i2)
					{
						layers[i1][i2] = null;
					}
					layers[i1] = (int[][])null;
				}
			}
			layers = (int[][][])null;
		}
		if (imageWidths != null)
		{
			for (i1 = 0; i1 < imageWidths.length; ++i1)
			{
				imageWidths[i1] = null;
			}
			imageWidths = (int[][])null;
		}
		if (imageHeights != null)
		{
			for (i1 = 0; i1 < imageHeights.length; ++i1)
			{
				imageHeights[i1] = null;
			}
			imageHeights = (int[][])null;
		}
		if (imageOffsetX != null)
		{
			for (i1 = 0; i1 < imageOffsetX.length; ++i1)
			{
				imageOffsetX[i1] = null;
			}
			imageOffsetX = (int[][])null;
		}
		if (cellSizes != null)
		{
			for (i1 = 0; i1 < cellSizes.length; ++i1)
			{
				cellSizes[i1] = null;
			}
			cellSizes = (int[][])null;
		}
		if (cellOffsets != null)
		{
			for (i1 = 0; i1 < cellOffsets.length; ++i1)
			{
				cellOffsets[i1] = null;
			}
			cellOffsets = (int[][])null;
		}
		if (sprites != null)
		{
			for (i1 = 0; i1 < sprites.length; ++i1)
			{
				// Bank 0 survives a full release; unloadStage also never frees it and points the
				// banner back at it.
				if (sprites[i1] != null && i1 != 0)
				{
					sprites[i1].release();
					sprites[i1] = null;
				}
			}
		}
		if (frameImages != null)
		{
			for (i1 = 0; i1 < frameImages.length; ++i1)
			{
				// Image slot 40 is kept across the release, as is the sprites array itself.
				if (frameImages[i1] != null && i1 != 40)
				{
					clearImageSlots(i1);
				}
			}
		}
		releaseTextData();
		if (spriteImages != null)
		{
			for (i1 = 0; i1 < spriteImages.length; ++i1)
			{
				if (spriteImages[i1] != null)
				{
					for (i2 = 0; i2 < spriteImages[i1].length; ++i2)
					{
						if (spriteImages[i1][i2] != null)
						{
							for (int i3 = 0; i3 < spriteImages[i1][i2].length; ++i3)
							{
								spriteImages[i1][i2][i3] = null;
							}
							spriteImages[i1][i2] = null;
						}
					}
					spriteImages[i1] = (Image[][])null;
				}
			}
			spriteImages = (Image[][][])null;
		}

		// Only the rows are cleared; the frameData array stays so slots can be refilled.
		if (frameData != null)
		{
			for (i1 = 0; i1 < frameData.length; ++i1)
			{
				frameData[i1] = null;
			}
		}
		// Nulling references only makes them collectable; the explicit gc reclaims them before the
		// next load.
		System.gc();
	}

	private static void loadPhase(int phase, boolean full)
	{
		switch (phase)
		{
		case 0:
			loadPakBlock("/SPRITE.pak", 1);
			break;
		case 1:
			loadPakBlock("/SPRITE.pak", 2);
			loadPakBlock("/SPRITE.pak", 3);
			break;
		case 2:
			for (int i1 = 0; i1 < 6; ++i1)
			{
				loadPakBlock("/SPRITE.pak", 4 + i1);
			}
			break;
		case 3:
			loadPakBlock("/SPRITE.pak", 40);
			break;
		case 4:
			loadPakBlock("/SPRITE.pak", 41);
			break;
		case 5:
			loadPakBlock("/SPRITE.pak", 42);
			break;
		case 6:
			loadPakBlock("/SPRITE.pak", 43);
			break;
		case 7:
			loadPakBlock("/SPRITE.pak", 44);
			loadPakBlock("/SPRITE.pak", 45);
			loadPakBlock("/SPRITE.pak", 46);
			loadPakBlock("/SPRITE.pak", 47);
			loadPakBlock("/SPRITE.pak", 48);
			loadPakBlock("/SPRITE.pak", 49);
			break;
		case 8:
			loadPakBlock("/SPRITE.pak", 53);
			break;
		case 9:
			for (int i1 = 0; i1 < 6; ++i1)
			{
				for (int i2 = 0; i2 < groupSprites[i1].length; ++i2)
				{
					loadPakBlock("/SPRITE.pak", groupSprites[i1][i2]);
				}
			}
			loadPakBlock("/SPRITE.pak", 111);
			break;
		case 10:
			// With full false, banks 0..3, the text table and the music loaded earlier are reused;
			// only bank 4 is rebuilt. This pairs with unloadStage(false), which keeps banks 1..3.
			if (full)
			{
				sprites[0] = new SpriteBank(0);
				sprites[1] = new SpriteBank(1);
				sprites[2] = new SpriteBank(2);
				sprites[3] = new SpriteBank(3);
			}
			sprites[4] = new SpriteBank(4);
			bannerSprite.sprite = sprites[0];
			buttonSprite.sprite = sprites[3];
			break;
		case 11:
			for (int i1 = 0; i1 < 6; ++i1)
			{
				sprites[5 + i1] = new SpriteBank(5 + i1);
			}
			sprites[31] = new SpriteBank(31);
			break;
		case 12:
			if (full)
			{
				messages = readTextTable(0);
			}
			break;
		case 13:
			if (full)
			{
				loadMusicBank(2);
			}
			break;
		case 14:
			loadCars();
			if (exitRequested2)
			{
				updateUnlocks();
			}
			break;
		case 15:
			// Runs between the pak loads and the image-building phases 16..18, so memory is
			// collected before frames are decoded.
			closeStream();
			System.gc();
			break;
		case 16:
			// Slot 40 keeps its raw bytes after these three frames are built; unloadStage(true)
			// builds frame 3 from them later.
			buildImageInPlace(40, 0, 3);
			buildImageInPlace(40, 1, 3);
			buildImageInPlace(40, 2, 3);
			break;
		case 17:
			// Drawing helpers paint into the static graphics, so it is pointed at each offscreen
			// banner and must be restored below, or later frames would draw into the last banner.
			Graphics savedGraphics = graphics;
			for (int i1 = 0; i1 < 6; ++i1)
			{
				Image image;
				// Builds six 176x31 banners, one per hull; slots 4..9 were loaded in phase 2.
				graphics = (image = Image.createImage(176, 31)).getGraphics();
				// Hulls below ammo2 show their artwork; the rest get a black panel with message 93
				// and the price from hullCosts.
				if (i1 < ammo2)
				{
					buildImageInPlace(4 + i1, 0, 1);
					// Anchor 20 is TOP|LEFT; the image is shifted up by iconIds[i1] pixels, e.g.
					// 15 for the first hull, so only that band shows.
					drawImageAt(frameImages[4 + i1][0], 0, 0 - iconIds[i1], 20);
					// The decoded frame is dropped once copied into the banner, which then
					// replaces it in the slot.
					clearImageSlots(4 + i1);
				}
				else
				{
					graphics.setColor(0);
					fillClippedRect(0, 0, 176, 31);
					try
					{
						String str1 = new String(messages[93], "UTF-8");
						bannerSprite.sprite = sprites[0];
						bannerSprite.frameIndex = 0;
						graphics.setColor(16777215);
						drawText(str1, 0, 58, 7, 3);
						drawDigits(hullCosts[i1], 0, 108, 7, 3, 2);
					}
					catch (Exception ex)
					{
						Exception caught = ex;
						ex.getMessage();
					}
				}
				// The slot ends up holding only the composed banner; its raw bytes are not kept.
				frameImages[4 + i1][0] = image;
				frameData[4 + i1] = null;
			}
			graphics = savedGraphics;
			break;
		case 18:
			buildImageInPlace(2, 0, 1);
			buildImageInPlace(3, 0, 1);
			buildImageInPlace(42, 0, 1);
			buildImageInPlace(43, 0, 3);
			buildImageInPlace(43, 1, 3);
			buildImageInPlace(43, 2, 3);
			buildImageInPlace(41, 0, 3);
			buildImageInPlace(41, 1, 3);
			buildImageInPlace(41, 2, 3);
			// Slots 41 and 43 are fully built here, so their raw bytes are dropped at once.
			frameData[41] = null;
			frameData[43] = null;
		}
	}

	/**
	 * full true also drops music, text and banks 1..3; full false keeps them for a quick reload
	 * through loadPhase(..., false).
	 */
	private static void unloadStage(boolean full)
	{
		if (full)
		{
			clearAllMusic();
		}
		bannerSprite.frameSprites = null;
		bannerSprite.sprite = null;
		buttonSprite.frameSprites = null;
		buttonSprite.sprite = null;
		if (full)
		{
			if (sprites[1] != null)
			{
				sprites[1].release();
				sprites[1] = null;
			}
			if (sprites[2] != null)
			{
				sprites[2].release();
				sprites[2] = null;
			}
			if (sprites[3] != null)
			{
				sprites[3].release();
				sprites[3] = null;
			}
		}
		if (sprites[4] != null)
		{
			sprites[4].release();
			sprites[4] = null;
		}
		for (int i1 = 0; i1 < 6; ++i1)
		{
			if (sprites[5 + i1] != null)
			{
				sprites[5 + i1].release();
				sprites[5 + i1] = null;
			}
		}
		if (sprites[31] != null)
		{
			sprites[31].release();
			sprites[31] = null;
		}
		clearImageSlots(1);
		clearImageSlots(2);
		clearImageSlots(3);
		clearImageSlots(43);
		clearImageSlots(42);
		clearImageSlots(40);
		clearImageSlots(41);
		for (int i1 = 0; i1 < 6; ++i1)
		{
			clearImageSlots(44 + i1);
		}
		for (int i1 = 0; i1 < 1; ++i1)
		{
			clearImageSlots(53 + i1);
		}
		for (int i1 = 0; i1 < 6; ++i1)
		{
			clearImageSlots(4 + i1);
		}
		for (int i1 = 0; i1 < 6; ++i1)
		{
			for (int i2 = 0; i2 < groupSprites[i1].length; ++i2)
			{
				clearImageSlots(groupSprites[i1][i2]);
			}
		}
		if (carData != null)
		{
			// Six entries, matching the allocation in loadCars.
			for (int i1 = 0; i1 < 6; ++i1)
			{
				if (carData[i1] != null)
				{
					for (int i2 = 0; i2 < carData[i1].length; ++i2)
					{
						carData[i1][i2] = null;
					}
					carData[i1] = (int[][])null;
				}
			}
			carData = (int[][][])null;
		}
		if (full)
		{
			// Frame 3 of slot 40 is built from bytes kept since phase 16, before the loop below
			// clears every raw row.
			if (frameData[40] != null)
			{
				buildImageInPlace(40, 3, 1);
			}
			releaseTextData();
			// Bank 0 is never released here, so the banner can be pointed back at it right away.
			bannerSprite.sprite = sprites[0];
			bannerSprite.frameIndex = 0;
		}
		for (int i1 = 0; i1 < frameData.length; ++i1)
		{
			frameData[i1] = null;
		}
		System.gc();
	}

	/**
	 * Reads six car entries from CAR.pak into carData[car][row]: row 0 is the header, rows 1..32
	 * hold three unsigned shorts each, row 33 is a colour list.
	 */
	private static void loadCars()
	{
		carData = new int[6][][];
		openResource("/CAR.pak");
		for (int i1 = 0; i1 < 6; ++i1)
		{
			carData[i1] = new int[34][];
			seekEntry(i1);
			try
			{
				int i2;
				int i3;
				int i4;
				// The first 23 bytes of each entry are not used.
				skipBytes(23);
				carData[i1][0] = new int[7];
				carData[i1][0][0] = readUnsignedShort();
				// One packed word holds three fields: bits 15..12, 11..10 and 9..0. For 0xA7FF
				// that gives 10, 1 and 1023.
				i2 = readUnsignedShort();
				carData[i1][0][1] = ((i2 & 0xF000) >> 12);
				carData[i1][0][2] = ((i2 & 0xC00) >> 10);
				carData[i1][0][3] = (i2 & 0x3FF);
				carData[i1][0][4] = readByte();
				carData[i1][0][5] = readUnsignedShort();
				for (i2 = 1; i2 < 33; ++i2)
				{
					carData[i1][i2] = new int[3];
					for (i4 = 0; i4 < 3; ++i4)
					{
						carData[i1][i2][i4] = readUnsignedShort();
					}
				}
				// Colour count, also kept in header slot 6; zero gives an empty list.
				i3 = readUnsignedByte();
				carData[i1][0][6] = i3;
				carData[i1][33] = new int[i3];
				for (i2 = 0; i2 < i3; ++i2)
				{
					// Three bytes become an opaque ARGB value, e.g. 0x12, 0x34, 0x56 give
					// 0xFF123456.
					carData[i1][33][i2] = 0xFF000000 | (readUnsignedByte() << 16) | ((readUnsignedByte() & 0xFF) << 8) | (readUnsignedByte() & 0xFF);
				}
			}
			catch (Exception ex)
			{}
		}
		closeStream();
	}

	// Table layout: entry count, then per entry its byte length followed by the bytes.
	private static byte[][] readTextTable(int table)
	{
		byte[][] lines = (byte[][])null;
		if (table == 0)
		{
			dataStream = "".getClass().getResourceAsStream("/text_menu.dat");
		}
		else if (table == 2)
		{
			dataStream = "".getClass().getResourceAsStream("/text_ingame.dat");
		}
		else if (table == 1)
		{
			dataStream = "".getClass().getResourceAsStream("/text_about.dat");
		}
		try
		{
			short length;
			short entryLength;
			byte[] line;
			// The count passes through a short, so only counts up to 32767 fit.
			lines = new byte[length = (short)readUnsignedShort()][];
			for (int i1 = 0; i1 < length; ++i1)
			{
				readBytes(line = new byte[entryLength = (short)readUnsignedShort()], line.length);
				lines[i1] = line;
			}
		}
		catch (Exception ex)
		{}
		closeStream();
		return lines;
	}

	private static void releaseTextData()
	{
		if (messages != null)
		{
			for (int i1 = 0; i1 < messages.length; ++i1)
			{
				messages[i1] = null;
			}
			messages = (byte[][])null;
		}
	}
}
