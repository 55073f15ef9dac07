import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	public static int status;
	public static int levelTime;
	public static int state = -1;
	public static boolean stateChanged;
	public static final int[] mainMenuTexts = { 1007, 1001, 1002, 1008, 1064, 1003 };
	public static int subState;
	public static int selection;
	public static Sprite hudSprites[] = new Sprite[2];
	public static Sprite sprites[] = new Sprite[60];
	public static Sprite effectSprites[] = new Sprite[3];
	public static byte resourceData[];
	public static boolean paused;
	public static GameEngine engine;
	public static Actor mainActor;
	public static Random random = new Random();
	public static Vector trackedEntities = new Vector<>(10);
	public static int guiId = -1;
	public static String texts[];
	public static String names[];
	public static Painter painter;
	public static int[] gameMenuTexts = { 1047, 1046, 1048, 1008, 1064, 1050, 1003 };
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static long startTime;
	public static String message;
	public static short mapData[];
	public static DataInputStream input;
	public static int frame;
	public static int tick;
	public static long frameTime;
	public static Painter painters[] = new Painter[1];
	public static int screenWidth;
	public static int screenHeight;
	public static boolean cameraJumped;
	public static int cameraMode;
	public static int cameraX;
	public static int cameraY;
	public static int cameraMinX;
	public static int cameraMinY;
	public static int cameraMaxX;
	public static int cameraMaxY;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileCols;
	public static int tileRows;
	public static int nextState = -1;
	public static boolean skipScene;
	public static boolean sceneWaiting;
	public static int timerType = -1;
	public static int timeLeft;
	public static int sceneId;
	public static Entity entities[];
	public static int maxIdGap;
	public static int entityCount;
	public static byte scriptTracks[][][];
	public static short scriptIds[];
	public static short scriptTimes[];
	public static byte scriptFlags[];
	public static int sceneVariant;
	public static int cameraTrackCount;
	private static long[] keyPressTimes = new long[22];
	private static long[] keyIntervals = new long[22];
	private static int pendingReleases;
	private static int releasingKeys;
	private static int keyState = 0;
	private static int prevKeyState = 0;
	private static int justPressedKeys = 0;
	private static int justReleasedKeys = 0;
	private static int suppressFrames;
	private static int suppressMask;

	/*
	 * Advances every running script by one frame. Each track starts with its type
	 * (1 = camera, 2/3 = object) and keeps the offset of its current key frame in
	 * its last two bytes. Returns the number of running scripts that do not loop.
	 */
	private static int updateScripts() {
		int activeCount = 0;
		cameraTrackCount = 0;
		int scriptCount = scriptIds.length;
		for (int idx = 0; idx < scriptCount; idx++) {
			if (scriptTimes[idx] < 0)
				continue;
			if ((scriptFlags[idx] & 2) == 0)
				activeCount++;
			boolean finished = true;
			byte[][] tracks = scriptTracks[idx];

			short time = scriptTimes[idx]++;
			for (byte[] track : tracks) {
				byte trackType = track[0];
				Entity entity = null;
				switch (trackType) {
					case 2:
					case 3: {
						if ((entity = findEntity(readShort(track, 2))) == null) {
							break;
						}
						entity.flags |= 0x40000000;
						if ((entity.flags & 0x10000) == 0) {
							entity.resetState();
						}
					}
					default: {
						int pos = readShort(track, track.length - 2);
						int end = track.length - 2;
						int targetX = 0;
						int targetY = 0;
						short targetTime = -1;
						while (pos < end) {
							short keyTime = readShort(track, pos);
							if (time < keyTime) {
								finished = false;
								if (time + 1 == keyTime)
									writeShort(track, track.length - 2, (short) pos);
							}
							pos += 2;
							byte cmdCount = track[pos++];
							boolean moved = false;
							for (int c = 0; c < cmdCount; c++) {
								int cmd;
								switch (cmd = track[pos++] & 0xFF) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										short posX = readShort(track, pos);
										pos += 2;
										short posY = readShort(track, pos);
										pos += 2;
										if (keyTime >= time) {
											targetX = posX;
											targetY = posY;
											if (cmd == 12) {
												targetX -= 88;
												targetY -= 86;
											}
											targetTime = keyTime;
											moved = true;
										}
										break;
									}
									case 22:
									case 42: {
										int action = track[pos++] & 0xFF;
										if (keyTime == time) {
											if (action != entity.action) {
												entity.setAction(action);
											}
											if (entity.sprite == sprites[11] && (action == 3 || action == 4)) {
												triggerEvent(4);
												playSound(0);
											}
										}
										break;
									}
									case 23:
									case 43: {
										int value = readInt(track, pos);
										pos += 4;
										if (keyTime == time) {
											// flag 0x800000 in script data stands for flag 8
											if ((value & 0x800000) != 0) {
												value = (value & ~0x800000) | 8;
											}
											entity.flags |= value;
										}
										break;
									}
									case 24:
									case 44: {
										int value = readInt(track, pos);
										pos += 4;
										if (keyTime == time) {
											if ((value & 0x800000) != 0) {
												value = (value & ~0x800000) | 8;
											}
											entity.flags &= ~value;
										}
										break;
									}
									case 32:
										pos += 2;
										break;
									case 38: {
										int command = readShort(track, pos);
										pos += 2;
										short arg = readShort(track, pos);
										pos += 2;
										if (keyTime == time) {
											if (command < 0) {
												command = -command;
											}
											switch (command) {
												case 1:
													guiId = createGui(6);
													setGuiValue(guiId, 3, 1, arg);
													if (entity != null && entity.type == 8) {
														setGuiValue(guiId, 2, 1, entity.params[11]);
													}
													changeState((byte) 6, arg);
													engine.sendEvent(null, 26, 0, 0, 0);
													break;
												case 2:
													changeState((byte) 4, -1);
													break;
												case 3:
													initMap();
													break;
												case 7:
													activateObject(arg);
													break;
												case 8: {
													Entity other;
													if ((other = deactivateObject(arg, false)) != null)
														other.flags |= 0x80;
													break;
												}
												case 14:
													changeState((byte) 18, arg);
													break;
												case 15:
													changeState((byte) 19, arg);
													break;
												case 17: {
													int scriptIndex;
													if ((scriptIndex = findScriptIndex(arg)) >= 0)
														stopScript(scriptIndex);
													break;
												}
												case 18:
													stopCurrent();
													state = 22;
													stateChanged = true;
													painters[0].reset(0);
													painters[0].setClip(0, 0, screenWidth, screenHeight);
													painters[0].setView(0, 0, screenWidth, screenHeight);
													resetScene();
													timeLeft = levelTime * 1000;
													subState = 0;
													clearScene();
													playSound(6);
													return activeCount;
												case 21:
													sceneId = arg;
													break;
												case 23:
													sceneVariant = arg;
													break;
												default:
													break;
											}
										}
										break;
									}
									case 39: {
										short command = readShort(track, pos);
										pos += 2;
										short arg = readShort(track, pos);
										pos += 2;
										short value = readShort(track, pos);
										pos += 2;
										if (keyTime == time) {
											switch (command) {
												case 1:
													guiId = createGui(6);
													setGuiValue(guiId, 2, 1, value);
													setGuiValue(guiId, 3, 1, arg);
													changeState((byte) 6, arg);
													engine.sendEvent(null, 26, 0, 0, 0);
													break;
												case 3: {
													Entity other;
													if ((other = findEntity(arg)) != null) {
														other.flags |= value;
														if (value == 16 && (other.flags & 0x10000) != 0
																&& !trackedEntities.contains(other))
															trackedEntities.addElement(other);
													}
													break;
												}
												case 4: {
													Entity other;
													if ((other = findEntity(arg)) != null)
														other.flags &= ~value;
													break;
												}
												case 5: {
													Entity other;
													if ((other = findEntity(arg)) instanceof GameEngine) {
														((GameEngine) other).setBehavior(0);
														((GameEngine) other).setBehavior(value);
													}
													break;
												}
												default:
													break;
											}
										}
										if (time >= keyTime && command == 7) {
											timerType = arg;
											if (keyTime == time)
												timeLeft = 260000;
											timeLeft = (int) (timeLeft - value * frameTime);
										}
										break;
									}
									case 101: {
										short arg = readShort(track, pos);
										pos += 2;
										if (keyTime == time)
											activateObject(arg);
										break;
									}
									case 102: {
										short arg = readShort(track, pos);
										pos += 2;
										Entity other;
										if (keyTime == time && (other = deactivateObject(arg, false)) != null)
											other.flags |= 0x80;
										break;
									}
									case 103: {
										short arg = readShort(track, pos);
										pos += 2;
										if (keyTime == time)
											playSound(arg);
										break;
									}
									case 104:
										pos += 2;
										if (keyTime == time)
											stopCurrent();
										break;
									case 106:
										pos += 2;
										System.out.println("!!!CCMD_NEW_CHANGE_SKIN, id=" + scriptIds[idx]
												+ ", key_frame_time=" + keyTime);
										break;
									case 107:
										if (keyTime == time)
											entity.flags |= 0x800;
										break;
									case 108:
										if (keyTime == time) {
											entity.deactivate(false);
											entity.flags |= 0x80;
										}
										break;
									case 109:
										if (keyTime == time)
											entity.activate();
										break;
									case 110: {
										short arg = readShort(track, pos);
										pos += 2;
										if (keyTime == time)
											entity.sendEvent(null, 22, 0, 0, arg);
										break;
									}
									case 111: {
										short mask = readShort(track, pos);
										pos += 2;
										if (keyTime == time) {
											entity.flags |= mask;
											if ((mask & 0x10) != 0 && !trackedEntities.contains(entity))
												trackedEntities.addElement(entity);
										}
										break;
									}
									case 112: {
										short mask = readShort(track, pos);
										pos += 2;
										if (keyTime == time) {
											entity.flags &= ~mask;
											if ((mask & 0x10) != 0)
												trackedEntities.removeElement(entity);
										}
										break;
									}
									case 113: {
										short speed = readShort(track, pos);
										pos += 2;
										if (keyTime < time) {
											targetX = (entity.posX >> 8) + speed * (keyTime - time + 1);
											targetY = entity.posY >> 8;
											targetTime = keyTime;
											moved = true;
										}
										break;
									}
									case 114: {
										short speed = readShort(track, pos);
										pos += 2;
										System.out.println("CCMD_NEW_SET_SPEED_Y, key_frame_time = " + keyTime
												+ ", current_frame_time = " + time);
										if (keyTime < time) {
											targetX = entity.posX >> 8;
											targetY = (entity.posY >> 8) + speed;
											targetTime = time;
											moved = true;
										}
										break;
									}
									case 115:
										if (keyTime >= time) {
											if (trackType == 1) {
												targetX = cameraX;
												targetY = cameraY;
											} else {
												targetX = entity.posX >> 8;
												targetY = entity.posY >> 8;
											}
											targetTime = keyTime;
											moved = true;
										}
										break;
									case 117:
										if (keyTime == time)
											entity.flags |= 0x200000;
										break;
									case 118:
										if (keyTime == time)
											entity.flags &= 0xFFDFFFFF;
										break;
									case 121: {
										short behavior = readShort(track, pos);
										pos += 2;
										if (keyTime == time) {
											System.out.println("CCMD_NEW_DO_BEHAVIOR: " + entity.id);
											Actor actor = (Actor) entity;
											if (behavior == 5)
												actor.prepareBehavior();
											actor.doBehavior(behavior);
										}
										break;
									}
									case 124: {
										short first = readShort(track, pos);
										pos += 2;
										short second = readShort(track, pos);
										pos += 2;
										if (keyTime == time && !skipScene)
											spawnEffect(7, (entity.flags & 0x8) == 0 ? entity.id : -1, first, 0, 0,
													second, 1);
										break;
									}
									case 125: {
										short offsetX = readShort(track, pos);
										pos += 2;
										short offsetY = readShort(track, pos);
										pos += 2;
										if (keyTime >= time) {
											targetX = (entity.posX >> 8) + offsetX;
											targetY = (entity.posY >> 8) + offsetY;
											targetTime = keyTime;
											moved = true;
										}
										break;
									}
									case 126:
										sceneWaiting = false;
										break;
									case 127:
										if (keyTime == time)
											finishScene();
										break;
									case 128:
										if (keyTime == time)
											GameEngine.controlsLocked = !GameEngine.controlsLocked;
										break;
									case 129:
										if (keyTime == time)
											GameEngine.hudHidden = !GameEngine.hudHidden;
										break;
									default:
										break;
								}
							}
							if (!moved) {
								continue;
							}
							if (time == keyTime && pos < end) {
								finished = false;
								if (time + 1 == readShort(track, pos))
									writeShort(track, track.length - 2, (short) pos);
							}
							break;
						}
						if (trackType == 1) {
							cameraTrackCount++;
							cameraMode = 1;
							if (targetTime >= 0) {
								int stepX = (targetX - cameraX) / (targetTime - time + 1);
								int stepY = (targetY - cameraY) / (targetTime - time + 1);
								if (stepX >= 176 || stepX <= -176 || stepY >= 172 || stepY <= -172) {
									cameraJumped = true;
								}
								cameraX += stepX;
								cameraY += stepY;
							}
						} else if (entity != null && targetTime >= 0) {
							int fixedX = targetX << 8;
							int fixedY = targetY << 8;
							entity.posX += (fixedX - entity.posX) / (targetTime - time + 1);
							entity.posY += (fixedY - entity.posY) / (targetTime - time + 1);
							entity.updatePosition();
						}
						break;
					}
				}
			}
			if (finished) {
				stopScript(idx);
				// looping scripts start again
				if ((scriptFlags[idx] & 2) != 0)
					executeScript(idx);
			}
		}
		return activeCount;
	}

	/* Binary search over the entities, which are sorted by id. */
	public static Entity findEntity(int id) {
		if (id <= 0)
			return null;
		int high = Math.min(entityCount - 1, id);
		int low = Math.max(0, (id - maxIdGap) - 1);
		int current = high;
		while (low <= high) {
			int currentId = entities[current].id;
			if (currentId > id) {
				high = current;
			} else {
				if (currentId >= id)
					return entities[current];
				low = current;
			}
			int middle = (low + high) / 2;
			if (current == middle)
				break;
			current = middle;
		}

		return null;
	}

	public static Entity activateObject(int id) {
		if (id > 0) {
			Entity entity;
			if ((entity = findEntity(id)) != null && (entity.flags & -2147483648) == 0) {
				System.out.println("ActiveObject: id = " + id);
				entity.activate();
				return entity;
			}
			int scriptIndex;
			if ((scriptIndex = findScriptIndex(id)) >= 0) {
				if (scriptTimes[scriptIndex] < 0) {
					executeScript(scriptIndex);
				}
			} else {
				System.out.println("Could not find object: id = " + id);
			}
		}
		return null;
	}

	public static Entity deactivateObject(int id, boolean value) {
		if (id > 0) {
			Entity entity;
			if ((entity = findEntity(id)) != null && (entity.flags & -2147483648) == 0) {
				entity.deactivate(value);
				return entity;
			}
			int scriptIndex;
			if ((scriptIndex = findScriptIndex(id)) >= 0) {
				scriptFlags[scriptIndex] &= -3;
			} else {
				System.out.print("error id: " + id);
			}
		}
		return null;
	}

	private static void advanceKeyState() {
		keyState &= ~releasingKeys;
		releasingKeys = pendingReleases;
		pendingReleases = 0;

		justPressedKeys = ~prevKeyState & keyState;
		justReleasedKeys = prevKeyState & ~keyState;
		prevKeyState = keyState;

		suppressFrames--;
	}

	public final void keyPressed(int keyCode) {
		int keyMask = keyCodeToMask(keyCode);

		if (suppressFrames > 0 && (suppressMask & keyMask) != 0) {
			return;
		}

		keyState |= keyMask;
		releasingKeys &= ~keyMask;

		int bit = bitIndex(keyMask);
		keyIntervals[bit] = frame - keyPressTimes[bit];
		keyPressTimes[bit] = frame;
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
		int keyMask = keyCodeToMask(keyCode);

		if (suppressFrames > 0 && (suppressMask & keyMask) != 0) {
			return;
		}

		// a key released before its press was seen is released one frame later
		if ((keyMask & prevKeyState) == 0) {
			pendingReleases |= keyMask;
			return;
		}

		keyState &= ~keyMask;
	}

	public static void suppressKeys(int mask, int frames) {
		suppressMask = mask;
		suppressFrames = frames;
		clearKeyBits(suppressMask);
	}

	public static boolean wasKeyPressed(int mask) {
		if ((justPressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int mask) {
		if (((keyState | justPressedKeys) & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean wasKeyReleased(int mask) {
		if ((justReleasedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	private static int getPressedKeyIndex() {
		int bit;

		return bit = bitIndex(justPressedKeys & 1023);
	}

	public static boolean anyKeyPressed() {
		if (justPressedKeys != 0) {
			return true;
		}
		return false;
	}

	private static void clearKeyState() {
		keyState = 0;
		prevKeyState = 0;
		justPressedKeys = 0;
		justReleasedKeys = 0;
		releasingKeys = 0;
		pendingReleases = 0;
	}

	private static void clearKeyBits(int mask) {
		int inverse = ~mask;

		keyState &= inverse;
		prevKeyState &= inverse;
		justPressedKeys &= inverse;
		justReleasedKeys &= inverse;
		releasingKeys &= inverse;
		pendingReleases &= inverse;
	}

	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			case -7:
				return 65536;
			case -6:
				return 32768;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case -9:
			case -11:
				return 2097152;
			default:
				break;
		}
		return 0;
	}

	/* Index of the highest set bit of the value. */
	private static int bitIndex(int value) {
		int bit;
		int threshold;

		if (value >= 65536) {
			bit = 16;
			threshold = 16777216;
		} else {
			bit = 0;
			threshold = 256;
		}

		int threshold2;
		if (value >= threshold) {
			bit += 8;
			threshold2 = threshold << 4;
		} else {
			threshold2 = threshold >> 4;

		}

		int threshold3;
		if (value >= threshold2) {
			bit += 4;
			threshold3 = threshold2 << 2;
		} else {
			threshold3 = threshold2 >> 2;

		}

		int threshold4;
		if (value >= threshold3) {
			bit += 2;
			threshold4 = threshold3 << 1;
		} else {
			threshold4 = threshold3 >> 1;

		}
		if (value >= threshold4)
			bit++;
		return bit;
	}

	public static int randomInRange(int min, int max) {
		if (max == min) {
			return min;
		}
		if (max < min) {
			int temp = min;
			min = max;
			max = temp;
		}
		int nextInt;
		if ((nextInt = random.nextInt()) < 0) {
			nextInt = -nextInt;
		}
		int offset;
		int result;
		return result = (offset = nextInt % (max - min + 1)) + min;
	}

}
