import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static int counter;

	public static int		gamePhase = -1;

	public static boolean	awaitingInput;

	public static final int[] commandIds = { 1007, 1001, 1002, 1008, 1064, 1003 };

	public static int		frame;

	public static int		menuIndex;

	public static Sprite[]	fontSets = new Sprite[2];

	public static Sprite[]	sprites	= new Sprite[60];

	// default sprite index per entity kind, negative for none
	public static byte[]	buffer;

	public static Sprite[]	hudSprites = new Sprite[3];

	public static int originX, originY;

	public static GameEngine	world;

	public static Actor		camera;

	public static Actor		lastTarget;

	public static Random	random	= new Random();

	public static Vector	activeSprites	= new Vector( 20 );

	public static Vector	activeObjects	= new Vector( 10 );

	public static int		currentLevel	= -1;
	public static final int[][] levelPresets = {
		{ 1020, 0, 400, 300, 0, 0, 9, 1026 },
		{ 1021, 1, 500, 0, 300, 0, 9, 1027 },
		{ 1053, 2, 400, 0, 0, 0, 9, 1053 } };
	public static int[]		healthHistory = new int[ 16 ];

	public static int		historyIndex;

	public static Painter		currentCanvas;

	public static boolean	cheatEnabled;

	public static boolean	needsRedraw;

	public static long		elapsedTicks;

	public static int		gameMode;

	public static String lastLevelName;

	public static Image background;

	public static short[]	heroStats	= new short[21];

	public static int animFrame2;

	public static int cameraMode;
	public static int cameraY, cameraY2;
	public static int pendingA, pendingB;

	public static int gameGravity;
	public static int comboCount;

	public static int currentStage;
	public static int currentWorld;
	private static int fadeAlpha;

	public static int	bannerIndex = -1;

	public static boolean	autoRunning;

	public static boolean	holdingFire;

	public static int	currentTalker = -1;

	public static int	bannerTimer;

	public static int drawCount;

	public static Vector	deadEntities = new Vector(10);

	public static int checkpointX, checkpointY;

	public static Entity[] entities;
	public static int activeEntities, entityCount;
	public static int[][] collisionMap;
	public static int cellCount;

	public static long		flagBits;

	public static int[]		allowedLevels;

	public static byte[]	saveBuffer	= new byte[ 26 * 6 + 3 ];

	public static boolean	saveDirty;

	public static byte[]	checkpointBuffer = new byte[ 3072 ];

	public static int fadeAmount;
	public final static int[] bonusValues = { 10, 20 };

	private static void updateMode() {
		boolean repaintRequired = false;
		if ( currentStage != 0 ) {
			switch ( currentStage ) {
			case 4: {
				enterStage( (byte)5, currentWorld );

				if ( currentWorld > 0 ) {
					findObjectById( currentWorld ).tick();
					repaintRequired = true;
				}

				break;
			}
			case 5: {
				enterStage( (byte)0, 0 );
				break;
			}
			case 6: {
				++fadeAlpha;

				if ( !autoRunning && ( fadeAlpha <= 4 ||
					drawOption( identity( 6 ), 3,
							getGuiValue( 6, 3, 1 ) ) == 0 ) ) {
					return;
				}
				enterStage( (byte)0, 0 );
				currentLevel = -1;

				if ( camera != null ) {
					camera.handleEvent( world, 1, 0, 0, 0 );

					if ( currentStage != 0 ) {
						return;
					}
				}

				break;
			}
			case 7: {
				if ( isKeyHeld( 4112 ) ) {
					world.x -= 3072;
				}

				if ( isKeyHeld( 8256 ) ) {
					world.x += 3072;
				}

				if ( isKeyHeld( 1028 ) ) {
					world.y -= 3072;
				}

				if ( isKeyHeld( 2304 ) ) {
					world.y += 3072;
				}

				world.updateBounds();

				updateCamera();

				int frameSteps = 0;

				if ( !autoRunning && !wasKeyPressed( 262144 ) ) {
					if ( wasKeyPressed( 1 ) ) {
						frameSteps = 1;
					} else {
						if ( wasKeyPressed( 2 ) ) {
							frameSteps = 10;
						} else {
							if ( wasKeyPressed( 524288 ) && cheatEnabled ) {
								for ( int i = 0; i < entityCount; i++ ) {
									Entity e;
									if ( ( e = entities[ i ] ) instanceof Assets && !( e instanceof GameEngine ) ) {
										if ( ( (Assets)e ).hp > 0 ) {
											if ( isVisible( e.spriteId() ) ) {
												( (Assets)e ).hp = 0;
												( (Assets)e ).setState( 6 );
											}
										}
									}
								}
							}
						}
					}
				} else {
					enterStage( (byte)0, 0 );
				}

				for ( int i = 0; i < frameSteps; i++ ) {
					world.handleEvent( null, 17, 0, 0, Actor.animTable[ world.stateIndex ][ 10 ] );
					world.hp = heroStats[ 3 ] = heroStats[ 8 ];
					world.energy = heroStats[ 4 ] = heroStats[ 9 ];
				}

				if ( wasKeyPressed( 128 ) ) {
					needsRedraw = !needsRedraw;
				}
				repaintRequired = true;
				break;
			}
			case 9: {
				updateCamera();

				if ( pendingA == 0 && pendingB == 0 ) {
					enterStage( (byte)0, 0 );
				}

				return;
			}
			case 18: {
				if ( fadeAlpha > -32 ) {
					fadeAlpha -= 4;
				} else {
					enterStage( (byte)0, 0 );
				}

				break;
			}
			case 19: {
				if ( fadeAlpha < 88 ) {
					fadeAlpha += 4;
				} else {
					enterStage( (byte)0, 0 );
				}

				break;
			}
			case 23: {
				if ( currentWorld == 8 && ( animFrame2 % 5 ) == 0 ) {
					shake( 4 );
				}

				( (Assets)world ).animTick = animFrame2;

				int animDelta = ( animFrame2 - world.startFrame ) * 83;

				if ( currentWorld == 7 ) {
					if ( ( animFrame2 % 2 ) == 0 ) {
						int effectY = ( world.y - world.depth >> 8 ) - 45;
						spawnEffect( 1, world.id, 16, 4, 0, world.x >> 8, effectY );
					}

					if ( animDelta > 300 && animDelta < 2500 ) {
						if ( wasKeyPressed( 16416 ) ) {
							world.startFrame++;
						}
					}
				}

				if ( animDelta < 3500 && ( currentWorld != 5 || animDelta < 2300 ) ) {
					if ( animDelta > 300 && animDelta < 2300 ) {
						if ( ( ( currentWorld == 6 ) ||
							( currentWorld == 7 ) ||
							( currentWorld == 8 ) ) && ( animFrame2 % 1 ) == 0 ) {

							for ( int i = 0; i < ( currentWorld != 6 ? 1 : 2 ); i++ ) {
								int startX = cameraY + randomInRange( 0, 176 ) << 8;
								int startY = cameraY2 + randomInRange( 0, 208 ) << 8;

								if ( currentWorld == 8 ) {
									Actor.spawn( world, startX, startY, 655360 );
								} else {
									Actor fx;
									( fx = spawnActor( 35, 5, startX, cameraY2 << 8 ) ).startY = startY;
									fx.target = world;
									fx.timer = 90;

									if ( currentWorld == 6 ) {
										fx.extra = Actor.spriteFor( 59 );
									} else {
										fx.extra = Actor.spriteFor( 60 );
									}

									fx.flags &= ~0x10;
									fx.setState( 106 );
								}
							}
						}
					}
					break;
				}

				if ( currentWorld != 5 ) {
					int shockTail = 1;

					if ( currentWorld == 6 ) {
						shockTail = 4;
					} else if ( currentWorld == 7 ) {
						shockTail = 5;
					} else if ( currentWorld == 8 ) {
						shockTail = 10;
					}

					for ( int i = 0; i < activeSprites.size(); i++ ) {
						Entity e;
						if ( ( e = (Entity)activeSprites.elementAt( i ) ) instanceof Assets &&
								e.kind != 1 && isVisible( e.updateBounds() ) ) {
							( (Assets)e ).animTick = -1L;
							e.handleEvent( world, 0, 0, 0, 256 * shockTail | 0x20000 );
						}
					}
				}
				( (Assets)world ).animTick = animFrame2 - 5;
				enterStage( (byte)0, 0 );

				break;
			}
			default: {
				break;
			}
			}
			if ( repaintRequired ) {
				for ( int i = 0; i < entityCount; i++ ) {
					Entity e;
					if ( ( ( e = entities[ i ] ).flags & 0x40010000 ) != 0 ) {
						e.update();
					}
				}
				animFrame2++;

				return;
			}
		}
		animFrame2++;

		if ( cheatEnabled && wasKeyPressed( 262144 ) ) {
			if ( world.mode == 255 ) {
				world.setState( 1 );
			} else {
				world.mode = 1;
			}
			enterStage( (byte)7, 0 );
		}

		int sizeBefore = activeSprites.size();

		for ( int i = 0; i < sizeBefore; i++ ) {
			Entity e;
			( e = ( (Entity)( activeSprites.elementAt( i ) ) ) ).update();
		}

		updateZones();

		sizeBefore = activeSprites.size();

		// drop entities that left the active state, tick the rest
		for ( int i = 0; i < sizeBefore; i++ ) {
			Entity e;
			if ( ( ( e = (Entity)activeSprites.elementAt( i ) ).flags & 0x8030000 ) != 65536 ) {
				activeObjects.removeElement( e );
				activeSprites.removeElementAt( i-- );
				sizeBefore--;
			} else {
				if ( ( e.flags & 0x40000000 ) == 0 && ( e.flags & 0x10000 ) != 0 ) {
					boolean isActor;
					if ( isActor = ( e instanceof Actor &&
						( currentStage != 23 || !( ( e instanceof Assets ) || e.kind == 66 || e.kind == 13 ) ) ) ) {
						Actor f;
						( f = (Actor)e ).think();
						f.integrate();
						f.collide();
					}
					if ( currentStage != 23 ||
							!( ( e instanceof Assets ) || e.kind == 66 || e.kind == 13 ) ) {
						e.tick();
					}
				}
			}
		}
		int hasScripts = updateScripts();

		updateCamera();

		if ( world.hp > 0 && saveDirty && !( hasScripts != 0 ) && camera == null ) {
			if ( checkpointBuffer[ 1 ] == gameMode ) {
				saveCheckpoint();
			}
		}
	}

	// activates zones that come into view and deactivates those that leave it
	public static void updateZones() {
		for ( int i = 0; i < cellCount; i++ ) {
			int[] cell;

			if ( isVisible( cell = collisionMap[ i ] ) ) {
				if ( collisionMap[ i ][ 4 ] == 0 ) {
					collisionMap[ i ][ 4 ] = 65536;
					for ( int j = 0; j < entityCount; j++ ) {
						Entity e;
						if ( ( ( e = entities[ j ] ).flags & 0x8030080 ) == 0
						&& Entity.inside( e.x, e.y, cell ) ) {
							e.onEnter();
						}
					}
				}
			} else {
				if ( collisionMap[ i ][ 4 ] != 0 ) {
					collisionMap[ i ][ 4 ] = 0;
					for ( int j = 0, size = activeSprites.size(); j < size; j++ ) {
						Entity e;
						if ( ( ( e = (Entity)activeSprites.elementAt( j ) ).flags & 0x8000080 ) == 0
							&& Entity.inside( e.x, e.y, cell ) ) {
							e.faces( false );
						}
					}
				}
			}
		}
	}

	private static boolean isLowerPriority( Entity e1, Entity e2 ) {

		if ( ( ( e1.kind == 13 && ( e2.kind == 1 || e2.kind == 13 ) ) ||
				( e1.kind == 12 && ( e2.kind == 1 || e2.kind == 12 ) ) ) ) {
			if ( e1.faces( e2.flipped ) ) {
				if ( e1.depth < e2.depth ) {
					return true;
				}
			} else {
				if ( e1.y < e2.y ) {
					return true;
				} else if ( e1.y == e2.y && e1.depth < e2.depth ) {
					return true;
				}
			}
		} else {
			if ( e1.y < e2.y ) {
				return true;
			} else if ( e1.y == e2.y && e1.depth < e2.depth ) {
				return true;
			}
		}

		return false;
	}

	private static void buildDrawList() {
		drawCount = 0;

		deadEntities.removeAllElements();
		int dynamicBoundary = 0;
		int inactiveIndex = 0;

		for ( int i = 0; i < entityCount; i++ ) {
			Entity e;
			if ( ( e = entities[ i ] ).sprite != null && ( e.flags & 0x8000008 ) == 0 &&
					( e.kind == 15 ||
							isVisible( e.spriteId() ) ) ) {
				int y = e.y;
				if ( ( e.flags & 0x4000 ) != 0 ) {
					e.draw( currentCanvas );
				} else if ( ( e.flags & 0x800 ) != 0 ) {
					int j = inactiveIndex;
					for ( int size = deadEntities.size(); j < size &&
							y >= ( (Entity)( deadEntities.elementAt( j ) ) ).y; j++ ) {
					}
					deadEntities.insertElementAt( e, j );
				} else if ( ( e.flags & 0x1000 ) != 0 ) {
					int j;
					for ( j = 0; j < dynamicBoundary && !isLowerPriority( e, (Entity)deadEntities.elementAt( j ) ); j++) {
					}

					deadEntities.insertElementAt( e, j );
					dynamicBoundary++;
					inactiveIndex++;

				} else {
					int j = dynamicBoundary;

					for ( ; j < inactiveIndex &&
							!isLowerPriority( e, (Entity)deadEntities.elementAt( j ) ); j++ ) {
					}

					deadEntities.insertElementAt( e, j );
					inactiveIndex++;
				}
			}
		}
		for ( int i = 0, size = deadEntities.size(); i < size; i++ ) {
			( (Entity)deadEntities.elementAt( i ) ).draw( currentCanvas );
		}
	}

	private static void paintLevel() {
		if ( currentStage != 20 ) {
			if ( checkpointX > 0 ) {
				currentCanvas.setColor( 0 );
				currentCanvas.fillRect( 0, 36, 176, 172 );
				if ( --checkpointX == 0 ) {
					enterStage( (byte)5, currentWorld );
					fadeAlpha = 255;
				}
			} else {
				drawMap( cameraY - originX, cameraY2 - originY, 0 );
			}
			setClip( currentCanvas, 0, 36, 176, 172 );
			currentCanvas.translate( -cameraY + 0, -cameraY2 + 36 );
			buildDrawList();
			paintForeground( -1 );
			currentCanvas.translate( cameraY - 0, cameraY2 - 36 );
		}
		setClip( currentCanvas, 0, 0, 176, 208 );
		if ( GameEngine.regenerating && currentStage == 0 && gamePhase == 2 ) {
			if ( world.hp < heroStats[ 8 ] ) {
				world.hp += GameEngine.hpRegen;
			}
			if ( world.hp >= heroStats[ 8 ] ) {
				world.hp = heroStats[ 8 ];
			}
			if ( world.energy < heroStats[ 9 ] ) {
				world.energy += GameEngine.energyRegen;
			} else {
				world.energy = heroStats[ 9 ];
			}
			if ( world.hp >= heroStats[ 8 ] && world.energy >= heroStats[ 9 ] ) {
				GameEngine.regenerating = false;
			}
		}
		if ( cameraMode == 1 && fadeAmount < 36 ) {
			fadeAmount += 4;
		}
		paintHud( currentCanvas );
		if ( fadeAmount > 0 ) {
			// black bars at the top and bottom of the screen
			currentCanvas.setColor( -16777216 );
			currentCanvas.fillRect( 0, 0, 176, fadeAmount );
			currentCanvas.fillRect( 0, 208 - fadeAmount + 17, 176, fadeAmount );
			if ( cameraMode != 1 ) {
				fadeAmount -= 4;
				if ( fadeAmount > 86 ) {
					if ( bannerIndex >= 0 ) {
						drawWrappedText( currentCanvas, getString( bannerIndex ), 88, 68, 17, 1, 0, 144, 0, 255 );
					}
				} else if ( fadeAmount <= 0 ) {
					bannerIndex = -1;
				}
			} else if ( fadeAmount >= 36 && holdingFire ) {
				drawText( currentCanvas, getString( 1044 ), 88, 208 - ( 36 + bonusValues[ 0 ] ) / 2 + 10, 1, 0, 0 );
			}
			runGuiScript( currentCanvas, identity( 45 ) );
		}
		if ( currentTalker > 0 ) {
			setClip( currentCanvas, 0, 60, 176, 200 );
			drawWrappedText( currentCanvas, getString( currentTalker ), 88, bannerTimer / 1000, 17, 1, 0, 160, 0, 50 );
			setClip( currentCanvas, 0, 36, 176, 172 );
			currentTalker = -1;
		}
		if ( currentLevel != -1 ) {
			setClip( currentCanvas, 0, 0, 176, 208 );
			int mode = currentLevel;
			if ( fadeAlpha < 3 && lastTarget != camera ) {
				if ( fadeAlpha == 0 ) {
					mode = identity( 18 );
				} else if ( fadeAlpha == 1 ) {
					mode = identity( 19 );
				} else if ( fadeAlpha == 2 ) {
					mode = identity( 20 );
					lastTarget = camera;
				}
				if ( camera != null ) {
					int startX = ( camera.x >> 8 ) - cameraY;
					int startY;
					if ( ( startY = ( camera.y >> 8 ) - cameraY2 - 20 ) < 36 ) {
						startY = 36;
					}
					setGuiValue( mode, 0, 1, startX + ( 88 - startX ) * fadeAlpha / 3 );
					setGuiValue( mode, 0, 2, startY + ( 0 - startY ) * fadeAlpha / 3 );
				}
			}
			runGuiScript( currentCanvas, mode );
		} else {
			lastTarget = camera;
		}
		if ( currentStage == 18 || currentStage == 19 ) {
			int centerX;
			int centerY;
			if ( currentWorld > 0 ) {
				Entity e;
				centerX = ( ( e = findObjectById( currentWorld ) ).x >> 8 ) - cameraY;
				centerY = ( e.y >> 8 ) - cameraY2;
			} else {
				centerX = 88;
				centerY = 86;
			}
			drawCircleMask( currentCanvas, centerX, centerY, fadeAlpha );
		}
	}

	private static void paintHud( Painter painter ) {
		if ( gamePhase == 2 ) {
			runGuiScript( painter, identity( 45 ) );
		}
		heroStats[ 3 ] = (short)world.hp;
		heroStats[ 4 ] = (short)world.energy;
		healthHistory[ historyIndex++ ] = world.energy * 100 / heroStats[ 9 ];
		healthHistory[ historyIndex++ ] = world.hp * 100 / heroStats[ 8 ];
		int barWidth;
		if ( heroStats[ 11 ] == 0 ) {
			barWidth = 0;
		} else {
			barWidth = heroStats[ 10 ] * 137 / heroStats[ 11 ];
		}
		setGuiValue( identity( 23 ), 6, 3, barWidth > 0 ? barWidth > 137 ? 137 : barWidth : 0 );
		setGuiValue( identity( 23 ), 3, 2, 1 );
		runGuiScript( painter, identity( 23 ) );
		if ( checkpointY > 0 ) {
			checkpointY--;
			runGuiScript( painter, identity( 43 ) );
		}
	}

	private static void paintSoftKeys( Painter painter, int leftTextId, int rightTextId ) {
		drawText( painter, getString( leftTextId ), 1, 198, 4, 0, 0 );
		drawText( painter, getString( rightTextId ), 175, 198, 8, 0, 0 );
	}

	private static void loadEntities( DataInputStream stream, int length ) {
		try {
			flagBits = 576460752304310560L;
			byte[] data = new byte[ length ];
			stream.read( data );
			entities = new Entity[ 300 ];
			entityCount = 0;
			collisionMap = new int[ 15 ][];
			cellCount = 0;
			short pos = 0;
			while ( pos < length ) {
				// each record: a count, then that many little-endian shorts
				int count = data[ pos++ ] & 0xff;
				short[] values = new short[ count ];
				for ( int i = 0; i < count; i++ ) {
					int low = data[ pos ] & 0xff;
					int high = data[ pos + 1 ] & 0xff;
					pos += 2;
					values[ i ] = (short)( low | high << 8 );
				}
				Entity e = createEntity( values );
				if ( allowedLevels != null && e.kind != 1 && e instanceof Assets ) {
					boolean allowed = false;
					for ( int i = 0; i < allowedLevels.length; i++ ) {
						if ( e.id == allowedLevels[ i ] ) {
							allowed = true;
							break;
						}
						if ( e.id == -allowedLevels[ i ] ) {
							allowed = false;
							break;
						}
					}
					if ( !allowed ) {
						continue;
					}
				}
				if ( e.kind == 83 ) {
					collisionMap[ cellCount ] = new int[ 5 ];
					collisionMap[ cellCount ][ 0 ] = e.x;
					collisionMap[ cellCount ][ 1 ] = e.y;
					collisionMap[ cellCount ][ 2 ] = e.x + ( e.props[ 3 ] << 8 );
					collisionMap[ cellCount ][ 3 ] = e.y + ( e.props[ 4 ] << 8 );
					cellCount++;
				} else {
					entities[ entityCount++ ] = e;
				}
				if ( e.sprite != null ) {
					flagBits |= 1L << e.sprite.id;
				}
			}
			sortByIndex( 0 );
			return;
		} catch ( Exception ex ) {
			ex.printStackTrace();
			return;
		}
	}

	private static Entity createEntity( short[] values ) {
		int pos = 0;
		short classId = values[ pos++ ];
		short id = values[ pos++ ];
		short[] props = new short[ values.length - 2 ];
		for ( int i = 0; i < props.length; i++ ) {
			props[ i ] = values[ pos++ ];
		}
		Entity e;
		switch ( classId ) {
		case 0:
			if ( props[ 4 ] == 13 ) {
				e = new Actor();
				break;
			}
			e = new Entity();
			break;
		case 1:
			e = world = new GameEngine();
			break;
		case 2:
		case 3:
		case 4:
		case 8:
		case 12:
		case 13:
		case 15:
		case 21:
		case 22:
		case 28:
		case 31:
		case 35:
		case 44:
		case 48:
		case 51:
		case 62:
		case 63:
		case 66:
		case 86:
		case 90:
			e = new Actor();
			break;
		case 5:
		case 6:
		case 7:
		case 10:
		case 39:
		case 43:
		case 47:
		case 56:
		case 58:
			e = new Assets();
			break;
		case 24:
			if ( ( props[ 2 ] & 0x10 ) != 0 ) {
				e = new Actor();
				break;
			}
			e = new Entity();
			break;
		default:
			e = new Entity();
			break;
		}
		e.kind = classId;
		e.id = id;
		e.props = props;
		e.x = e.props[ 0 ] << 8;
		e.y = e.props[ 1 ] << 8;
		e.flags |= e.props[ 2 ] & 0xffff;
		assignTile( classId, e );
		if ( e.props.length > 3 && e.sprite != null ) {
			e.configure( e.props[ 3 ] );
		}
		return e;
	}

	public static void refreshEntities2() {
		for ( int i = 0; i < entityCount; i++ ) {
			Entity e = entities[ i ];

			boolean dontReinit = false;

			if ( ( e.flags & 0xc0000000 ) == Integer.MIN_VALUE ) {
				if ( e.kind != 51 && ( e.kind != 24 || e.sprite.id != 13 ) ) {
					removeEntity( e );
					i--;
					continue;
				}
			}

			if ( e instanceof Assets && e.kind != 1 ) {
				dontReinit = false;
				e.flags |= 0x10;
				( (Assets)e ).setHidden( false );
			} else if ( e.kind == 31 ) {
				dontReinit = true;
			}

			if ( dontReinit ) {
				assignTile( e.kind, e );

				e.flags &= ~0x20000;
				e.flags &= ~8;

				( (Actor)e ).setState( 0 );
				e.reset();
			}
		}
	}

	public static void removeEntity( Entity e ) {
		for ( int i = entityCount; --i > 0; ) {
			if ( entities[ i] == e ) {
				//  move the last entity into the freed slot
				entityCount--;
				entities[ i] = entities[ entityCount];
				entities[ entityCount ] = null;
				sortByIndex( i - 1);
				return;
			}
		}
	}

	public static Actor spawnActor( int classId, int extra, int x, int y ) {
		Actor e;

		if ( classId == 10) {
			e = new Assets();
			( (Assets)e ).flags |= 0x10;
		} else {
			e = new Actor();
		}

		e.id = activeEntities + entityCount;
		entities[ entityCount++] = e;

		e.kind = classId;

		if ( extra != -1) {
			( (Entity)e ).sprite = sprites[ extra];
		}

		e.flags |= 0x80000080;
		e.x = x;
		e.y = y;

		if ( classId != 10) {
			e.reset();
		}

		e.updateBounds();
		e.onEnter();
		e.setState( 0);

		return e;
	}

	public static Assets cloneEntity( int sourceId, int targetId ) {
		Entity	source	= (Actor)findObjectById( sourceId );
		Assets	target;

		if ( targetId == -1) {
			target = new Assets();
			target.id = activeEntities + entityCount;
			entities[ entityCount++] = target;

		} else {
			target = (Assets)findObjectById( targetId );
		}

		if ( source != null ) {
			target.kind = source.kind;
			target.kind2 = source.kind;
			target.flags = source.flags;
			target.props = new short[ source.props.length ];
			( (Actor)target ).target = null;

			System.arraycopy(
						source.props, 0,
						target.props, 0, target.props.length );
		}

		return target;
	}

	public static void assignTile( int classId, Entity e ) {
		e.sprite = null;

		if ( 1 == classId) {
			flagBits |= 0x10000000L;
		}

		if ( 0 == classId) {
			e.sprite = sprites[ e.props[ 4 ] ];
		} else if ( 8 == classId) {
			short tile = e.props[ 12 ];
			e.sprite = sprites[ tile ];

		} else if ( 28 == classId) {
			if ( e.props[ 4 ] == 1) {
				e.sprite = sprites[ 8 ];
			} else {
				e.sprite = sprites[ 12 ];
			}

		} else if ( 22 == classId) {
			e.sprite = sprites[ e.props[ 6 ] ];

		} else if ( 90 == classId) {
			short index = e.props[ 4 ];
			e.sprite = sprites[ index ];

		} else if ( 48 == classId) {
			e.sprite = sprites[ e.props[ 4 ] ];

		} else if ( 40 == classId) {
			if ( e.props[ 8 ] == 1) {
				e.sprite = sprites[ 8 ];
			}

		} else if ( 23 == classId) {
			if ( ( e.props[ 9 ] != 1) && ( e.props[ 9 ] != 2) ) {
				e.sprite = sprites[ 16 ];
			}

		} else if ( 27 == classId) {
			if ( e.props[ 5 ] == 11) {
			}

		} else if ( 51 == classId) {
			flagBits |= 0x2000L;
		}

		byte defaultAssets = buffer[ e.kind];

		if ( ( e.sprite == null) && ( defaultAssets >= 0) ) {
			e.sprite = sprites[ defaultAssets];
		}
	}

	// sorts the entities from the given index on by id
	private static void sortByIndex( int start ) {
		for ( int i = start; i < entityCount - 1; i++ ) {
			for ( int j = i; j < entityCount; j++ ) {
				if ( entities[ i ].id > entities[ j ].id ) {
					Entity e = entities[ i ];
					entities[ i ] = entities[ j ];
					entities[ j ] = e;
				}
			}
		}
		activeEntities = entities[ entityCount - 1 ].id - entityCount + 1;
	}

	public static void encodeSettings() {
		int i = 56;

		byte[] target = saveBuffer;
		writeShort( target, 56, GameEngine.randomSeed );
		i += 2;

		for ( int j = 0; j < heroStats.length; j++ ) {
			writeShort( target, i, heroStats[ j ] );

			i += 2;
		}
		writeShort( target, 155,
				(short)checkpointBuffer[ 0 ] );
		writeShort( target, 157,
				(short)checkpointBuffer[ 1 ] );
	}
}
