import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static int animFrame;
    public static long startTime;
    public static long elapsedTime;
    public static int frameDelta;
    public static boolean exitRequested;
    public static byte[] dataBuffer = null;
    public static int scrollOffset = 0;
    public static int phase;
    public static int[] levelParams;
    public static int[] savedMusicIds;
    public static String[] infoLines;
    public static Image[] icons;
    public static boolean exitRequested2;
    public static int[] scores;
    public static int distance;
    public static int bonusProgress;
    public static int ammo;
    public static int boostTimer;
    public static int level2;
    public static int cursor2;
    public static int bonusTimer;
    public static int cachedStat;
    public static int driftOffset;
    public static int bombTimer;
    public static int comboTimer;
    public static int comboType;
    public static byte stage;
    public static int bannerTimer;
    public static int crashTimer;
    public static boolean hasShield;
    public static short bonusAmount;
    public static byte[] readBuffer;
    public static String currentPath;
    public static SpriteBank[] sprites;
    public static int[][] imageWidths;
    public static int[][] imageHeights;
    public static int[][] imageOffsetX;
    public static int[][] cellSizes;
    public static Image[][][] spriteImages;
    public static Actor buttonSprite;
    public static Actor effects;
    public static int lastFlags;
    public static int bonusCurrent;
    public static int bonusTarget;
    public static int bonusMax;
    public static int displayTimer;
    public static int displayFrom;
    public static int displayTo;
    public static int focalLength;
    public static int clipTop;
    public static int centerY;
    public static int colorA;
    public static int fadeAmount;
    public static int fadeStart;
    public static int halfRoadWidth;
    public static int accentColor;
    public static byte[] enemyData;
    public static byte[] itemData;
    public static short[][][] collisionMaps;
    public static int[] entityX;
    public static int[] entityY;
    public static byte[] keyIndices;
    public static short[] frameIndexes;
    public static short[] cellTypes;
    public static int sliceCount;
    public static int[] actorKind;
    public static int[] actorX;
    public static int[] actorY;
    public static int[] actorSpeed;
    public static int[] nextSlice;
    public static short[] actorHits;
    public static short[][] actorParams;
    public static int sunColor;
    public static int cloudColor;
    public static int altTrackColor;
    public static int altTrackEdgeColor;
    public static int sideColor;
    public static int perspectiveA;
    public static int checkpointCount;
    public static int heightDen;
    public static int[] cellMode;
    public static int[] boxLeft;
    public static int[] angles;
    public static int[] boxTop;
    public static int[] boxBottom;
    public static Car player;
    public static Car[] enemies;
    public static Car chaseCar;
    public static Car bgScene;
    public static Car[] effectScenes;
    public static Car bonusCar;
    public static Car[] crashCars;
    public static boolean nightMode;
    public static boolean paused;
    public static int countdownSpeed;
    public static int currentMode;
    public static int animOffset;
    public static int rivalOffset = 0;

    private static void drawWorld() {
        // One tenth of the gap in actorX between slice 3 and slice 0.
        rivalOffset = (actorX[3] - actorX[0]) / 10;
        // slices are drawn from the farthest to the nearest
        for (int slice = sliceCount - 1; slice >= 0; slice--) {
            resetClip();
            // Each slice may only paint from clipTop down to its nextSlice entry, so nearer slices
            // drawn later cover it.
            intersectClip(0, clipTop, 176, nextSlice[slice] - clipTop);
            int kind;
            int depth;
            // The checkered band appears only on kind-0 slices deeper than 500, which also keeps
            // the division below nonzero.
            if ((kind = actorKind[slice]) == 0 && (depth = actorY[slice]) > 500) {
                // black and white checkered band across the road
                int left = halfRoadWidth * -1 + actorX[slice];
                int right = halfRoadWidth + actorX[slice];
                int bottom = 500 + actorSpeed[slice];
                int top = 800 + actorSpeed[slice];
                // This is a 16.16 fixed-point projection scale. With focalLength 256 and depth
                // 1000 the scale is 16777, so x = 500 lands 127 px right of the screen centre at
                // 88. x times scale must stay within int range.
                int scale = (focalLength << 16) / depth;
                int screenLeft = 88 + (left * scale >> 16);
                int screenRight = 88 + (right * scale >> 16);
                int screenBottom = centerY - (bottom * scale >> 16);
                int screenTop = centerY - (top * scale >> 16);
                // The two rows start on opposite colours, so the band is a checkerboard. Column
                // positions are taken as eighths of the full width, so the last column ends near
                // the right edge despite rounding.
                for (int row = 0; row < 2; row++) {
                    int checker = row & 1;
                    for (int column = 0; column < 8; column++) {
                        if (checker == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClippedRect(((screenRight - screenLeft) * column >> 3) + screenLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, screenRight - screenLeft >> 3, screenBottom - screenTop >> 1);
                        checker = checker + 1 & 1;
                    }
                }
            }
            short cellType;
            // Shapes are drawn for cell types whose top nibble is 5, or for odd-kind slices in a
            // wall mode. Only slices 1 to 14 qualify, and the shape commands below also read the
            // actorX, actorY and actorSpeed entries of slice + 1 up to slice + 3.
            if ((((cellType = cellTypes[kind]) & 0xf000) == 20480 || (cellMode[slice] & 3) != 0 && (actorKind[slice] & 1) == 1) && slice != 0 && slice < 15) {
                int mirrored = cellType & 0x800;
                int shapeIndex = cellType & 0x7ff;
                if ((cellMode[slice] & 3) != 0) {
                    shapeIndex = 0;
                }
                int sliceDepth;
                int fog;
                if ((sliceDepth = actorY[slice]) >= fadeStart) {
                    // Fog rises linearly from 0 at fadeStart to 255 at depth 8000. With fadeStart
                    // 4000 and depth 6000 it is 127.
                    fog = (sliceDepth - fadeStart) * 255 / (8000 - fadeStart);
                } else {
                    fog = 0;
                }
                // The colour carries over from part to part, so a colour command must come before
                // the shapes it paints. Until then shapes are drawn in black.
                int color = 0;
                if (sliceDepth > 500) {
                    // each shape part is a color, rectangle, triangle, line or side wall command
                    for (int part = 0; part < itemData[shapeIndex]; part++) {
                        short[] shape;
                        if ((shape = collisionMaps[shapeIndex][part])[0] == 0) {
                            // shape[1..3] are red, green and blue. For example, (255, 128, 0)
                            // becomes 0xFF8000.
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            if (fog != 0) {
                                color = blendColors(fadeAmount, color, fog);
                            }
                        } else if (shape[0] == 1) {
                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                // Mirroring negates x and swaps the edges, so x1 stays the left
                                // edge.
                                x1 = -shape[1] - shape[3] + actorX[slice];
                                x2 = -shape[1] + actorX[slice];
                            } else {
                                x1 = shape[1] + actorX[slice];
                                x2 = shape[1] + shape[3] + actorX[slice];
                            }
                            int y1 = shape[2] + actorSpeed[slice];
                            int y2 = shape[2] + shape[4] + actorSpeed[slice];
                            if (actorY[slice] != 0) {
                                int scale = (focalLength << 16) / actorY[slice];
                                int left = 88 + (x1 * scale >> 16);
                                int right = 88 + (x2 * scale >> 16);
                                int bottom = centerY - (y1 * scale >> 16);
                                int top = centerY - (y2 * scale >> 16);
                                graphics.setColor(color);
                                fillClippedRect(left, top, right - left, bottom - top);
                            }
                        } else if (shape[0] == 2) {
                            short packed1 = shape[2];
                            short packed2 = shape[4];
                            short packed3 = shape[6];
                            // the top two bits pick the slice relative to this one
                            int offset1;
                            // Shifting the sign-extended short right by 14 gives -2 to 1, and
                            // negatives map to 2 and 3, so each point can sit 0 to 3 slices ahead.
                            // The low 13 bits are its height. For example, 0x4064 means the next
                            // slice at height 100.
                            int slice1 = (offset1 = packed1 >> 14) >= 0 ? slice + offset1 : slice + (4 + offset1);
                            int y1 = packed1 & 0x1fff;
                            int offset2;
                            int slice2 = (offset2 = packed2 >> 14) >= 0 ? slice + offset2 : slice + (4 + offset2);
                            int y2 = packed2 & 0x1fff;
                            int offset3;
                            int slice3 = (offset3 = packed3 >> 14) >= 0 ? slice + offset3 : slice + (4 + offset3);
                            int y3 = packed3 & 0x1fff;
                            int x1;
                            int x2;
                            int x3;
                            if (mirrored != 0) {
                                x1 = -shape[1] + actorX[slice1];
                                x2 = -shape[3] + actorX[slice2];
                                x3 = -shape[5] + actorX[slice3];
                            } else {
                                x1 = shape[1] + actorX[slice1];
                                x2 = shape[3] + actorX[slice2];
                                x3 = shape[5] + actorX[slice3];
                            }
                            if (actorY[slice2] != 0 && actorY[slice1] != 0 && actorY[slice3] != 0) {
                                int scale1 = (focalLength << 16) / actorY[slice1];
                                int scale2 = (focalLength << 16) / actorY[slice2];
                                int scale3 = (focalLength << 16) / actorY[slice3];
                                int screenX1 = 88 + (x1 * scale1 >> 16);
                                int screenX2 = 88 + (x2 * scale2 >> 16);
                                int screenX3 = 88 + (x3 * scale3 >> 16);
                                int screenY1 = centerY - ((y1 + actorSpeed[slice1]) * scale1 >> 16);
                                int screenY2 = centerY - ((y2 + actorSpeed[slice2]) * scale2 >> 16);
                                int screenY3 = centerY - ((y3 + actorSpeed[slice3]) * scale3 >> 16);
                                graphics.setColor(color);
                                fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
                            }
                        } else if (shape[0] == 3) {
                            int startSlice = slice;
                            int endSlice = slice;
                            int startY = shape[2];
                            int endY = shape[4];
                            // the top bit moves the point to the next slice
                            if ((startY & 0x8000) != 0) {
                                startSlice = slice + 1;
                                // Subtracting -32768 clears the sign of the widened short. For
                                // example, 0x8064 reads as -32668 and becomes 100.
                                startY -= -32768;
                            }
                            if ((endY & 0x8000) != 0) {
                                endSlice = slice + 1;
                                endY -= -32768;
                            }
                            int startX;
                            int endX;
                            if (mirrored != 0) {
                                startX = -shape[1] + actorX[startSlice];
                                endX = -shape[3] + actorX[endSlice];
                            } else {
                                startX = shape[1] + actorX[startSlice];
                                endX = shape[3] + actorX[endSlice];
                            }
                            if (actorY[startSlice] != 0 && actorY[endSlice] != 0) {
                                int startScale = (focalLength << 16) / actorY[startSlice];
                                int endScale = (focalLength << 16) / actorY[endSlice];
                                int screenStartX = 88 + (startX * startScale >> 16);
                                int screenEndX = 88 + (endX * endScale >> 16);
                                int screenStartY = centerY - ((startY + actorSpeed[startSlice]) * startScale >> 16);
                                int screenEndY = centerY - ((endY + actorSpeed[endSlice]) * endScale >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(screenStartX, screenStartY, screenEndX, screenEndY);
                            }
                        } else if (shape[0] == 4) {
                            int sides = shape[1];
                            short inset = shape[2];
                            if (mirrored != 0) {
                                // Mirroring swaps the right-wall bit (1) and the left-wall bit
                                // (2). The value 3 stays 3.
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (actorY[slice] != 0 && actorY[slice + 1] != 0) {
                                int nearScale = (focalLength << 16) / actorY[slice];
                                int farScale = (focalLength << 16) / actorY[slice + 1];
                                int nearY = centerY - (actorSpeed[slice] * nearScale >> 16);
                                int farY = centerY - (actorSpeed[slice + 1] * farScale >> 16);
                                graphics.setColor(color);
                                // The right wall fills from the inset edge to the screen's right
                                // edge at 176. The triangle covers the slanted part between the
                                // near and far edges, and the rectangle covers the rest beyond the
                                // outer corner.
                                if ((sides & 1) != 0) {
                                    int nearX = 88 + ((inset + actorX[slice]) * nearScale >> 16);
                                    int farX = 88 + ((inset + actorX[slice + 1]) * farScale >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX > farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    fillTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillClippedRect(cornerX, farY, 176 - cornerX, nearY - farY);
                                }
                                // The left wall mirrors the right wall and fills towards x = 0.
                                if ((sides & 2) != 0) {
                                    int nearX = 88 + ((-inset + actorX[slice]) * nearScale >> 16);
                                    int farX = 88 + ((-inset + actorX[slice + 1]) * farScale >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX < farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }
                                    fillTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillClippedRect(0, farY, cornerX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }
            int objectKind = actorKind[slice];
            short objectCell = cellTypes[objectKind];
            if ((cellMode[slice] & 3) == 2) {
                int left = boxLeft[slice];
                int right = angles[slice];
                int wallBottom = boxTop[slice];
                int gapBottom = boxBottom[slice];
                int wallColor;
                int gapColor;
                // Even kinds use the sun and cloud colours, odd kinds the alternate track colours.
                if ((actorKind[slice] & 1) == 0) {
                    wallColor = sunColor;
                    gapColor = cloudColor;
                } else {
                    wallColor = altTrackColor;
                    gapColor = altTrackEdgeColor;
                }
                int fog;
                // Bits 8 to 15 of cellMode hold a precomputed fog amount. Zero means no blending.
                if ((fog = cellMode[slice] >> 8 & 0xff) != 0) {
                    wallColor = blendColors(fadeAmount, wallColor, fog);
                    gapColor = blendColors(fadeAmount, gapColor, fog);
                }
                graphics.setColor(wallColor);
                // When the previous slice also has a wall mode, the band starts at that slice's
                // gap top so the walls join up. Otherwise it reaches up to clipTop.
                if (slice > 0 && cellMode[slice - 1] != 0) {
                    int prevLeft = boxLeft[slice - 1];
                    int prevRight = angles[slice - 1];
                    int prevTop = boxBottom[slice - 1];
                    fillClippedRect(prevLeft, prevTop, left - prevLeft, wallBottom - prevTop);
                    fillClippedRect(right, prevTop, prevRight - right, wallBottom - prevTop);
                    graphics.setColor(gapColor);
                    fillClippedRect(left, prevTop, right - left, gapBottom - prevTop);
                } else {
                    fillClippedRect(0, clipTop, left, wallBottom - clipTop);
                    fillClippedRect(right, clipTop, 176 - right, wallBottom - clipTop);
                    graphics.setColor(gapColor);
                    fillClippedRect(left, clipTop, right - left, gapBottom - clipTop);
                }
            } else if ((cellMode[slice] & 3) == 1) {
                int left = boxLeft[slice];
                int right = angles[slice];
                int bottom = boxTop[slice];
                int top = boxBottom[slice];
                // The frame widens by perspectiveA thousandths of the opening on each side. For
                // example, a 100 px opening with perspectiveA 250 gains 25 px per side.
                int widen = (right - left) * perspectiveA / 1000;
                int raise = (bottom - top) * checkpointCount / heightDen;
                int outerLeft = left - widen;
                int outerRight = right + widen;
                int outerTop = bottom - raise;
                int color = sideColor;
                int fog;
                if ((fog = cellMode[slice] >> 8 & 0xff) != 0) {
                    color = blendColors(fadeAmount, color, fog);
                }
                graphics.setColor(color);
                fillClippedRect(outerLeft, outerTop, left - outerLeft, bottom - outerTop);
                fillClippedRect(right, outerTop, outerRight - right, bottom - outerTop);
                fillClippedRect(left, outerTop, right - left, top - outerTop);
            }
            // Actors are drawn without the slice band clip so they can overlap nearer road.
            resetClip();
            if (actorHits[slice] > 0) {
                // This continue also skips the roadside sprite below for slices beyond 12.
                if (slice > 12) {
                    continue;
                }
                // low 12 bits give the actor type, the high bits its index
                for (int index = 0; index < actorHits[slice]; index++) {
                    short actor;
                    // The value 0 is the player. Types 3, 5 and 6 are compared whole, so they only
                    // match index 0. For example, 0x2002 draws enemies[2].
                    if ((actor = actorParams[slice][index]) == 0) {
                        player.drawPlayer(slice);
                    } else if ((actor & 0xfff) == 2) {
                        enemies[actor >> 12].draw(slice);
                    } else if ((actor & 0xfff) == 1) {
                        effectScenes[actor >> 12].draw(slice);
                    } else if (actor == 3) {
                        chaseCar.draw(slice);
                    } else if (actor == 5) {
                        bgScene.draw(slice);
                    } else if ((actor & 0xfff) == 4) {
                        crashCars[actor >> 12].draw(slice);
                    } else if (actor == 6) {
                        bonusCar.draw(slice);
                    }
                }
            }
            // The band clip is restored so the roadside sprite is cut by nearer slices.
            resetClip();
            intersectClip(0, clipTop, 176, nextSlice[slice] - clipTop);
            // A top nibble of 3 (0x3000) marks a roadside sprite. Bit 11 mirrors it, and the low
            // 11 bits index the frame tables.
            if ((objectCell & 0xf000) == 12288 && slice < 12) {
                int mirrored = objectCell & 0x800;
                int spriteIndex = objectCell & 0x7ff;
                short spriteX = frameIndexes[spriteIndex];
                int spriteKind;
                // Sprite kinds with bit 7 set are never drawn here. Other kinds index entityX,
                // entityY and the image tables from entry 5 on.
                if (((spriteKind = keyIndices[spriteIndex] & 0xff) & 0x80) == 0) {
                    int x = spriteX + actorX[slice];
                    // The 500 added here keeps sprites only on slices with positive actorY, and it
                    // also guards the division.
                    int spriteDepth = actorY[slice] + 500;
                    int y = actorSpeed[slice] + entityX[spriteKind];
                    if (spriteDepth > 500) {
                        int screenX = 88 + x * focalLength / spriteDepth;
                        int screenY = centerY - y * focalLength / spriteDepth;
                        int size;
                        int width;
                        int height;
                        int offsetX;
                        int offsetY;
                        // size is the on-screen scale in 1/512 units. With entityY 1024,
                        // focalLength 256 and depth 1000, size is 262, and a 40 px wide image
                        // shrinks to 20 px. At 512 or more the full image size is passed.
                        if ((size = entityY[spriteKind] * focalLength / spriteDepth) < 512) {
                            width = imageWidths[5 + spriteKind][0] * size >> 9;
                            height = imageHeights[5 + spriteKind][0] * size >> 9;
                            offsetX = imageOffsetX[5 + spriteKind][0] * size >> 9;
                            offsetY = cellSizes[5 + spriteKind][0] * size >> 9;
                            // Far sprites would otherwise round down to zero size and vanish.
                            if (width < 1) {
                                width = 1;
                            }
                            if (height < 1) {
                                height = 1;
                            }
                        } else {
                            width = imageWidths[5 + spriteKind][0];
                            height = imageHeights[5 + spriteKind][0];
                            offsetX = imageOffsetX[5 + spriteKind][0];
                            offsetY = cellSizes[5 + spriteKind][0];
                        }
                        drawBestFitImage(spriteImages[5 + spriteKind][0], size, screenX, screenY, offsetX, offsetY, mirrored, width, height, imageWidths[5 + spriteKind][0]);
                    }
                }
            }
        }
        resetClip();
    }

    private static void drawHud() {
        applyOffset(0, 0);
        // On exit the top 36 px and bottom 24 px bars are repainted, and drawing then goes back to
        // the top bar clip.
        if (exitRequested) {
            graphics.setColor(colorA);
            setClipRect(0, 0, 176, 36);
            fillClippedRect(0, 0, 176, 36);
            graphics.setColor(accentColor);
            setClipRect(0, 180, 176, 24);
            fillClippedRect(0, 180, 176, 24);
            setClipRect(0, 0, 176, 36);
        }

        // The play area spans y 36 to 180.
        setClipRect(0, 36, 176, 144);
        // Direction arrows are hidden while crashTimer runs, past countdownSpeed, and in mode 3
        // once canAdvance holds.
        if (crashTimer <= 0 && stage <= countdownSpeed && (levelParams[2] != 3 || !canAdvance())) {
            int direction;
            if ((direction = enemyData[player.segmentIndex] & 3) != 0) {
                // The arrow animation restarts only when the direction differs from the last
                // frame's flags. Otherwise it keeps playing.
                if ((lastFlags & 3) != direction) {
                    effects.setAnimation(direction - 1);
                    effects.setFrame(0);
                }

                effects.draw(88, 60);
            }

            // lastFlags is refreshed only while the arrows are eligible. After a pause, a repeated
            // direction therefore does not restart the animation.
            lastFlags = enemyData[player.segmentIndex];
        }

        drawHud2();
        setClipRect(0, 180, 176, 24);
        if (exitRequested || player.state != 0 || player.speed == 0) {
            graphics.setColor(accentColor);
            fillClippedRect(137, 185, 21, 18);
            graphics.setColor(16777215);
            drawNumber(scaleToScreen(player.speed), 0, 158, 199, 40);
        }

        setClipRect(0, 0, 176, 36);
        // 500 is the cap on distance set in triggerEvent, so the button shows once it is full.
        if (levelParams[2] != 3 && levelParams[2] != 1 && distance == 500) {
            // Bit 3 of animFrame toggles the two button frames every 8 frames.
            if ((animFrame >> 3 & 1) == 0) {
                buttonSprite.setAnimation(15);
            } else {
                buttonSprite.setAnimation(17);
            }

            buttonSprite.draw(68, 94);
        }

        setClipRect(0, 36, 176, 144);
        if (bannerTimer > 0 && !paused && stage <= countdownSpeed && currentMode != 45 && nightMode) {
            buttonSprite.spriteBank = sprites[23];
            // Stage 1 uses frame 29, and each later stage the next frame.
            buttonSprite.setAnimation(29 + stage - 1);
            buttonSprite.draw(158, 163);
            buttonSprite.setAnimation(28);
            buttonSprite.draw(156, 163);
            if (levelParams[2] == 1) {
                buttonSprite.setAnimation(26);
            } else {
                buttonSprite.setAnimation(27);
            }

            buttonSprite.draw(156, 163);
        }
    }

    private static void applyEvent(boolean subtract, int points, int distanceGain, int progressGain, int scoreIndex, int countIndex) {
        // An active boost doubles every award, penalties included.
        int gained = points * (boostTimer > 0 ? 2 : 1);
        distance += distanceGain;
        bonusProgress += progressGain;
        // In mode 3 a penalty takes from ammo, which is clamped at 0, while the score entry is
        // lowered without a floor. Negative points (events 24 and 27) turn this into a gain.
        if (levelParams[2] == 3 && subtract) {
            ammo -= gained;
            if (ammo < 0) {
                ammo = 0;
            }

            if (Math.abs(points) != 2000) {
                Math.abs(points);
            }

            scores[scoreIndex] += -gained;
        } else {
            ammo += gained;
            scores[scoreIndex] += gained;
        }

        // A countIndex of -1 means the event has no occurrence counter.
        if (countIndex != -1) {
            ++scores[countIndex];
        }
    }

    public static final void triggerEvent(int event) {
        int mode = levelParams[2];
        switch (event) {
            case 1:
                // Time-based awards fire once per 1000 ms of accumulated frameDelta, and the
                // remainder is kept. For example, at 40 ms per frame the 26th frame reaches 1040
                // and keeps 40.
                driftOffset += frameDelta;
                if (driftOffset > 1000) {
                    driftOffset -= 1000;
                    applyEvent(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                bombTimer += frameDelta;
                if (bombTimer > 1000) {
                    bombTimer -= 1000;
                    applyEvent(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                applyEvent(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (player.speed > 0) {
                    bonusTimer += frameDelta;
                    if (bonusTimer > 1000) {
                        bonusTimer -= 1000;
                        applyEvent(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    cachedStat += frameDelta;
                    if (cachedStat > 1000) {
                        cachedStat -= 1000;
                        applyEvent(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (player.speed > 14222) {
                    // Progress grows by one per 256 speed units above 14222.
                    applyEvent(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && player.speed > 10667) {
                    // For example, speed 13227 gives (2560 >> 8) * 10 + 50 = 150. The subtraction
                    // binds before the shift.
                    bonusAmount = (short) ((player.speed - 10667 >> 8) * 10 + 50);
                    applyEvent(true, bonusAmount, 5, 2, 19, -1);
                    playTrack(17, 1);
                    hasShield = true;
                    crashTimer = 4000;
                }
                break;
            case 9:
                applyEvent(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                applyEvent(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27:
                {
                    int points = 250;
                    // Event 27 is the negative form of 14 and is relabeled so the combo below
                    // treats it as 14.
                    if (event == 27) {
                        points = -250;
                        event = 14;
                    }
                    applyEvent(true, points, 5, 15, 7, 6);
                    break;
                }
            case 15:
            case 16:
                applyEvent(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24:
                {
                    int points = 2000;
                    if (event == 24) {
                        points = -2000;
                    }
                    applyEvent(true, points, 15, 200, 5, 4);
                    break;
                }
            case 20:
            case 21:
                applyEvent(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                applyEvent(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                applyEvent(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                // From stage 2 on, event 26 returns before the clamps and the combo update.
                if (stage >= 2) {
                    return;
                }
                break;
            default:
                break;
        }

        if (distance > 500) {
            distance = 500;
        }

        // level2 never exceeds 8. Each full 100 of progress adds one level, and the remainder is
        // discarded. For example, 250 adds 2 levels and drops the 50.
        if (level2 >= 8) {
            bonusProgress = 0;
            level2 = 8;
        } else if (bonusProgress >= 100) {
            bonusProgress /= 100;
            level2 += bonusProgress;
            bonusProgress = 0;
            if (level2 > 8) {
                level2 = 8;
            }
        }

        // comboType is event + 18. A new combo starts when the timer has run out or the event
        // ranks higher than the current one.
        if (event >= 1 && (comboTimer <= 0 || event + 19 - 1 > comboType)) {
            // The continuous events 1 to 5 start a combo only once comboTimer has reached -3000 or
            // below.
            if (event <= 5 && comboTimer > -3000) {
                return;
            }

            comboType = event + 19 - 1;
            comboTimer = 1000;
        }
    }

    public static final void tickBonus() {
        // bonusMax is recomputed only when no animation is running. For example, level2 = 3 with
        // progress 40 gives 14 + 30 + 6 = 50.
        if (animOffset <= 0) {
            if (level2 > 0) {
                bonusMax = 14 + (level2 - 1) * 15;
                bonusMax += bonusProgress * 15 / 100;
            } else {
                bonusMax = bonusProgress * 14 / 100;
            }

            bonusTarget = bonusMax;
        }

        animOffset = 4000;
        // level2 is decremented without a floor. At 0 or less, bonusCurrent becomes 0.
        --level2;
        if (level2 > 0) {
            bonusCurrent = 14 + (level2 - 1) * 15;
        } else {
            bonusCurrent = 0;
        }

    }

    public static final void startDisplay() {
        displayTimer = 1800;
        // A pending bonusTarget takes priority over bonusCurrent as the start of the 30-unit span.
        if (bonusTarget != 0) {
            displayFrom = bonusTarget;
            displayTo = bonusTarget + 30;
        } else {
            displayFrom = bonusCurrent;
            displayTo = bonusCurrent + 30;
        }
    }
}
