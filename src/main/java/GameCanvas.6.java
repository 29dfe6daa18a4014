import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose static fields carry the HUD state between frames. drawHud2 repaints only what
 * changed since the values it last recorded, so those "last drawn" fields must only be updated
 * after the matching redraw.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Graphics resources
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Graphics g2d;

    static public int animFrame;

    // Timing
    public static long startTime;
    public static long endTime;

    // Game state
    public static boolean exitRequested;
    public static byte[] dataBuffer = null;
    public static int scrollOffset = 0;
    public static int[] levelParams;
    public static boolean useMetric;
    public static int miscCounter;

    // Positions animation
    public static int distance;
    public static int cursor;

    // Score animation
    public static int bonusProgress;

    // Player status animation
    public static int cursor2;
    public static int cameraX2;
    public static int level2;
    public static int ammo;
    public static int cachedStat;

    // Combo message
    public static int comboTimer;
    public static int comboType;
    public static int health;

    public static byte stage;
    public static SpriteSheet[] spriteData;
    public static AnimatedSprite glyphSprite;
    public static AnimatedSprite buttonSprite;
    public static AnimatedSprite alertSprite;

    // Progress bar animation
    public static byte carLane;
    public static byte carTilt;

    public static int bonusCurrent;
    public static int bonusTarget;
    public static int bonusMax;

    // Font tables and texts
    public static short[][] glyphIndex;
    public static short[][] cellMetrics;
    public static byte[][] messages;

    public static int colorA;
    public static int accentColor;
    public static int trackLength;
    public static Car player;
    public static boolean awaitingStart;
    public static Car chaseCar;
    public static Car bgScene;
    public static Car[] effectScenes;
    public static int scrollSpeed;
    public static byte spriteCount;

    // Rank animation
    public static byte nextRank;
    public static byte lastIcon;

    // Multiplier animation
    public static int lastPts;

    public static boolean paused;
    public static int bonusPoints;
    public static int countdownSpeed;
    /**
     * Indexed by levelParams[3] in the mode 1 HUD, so that value must stay within 0..2.
     */
    public static int[] rewardLevels = {10000, 20000, 50000};

    // Persistent state for timer logic across ticks
    public static int prevDistance;

    // Timers
    public static int idleTimer;
    public static int idleTimerB2;

    // Digit buffer
    public static final byte[] digitBuffer = new byte[10];

    public static int currentMode;
    public static int animOffset;

    private static void drawHud2() {
        if (paused)
            return;
        // Spreads the incremental redraws over six frames: tick 0 does the distance bar, 3 the
        // score, 4 the rank icon, and 5 the points icon and local score. Each "last drawn" value
        // is only saved on its own tick.
        int currentHudTick = animFrame % 6;

        // Clear frame trigger when combo expires
        if (comboType != health)
            currentHudTick = -1;

        int gameMode = levelParams[2];

        buttonSprite.sheet = spriteData[23];
        setClipRect(0, 180, 176, 26);

        int currentFrame = 0;
        // Counts the first spriteCount carTable rows whose column 4 is positive. The count selects
        // points icon frame 18 + count.
        for (int i = 0; i < spriteCount; i++) {
            if (Car.carTable[i][4] > 0)
                currentFrame++;
        }

        // Animated score update
        if (animOffset > 0) {
            // Moves linearly from bonusCurrent to bonusMax as animOffset goes from 0 to 4000. It
            // multiplies before dividing to keep precision. For example, 14 + (74 - 14) * 2000 /
            // 4000 = 44.
            int animatedValue = bonusCurrent + ((bonusMax - bonusCurrent) * animOffset / 4000);
            int iVar6 = animatedValue - bonusTarget;
            // Only a shrinking bar needs work here. Frame 2 is redrawn inside the strip between
            // the new width and the old one, offset by the bar's x of 16.
            if (iVar6 < 0) {
                setClipRect(16 + animatedValue, 190, iVar6 * -1, 14);
                buttonSprite.playFrame(2);
                buttonSprite.drawAt(88, 102);
            }
            bonusTarget = animatedValue;
        } else if (bonusTarget != 0) {
            if (level2 > 0) {
                // Bar width in pixels. Level 0 spans 0..14, and each further level adds 15. Level
                // 2 at 40% gives 14 + 15 + 6 = 35, and level 0 at 50% gives 7.
                bonusCurrent = 14 + ((level2 - 1) * 15);
                bonusCurrent += (bonusProgress * 15) / 100;
            } else {
                bonusCurrent = (bonusProgress * 14) / 100;
            }

            buttonSprite.playFrame(2);
            buttonSprite.drawAt(88, 102);
            g2d.setColor(accentColor);
            fillClippedRect(1, 193, 12, 10);
            buttonSprite.playFrame(5 + level2); // Indicator
            buttonSprite.drawAt(88, 102);
            ammo = level2;

            if (ammo < level2)
                alertSprite.playFrame(3);

            if (bonusCurrent > 0) {
                setClipRect(16, 190, bonusCurrent, 14);
                buttonSprite.playFrame(4);
                buttonSprite.drawAt(88, 102);
            }
            bonusTarget = 0;
        }

        // --- Draw HUD indicators ---
        setClipRect(0, 180, 176, 24);
        if (!alertSprite.visible)
            alertSprite.drawAt(88, 102);

        // When set, every HUD element is repainted. Otherwise the else branch redraws only what
        // differs from the recorded values.
        if (exitRequested) {
            if (useMetric)
                buttonSprite.playFrame(1);
            else
                buttonSprite.playFrame(0);
            buttonSprite.drawAt(88, 102);

            buttonSprite.playFrame(38);
            buttonSprite.drawAt(88, 102);

            buttonSprite.playFrame(2);
            buttonSprite.drawAt(88, 102);

            if (bonusTarget != 0) {
                g2d.setColor(accentColor);
                fillClippedRect(1, 193, 12, 10);
                buttonSprite.playFrame(5 + ammo);
                buttonSprite.drawAt(88, 102);
                ammo = level2;
                setClipRect(16, 190, bonusTarget, 14);
                buttonSprite.playFrame(4);
                buttonSprite.drawAt(88, 102);
            } else {
                g2d.setColor(accentColor);
                fillClippedRect(1, 193, 12, 10);
                buttonSprite.playFrame(5 + level2);
                buttonSprite.drawAt(88, 102);
                ammo = level2;
                if (level2 > 0) {
                    bonusCurrent = 14 + ((level2 - 1) * 15);
                    bonusCurrent += (bonusProgress * 15) / 100;
                } else {
                    bonusCurrent = (bonusProgress * 14) / 100;
                }

                if (bonusCurrent != 0) {
                    setClipRect(16, 190, bonusCurrent, 14);
                    buttonSprite.playFrame(4);
                    buttonSprite.drawAt(88, 102);
                }
            }

            // score label and digits
            if (gameMode == 1) {
                setClipRect(0, 0, 176, 36);
                g2d.setColor(colorA);
                fillClippedRect(110, 0, 64, cellMetrics[0][1]);
                g2d.setColor(13311);

                try {
                    byte[] label = messages[50];
                    // The label is drawn at -1/-1 and +1/+1 in 0x0033FF, then in white at the
                    // centre, which gives a two-tone edge. A decoding failure skips the whole
                    // label and reward.
                    String text = new String(label, "UTF-8");
                    int y = 0 + cellMetrics[0][1];
                    drawText(text, 0, 128, y - 1, 40);
                    drawText(text, 0, 130, y + 1, 40);
                    g2d.setColor(16777215); // white text
                    drawText(text, 0, 129, y, 40);
                    int var6 = rewardLevels[levelParams[3]];
                    // suffixType 2 makes drawDigits append " $" after eight digit slots.
                    drawDigits(var6, 0, 174, y, 40, 2);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            } else {
                setClipRect(0, 0, 176, 36);
                g2d.setColor(colorA);
                fillClippedRect(122, -4, 52, 14);
                drawDigits(cursor2, 0, 174, -4, 24, 2);
            }
            setClipRect(0, 0, 176, 36);

            // icon
            buttonSprite.playFrame(29 + nextRank);
            buttonSprite.drawAt(88, 100);
            setClipRect(0, 0, 176, 36);
            buttonSprite.playFrame(28);
            buttonSprite.drawAt(88, 100);
            setClipRect(0, 0, 176, 36);

            // points icon
            buttonSprite.playFrame(18 + currentFrame);
            buttonSprite.drawAt(88, 100);

            // distance bar
            if (gameMode != 1 && gameMode != 3) {
                buttonSprite.playFrame(15);
                buttonSprite.drawAt(68, 94);
                // Scales 500 distance units to 68 pixels, so 250 gives 34. A distance above 500
                // gives a fill wider than 68.
                int iVar6 = (distance * 68) / 500;
                if (iVar6 > 0) {
                    setClipRect(87, 0, iVar6, 42);
                    buttonSprite.playFrame(16);
                    buttonSprite.drawAt(68, 94);
                }
            }

            // local score
            if (gameMode == 2) {
                setClipRect(0, 0, 176, 36);
                g2d.setColor(16777215);
                drawStringBytes(carLane + " PTS", 0, 175, 32, 40);
            }
        } else {
            // Incremental update
            if (ammo != level2 && (animOffset < 0 || level2 < ammo)) {
                g2d.setColor(accentColor);
                fillClippedRect(1, 193, 12, 10);
                buttonSprite.playFrame(5 + level2);
                buttonSprite.drawAt(88, 102);
                if (ammo < level2)
                    alertSprite.playFrame(3);
                ammo = level2;
            }

            if (animOffset <= 0) {
                // Update progress bar
                int iVar6;
                if (level2 > 0) {
                    int iVar7 = 14 + ((level2 - 1) * 15);
                    iVar6 = iVar7 + (bonusProgress * 15) / 100;
                } else {
                    iVar6 = (bonusProgress * 14) / 100;
                }

                int iVar7 = iVar6 - bonusCurrent;
                if (iVar7 > 0) {
                    setClipRect(16 + bonusCurrent, 190, iVar7, 14);
                    buttonSprite.playFrame(4);
                    buttonSprite.drawAt(88, 102);
                } else if (iVar7 < 0) {
                    setClipRect(16 + iVar6, 190, iVar7 * -1, 14);
                    buttonSprite.playFrame(2);
                    buttonSprite.drawAt(88, 102);
                }
                bonusCurrent = iVar6;
            }

            // Score, rank icon and points icon are each repainted only on their own tick, after
            // their area is filled with colorA.
            setClipRect(0, 0, 176, 144);
            // Redraw score
            if (gameMode != 1 && cursor2 != cameraX2 && currentHudTick == 3) {
                g2d.setColor(colorA);
                fillClippedRect(122, -4, 52, 17);
                g2d.setColor(16777215); // White
                drawDigits(cursor2, 0, 174, -4, 24, 2);
            }
            // Redraw icon
            if (lastIcon != nextRank && currentHudTick == 4) {
                g2d.setColor(colorA);
                fillClippedRect(2, 1, 27, 18);
                buttonSprite.playFrame(29 + nextRank);
                buttonSprite.drawAt(88, 100);
            }
            if (currentFrame != lastPts && currentHudTick == 5) {
                g2d.setColor(colorA);
                fillClippedRect(43, 1, 12, 9);
                buttonSprite.playFrame(18 + currentFrame);
                buttonSprite.drawAt(88, 100);
            }

            // distance bar
            if (gameMode != 1 && gameMode != 3 && cursor != distance && currentHudTick == 0) {
                // Uses the same 68/500 scale plus 107. The clip at x - 20 then starts at 87 for a
                // distance of 0, matching the full redraw. Going from 250 to 300 clips x 121,
                // width 6.
                int iVar6 = (cursor * 68) / 500;
                iVar6 += 107;
                int iVar7 = (distance * 68) / 500;
                iVar7 += 107;

                // Growing draws frame 16 over only the new strip. Shrinking paints the background
                // and redraws the empty frame 15 under the clip.
                if (cursor < distance && iVar7 - iVar6 > 0) {
                    setClipRect(iVar6 - 20, 0, iVar7 - iVar6, 42);
                    buttonSprite.playFrame(16);
                    buttonSprite.drawAt(68, 94);
                }
                if (cursor != distance && iVar6 - iVar7 > 0) {
                    setClipRect(iVar7 - 20, 0, iVar6 - iVar7, 42);
                    g2d.setColor(colorA);
                    fillClippedRect(87, -1, 15, 13);
                    fillClippedRect(102, 1, 53, 11);
                    buttonSprite.playFrame(15);
                    buttonSprite.drawAt(68, 94);
                }
            }
        }

        // Combo message
        if ((gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) && comboType != health) {
            setClipRect(0, 0, 176, 41);
            g2d.setColor(colorA);
            if (gameMode == 2)
                fillClippedRect(0, 18, 136, 23);
            else
                fillClippedRect(0, 18, 176, 23);

            if (comboTimer > 0) {
                // Only combo types 19 and above have text. Lower types leave the strip blank.
                if (comboType >= 19) {
                    if (gameMode == 2) {
                        drawText(messages[comboType], 0, 67, 19, 17);
                    } else {
                        // Combo label + value
                        try {
                            String text = new String(messages[comboType], "UTF-8");
                            if (gameMode == 1 && comboType == 44) {
                                int var4;
                                int var5;

                                var4 = trackLength - player.progress + bonusPoints;
                                // Multiplying by 1000 and dividing by 100 is ×10. The non-metric
                                // path then scales by 109/100 for yards, so 50 becomes "500 M" or
                                // "545 Y".
                                var5 = var4*1000/100;

                                if (!useMetric) {
                                    var5 = var5 * 109 / 100;
                                }
                                text =  text + " "+ var5;
                                if (useMetric) {
                                    text = text + " M";
                                } else {
                                    text = text + " Y";
                                }
                            }
                            g2d.setColor(16777215);
                            drawText(text, 0, 88, 18, 17);
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else {
                comboType = 18;
            }
        }

        // Local score
        if (gameMode == 2 && carLane != carTilt) {
            setClipRect(0, 0, 176, 36);
            g2d.setColor(colorA);
            fillClippedRect(135, 22, 40, 9);
            g2d.setColor(16777215);
            drawStringBytes(carLane + " PTS", 0, 175, 32, 40);
        }

        // Remember what was drawn
        health = comboType;
        if (currentHudTick == 0)
            cursor = distance;
        if (currentHudTick == 3)
            cameraX2 = cursor2;
        if (currentHudTick == 4)
            lastIcon = nextRank;
        if (currentHudTick == 5)
            lastPts = currentFrame;
        if (currentHudTick == 5)
            carTilt = carLane;
    }

    /**
     * Only applies to kinds 3 and 1, and other kinds add nothing. A kind 1 car whose carTable
     * column 6 is 0..2 earns 2. carLane is a byte, so totals past 127 wrap negative.
     */
    public static final void addPoints(Car car) {
        if (car.kind == 3) {
            carLane += 1;
        } else if (car.kind == 1) {
            int targetFrame = Car.carTable[car.slot][6] + 1;
            if (targetFrame >= 1 && targetFrame <= 3) {
                carLane += 2;
            } else {
                carLane += 1;
            }
        }
    }

    /**
     * Events are raised only for collisions involving a kind 0 car. With a positive frame delta on
     * the other car, the event depends on its kind, mode and position. Otherwise mode 3 uses
     * slot-based events, and other modes may add points first.
     */
    public static final void reportEvent(Car playerCar, Car otherCar) {
        int gameMode = levelParams[2];

        if (playerCar.kind == 0) {
            if (otherCar.getFrameDelta() > 0) {
                if (otherCar.kind == 2) {
                    if (gameMode == 3)
                        triggerEvent(25);
                    else
                        triggerEvent(10);
                } else if (otherCar.kind == 1) {
                    if (gameMode == 3) {
                        if (otherCar.slot == 0)
                            triggerEvent(27);
                        else
                            triggerEvent(22);
                    } else if (otherCar.variant == 1) {
                        if (scrollSpeed < 800)
                            triggerEvent(12);
                        else
                            triggerEvent(11);
                    } else if (otherCar.pos < 1400) {
                        triggerEvent(13);
                    } else {
                        triggerEvent(14);
                    }
                } else if (otherCar.kind == 3) {
                    if (otherCar.pos < 1400)
                        triggerEvent(15);
                    else
                        triggerEvent(16);
                } else {
                    triggerEvent(9);
                }
            } else {
                if (gameMode == 3) {
                    if (otherCar.slot == 0)
                        triggerEvent(24);
                    else
                        triggerEvent(23);
                } else {
                    if (gameMode == 2) {
                        addPoints(otherCar);
                    }

                    if (otherCar.kind == 3) {
                        triggerEvent(20);
                    } else if (otherCar.kind == 1) {
                        triggerEvent(18);
                    }
                }
            }
        } else if (otherCar.kind == 0) {
            if (gameMode == 2)
                triggerEvent(17);
        }
    }

    /**
     * deltaTime is added to counters that fire once they reach a threshold and then restart at 0.
     */
    private static void updateTimers(int deltaTime) {
        if (levelParams[2] == 1) {
            if (currentMode == 44) {
                int var1 = levelParams[3];
                // Mode 1 with currentMode 44: levelParams[3] picks which car is refilled. A value
                // of 2 runs both timers. A counter keeps its total while its car is active.
                if ((var1 == 0 || var1 == 2) && !chaseCar.active) {
                    idleTimer += deltaTime;
                    if (idleTimer >= 5000) {
                        Car.awardOne();
                        idleTimer = 0;
                    }
                }

                if ((var1 == 1 || var1 == 2) && !bgScene.active) {
                    idleTimerB2 += deltaTime;
                    if (idleTimerB2 >= 5000) {
                        Car.awardTwo();
                        idleTimerB2 = 0;
                    }
                }
            }

            // Overwrites carTable row 0 before setup and start, because the scene is bound to slot
            // 0. Each spawn multiplies stats[4] by 1.5 again, so repeated spawns compound.
            if (stage == 2 && player.progress == 3 && !effectScenes[0].active && bonusPoints < trackLength) {
                Car.carTable[0][0] = 243;
                Car.carTable[0][1] = 0;
                Car.carTable[0][2] = 300000;
                Car.carTable[0][3] = 150;
                Car.carTable[0][5] = 130;
                Car.carTable[0][4] = 130;
                effectScenes[0].stats[4] *= 150;
                effectScenes[0].stats[4] /= 100;
                effectScenes[0].slot = 0;
                effectScenes[0].active = true;
                effectScenes[0].setup(player.progress, player.speed, bonusPoints * 1000);
                effectScenes[0].mode = 3;
                effectScenes[0].fuel = player.fuel;
                effectScenes[0].start();
            }

            if (stage >= 2 && !effectScenes[0].active)
                awaitingStart = true;


            // Fires at progress 1 and every multiple of 50, and keeps firing on every call while
            // progress stays there. It is held back while combo 38, 39 or 44 is showing.
            if ((player.progress % 50 == 0 || player.progress == 1) && player.progress != 0 && stage < 2 && player.fuel != 0 && comboType != 38 && comboType != 39 && comboType != 44)
                triggerEvent(26);
        } else if (levelParams[2] == 0 || levelParams[2] == 2) {
            // Spawns gated by the distance travelled
            if (prevDistance > distance) {
                // A drop in distance pulls prevDistance down, so crossing a threshold again
                // re-awards.
                prevDistance = distance;
            }

            // Each award fires once, on the call that first enters its band. A jump from below 190
            // straight past 345 awards only awardTwo.
            if (distance >= 190 && distance < 345) {
                if (prevDistance < 190)
                    Car.awardOne();
            } else if (distance >= 345 && distance < 420) {
                if (prevDistance < 345)
                    Car.awardTwo();
            } else if (distance >= 420 && distance < 500) {
                // On the first call inside 420..500, or once idleTimerB2 reaches 5000, resetCombo
                // runs when the progress/stage condition holds, and the timer restarts.
                if (prevDistance > 420 && idleTimerB2 < 5000)
                    idleTimerB2 += deltaTime;
                else if (player.progress <= trackLength - 20 || stage < countdownSpeed) {
                    Car.resetCombo();
                    idleTimerB2 = 0;
                }
            } else if (distance >= 500) {
                // Past 500, awardTwo runs on every call. awardOne runs every 10000 of deltaTime,
                // and the timer is held at 0 while chaseCar is active.
                if (chaseCar.active) {
                    idleTimer = 0;
                } else if (idleTimer >= 10000) {
                    Car.awardOne();
                    idleTimer = 0;
                } else {
                    idleTimer += deltaTime;
                }

                Car.awardTwo();
            }

            // Must stay last, so the band checks above compare against the previous call's
            // distance.
            prevDistance = distance;
        }
    }


    /**
     * Returns the UTF-8 bytes with line breaks inserted, or null on any failure. A maxWidth below
     * 15 makes maxWidth / 15 zero, and the division throws into the catch.
     */
    private static byte[] wrapText(byte[] bytes, int maxWidth) {
        byte[] result = null;
        int charWidth = 0;
        int width = 0;

        try {
            String str = new String(bytes, "UTF-8");
            int estimatedLength = str.length() + str.length() / (maxWidth / 15);
            StringBuffer output = new StringBuffer(estimatedLength);

            for (int i = 0; i < str.length(); i++) {
                // collapse runs of spaces
                if (i <= 0 || str.charAt(i) != ' ' || str.charAt(i - 1) != ' ') {
                    char php = str.charAt(i);

                    if (str.charAt(i) == '\n') {
                        width = 0;
                        output.append('\n');
                    } else {
                        output.append(str.charAt(i));

                        // These widths must match drawText's. Otherwise wrapped lines measure
                        // differently when drawn.
                        if (php == ' ') {
                            width += 4;
                        } else if ((php >= '0' && php <= '9') || php == ':' || php == '.') {
                            width += 7;
                        } else if (php == 'f' || php == 'L' || php == 'I' || php == 'C' || php == 'S'
                                || php == 'F' || php == 't' || php == 'i' || php == 'j' || php == 'E') {
                            width += 6;
                        } else if (php == 'l') {
                            width += 5;
                        } else if (php == 'W' || php == '@' || php == 'm') {
                            width += 10;
                        } else if (php >= '!' && php <= 'z') {
                            width += 8;
                        } else {
                            width += 16;
                        }

                        // wrap if near max width
                        if (width + 14 >= maxWidth) {
                            output.append('\n');
                            width = 0;
                        }
                    }
                }
            }

            String wrapped = output.toString();
            result = wrapped.getBytes("UTF-8");
        } catch (Exception ex) {
            ex.getMessage();
        }

        return result;
    }

    private static void drawText(String text, int font, int x, int y, int anchor) {
        short[] glyphs = glyphIndex[font];
        short[] metrics = cellMetrics[font];
        // Height is the font's cell height plus 18 per newline, matching the 18-pixel line step
        // below. A trailing newline counts toward the height but draws no line.
        int textHeight = metrics[1];
        int lineY = y;
        glyphSprite.playFrame(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                textHeight += 18;
            }
        }
        // vertical anchor: bottom (0x20) or center (2)
        if ((anchor & 0x20) != 0) {
            lineY -= textHeight;
        } else if ((anchor & 2) != 0) {
            lineY -= textHeight >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            // measure the current line
            int lineWidth = 0;
            int lineEnd;
            char ch;
            // Advances are fixed per character class rather than read from smallFont. Measuring
            // and drawing must use the same table.
            for (lineEnd = i; lineEnd < text.length() && (ch = text.charAt(lineEnd)) != '\n'; lineEnd++) {
                if (ch == ' ') {
                    lineWidth += 4;
                } else if ((ch >= '0' && ch <= '9') || ch == ':' || ch == '.') {
                    lineWidth += 7;
                } else if (ch == 'f' || ch == 'L' || ch == 'I' || ch == 'C' || ch == 'S'
                        || ch == 'F' || ch == 'i' || ch == 't' || ch == 'j' || ch == 'E') {
                    lineWidth += 6;
                } else if (ch == 'l') {
                    lineWidth += 5;
                } else if (ch == 'W' || ch == '@' || ch == 'm') {
                    lineWidth += 10;
                } else if (ch >= '!' && ch <= 'z') {
                    lineWidth += 8;
                } else {
                    lineWidth += 16;
                }
            }
            // horizontal anchor: right (8) or center (1)
            int lineX = x;
            if ((anchor & 8) != 0) {
                // The -1 puts the last pixel of the line on x.
                lineX -= lineWidth - 1;
            } else if ((anchor & 1) != 0) {
                lineX -= lineWidth >> 1;
            }
            g2d.setFont(smallFont);
            // Leaves i on the '\n', which the outer loop's i++ then skips.
            for (; i < lineEnd; i++) {
                char c = text.charAt(i);
                int code = c & 0xff;
                if (c == '~') {
                    // '~' draws a glyph from the sprite font
                    glyphSprite.setFrame(glyphs[code]);
                    glyphSprite.drawAt(lineX, lineY);
                } else if (c == ' ') {
                    lineX += 4;
                } else if ((c >= '0' && c <= '9') || c == ':' || c == '.') {
                    g2d.drawChar(c, lineX, lineY, 0);
                    lineX += 7;
                } else if (c == 'f' || c == 'L' || c == 'I' || c == 'C' || c == 'S'
                        || c == 'F' || c == 'i' || c == 't' || c == 'j' || c == 'E') {
                    g2d.drawChar(c, lineX, lineY, 0);
                    lineX += 6;
                } else if (c == 'l') {
                    g2d.drawChar(c, lineX, lineY, 0);
                    lineX += 5;
                } else if (c == 'W' || c == '@' || c == 'm') {
                    g2d.drawChar(c, lineX, lineY, 0);
                    lineX += 10;
                } else if (c >= '!' && c <= 'z') {
                    g2d.drawChar(c, lineX, lineY, 0);
                    lineX += 8;
                } else {
                    g2d.drawChar(c, lineX, lineY, 0);
                    lineX += 16;
                }
            }
            lineY += 18;
        }
    }

    private static void drawText(byte[] bytes, int font, int x, int y, int anchor) {
        try {
            drawText(new String(bytes, "UTF-8"), font, x, y, anchor);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private static void drawNumber(int value, int font, int x, int y, int anchor) {
        drawDigits(value, font, x, y, anchor, 0);
    }

    /**
     * Fills the shared 10-byte digitBuffer right-aligned, using 10 - suffixType digit slots padded
     * with spaces. 0 prints as "0". Extra leading digits are dropped. suffixType 0, 2 or 4 fills
     * every byte, while other values leave stale bytes from an earlier call.
     */
    private static void drawDigits(int value, int x, int y, int clipWidth, int clipHeight, int suffixType) {
        for (int i = 0; i < digitBuffer.length - suffixType; i++) {
            if (value > 0) {
                digitBuffer[(digitBuffer.length - (i + 1 + suffixType))] = (byte) ((value % 10) + 0x30);
            } else {
                if (i == 0)
                    digitBuffer[(digitBuffer.length - (i + 1 + suffixType))] = 0x30; // '0'
                else
                    digitBuffer[(digitBuffer.length - (i + 1 + suffixType))] = 0x20; // ' '
            }
            value /= 10;
        }
        // Add suffix based on type
        if (suffixType == 2) {
            digitBuffer[(digitBuffer.length - suffixType)] = 0x20; // ' '
            digitBuffer[(digitBuffer.length - suffixType + 1)] = 0x24; // '$' (dollar sign)
        } else if (suffixType == 4) {
            byte[] suffixBuffer = digitBuffer;
            int offset = digitBuffer.length - suffixType;

            // suffixType 4 leaves six digit slots, followed by "KM/H" or " MPH".
            if (useMetric) {
                // km/h
                suffixBuffer[offset] = 0x4b; // 'K'
                suffixBuffer[offset + 1] = 0x4d; // 'M'
                suffixBuffer[offset + 2] = 0x2f; // '/'
                suffixBuffer[offset + 3] = 0x48; // 'H'
            } else {
                // mph
                suffixBuffer[offset] = 0x20; // ' '
                suffixBuffer[offset + 1] = 0x4d; // 'M'
                suffixBuffer[offset + 2] = 0x50; // 'P'
                suffixBuffer[offset + 3] = 0x48; // 'H'
            }
        }
        drawBytes(digitBuffer, x, y, clipWidth, clipHeight);
    }

    private static void drawStringBytes(String text, int x, int y, int clipWidth, int clipHeight) {
        byte[] buf = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // The cast keeps only the low 8 bits, so only characters up to 0xFF come through
            // unchanged.
            buf[i] = (byte) text.charAt(i);
        }
        drawBytes(buf, x, y, clipWidth, clipHeight);
    }

}
