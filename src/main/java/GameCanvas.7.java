import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics graphics;
   public static long startTime;
   public static long elapsedTime;
   public static boolean exitRequested;
   public static int gameState = 0;
   public static int frameCount;
   public static int[] intBuffer;
   public static boolean vibrate;
   public static int menuIndex;
   public static int selection;
   public static short spriteCount;
   public static Image fontImage;
   public static String message;
   public static int[][] tables;
   public static Actor bannerSprite;
   public static boolean mirrored;
   public static short[][] glyphIndex;
   public static short[][] cellMetrics;
   public static boolean paused;
   // Pairs of (amplitude, speed) per shake direction
   public static byte[] shakeTable = {0, 1, 4, 6, 6, 6, 6, 8};
   public static byte offsetX;
   public static byte offsetY2;
   public static byte shakeDirection;
   public static short shakeDuration;
   public static short shakeElapsed;
   public static short baseX;
   public static short baseY;
   public static byte lastOffsetX = 0;
   public static byte dragOffset = 0;
   public static int currentMode;

   private static void drawText(byte[] ids, int fontIndex, int destX, int destY, int anchor) {
      short[] glyphs = glyphIndex[fontIndex];
      int lineWidth = 0;
      int sh = cellMetrics[fontIndex][1];
      int x = destX;
      int y = destY;
      bannerSprite.setAnimation(0);

      // Measure the first line's width and the total text height
      for (int c = 0; c < ids.length; c++) {
         int id;
         if ((id = ids[c] & 255) < glyphs.length) {
            if (id == 10) {
               sh += cellMetrics[fontIndex][1];
            } else if (sh == cellMetrics[fontIndex][1]) {
               if (id == 32 || glyphs[id] < 0) {
                  lineWidth += cellMetrics[fontIndex][2];
               } else {
                  bannerSprite.setFrame(glyphs[id]);
                  lineWidth += bannerSprite.frameWidth + cellMetrics[fontIndex][0];
               }
            }
         }
      }

      // Bit 8 aligns right, bit 1 centers horizontally; below, bit 32 aligns bottom and bit 2
      // centers vertically.
      if ((anchor & 8) != 0) {
         x -= lineWidth - 1;
      } else if ((anchor & 1) != 0) {
         x -= lineWidth >> 1;
      }

      if ((anchor & 32) != 0) {
         y -= sh;
      } else if ((anchor & 2) != 0) {
         y -= sh >> 1;
      }

      for (int c = 0; c < ids.length; c++) {
         int id;
         // Ids outside the glyph table are drawn as id 32, though the measuring pass skips them.
         if ((id = ids[c] & 255) >= glyphs.length) {
            id = 32;
         }

         if (id == 10) {
            x = destX;
            lineWidth = 0;

            // Measure the next line to align it
            for (int i = c + 1; i < ids.length && (id = ids[i] & 255) != 10; i++) {
               if (id == 32 || glyphs[id] < 0) {
                  lineWidth += cellMetrics[fontIndex][2];
               } else {
                  bannerSprite.setFrame(glyphs[id]);
                  lineWidth += bannerSprite.frameWidth + cellMetrics[fontIndex][0];
               }
            }

            if ((anchor & 8) != 0) {
               x -= lineWidth - 1;
            } else if ((anchor & 1) != 0) {
               x -= lineWidth >> 1;
            }

            y += cellMetrics[fontIndex][1];
         } else if (glyphs[id] < 0) {
            x += cellMetrics[fontIndex][2];
         } else {
            bannerSprite.setFrame(glyphs[id]);
            bannerSprite.draw(x, y);
            x += bannerSprite.frameWidth + cellMetrics[fontIndex][0];
         }
      }
   }

   private static Image renderTextImage(String text, int fontIndex, int anchor) {
      int lineWidth = 0;
      int maxH = 18;
      int maxW = 0;

      // Estimate the text size from per-character widths
      for (int i = 0; i < text.length(); i++) {
         char c;
         if ((c = text.charAt(i)) == '\n') {
            if (maxW < lineWidth) {
               maxW = lineWidth;
            }

            lineWidth = 0;
            maxH += 18;
         } else if (c == ' ') {
            lineWidth += 4;
         } else if ((c < '0' || c > '9') && c != ':' && c != '.') {
            if (c == 'f' || c == 'L' || c == 'I' || c == 'C' || c == 'S' || c == 'F' || c == 't' || c == 'i' || c == 'j' || c == 'E') {
               lineWidth += 6;
            } else if (c == 'l') {
               lineWidth += 5;
            } else if (c == 'W' || c == '@' || c == 'm') {
               lineWidth += 10;
            } else if (c >= '!' && c <= 'z') {
               lineWidth += 8;
            } else {
               lineWidth += 16;
            }
         } else {
            lineWidth += 7;
         }

         if (lineWidth > maxW) {
            maxW = lineWidth;
         }
      }

      // Empty text or text made only of newlines gives no image.
      if (maxW <= 0) {
         return null;
      }

      // Example: "12:30" is five 7-pixel characters, so the image is 36 by 19.
      maxW++;
      maxH++;
      int tx = 0;
      int ty = 0;
      if ((anchor & 8) != 0) {
         tx = maxW;
      } else if ((anchor & 1) != 0) {
         tx = maxW >> 1;
      }

      if ((anchor & 32) != 0) {
         ty = maxH;
      } else if ((anchor & 2) != 0) {
         ty = maxH >> 1;
      }

      int backupColor = graphics.getColor();
      Graphics backupGraphics = graphics;
      Image temp = Image.createImage(maxW, maxH);
      int[] textPixels = new int[maxW * maxH];
      // drawString draws through the static graphics, so it is pointed at the offscreen image and
      // restored before returning.
      graphics = temp.getGraphics();
      // Magenta background serves as the transparency key
      graphics.setColor(16711935);
      fillClippedRect(0, 0, maxW, maxH);
      graphics.setColor(backupColor);
      if (backupColor != 16777215) {
         // Draw an outline in the current color, then the text in white on top
         ++tx;
         ++ty;
         drawString(text, fontIndex, tx - 1, ty, anchor);
         drawString(text, fontIndex, tx, ty - 1, anchor);
         drawString(text, fontIndex, tx + 1, ty, anchor);
         drawString(text, fontIndex, tx, ty + 1, anchor);
         graphics.setColor(16777215);
      }

      drawString(text, fontIndex, tx, ty, anchor);
      temp.getRGB(textPixels, 0, maxW, 0, 0, maxW, maxH);
      // The device may not show pure magenta exactly, so pixels are compared against the color it
      // actually produces.
      int transparentColor = graphics.getDisplayColor(16711935);

      for (int i = 0; i < maxW * maxH; i++) {
         if ((textPixels[i] & 16777215) == transparentColor) {
            // This leaves the alpha byte zero, so createRGBImage with alpha processing makes the
            // key pixels transparent.
            textPixels[i] = 16777215;
         }
      }

      graphics = backupGraphics;
      return Image.createRGBImage(textPixels, maxW, maxH, true);
   }

   private static Image renderUtf8Image(byte[] manifestData, int fontIndex, int anchor) {
      Image textImg = null;

      try {
         textImg = renderTextImage(new String(manifestData, "UTF-8"), fontIndex, anchor);
      } catch (Exception e) {
         e.getMessage();
      }

      return textImg;
   }

   public static void startShake(int duration, int dirX, int dirY) {
      shakeDuration = (short)duration;
      // Low three bits hold the X direction, the next three the Y direction
      shakeDirection = (byte)(dirX << 0 | dirY << 3);
      shakeElapsed = 0;
      offsetX = 0;
      offsetY2 = 0;
      baseX = (short)randomRange(0, 127);
      baseY = (short)randomRange(0, 127);
      // The device only vibrates when vibration is enabled and no track is playing.
      if (!anyTrackPlaying() && vibrate) {
         Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
      }
   }

   private static void stopShake() {
      shakeDirection = 0;
      shakeElapsed = 0;
      offsetX = 0;
      offsetY2 = 0;
      if (!anyTrackPlaying()) {
         Display.getDisplay(cMIDlet.instance).vibrate(0);
      }

      applyOffset(offsetX, offsetY2);
   }

   private static void updateShake(int delta) {
      // While mirrored or paused the offset is frozen and elapsed time does not advance.
      if (!mirrored && !paused && shakeDirection != 0) {
         if (shakeElapsed > shakeDuration) {
            shakeDirection = 0;
         } else {
            // Angle advances 256 units per second of shake, times the direction's speed; masking
            // with 255 wraps it onto a 256-step circle, and baseX/baseY give each shake a random
            // starting phase.
            int shakeAngle = (shakeElapsed << 8) / 1000;
            int shakeDirX = (shakeDirection & 7) >> 0;
            int shakeDirY = (shakeDirection & 56) >> 3;
            int shakeAngleX = (shakeAngle * shakeTable[shakeDirX * 2 + 1] + baseX) & 255;
            int shakeAngleY = (shakeAngle * shakeTable[shakeDirY * 2 + 1] + baseY) & 255;
            // Amplitude fades linearly over the shake's duration
            int shakeFade = (shakeDuration - 1 - shakeElapsed << 10) / shakeDuration;
            offsetX = (byte)(sinLookup(shakeAngleX) * (shakeTable[shakeDirX * 2] * shakeFade >> 10) >> 12);
            offsetY2 = (byte)(sinLookup(shakeAngleY) * (shakeTable[shakeDirY * 2] * shakeFade >> 10) >> 12);
            applyOffset(offsetX, offsetY2);
            // In mode 44 the clip is set again with the new offset so the play area does not shift
            // with the shake.
            if (currentMode == 44) {
               resetClip();
            }

            shakeElapsed = (short)(shakeElapsed + delta);
         }
      }
   }

   /**
    * Undoes the previous translation before applying the new one, so the origin never carries more
    * than one shake offset.
    */
   private static void applyOffset(int x, int y) {
      graphics.translate(-lastOffsetX, -dragOffset);
      lastOffsetX = (byte)x;
      dragOffset = (byte)y;
      graphics.translate(lastOffsetX, dragOffset);
   }

   public static void resetClip() {
      setClipRect(0, 36, 176, 144);
   }

   private static void setClipRect(int x, int y, int w, int h) {
      // Subtracting the current offset keeps the clip fixed on screen while drawing is shifted by
      // the shake.
      graphics.setClip(x - lastOffsetX, y - dragOffset, w, h);
   }

   public static void intersectClip(int x, int y, int w, int h) {
      graphics.clipRect(x - lastOffsetX, y - dragOffset, w, h);
   }
}
