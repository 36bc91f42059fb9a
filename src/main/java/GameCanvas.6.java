import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Its thread runs run(), which drives a step-by-step loading sequence while
 * phase2 is 0 and a fixed-rate state machine otherwise.
 */
final class GameCanvas extends BaseCanvas implements EventListener, Runnable
{
	private static int[] tileIds;

	/**
	 * The base game class
	 */
	Spore spore;

	Display display;

	Graphics graphics;

	private boolean repaintDisabled;

	/**
	 * This stores the application settings.
	 */
	Settings settings;

	String appLanguage;

	String forcedLocale;

	private InputStream resourceStream;

	private DataInputStream dataStream;

	private int phase;

	Animator animator;

	/**
	 * All stored strings (from resources).
	 */
	String[] strings = new String[198];

	String message;

	Vector sprites;

	private Vector pending;

	Vector objects;

	Vector entities;

	BitmapFont font;

	BitmapFont cursorA;

	BitmapFont bodyFont;

	BitmapFont iconFont;

	BitmapFont fontSmall;

	BitmapFont cursorB;

	BitmapFont cursorC;

	BitmapFont cursorE;

	BitmapFont cursorD;

	ScreenManager screenManager;

	/** Running flag (if false, game will end). */
	boolean isRunning;

	boolean active;

	boolean ready;

	/** True when MG_Impl selects a WAP implementation. */
	boolean wapMode;

	boolean dirty2;

	private boolean keysHeld;

	Hud hud;

	AudioPlayer audio;

	private int lastState;

	int phase2;

	int subState;

	int endReason;

	int frameCount;

	int levelResult;

	int score;

	int credits;

	int countA;

	int extraScore;

	int animFrame;

	int tick;

	int energy;

	int hits;

	int kills;

	int pulse;

	private int mode;

	int glyphsLoaded;

	private int menuTimer;

	Sprite2[] buttonSprites = new Sprite2[3];

	Image backgroundImage;

	Image footerImage;

	boolean lockGame;

	private boolean soundPending;

	boolean paused;

	private Sprite2 menuButton;

	Sprite2 activeButton;

	Sprite2 exitButton;

	Image[] glyphs;

	String[] glyphNames;

	Actor buttonA;

	Actor buttonB;

	Actor buttonC;

	Actor buttonD;

	Actor buttonE;

	private Actor homeButton;

	Actor selectedButton;

	private Actor backButton;

	Actor confirmButton;

	private short lastX;

	private short lastY;

	static long tickTime;

	private long nextMenuTime;

	private long lastShown;

	long frameTime;

	private long elapsed;

	long playTime;

	long messageEnd;

	long startTime;

	private long lastInputTime;

	int levelCount;

	char[][] keypadMap;

	Point camera;

	Point banner;

	Sprite player;

	Sprite focusSprite;

	Vector menuEntries;

	Vector menuHistory;

	private int introTimer;

	private int langIndex;

	private String tempLang;

	private boolean introDone;

	int cursor;

	private Point topBarPos;

	private Point bottomBarPos;

	Point fadePos;

	Point titlePos;

	String[][] purchaseItems;

	int purchaseCount;

	private int backgroundId = -1;

	String defaultCode;

	int[][] levelData;

	byte[][] tileData;

	int[][] colorTable;

	long bonusScore;

	boolean tafEnabled;

	/**
	 * This is the method called in a separate Thread to run the GameCanvas.
	 */
	public final void run()
	{
		// Paint once before setting full screen mode, so something is shown while loading starts.
		repaint();
		serviceRepaints();
		setFullScreenMode(true);

		while (isRunning)
		{
			// Leaves the loop without calling shutdown() or notifyDestroyed(). Clearing
			// spore.thread marks that no game thread is running.
			if (lockGame)
			{
				spore.thread = null;
				return;
			}

			// Runs only once, because font stays non-null afterwards. goToPhase(158) then starts
			// the same loading sequence as mode 0.
			if (phase2 == 1 && font == null)
			{
				// create the fonts
				final String fontChars = "\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b9\u00b2";

				font = new BitmapFont(10, 70, fontChars, 0, readResourceInts(4));
				font.lineHeight = 110;

				// Both cursor fonts share the main font object, so setting lineHeight again has no
				// further effect.
				cursorA = cursorE = font;
				cursorA.lineHeight = cursorE.lineHeight = font.lineHeight;

				buttonA = new Actor(57, 63);
				buttonB = new Actor(56, 61);

				introTimer = 16;
				goToPhase(158);
			}

			if (phase2 == 0)
			{
				// Each pass through the loop runs one loading step. Phase values with no case just
				// use up one iteration.
				phase++;

				switch (mode)
				{
					case 0:
					case 158:
					{
						GameCanvas app = this;

						switch (phase)
						{
							case 0:
							{
								app.settings = new Settings(app);

								app.settings.loadSettings();
								app.settings.saveSettings();

								System.out.println("Language = " + app.settings.languageCode);
								// Discard a stored language code that isn't valid, so that the
								// lookup below can fall through.
								if (!isLanguageCode(app.settings.languageCode))
								{
									app.settings.languageCode = null;
								}

								app.appLanguage = app.spore.getAppProperty("language");

								if ((app.appLanguage == null) && (app.settings.languageCode == null))
								{
									app.forcedLocale = app.spore.getAppProperty("Force-Locale");

									final String autoLangDef = app.forcedLocale;

									// An "auto-xx" value prefers the first two letters of the
									// device locale, for example "pt-BR" gives "pt". If that isn't
									// a known code, it falls back to the text after "auto-", so
									// "auto-en" gives "en".
									if (app.forcedLocale != null && app.forcedLocale.startsWith("auto-"))
									{
										app.forcedLocale = System.getProperty("microedition.locale");
										if (app.forcedLocale != null)
										{
											app.forcedLocale = app.forcedLocale.substring(0, 2);
										}

										if (!isLanguageCode(app.forcedLocale))
										{
											app.forcedLocale = autoLangDef;
											app.forcedLocale = app.forcedLocale.substring(5);
										}
									}

									if (!isLanguageCode(app.forcedLocale))
									{
										app.forcedLocale = null;
									}

									if (app.forcedLocale == null)
									{
										app.forcedLocale = System.getProperty("microedition.locale");
										if (app.forcedLocale != null)
										{
											app.forcedLocale = app.forcedLocale.substring(0, 2);
										}
									}
									else if (app.forcedLocale.equals("menu"))
									{
										app.forcedLocale = null;
									}

									if (!isLanguageCode(app.forcedLocale))
									{
										app.forcedLocale = null;
									}

									if (app.forcedLocale != null)
									{
										app.forcedLocale = app.forcedLocale.substring(0, 2);
									}
								}

								app.langIndex = 0;

								// load local string resources
								if (isLanguageCode(app.settings.languageCode))
								{
									app.loadLanguage(app.settings.languageCode);
								}
								else if (isLanguageCode(app.forcedLocale))
								{
									app.loadLanguage(app.forcedLocale);
								}
								else if (isLanguageCode(app.appLanguage))
								{
									app.loadLanguage(app.appLanguage);
								}
								else
								{
									app.loadLanguage("");
								}

								break;
							}

							case 1:
							{
								try
								{
									final InputStream inputstream = app.spore.getClass().getResourceAsStream("/19.bin");
									final DataInputStream datainputstream = new DataInputStream(inputstream);
									app.levelData = new int[51][];

									// Each record is 10 bytes: an int, two unsigned bytes and two
									// unsigned shorts, so 51 records take 510 bytes. Slots 5 and 6
									// of each row stay 0. A read error ends the loop, and rows not
									// yet reached stay null.
									for (int idx = 0; idx < app.levelData.length; idx++)
									{
										app.levelData[idx] = new int[7];
										app.levelData[idx][0] = datainputstream.readInt();
										app.levelData[idx][1] = datainputstream.readUnsignedByte();
										app.levelData[idx][2] = datainputstream.readUnsignedByte();
										app.levelData[idx][3] = datainputstream.readUnsignedShort();
										app.levelData[idx][4] = datainputstream.readUnsignedShort();
										// Advance the progress step on every second record, which
										// gives 26 calls for 51 records.
										if ((idx & 0x01) == 0)
										{
											app.nextStep();
										}
									}
								}
								catch (IOException ioexception)
								{
								}
								break;
							}

							case 2:
							{
								app.settings.hasSound = false;

								app.nextStep();
								break;
							}

							case 3:
							{
								// load the header and footer images
								app.backgroundImage = renderIcon(14);

								app.footerImage = renderIcon(13);

								app.buttonE = new Actor(49, 69);

								app.nextStep();

								// start positions of the top and bottom bars
								app.topBarPos = new Point(0, -app.backgroundImage.getHeight());
								app.bottomBarPos = new Point(0, 160 + app.footerImage.getHeight());

								app.nextStep();

								// create the MenuPanel
								app.screenManager = new ScreenManager(app);

								app.hud = new Hud(app);

								app.nextStep();

								app.menuButton = new Sprite2(2, 77);
								app.homeButton = new Actor(app.menuButton);

								app.nextStep();

								app.selectedButton = app.homeButton;

								app.nextStep();
								break;
							}

							case 4:
							{
								app.refreshView();
								break;
							}

							case 5:
							{
								app.nextStep();
								System.out.println("loading tempLang " + app.tempLang);
								app.loadLanguage(app.tempLang);
								app.nextStep();
								// Every font slot shares the one bitmap font.
								app.cursorC = (app.cursorB = (app.fontSmall = (app.iconFont = (app.bodyFont = app.font))));
								app.cursorD = app.font;
								app.nextStep();
								break;
							}

							case 6:
							{
								app.colorTable = new int[10][];
								for (int idx = 0; idx < app.colorTable.length; idx++)
								{
									// Color rows come from resource int tables 5 to 14.
									app.colorTable[idx] = app.readResourceInts(5 + idx);
								}

								app.player = new Sprite(app, 0, 0, 0);

								app.nextStep();

								// The password of a freshly built sprite is the default. It also
								// fills empty best/last codes, so those are never empty after this
								// step.
								app.defaultCode = app.encodePassword(new Sprite(app, 0, 0, 0));

								if ((app.settings.bestCode == null) || (app.settings.bestCode.length() == 0))
								{
									app.settings.bestCode = app.defaultCode;
								}
								if ((app.settings.lastCode == null) || (app.settings.lastCode.length() == 0))
								{
									app.settings.lastCode = app.defaultCode;
								}

								app.nextStep();
								break;
							}

							case 7:
							{
								app.activeButton = app.menuButton;
								app.backButton = app.homeButton;

								app.nextStep();
								break;
							}

							case 8:
							{
								try
								{
									final InputStream inputstream = app.spore.getClass().getResourceAsStream("/20.bin");
									final DataInputStream datainputstream = new DataInputStream(inputstream);
									app.tileData = new byte[38][];
									// 38 rows of 19 bytes each, 722 bytes in all. The progress
									// step advances on even rows.
									for (int idx = 0; idx < app.tileData.length; idx++)
									{
										app.tileData[idx] = new byte[19];
										for (int jdx = 0; jdx < app.tileData[idx].length; jdx++)
										{
											app.tileData[idx][jdx] = datainputstream.readByte();
										}
										if ((idx & 0x01) == 0)
										{
											app.nextStep();
										}
									}
								}
								catch (IOException ioexception)
								{
								}
								break;
							}

							case 9:
							{
								app.confirmButton = app.homeButton;

								app.nextStep();

								app.exitButton = new Sprite2(55, 64);
								app.buttonD = new Actor(app.exitButton);

								app.nextStep();

								app.buttonC = new Actor(97, 78);
								app.buttonC.duration = 150;

								app.nextStep();
								app.nextStep();
								break;
							}

							case 10:
							{
								// create the vectors
								app.menuEntries = new Vector();
								app.menuHistory = new Vector();

								app.nextStep();

								// load the settings
								if (!app.settings.tryRestore(false))
								{
									app.settings.levelScores = new int[6];
									app.settings.unlockFlags = new int[7];
									app.settings.itemCounts = new int[10];
									app.settings.itemNames = new String[10];
									app.settings.itemPrices = new int[10];
									app.settings.itemCodes = new String[10];

									app.settings.initItems(2);
									app.startLevel(2);
								}
								app.settings.applyDefaults();
								app.nextStep();
								break;
							}

							case 11:
							{
								final String taf = app.spore.getAppProperty("ENABLE_TAF");
								if (taf != null)
								{
									app.tafEnabled = taf.equals("true");
								}

								final String impl = app.spore.getAppProperty("MG_Impl");

								// MG_Impl mapping: "static" sets dirty2, "wap" sets wapMode,
								// "wapstatic" sets both. A missing or unknown value clears both.
								if (impl == null)
								{
									app.dirty2 = false;
									app.wapMode = false;
								}
								else if (impl.equals("static"))
								{
									app.wapMode = false;
									app.dirty2 = true;
								}
								else if (impl.equals("wap"))
								{
									app.wapMode = true;
									app.dirty2 = false;
								}
								else if (impl.equals("wapstatic"))
								{
									app.wapMode = true;
									app.dirty2 = true;
								}
								else
								{
									app.wapMode = false;
									app.dirty2 = false;
								}

								app.nextStep();

								final String id = app.spore.getAppProperty("MG_PRODUCTS");
								app.purchaseCount = 0;
								char[] tokens = null;

								if (id != null)
								{
									tokens = id.toCharArray();
									// Count ids: each comma ends one, and so does the last
									// character. For example "TET,SIM,XYZ" gives 3.
									for (int index = 0; index < tokens.length; index++)
									{
										if ((tokens[index] == ',') || (index + 1 == tokens.length))
										{
											app.purchaseCount++;
										}
									}
								}

								if ((app.purchaseCount != 0) && (tokens != null))
								{
									int offset = 0, index2 = 0;
									app.purchaseItems = new String[app.purchaseCount][];

									for (int idx = 0; idx < tokens.length; idx++)
									{
										if ((tokens[idx] == ',') || (idx + 1 == tokens.length))
										{
											int last2 = tokens[idx] == ',' ? idx : idx + 1;
											app.purchaseItems[index2] = new String[3];
											// Each entry holds {MG_BUYURI_<id>, MG_CATURI_<id>,
											// id}. Blank URIs are turned into null below.
											app.purchaseItems[index2][0] = app.spore.getAppProperty("MG_BUYURI_" + String.valueOf(tokens).substring(offset, last2));
											app.purchaseItems[index2][1] = app.spore.getAppProperty("MG_CATURI_" + String.valueOf(tokens).substring(offset, last2));
											app.purchaseItems[index2][2] = String.valueOf(tokens).substring(offset, last2);

											if ((app.purchaseItems[index2][0] != null) && (app.purchaseItems[index2][0].trim().length() == 0))
											{
												app.purchaseItems[index2][0] = null;
											}
											if ((app.purchaseItems[index2][1] != null) && (app.purchaseItems[index2][1].trim().length() == 0))
											{
												app.purchaseItems[index2][1] = null;
											}

											index2++;
											offset = idx + 1;
										}
									}

									// keep only the TET, SIM and HAP products
									int skipped = 0;
									int end;
									// Move kept ids toward the front and count the others. For
									// example, with "XYZ,TET", TET moves to index 0 and
									// purchaseCount becomes 1. The array keeps its length, and
									// entries past purchaseCount are not cleared.
									for (int idx = 0; idx < app.purchaseItems.length; idx = end)
									{
										end = idx;
										boolean flag;
										do
										{
											if (flag = (!app.purchaseItems[end][2].equals("TET")) && (!app.purchaseItems[end][2].equals("SIM")) && (!app.purchaseItems[end][2].equals("HAP")))
											{
												skipped++;
											}
											end++;
										}
										while (flag && (end < app.purchaseItems.length));

										if (idx + skipped < app.purchaseItems.length)
										{
											for (int shift = idx; shift < app.purchaseCount - skipped; shift++)
											{
												app.purchaseItems[shift] = app.purchaseItems[shift + skipped];
											}
										}
									}

									app.purchaseCount -= skipped;
								}

								app.nextStep();

								// Multi-tap table for keys 0 to 9. Each row starts with the digit
								// itself. Index 10 holds the space character.
								app.keypadMap = new char[11][];
								app.keypadMap[0] = new char[] { '0' };
								app.keypadMap[1] = new char[] { '1', '.', ',', '?', '!', '-', '\'', '\u0060', '"', ':', ';', '+', '_', '=', '@', '#', '$', '%', '^', '&', '*', '(', ')', '{', '}', '[', ']', '<', '>', '/', '\\' };
								app.keypadMap[2] = new char[] { '2', 'A', 'B', 'C', 'a', 'b', 'c' };
								app.keypadMap[3] = new char[] {'3', 'D', 'E', 'F', 'd', 'e', 'f'};
								app.keypadMap[4] = new char[] { '4', 'G', 'H', 'I', 'g', 'h', 'i' };
								app.keypadMap[5] = new char[] { '5', 'J', 'K', 'L', 'j', 'k', 'l' };
								app.keypadMap[6] = new char[] { '6', 'M', 'N', 'O', 'm', 'n', 'o' };
								app.keypadMap[7] = new char[] { '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's' };
								app.keypadMap[8] = new char[] { '8', 'T', 'U', 'V', 't', 'u', 'v' };
								app.keypadMap[9] = new char[]{'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'};
								app.keypadMap[10] = new char[] { ' ' };

								app.nextStep();
								app.screenManager.init();
								break;
							}

							case 12:
							{
								app.audio.init();
								app.audio.canvas = app;
								break;
							}

							case 13:
							{
								app.hud.start();

								long now = System.currentTimeMillis();

								// State 2 moves on to state 3 once tickTime passes this point, 4.1
								// s after the menu starts.
								app.nextMenuTime = now + 4100L;

								app.lastShown = now + 800L;

								app.refreshView();
								break;
							}

							default:
								break;
						}
						break;
					}

					case 17:
					{
						GameCanvas app = this;

						switch (phase)
						{
							case 0:
								// Replace the HUD with the stage that this mode needs only when
								// the current one reports pending work.
								if (app.hud.hasPending)
								{
									app.hud = null;
									app.hud = new LoadingStage(app);
								}

								app.nextStep();
								break;

							case 2:
								app.hud.load();

								app.nextStep();
								break;

							case 3:
								app.refreshView();
								break;

							default:
								break;
						}
						break;
					}

					case 31:
						updatePhase();
						break;

					case 56:
					{
						GameCanvas app = this;

						switch (phase)
						{
							case 0:
								app.clearSprites();
								break;

							case 1:
								if (app.hud.hasPending)
								{
									app.hud = null;
									app.hud = new GameHud(app);
								}

								app.screenManager.reset();

								app.nextStep();
								break;

							case 3:
								app.credits = app.settings.savedCredits;
								app.loadLevel();

								app.nextStep();
								break;

							case 4:
								app.hud.start();
								break;

							case 5:
								app.player.lastPoint = new Point(0x40, 0x50);
								app.player.speedX = 0;
								app.player.speedY = 0;
								app.player.canMove = true;
								app.player.hidden = false;
								app.player.target = null;
								app.player.frame = 0;
								app.player.energy += app.credits;
								app.player.moveEntity();

								app.nextStep();

								app.active = false;
								app.animFrame = 0;

								app.camera.x = 0;
								app.camera.y = 0;
								app.pulse = app.settings.levelScores[5];
								break;

							case 6:
								app.refreshView();
								break;

							default:
								break;
						}
						break;
					}

					case 107:
					{
						GameCanvas app = this;
						switch (phase)
						{
						case 0:
							app.cursor = -1;
							app.clearSprites();
							break;
						case 1:
							if (app.hud.hasPending)
							{
								app.hud = null;
								app.hud = new GameStage(app);
							}

							app.nextStep();
							break;
						case 2:
							app.credits = app.settings.savedLevel;

							// For example, savedLevel 14 gives countA (14 / 3) % 6 = 4.
							app.countA = (app.credits / 3) % 6;

							// On a first run, build the player from the default code, advance it 5
							// steps and store the result as lastCode. Otherwise restore the player
							// from lastCode.
							if (app.credits == 0)
							{
								app.decodePassword(app.player, app.defaultCode);
								app.animator = new Animator(app);
								app.animator.attach(app.player);
								app.animator.advance(5);
								app.animator = null;

								app.nextStep();

								app.player.flags |= 512;
								app.player.moveSprite(0, 512, 224, 0);
								app.player.moveSprite(0, 512, 32, 0);
								app.player.refresh();

								app.nextStep();

								app.settings.lastCode = app.encodePassword(app.player);

								break;
							}
							app.decodePassword(app.player, app.settings.lastCode);
							break;
						case 3:
							app.handleEvent(app.player, 7, 0);

							app.nextStep();

							app.player.lastPoint = new Point(0x40, 0x50);
							app.player.speedX = 0;
							app.player.speedY = 0;
							app.player.canMove = true;
							app.player.hidden = false;
							app.player.target = null;
							app.player.frame = 0;

							app.player.maxHealth = 17;
							// With maxHealth 17, damage is the number of lost hits. For example,
							// hitsLeft 12 gives damage 5.
							app.player.damage = 17 - app.settings.hitsLeft;
							// 1.5 times the base size: (128 * s) >> 8 is s / 2, so s = 20 gives
							// 30.
							app.player.size = app.player.sizes[0] + ((1 << 8) / 2 * app.player.sizes[0] >> 8);
							app.player.scale = 0x40;

							app.bonusScore = app.playTime + 1000L;

							app.nextStep();
							break;
						case 4:
							app.refreshView();
							break;
						default:
							break;
						}
						break;
					}

					default:
						break;
				}

				if (phase2 == lastState)
				{
					handleInput();
				}
				continue;
			}

			// A state change uses one whole iteration: the HUD leaves and enters (except to or
			// from state 13), subState resets (except in states 0, 4 and 13), and a fresh panel is
			// built. The new state's first tick runs on the next pass.
			if (lastState != phase2)
			{
				if (lastState != 13 && phase2 != 13)
				{
					hud.leave(lastState);
					hud.enter(phase2);
				}
				menuTimer = 0;
				if (phase2 != 4 && phase2 != 0 && phase2 != 13)
				{
					subState = -1;
				}
				if (phase2 == 7)
				{
					screenManager.panel = new Panel(this, (short) 6, (short) 1);
				}
				else if (phase2 != 4 && phase2 != 6 && phase2 != 5 && phase2 != 8 && phase2 != 13)
				{
					screenManager.panel = new Panel(this, (short) 6, (short) 6);
				}
				lastState = phase2;
				continue;
			}

			if (phase2 != 0)
			{
				// elapsed uses the frameTime of the previous pass, and is read before it is
				// updated. A tick runs only once at least 100 ms have built up, so about 10 ticks
				// per second. tickTime then moves forward by the whole amount.
				elapsed = frameTime - tickTime;
				frameTime = System.currentTimeMillis();
				if (elapsed >= 100L)
				{
					tickTime += elapsed;
					lastX = screenManager.panel.cursorX;
					lastY = screenManager.panel.cursorY;

					switch (phase2)
					{
						case 1:
							setState(4);
							// With no language known from any source, open the language panel (17)
							// with the cursor on row 6. Otherwise open panel 19.
							if (appLanguage == null && forcedLocale == null && (settings.languageCode == null || settings.languageCode.length() == 0))
							{
								screenManager.open(17);
								screenManager.panel.cursorY = 6;
								break;
							}
							screenManager.open(19);
							break;

						case 2:
						case 3:
							render(graphics, 54);
							if (tickTime > nextMenuTime && phase2 != 3)
							{
								nextMenuTime = tickTime + 4100L;
								phase2++;
								introDone = false;
							}
							break;

						case 4:
							if (subState == 6 && levelResult == 3)
							{
								render(graphics, 1049728);
							}
							else if (subState != -1 && subState != 5 || screenManager.panel.type == 25 || screenManager.panel.layout == 6)
							{
								render(graphics, 1154);
							}
							else if (subState == 5)
							{
								render(graphics, 1158);
							}
							else if (screenManager.panel.type != 19 && (screenManager.panel.type != 17 || backgroundId != -1))
							{
								render(graphics, 1174);
							}
							else
							{
								render(graphics, 2098304);
							}
							// load one glyph image per frame
							if (screenManager.panel.layout == 8 && glyphsLoaded < screenManager.panel.itemCount)
							{
								if (glyphsLoaded == 0)
								{
									repaint();
									serviceRepaints();
								}
								glyphs[glyphsLoaded] = loadGlyph(glyphNames[glyphsLoaded]);
								glyphsLoaded++;
							}
							break;

						case 5:
							playTime += elapsed;
							render(graphics, 196766);
							updateGame();
							hud.update();
							break;

						case 6:
						{
							render(graphics, 1441984);
							playTime += elapsed;
							player.update(0);
							// let the camera follow the player
							if (player.lastPoint.x > camera.x - (42 << 8))
							{
								camera.x = camera.x + (player.lastPoint.x - (camera.x + (42 << 8))) / 6;
							}
							if (player.lastPoint.y > camera.y - (106 << 8))
							{
								camera.y = camera.y + (player.lastPoint.y - (camera.y + (106 << 8))) / 6;
							}
							break;
						}

						case 7:
							audio.update();
							hud.tick();
							break;

						case 8:
							render(graphics, 4246);
							break;

						case 9:
						{
							render(graphics, 150);
							int dx = (player.lastPoint.x - camera.x) >> 8;
							int dy = (player.lastPoint.y - camera.y) >> 8;
							// Once the player is strictly inside the 128x160 view, control goes to
							// state 5 and every sprite is activated.
							if (dy > 0 && dy < 160 && dx > 0 && dx < 128)
							{
								player.canMove = true;
								focusSprite = player;
								phase2 = 5;
								int size = sprites.size();
								for (int idx = 0; idx < size; idx++)
								{
									activateSprite((Sprite) sprites.elementAt(idx));
								}
							}
							break;
						}

						case 10:
							if (messageEnd > tickTime)
							{
								// The title animates only during the last 1400 ms of the message.
								if (messageEnd - 1400L < tickTime)
								{
									titlePos.animate(tickTime);
								}
								banner.step();
							}
							hud.animate();
							break;

						case 11:
						{
							fadePos.animate(tickTime);
							// Wait for the fade to finish before showing the banner.
							if (fadePos.x != fadePos.targetX)
							{
								render(graphics, 196758);
								break;
							}
							if (fadePos.x != 0)
							{
								// Runs once per fade: reset it, slide the banner in from -128 to
								// 0, and show it for 5600 ms.
								fadePos.x = fadePos.targetX = 0;
								banner = new Point(-128, 80);
								banner.moveTo(0, 80, 6);
								messageEnd = tickTime + 5600L;
							}
							// Once the banner has left past the right edge, either go back to the
							// menu (levelResult 0) or clear the level and open the result panel.
							if (banner.x >= 128 << 8)
							{
								if (levelResult == 0)
								{
									setState(4);
								}
								else
								{
									sprites.removeAllElements();
									entities.removeAllElements();
									clearLevel();
									screenManager.open(25);
									endReason = 1;
									audio.play(25, false);
								}
							}
							else
							{
								// Start sliding out once less than 2800 ms of the message remain.
								if (messageEnd - 2800L < tickTime)
								{
									banner.moveTo(256, 80, 8);
								}
								banner.step();
							}
							render(graphics, 8192);
							break;
						}

						case 12:
							fadePos.animate(tickTime);
							render(graphics, 32768);
							break;

						case 13:
							// Leaves run() without shutdown(), as lockGame does.
							return;

						default:
							break;
					}

					frameCount++;
					if (!repaintDisabled)
					{
						repaint();
						serviceRepaints();
					}
					if (phase2 == lastState)
					{
						handleInput();
						keysProcessed = true;
						// drop the keys that were released
						if ((keyStates & releasedKeys) != 0)
						{
							keyStates &= ~releasedKeys;
							if (pendingKey != 0)
							{
								lastKey = pendingKey;
							}
							pendingKey = 0;
							releasedKeys = 0;
						}
						// Keys in the 0x1ef1e mask are dropped after 800 ms without input, unless
						// keysHeld is set.
						if (lastInputTime + 800L < System.currentTimeMillis() && (keyStates & 0x1ef1e) != 0 && !keysHeld)
						{
							keyStates = 0;
						}
					}
					if (soundPending)
					{
						// Give busy audio one 200 ms wait, then clear both flags whether or not it
						// finished.
						if (audio.busy)
						{
							try
							{
								Thread.sleep(200L);
							}
							catch (Exception e)
							{
							}
						}
						audio.busy = false;
						soundPending = false;
					}
				}
			}
		}

		// Reached only when isRunning turns false. It shuts down before telling the platform that
		// the MIDlet is destroyed.
		spore.shutdown();
		spore.notifyDestroyed();
	}
}
