import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    private static void resetGame()
    {
        gamePhase = 0;
        menuSelection = 0;
        menuIndex = 0;
        commandIndex = 0;
        lastKey = 1;
        lastKey = 2;
        menuIndex = 0;
        clearLevelFlags();
        checkpointBuffer[1] = -1;
        if(cheatEnabled)
            return;
        clearSplash();
        loadStep = menuIndex;
        nCurWorld = levelIds[loadStep];
        gamePhase = 1;
        checkpointBuffer[0] = (byte)loadStep;
        checkpointBuffer[1] = (byte)nCurWorld;
        saveToRecordStore();
        playSound(3);
    }

    private static void drawLevelSelect(Painter painter)
    {
        painter.setColor(0);
        drawBox(painter, 0, 0, 176, 208);
        painter.fillRect(0, 0, 176, 208);
        wrapText(getString(1076), 160, 0);
        int i;
        if((i = canvasHeight / 2 / 12) * 12 < canvasHeight / 2)
            i++;
        drawLinesPage(painter, getString(1076), 88, 24, 17, 0, 0, 160, 12 * menuSelection, 12);
        drawText(painter, (new StringBuffer()).append(menuSelection + 1).append(" / ").append(i).toString(), 88, 176, 17, 1, 0);
        paintLabels(painter, 1028, 1030);
        if(wasKeyPressed(4112))
        {
            menuSelection = (menuSelection - 1 + i) % i;
            return;
        }
        if(wasKeyPressed(8256))
        {
            menuSelection = (menuSelection + 1) % i;
            return;
        }
        if(wasKeyPressed(65536))
            if(gamePhase == 23)
            {
                gamePhase = 0;
                menuSelection = 0;
            } else
            {
                lastKey = 0;
                menuSelection = 0;
            }
    }

    private static void drawMenuScreen(Painter painter)
    {
        painter.setColor(0xffffffff);
        painter.fillRect(0, 0, 176, 208);
        painter.drawImage(background, 0, 0, 0);
        int i = 0;
        switch(lastKey)
        {
        default:
            break;

        case 2: // '\002'
            for(int j = 0; j < levelIds.length; j++)
            {
                int l = j != menuIndex ? 0 : 1;
                drawText(painter, getString(cardStringIds[levelIds[j] - 1]), 88, 208 + (j - levelIds.length) * 10, 17, 0, l);
            }

            if(wasKeyPressed(49184))
            {
                clearSplash();
                checkpointBuffer[1] = -1;
                loadStep = menuIndex;
                nCurWorld = levelIds[loadStep];
                gamePhase = 1;
                playSound(3);
            }
            i = levelIds.length;
            break;

        case 0: // '\0'
            bitsetValue(0, 2, 1, mainMenuItems[menuIndex]);
            int k = 0,
                i1;
            String s = getString(mainMenuItems[menuIndex]);
            if((i1 = measureText(s, 0, s.length(), 0) / 2) > 26)
                k = i1 - 26;
            Math.max(i1, 22);
            if(mainMenuItems[menuIndex] == 1048)
            {
                if(saveBuffer[0] == 0)
                    sprites[16].draw(painter, 68, ++animFrame2 % sprites[16].frameLength(68), 85, 185, 0, 0, 0);
                bitsetValue(0, 2, 6, 3);
            } else
            {
                bitsetValue(0, 2, 6, 0);
            }
            bitsetValue(0, 1, 4, 88 - k);
            runGuiScriptAt(painter, identity(0), 0, 175);
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(49184))
            {
                if(mainMenuItems[menuIndex] == 1047 || mainMenuItems[menuIndex] == 1046)
                {
                    if(mainMenuItems[menuIndex] == 1046 && checkpointBuffer[1] >= 0)
                    {
                        clearSplash();
                        loadStep = checkpointBuffer[0];
                        nCurWorld = checkpointBuffer[1];
                        gamePhase = 1;
                    } else
                    {
                        if(checkpointBuffer[1] >= 0)
                        {
                            gamePhase = 24;
                            menuSelection = 1;
                        } else
                        {
                            enterEndScreen();
                        }
                        GameEngine.random = 0;
                    }
                } else
                if(mainMenuItems[menuIndex] == 1003)
                {
                    gamePhase = 25;
                    menuSelection = 1;
                } else
                if(mainMenuItems[menuIndex] == 1009)
                {
                    musicEnabled = true;
                    mainMenuItems[menuIndex] = 1008;
                    loadExtraSounds();
                    playSound(6);
                } else
                if(mainMenuItems[menuIndex] == 1008)
                {
                    musicEnabled = false;
                    mainMenuItems[menuIndex] = 1009;
                    stopCurrent();
                } else
                if(mainMenuItems[menuIndex] == 1048)
                {
                    stopCurrent();
                    images[0] = null;
                    layers[0] = null;
                    background = null;
                    clearSoundSlots();
                    gamePhase = 18;
                    saveBuffer[0] = 1;
                    saveToRecordStore();
                    Notifier.show(getString(1108));
                } else
                if(mainMenuItems[menuIndex] == 1050)
                {
                    gamePhase = 22;
                    bannerTimer = countdownSeconds * 1000;
                    layers[0].setColor(0);
                    layers[0].drawRect(0, 0, screenWidth, screenHeight);
                    layers[0].fillRect(0, 0, screenWidth, screenHeight);
                } else
                if(mainMenuItems[menuIndex] == 1064)
                {
                    gamePhase = 23;
                    menuSelection = 0;
                }
                playSound(3);
            }
            i = mainMenuItems.length;
            break;
        }
        if(wasKeyPressed(5140))
        {
            if(--menuIndex < 0)
                menuIndex = i - 1;
            if(0 == lastKey && mainMenuItems[menuIndex] == 1048 && !Notifier.needsRedraw)
                menuIndex--;
            if(0 == lastKey && mainMenuItems[menuIndex] == 1046 && checkpointBuffer[1] < 0)
                menuIndex--;
            playSound(-1);
            return;
        }
        if(wasKeyPressed(10560))
        {
            menuIndex = ++menuIndex % i;
            if(0 == lastKey && mainMenuItems[menuIndex] == 1046 && checkpointBuffer[1] < 0)
                menuIndex++;

            if(0 == lastKey && mainMenuItems[menuIndex] == 1048 && !Notifier.needsRedraw)
                menuIndex++;
            playSound(-1);
            return;
        }
        if(wasKeyPressed(65536) && 0 != lastKey)
        {
            lastKey = 0;
            menuIndex = 0;
        }
    }

    private static void updateScreen(Painter painter)
    {
        paintFrame();
        elapsedTicks++;
        if(8 != lastKey)
        {
            painter.drawRect(0, 0, 176, 208);
            painter.setColor(0);
            painter.fillRect(0, 0, 176, 208);
        }
        switch(lastKey)
        {
        case 23: // '\027'
            bitsetValue(53, 1, 1, 1086);
            bitsetValue(53, 4, 5, getBitsetValue(53, 2 + menuSelection, 3));
            runGuiScript(painter, identity(53));
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(3332))
            {
                menuSelection = ++menuSelection % 2;
                return;
            }
            if(wasKeyPressed(49184))
            {
                if(menuSelection == 0)
                    gamePhase = 16;
                else
                    enterScreen(0);
                return;
            }
            break;

        case 10: // '\n'
            if(GameEngine.bonusCounter == 13)
            {
                bitsetValue(identity(8), 5, 1, 65280);
                bitsetValue(identity(8), 5, 2, 29439);
                bitsetValue(identity(0x11), 2, 1, 1052);
                bitsetValue(identity(0x11), 3, 1, 1038);
                bitsetValue(identity(0x11), 5, 1, 1105);
                bitsetValue(identity(0x11), 6, 1, 1040);
            }
            runGuiScript(painter, identity(0x11));
            bitsetValue(identity(8), 5, 1, 65334);
            bitsetValue(identity(8), 5, 2, 10518);
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(49184))
                if(elapsedTicks > 8L)
                {
                    GameEngine.bonusCounter = 0;
                    gamePhase = 2;
                    lastKey = 0;
                    playSound(3);
                }
            break;

        case 20: // '\024'
            {
                painter.setColor(0);
                painter.fillRect(0, 36, 176, 172);
                drawWrappedText(getString(1065), 176, 88, 42, (int)elapsedTicks);
                Sprite sprite = sprites[0];
                Sprite.drawMode = world.drawMode;
                sprite.draw(currentCanvas, 198, (int)(elapsedTicks % sprite.frameLength(198)), 88, 164, 0, 0, 0);
                if(elapsedTicks > 30L)
                {
                    if(GameEngine.bonusCounter > 0)
                    {
                        enterScreen(10);
                    } else
                    {
                        gamePhase = 2;
                        lastKey = 0;
                    }
                    world.activeFlags &= ~8;
                    return;
                }
            }
            break;

        case 8: // '\b'
            break;

        case 28: // '\034'
            drawLevelSelect(currentCanvas);
            break;

        case 25: // '\031'
            bitsetValue(53, 1, 1, 1085);
            bitsetValue(53, 4, 5, getBitsetValue(53, 2 + menuSelection, 3));
            runGuiScript(painter, identity(53));
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(3332))
            {
                menuSelection = ++menuSelection % 2;
                return;
            }
            if(wasKeyPressed(49184))
            {
                if(menuSelection == 0)
                    gamePhase = 9;
                else
                    enterScreen(0);
                return;
            }
            break;

        case 24: // '\030'
            bitsetValue(53, 1, 1, 1083);
            bitsetValue(53, 4, 5, getBitsetValue(53, 2 + menuSelection, 3));
            runGuiScript(painter, identity(53));
            paintLabels(painter, 1035, 1028);
            if(wasKeyPressed(3332))
            {
                menuSelection = ++menuSelection % 2;
                return;
            }
            if(wasKeyPressed(49184))
                if(menuSelection == 0)
                {
                    unloadLevel();
                    loadSplash();
                    loadExtraSounds();
                    playSound(6);
                    gamePhase = 0;
                    lastKey = 0;
                    menuIndex = 1;
                } else
                {
                    enterScreen(0);
                }
            break;

        default:
            int j = 0;
            drawText(painter, getString(1006), 88, 69, 17, 0, 1);
            for(int k = 0; k < commandIds.length; k++)
            {
                int l;
                if(k != commandIndex)
                    l = 0;
                else
                    l = 1;
                drawText(painter, getString(commandIds[k]), 88, 104 + k * 15 - j, 17, 0, l);
            }

            if(wasKeyPressed(49184))
            {
                switch(commandIds[commandIndex])
                {
                case 1001:
                    lastKey = 24;
                    menuSelection = 1;
                    break;

                case 1007:
                    gamePhase = 2;
                    break;

                case 1003:
                    lastKey = 23;
                    menuSelection = 1;
                    break;

                case 1064:
                    lastKey = 28;
                    menuSelection = 0;
                    break;

                case 1008:
                    musicEnabled = false;
                    commandIds[commandIds.length - 3] = 1009;
                    mainMenuItems[3] = 1009;
                    stopCurrent();
                    break;

                case 1009:
                    musicEnabled = true;
                    commandIds[commandIds.length - 3] = 1008;
                    mainMenuItems[3] = 1008;
                    break;

                case 1002:
                    lastKey = 25;
                    menuSelection = 1;
                    break;
                }
                playSound(3);
            } else
            if(wasKeyPressed(1028))
            {
                if(--commandIndex < 0)
                    commandIndex = commandIds.length - 1;
                playSound(-1);
            } else
            if(wasKeyPressed(2304))
            {
                commandIndex = ++commandIndex % commandIds.length;
                playSound(-1);
            }
            paintLabels(painter, 1035, 1028);
            break;
        }
    }

    public static void enterScreen(int newLastKey)
    {
        menuIndex = 0;
        gamePhase = 3;
        lastKey = newLastKey;
        commandIndex = 0;
        elapsedTicks = 0L;
        if(newLastKey == 20)
            world.activeFlags |= 8;
    }

    public static void queueEvent(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        if((i == 6 || i == 13) && j != -1)
        {
            removeEventsFor(j, 6);
            removeEventsFor(j, 13);
        }
        if(bonusCounter < 20)
        {
            enemyStats[bonusCounter][0] = i;
            enemyStats[bonusCounter][1] = j;
            enemyStats[bonusCounter][2] = k;
            enemyStats[bonusCounter][3] = l;
            enemyStats[bonusCounter][4] = i1;
            enemyStats[bonusCounter][5] = j1;
            enemyStats[bonusCounter][6] = k1;
            bonusCounter++;
        }
    }

    private static int removeEvent(int i)
    {
        if(enemyStats[i][0] == 5 || enemyStats[i][0] == 6)
            removeString(enemyStats[i][2]);
        bonusCounter--;
        if(i < bonusCounter)
        {
            System.arraycopy(enemyStats[bonusCounter], 0, enemyStats[i], 0, enemyStats[bonusCounter].length);
            i--;
        }
        return i;
    }

    public static void removeEventsFor(int i, int j)
    {
        for(int k = 0; k < bonusCounter; k++)
            if(enemyStats[k][1] == i && (j == -1 || j == enemyStats[k][0]))
                k = removeEvent(k);

    }

    public static void processEvents(int i)
    {
        if(bonusCounter > 0)
        {
            for(int j = 0; j < bonusCounter; j++)
                if(i == -1 || enemyStats[j][1] == i)
                {
                    switch(enemyStats[j][0])
                    {
                    case 1: // '\001'
                        int k = enemyStats[j][2];
                        Sprite sprite = sprites[k];
                        if(enemyStats[j][1] == i && enemyStats[j][4] >= 0)
                        {
                            Entity entity1 = null;
                            int j1 = 0;
                            if((entity1 = findObjectById(i)) != null && k != 16)
                                j1 = entity1.activeFlags & 3;
                            sprite.draw(currentCanvas, enemyStats[j][3], enemyStats[j][4], enemyStats[j][5], enemyStats[j][6], j1, 0, 0);
                        }
                        if(i == -1)
                        {
                            enemyStats[j][4]++;
                            if(enemyStats[j][4] >= sprite.frameLength(enemyStats[j][3]))
                                j = removeEvent(j);
                        }
                        break;

                    case 2: // '\002'
                        if(enemyStats[j][1] == i)
                        {
                            currentCanvas.setColor(enemyStats[j][2]);
                            currentCanvas.setClip(enemyStats[j][3], enemyStats[j][4], enemyStats[j][5], enemyStats[j][6]);
                        }
                        if(i == -1)
                            j = removeEvent(j);
                        break;

                    case 5: // '\005'
                        if(enemyStats[j][1] == i)
                            drawText(currentCanvas, debugStrings[enemyStats[j][2]], enemyStats[j][3], enemyStats[j][4], 33, 0, enemyStats[j][6]);
                        if(i == -1)
                        {
                            enemyStats[j][4] -= 3;
                            enemyStats[j][5]--;
                            if(enemyStats[j][5] < 0)
                                j = removeEvent(j);
                        }
                        break;

                    case 6: // '\006'
                        if(enemyStats[j][1] == i)
                        {
                            Entity entity = null;
                            int k1 = 0;
                            if(enemyStats[j][5] > 7)
                                k1 = 1;
                            if((entity = findObjectById(i)) != null)
                                drawText(currentCanvas, debugStrings[enemyStats[j][2]], (entity.nPosX >> 8) + enemyStats[j][3], (entity.nPosY - entity.nHeight >> 8) + enemyStats[j][4], 33, k1, enemyStats[j][6]);
                        }
                        if(i == -1)
                        {
                            enemyStats[j][4] -= 2;
                            enemyStats[j][5]--;
                            if(enemyStats[j][5] < 0)
                                j = removeEvent(j);
                        }
                        break;

                    case 13: // '\r'
                        if(enemyStats[j][1] == i)
                        {
                            Entity entity2 = null;
                            int l1 = 0;
                            if(enemyStats[j][5] > 7)
                                l1 = 1;
                            if((entity2 = findObjectById(i)) != null)
                                drawNumber(currentCanvas, enemyStats[j][2], (entity2.nPosX >> 8) + enemyStats[j][3], (entity2.nPosY - entity2.nHeight >> 8) + enemyStats[j][4], 33, l1, enemyStats[j][6]);
                        }
                        if(i == -1)
                        {
                            enemyStats[j][4] -= 2;
                            enemyStats[j][5]--;
                            if(enemyStats[j][5] < 0)
                                j = removeEvent(j);
                        }
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                    case 12: // '\f'
                    default:
                        break;
                    }
                }

        }
    }

    // Draws the text centred and reports characters the font cannot render
    private static void drawWrappedText(String s, int i, int j, int k, int l)
    {
        int k1 = s.length();
        String s1 = "\241\251\277\300\301\302\303\304\307\310\311\312\313\314\315\317\321\322\323\324\325\326\331\332\333\334\337\374\u2190\u2191\u2192\u2193\u2640\u2642";
        drawText(currentCanvas, s, 88, k, 17, 1, 0);
        for(int l1 = 0; l1 < k1; l1++)
        {
            char c;
            if((c = s.charAt(l1)) != ' ' && (c < '!' || c >= '\177') && s1.indexOf(c) < 0)
                System.out.println((new StringBuffer()).append("Counld not find the character: ").append(Integer.toHexString(c)).toString());
            if(l == 1)
                s.charAt(l1);
            l -= 2;
        }
    }

    public static boolean initialized;
    public static int gamePhase = -1;
    public static boolean awaitingInput;
    public static int counter;
    public static int countdownSeconds;
    public static int lastKey;
    public static final int commandIds[] = {
        1007, 1001, 1002, 1008, 1064, 1003
    };
    public static int menuSelection;
    public static int menuIndex;
    public static int commandIndex;
    public static Sprite fontSets[] = new Sprite[2];
    public static Sprite sprites[] = new Sprite[60];
    public static byte buffer[];
    public static int cameraOriginY;
    public static GameEngine world;
    public static Painter currentCanvas;
    public static int mainMenuItems[] = {
        1047, 1046, 1048, 1008, 1064, 1050, 1003
    };
    public static boolean cheatEnabled;
    public static long elapsedTicks;
    public static int enemyStats[][] = new int[20][7];
    public static int bonusCounter;
    public static int loadStep;
    public static int nCurWorld;
    public static byte levelIds[] = {
        5, 6, 1, 2, 3, 9, 10, 12, 23
    };
    public static int cardStringIds[] = {
        1068, 1069, 1070, -1, 1066, 1067, -1, -1, 1071, 1072, 
        -1, 1073, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, 1074, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1
    };
    public static String lastLevelName;
    public static int splashFrame;
    public static DataInputStream dataStream;
    public static Image background;
    public static int animFrame2;
    public static int frameCount;
    public static Image images[] = new Image[1];
    public static Painter layers[] = new Painter[1];
    public static int screenWidth;
    public static int screenHeight;
    public static int loadedCount;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int activeFlags = -1;
    public static int bannerTimer;
    public static byte saveBuffer[] = new byte[159];
    public static byte checkpointBuffer[] = new byte[3072];

    private static boolean musicEnabled = true;
    public static int canvasHeight;
    private static String debugStrings[] = new String[20];
}
