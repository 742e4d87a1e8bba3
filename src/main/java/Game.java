/*
 * Drives the game's shell outside play itself: the startup splash and loading bar, list menus,
 * paged help and upload-confirm text, the high-score table with its upload, and storage of options
 * and three save slots. The constructor loads strings and sound players and starts a thread whose
 * loop calls updateState and then paint about every 50 ms. updateState consumes pendingKey and
 * pendingCommand according to screenState, and paint draws that screen. Screens share static
 * state: currentItems and selectedIndex for list menus, needsRedraw to request a full repaint, and
 * text layout built by readTextResource and wrapText. Options and slots persist as one record in
 * the "saves" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet implements Runnable {
	public static MIDlet midlet;
	public static Graphics graphics;
	public static GameScreen canvas;
	public static Thread gameThread;

	// Game action of the last key press: 1 = up, 6 = down, 8 = fire
	public static volatile int pendingKey = -1;
	public static long spareTime;
	public static long reserveTime;

	public static int screenHeight;
	public static int screenWidth;
	public static int cameraY;
	public static int cameraX;

	public static String levelLabel;
	public static String helpLabel;
	public static String aboutLabel;
	public static String theEndLabel;
	public static String duringGameLabel;
	public static String completedLabel;
	public static String loadingLevelLabel;
	public static String nextLabel;
	public static String scoresLabel;
	public static String livesLabel;
	public static String gainedLabel;
	public static String collectedLabel;
	public static String ofMaximumLabel;
	public static String scoreLabel;
	public static String congratulationsLabel;
	public static String aeronautLabel;
	public static String hallOfFameLabel;
	public static String okLabel;
	public static String exitLabel;
	public static String pageDownLabel;
	public static String enterNameLabel;
	public static String uploadLabel;
	public static String confirmLabel;
	public static String loadLabel;
	public static String saveLabel;
	public static String emptyLabel;

	/**
	 * Also set by the loading splash. When it is false after initialization, the next paint sets
	 * needsRedraw and turns it back on, forcing a full repaint of the current screen.
	 */
	public static boolean menuReady;
	public static boolean initialized = false;

	public static String[] currentItems;
	public static String[] mainMenuItems;
	public static String[] pauseMenuItems;
	public static String[] optionsItems;
	public static String[] difficultyLabels;
	public static String[] saveSlotLabels;

	public static String soundOnLabel;
	public static String soundOffLabel;
	public static String vibraOnLabel;
	public static String vibraOffLabel;
	public static String backgroundOnLabel;
	public static String backgroundOffLabel;

	public static int difficulty = 1;
	/**
	 * Full repaints (background, items, labels) happen only while this is true; most painters
	 * clear it once they have drawn, and handlers set it after any change the screen must show.
	 */
	public static boolean needsRedraw;
	/**
	 * Holds one of the state constants below; updateState and paint dispatch on it. Any value
	 * without its own branch, such as options, pause, save or load, is handled as a list menu.
	 */
	public static int screenState;

	/**
	 * Despite the name, true means Options or Help was opened from the main menu and false means
	 * from the pause menu; it picks the menu to return to and whether difficulty may be changed.
	 */
	public static boolean fromGame;

	public static final int stateGame = 0;
	public static final int statePause = 1;
	public static final int stateMain = 2;
	public static final int stateOptions = 3;
	public static final int stateSave = 4;
	public static final int stateLoad = 5;
	public static final int stateAbout = 6;
	public static final int stateHelp = 7;
	public static final int stateScores = 8;
	public static final int stateUploadConfirm = 9;
	public static final int stateUpload = 10;

	public static boolean uploading;
	public static boolean uploadOk;
	/**
	 * Index into currentItems; the last item of each list acts as the back or exit entry.
	 */
	public static int selectedIndex;

	public static boolean vibrationOn;
	public static boolean soundOn;
	public static boolean backgroundOn;

	public static int slotCount = 3;
	/**
	 * Parallel per-slot arrays: index i of each array describes save slot i, filled by saveSlot
	 * and loadSettings and read by loadSlot.
	 */
	public static int[] savedLevels = new int[slotCount];
	public static int[] savedLives = new int[slotCount];
	public static int[] savedScores = new int[slotCount];
	public static int[] savedScoreTotals = new int[slotCount];
	public static int[] savedScoreMaxes = new int[slotCount];
	public static int[] savedDifficulty = new int[slotCount];
	public static String[] savedNames = new String[slotCount];

	public static int scrollOffset;

	public static MediaPlayerThread soundThread;
	public static Player beginPlayer;
	public static Player diePlayer;
	/**
	 * Same Player object as winPlayer, so both fields play the same sound.
	 */
	public static Player winPlayerAlias;
	public static Player winPlayer;
	public static Player introPlayer;
	public static Player bonusPlayer;
	public static Player lifePlayer;
	public static Player stonePlayer;
	public static Player stoneCollidePlayer;
	public static Player eagleCollidePlayer;
	public static Player flashPlayer;

	public static boolean introEnabled = true;
	/**
	 * Number of loading-bar columns drawn so far; paint only draws values from 1 to barWidth (35),
	 * so later increments draw nothing.
	 */
	public static int barProgress;

	// Soft key codes
	public static final int cmdBack = -6;
	public static final int cmdUpload = -7;

	public static boolean loading = false;

	public static int barX;
	public static int barY;
	/**
	 * Soft key code (cmdBack, cmdUpload) that accompanies a FIRE in pendingKey; handlers reset it
	 * to -1 after use.
	 */
	public static int pendingCommand;

	public static boolean upHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;

	public static final int barWidth = 35;

	public static boolean showingIntro = true;

	public static ImageSprite arrowLeftSprite;
	public static ImageSprite arrowRightSprite;
	public static ImageSprite arrowUpSprite;
	public static ImageSprite arrowDownSprite;
	/**
	 * Horizontal nudges for the menu arrows, one per frame; paintMenu steps through all seven and
	 * wraps, so the arrows pulse in and back out.
	 */
	public static int[] arrowOffsets = new int[] { -1, -2, -3, -3, -2, -1, -1 };
	public static int arrowFrame;
	public static int halfSelectedWidth;

	public static ImageSprite menuBackground;
	public static int menuX;
	public static int menuY;
	public static int firstRowY;
	public static int lineHeight;
	/**
	 * Zero means the menu layout is not yet computed; paintMenu fills it and lineHeight and
	 * firstRowY on first use.
	 */
	public static int visibleRows;
	public static int firstVisibleIndex;
	public static int highlightY;

	public static String helpText;
	/**
	 * Wrapped help or confirm lines: each entry is a String, an ImageSprite that replaced a
	 * "%name" line, or null for a blank line. wrapText allocates 150 entries.
	 */
	public static Object[] textLines;
	public static int linesPerPage;
	public static int charsPerLine;
	public static int textLineCount;
	public static int textLineHeight;
	public static int textTopY;
	public static int textBottomY;
	public static int textScroll;
	/**
	 * Index of the last line paintTextScreen drew; the help screen's page-down jumps to it.
	 */
	public static int lastVisibleText;

	/**
	 * Zero means the score layout is not yet computed; paintScores derives it once together with
	 * scoreLineHeight and scoreStartY.
	 */
	public static int visibleScores;
	public static int scoreStartY;
	public static int scoreLineHeight;

	public static Translations resources;

	/**
	 * Builds the canvas, fixes the logical screen height at 220 regardless of the canvas height,
	 * loads strings, creates and realizes every sound player, selects the main menu and starts the
	 * game thread. Player creation and realization each sit in one try block, so the first failure
	 * skips all players after it, which stay null or unrealized.
	 */
	public Game() {
		midlet = this;
		canvas = new GameScreen();
		screenWidth = canvas.getWidth();
		screenHeight = 220;
		loadStrings();
		System.gc();

		try {
			introPlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/intro.mid"), "audio/midi");
			beginPlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/begin.mid"), "audio/midi");
			winPlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/win.mid"), "audio/midi");
			winPlayerAlias = winPlayer;
			diePlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/die.amr"), "audio/amr");
			bonusPlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/bonus.amr"), "audio/amr");
			lifePlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/life.amr"), "audio/amr");
			stonePlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/stone.amr"), "audio/amr");
			stoneCollidePlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/stone_collide.amr"),
					"audio/amr");
			eagleCollidePlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/eagle_collide.amr"),
					"audio/amr");
			flashPlayer = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream("/data/flash.amr"), "audio/amr");
		} catch (Exception exception) {
			System.out.println("ERROR createPlayer() - " + exception);
		}

		try {
			introPlayer.realize();
			beginPlayer.realize();
			winPlayer.realize();
			diePlayer.realize();
			bonusPlayer.realize();
			lifePlayer.realize();
			stonePlayer.realize();
			stoneCollidePlayer.realize();
			eagleCollidePlayer.realize();
			flashPlayer.realize();
		} catch (Exception exception) {
			System.out.println("ERROR realize() - " + exception);
		}

		// Menu state is chosen here, but the thread shows splash screens first and input has no
		// effect until initMenus has run.
		screenState = stateMain;
		currentItems = mainMenuItems;
		selectedIndex = 0;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Runs once on the game thread after the splash screens. loadSettings needs the labels and
	 * optionsItems set up by loadStrings, and initialized becomes true only at the end, so paint
	 * keeps drawing the loading screen until every sprite, the level state and the high scores
	 * have been loaded.
	 */
	public static void initMenus() {
		soundThread = new MediaPlayerThread();
		soundThread.setPriority(Thread.MIN_PRIORITY);
		soundThread.start();
		loadSettings();
		playSound(introPlayer);
		System.gc();
		// While loading is true, advanceLoading advances and repaints the bar, so loading steps in
		// between can show progress.
		loading = true;
		menuBackground = new ImageSprite("menu");
		// Shift binds looser than minus, so this is (screenWidth - frameWidth) / 2, centring the
		// menu image; the next line does the same vertically.
		menuX = screenWidth - menuBackground.frameWidth >> 1;
		menuY = screenHeight - menuBackground.frameHeight >> 1;
		arrowLeftSprite = new ImageSprite("arrow");
		arrowRightSprite = new ImageSprite("arrowr");
		arrowUpSprite = new ImageSprite("arrowu");
		arrowDownSprite = new ImageSprite("arrowd");
		GameStage.initLevelState();
		System.gc();
		loading = false;
		menuReady = true;
		HighScores.load();
		// Drops any key pressed during loading so it does not trigger a menu action.
		pendingKey = -1;
		initialized = true;
	}

	/**
	 * Repaints a step of progress while loading: in the game state it switches GameStage to its
	 * splash phase, otherwise it adds one column to the loading bar. Does nothing when loading is
	 * false.
	 */
	public static void advanceLoading() {
		if (!loading) {
			return;
		}

		if (screenState == stateGame) {
			GameStage.gameState = GameStage.PHASE_SPLASH;
		} else {
			barProgress++;
		}

		paint();
	}

	/**
	 * Game thread body. It spins until the graphics field is non-null, shows the large logo for
	 * 1.5 s, the intro image for 1.5 s, then the loading screen, runs initMenus, and enters the
	 * endless tick loop.
	 */
	public void run() {
		while (graphics == null)
			;

		try {
			graphics.setColor(16777215);
			// Fills a fixed 255 by 255 area in white behind the centred logo; exceptions,
			// including a missing image, are ignored and startup continues.
			graphics.fillRect(0, 0, 255, 255);
			graphics.drawImage(Image.createImage("/data/logo_big.png"),
					screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			canvas.flushGraphics();
			Thread.sleep(1500L);
			System.gc();
		} catch (Exception exception) {
		}

		if (showingIntro) {
			paint();

			try {
				Thread.sleep(1500L);
			} catch (Exception exception) {
			}

			// With showingIntro false, this paint draws the splash with its empty bar and sets
			// loading and menuReady, so initMenus runs with the bar active.
			showingIntro = false;
			paint();
		}

		initMenus();

		while (true) {
			// Each tick starts its deadline before updating and painting, then busy-waits until 50
			// ms have passed since that start, giving about 20 ticks per second; a tick whose work
			// takes longer runs the next one at once.
			long currentTimeMillis = System.currentTimeMillis();
			long nextTick = currentTimeMillis + 50L;
			updateState();
			paint();

			while (currentTimeMillis <= nextTick) {
				currentTimeMillis = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Applies the pending input to the current screen once per tick. Every branch that acts on a
	 * key resets pendingKey to -1, so one press is handled once.
	 */
	public static void updateState() {
		if (!menuReady) {
			return;
		}
		if (screenState == stateGame) {
			GameStage.updateTick();

			// FIRE only pauses during the play phase; in other phases GameStage.updateTick sees
			// the key first and this check leaves it alone.
			if (GameStage.gameState == GameStage.PHASE_PLAY && pendingKey == Canvas.FIRE) {
				pendingKey = -1;
				screenState = statePause;
				currentItems = pauseMenuItems;
				selectedIndex = 0;
				needsRedraw = true;
			}
		} else if (screenState == stateScores) {
			handleScoresSelect();
		} else if (screenState == stateAbout) {
			if (pendingKey == Canvas.FIRE) {
				screenState = stateMain;
				selectedIndex = 0;
				needsRedraw = true;
				pendingKey = -1;
			}
		} else if (screenState == stateHelp) {
			handleHelpScreen();
		} else if (screenState == stateUploadConfirm) {
			handleTextScreen();
		} else if (screenState == stateUpload) {
			// uploadScores blocks this thread until the HTTP request ends. paintUpload keeps
			// needsRedraw set while uploading, so the frame before the request shows the uploading
			// message.
			if (uploading) {
				if (!needsRedraw) {
					needsRedraw = true;
				} else {
					uploadScores();
				}
			} else if (pendingKey == Canvas.FIRE) {
				screenState = stateMain;
				selectedIndex = 0;
				needsRedraw = true;
				pendingKey = -1;
			}
		} else {
			handleMainMenu();
		}
	}

	/**
	 * Draws one frame and flushes it. Before initialization it draws one of three startup views:
	 * the intro image while showingIntro is true, then once the splash with an empty loading bar
	 * (which turns loading on), then only the new bar column for barProgress. After initialization
	 * it dispatches on screenState. The clip is reset to the whole screen at the end because
	 * paintMenu leaves a small clip behind.
	 */
	public static void paint() {
		if (!initialized) {
			if (!loading) {
				if (showingIntro) {
					Image image = null;

					try {
						image = Image.createImage("/data/prov.png");
						graphics.setColor(GameScreen.splashColor);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						graphics.drawImage(image, screenWidth >> 1,
								screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					} catch (Exception exception) {
					}

					image = null;
					System.gc();
				} else {
					// The loading view is drawn in full only while loading is false; setting
					// loading here makes later calls take the progress-bar branch and draw just
					// one column each time.
					graphics.setColor(12312046);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					barX = screenWidth - barWidth >> 1;
					barY = 185;
					Image image = null;

					try {
						image = Image.createImage("/data/Splash.png");
						graphics.drawImage(image, screenWidth >> 1,
								screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
						image = null;
						System.gc();
					} catch (Exception exception) {
					}

					graphics.setColor(140, 108, 215);
					// The outline is 38 wide and the fill 37, so barWidth (35) columns fit inside;
					// column barProgress is drawn at barX + barProgress.
					graphics.drawRect(barX - 1, barY - 2, 38, 6);
					graphics.setColor(255, 255, 255);
					graphics.fillRect(barX, barY - 1, 37, 5);
					menuReady = true;
					loading = true;
					image = null;
					needsRedraw = true;
					System.gc();
				}
			} else if (barProgress > 0 && barProgress <= barWidth) {
				graphics.setColor(140, 108, 215);
				graphics.drawLine(barX + barProgress, barY, barX + barProgress,
						barY + 2);
			}
		} else {
			if (!menuReady) {
				System.gc();
				needsRedraw = true;
				menuReady = true;
			}

			if (screenState == stateGame) {
				GameStage.render();
			} else if (screenState == stateScores) {
				paintScores();
			} else if (screenState == stateAbout) {
				// The About screen is drawn only when needsRedraw is set and then left as it is
				// until FIRE returns to the main menu.
				if (needsRedraw) {
					needsRedraw = false;
					graphics.setColor(13421772);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					System.gc();

					try {
						Image image = Image.createImage("/data/logo.png");
						graphics.drawImage(image, screenWidth >> 1,
								screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					} catch (Exception exception) {
					}

					graphics.setColor(0);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
							Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					graphics.drawString(okLabel, screenWidth - 2,
							screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
					System.gc();
				}
			} else if (screenState == stateHelp
					|| screenState == stateUploadConfirm) {
				paintTextScreen();
			} else if (screenState == stateUpload) {
				paintUpload();
			} else {
				paintMenu();
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		canvas.flushGraphics();
	}

	/**
	 * Handles list menus (main, pause, options, load, save). UP and DOWN move selectedIndex with
	 * wraparound, for example UP at index 0 of the seven main items goes to 6. FIRE acts on the
	 * selection; when it comes with the back soft key, the last item is selected first, so back
	 * always means the list's exit or return entry.
	 */
	public static void handleMainMenu() {
		if (pendingKey == Canvas.UP) {
			selectedIndex--;

			if (selectedIndex < 0) {
				selectedIndex = currentItems.length - 1;
			}

			needsRedraw = true;
			pendingKey = -1;
		}

		if (pendingKey == Canvas.DOWN) {
			selectedIndex++;

			if (selectedIndex == currentItems.length) {
				selectedIndex = 0;
			}

			needsRedraw = true;
			pendingKey = -1;
		}

		if (pendingKey == Canvas.FIRE) {
			if (pendingCommand == cmdBack) {
				selectedIndex = currentItems.length - 1;
			}

			pendingKey = -1;
			pendingCommand = -1;

			if (screenState == stateOptions) {
				handleOptionsSelect();
			} else if (screenState == stateUpload && !uploading) {
				screenState = stateMain;
				currentItems = mainMenuItems;
				selectedIndex = 0;
				needsRedraw = true;
			} else if (screenState == stateLoad) {
				// The last slot label is the return entry; choosing a slot whose label still
				// equals emptyLabel does nothing and the load list stays open.
				if (selectedIndex != currentItems.length - 1) {
					if (!currentItems[selectedIndex].equals(emptyLabel)) {
						loadSlot(selectedIndex);
					}
				} else {
					screenState = stateMain;
					currentItems = mainMenuItems;
					selectedIndex = 0;
				}
			} else if (screenState == stateSave) {
				// Saving is optional: the last item skips it, but either way play resumes with the
				// following level, which matches the levelNumber + 1 stored by saveSlot.
				if (selectedIndex != currentItems.length - 1) {
					saveSlot(selectedIndex);
				}

				screenState = stateGame;
				GameStage.pendingReset = true;
				GameStage.loadLevel(GameStage.levelNumber + 1);
			} else if (screenState == statePause) {
				handlePauseSelect();
			} else {
				handleMainSelect();
			}

			needsRedraw = true;
		}
	}

	/**
	 * Branches follow the order of mainMenuItems: start, continue, options, high scores, help,
	 * about, exit. Start resets score, lives (3) and score totals before loading level 1.
	 */
	public static void handleMainSelect() {
		if (selectedIndex == 0) {
			screenState = stateGame;
			Runner.score = 0;
			Runner.lives = 3;
			GameStage.scoreMax = 0;
			GameStage.scoreTotal = 0;
			GameStage.loadLevel(1);
		} else if (selectedIndex == 1) {
			screenState = stateLoad;
			currentItems = saveSlotLabels;
			selectedIndex = 0;
		} else if (selectedIndex == 2) {
			screenState = stateOptions;
			fromGame = true;
			currentItems = optionsItems;
			selectedIndex = 0;
		} else if (selectedIndex == 3) {
			scrollOffset = 0;
			screenState = stateScores;
			needsRedraw = true;
		} else if (selectedIndex == 4) {
			// readTextResource picks its file from screenState, so it must run while the state is
			// not stateUploadConfirm; here it is still the main menu and the help text is read.
			helpText = readTextResource();
			wrapText();
			screenState = stateHelp;
			fromGame = true;
			needsRedraw = true;
		} else if (selectedIndex == 5) {
			screenState = stateAbout;
			needsRedraw = true;
		} else if (selectedIndex == 6) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Branches follow pauseMenuItems: resume, options, help, quit. Resuming calls
	 * GameStage.loadBackground(1) before play goes on.
	 */
	public static void handlePauseSelect() {
		if (selectedIndex == 0) {
			screenState = stateGame;
			GameStage.loadBackground(1);
		} else if (selectedIndex == 1) {
			screenState = stateOptions;
			fromGame = false;
			currentItems = optionsItems;
			selectedIndex = 0;
		} else if (selectedIndex == 2) {
			helpText = readTextResource();
			wrapText();
			screenState = stateHelp;
			fromGame = false;
			needsRedraw = true;
		} else if (selectedIndex == 3) {
			screenState = stateMain;
			currentItems = mainMenuItems;
			selectedIndex = 0;
		}
	}

	/**
	 * Items 0 to 2 toggle a flag and swap the label at the same index so the list shows the new
	 * value. Item 3 cycles difficulty 0, 1, 2, 0 only when the options were opened from the main
	 * menu, so it cannot change mid-game. Item 4 saves settings and returns to whichever menu
	 * opened the options.
	 */
	public static void handleOptionsSelect() {
		if (selectedIndex == 0) {
			soundOn = !soundOn;

			if (soundOn) {
				optionsItems[0] = soundOnLabel;
			} else {
				optionsItems[0] = soundOffLabel;
			}
		} else if (selectedIndex == 1) {
			vibrationOn = !vibrationOn;

			if (vibrationOn) {
				optionsItems[1] = vibraOnLabel;
			} else {
				optionsItems[1] = vibraOffLabel;
			}
		} else if (selectedIndex == 2) {
			backgroundOn = !backgroundOn;

			if (backgroundOn) {
				optionsItems[2] = backgroundOnLabel;
			} else {
				optionsItems[2] = backgroundOffLabel;
			}
		} else if (selectedIndex == 3) {
			if (fromGame) {
				difficulty++;

				if (difficulty == 3) {
					difficulty = 0;
				}

				applySettings();
			}
		} else if (selectedIndex == 4) {
			saveSettings();

			if (fromGame) {
				screenState = stateMain;
				currentItems = mainMenuItems;
			} else {
				screenState = statePause;
				currentItems = pauseMenuItems;
			}

			selectedIndex = 0;
			needsRedraw = true;
		}
	}

	/**
	 * Draws a list menu centred vertically, scrolled so the selection stays near the middle, with
	 * up and down arrows when items are hidden. The full list is redrawn only when needsRedraw is
	 * set; the side arrows are animated every frame, each by clearing a small clipped strip,
	 * redrawing the background inside it and drawing the arrow at its new offset.
	 */
	public static void paintMenu() {
		if (visibleRows == 0) {
			// Layout example with a 16-pixel font: lineHeight 18, visibleRows 220 / 18 - 1 = 11,
			// and firstRowY (220 - 12 * 18) / 2 + 9 = 11.
			lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM).getHeight() + 2;
			visibleRows = screenHeight / lineHeight - 1;
			firstRowY = (screenHeight - (visibleRows + 1) * lineHeight >> 1)
					+ lineHeight / 2;
		}

		int centerX = screenWidth >> 1;

		if (needsRedraw) {
			int rowY = firstRowY;

			if (currentItems.length < visibleRows) {
				// Short lists are centred in the visible area: seven items in 11 rows move down by
				// (11 - 7) * 18 / 2 = 36 pixels.
				rowY += (visibleRows - currentItems.length) * lineHeight >> 1;
			}

			needsRedraw = false;
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.setColor(13421772);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			menuBackground.draw(0, 0);
			// Puts the selection in the middle of the window, then clamps: with 20 items, 11 rows
			// and index 18, the first index is 13, cut to 9 so the window ends at the last item.
			// The lower clamp to 0 runs last, so short lists start at 0.
			firstVisibleIndex = selectedIndex - (visibleRows >> 1);

			if (firstVisibleIndex + visibleRows > currentItems.length) {
				firstVisibleIndex = currentItems.length - visibleRows;
			}

			if (firstVisibleIndex < 0) {
				firstVisibleIndex = 0;
			}

			halfSelectedWidth = graphics.getFont().stringWidth(
					currentItems[selectedIndex]) >> 1;

			for (int row = firstVisibleIndex; row - firstVisibleIndex < visibleRows
					&& row < currentItems.length; row++) {
				// Four copies offset by one pixel in the background grey form an outline before
				// the text itself is drawn in dark grey, or black for the selection.
				graphics.setColor(13421772);
				graphics.drawString(currentItems[row], centerX - 1, rowY,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(currentItems[row], centerX + 1, rowY,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(currentItems[row], centerX, rowY - 1,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(currentItems[row], centerX, rowY + 1,
						Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(4473924);

				if (row == selectedIndex) {
					graphics.setColor(0);
					// Records where the side arrows go, centred on the selected row, for use in
					// every following frame.
					highlightY = rowY - 2
							+ (graphics.getFont().getHeight() - arrowLeftSprite.frameHeight >> 1);
				}

				graphics.drawString(currentItems[row], centerX, rowY,
						Graphics.HCENTER | Graphics.TOP);
				rowY += lineHeight;
			}

			if (firstVisibleIndex > 0) {
				arrowUpSprite.draw(centerX - 4, firstRowY
						- arrowUpSprite.frameHeight - 1);
			}

			if (firstVisibleIndex + visibleRows < currentItems.length) {
				arrowDownSprite.draw(centerX - 4, firstRowY + lineHeight
						* visibleRows + 1);
			}

			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.setColor(0);
			// The last item doubles as the left soft-key label, since back selects it.
			graphics.drawString(currentItems[currentItems.length - 1], 2,
					screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString(okLabel, screenWidth - 2, screenHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
		}

		arrowFrame++;

		if (arrowFrame == arrowOffsets.length) {
			arrowFrame = 0;
		}

		// halfSelectedWidth and highlightY change only on a full redraw, so the animated arrows
		// stay beside the selection last drawn.
		int leftArrowX = centerX - halfSelectedWidth
				- arrowLeftSprite.frameWidth;
		graphics.setColor(13421772);
		graphics.setClip(centerX - halfSelectedWidth
				- arrowLeftSprite.frameWidth + arrowOffsets[arrowFrame] - 1,
				highlightY, arrowLeftSprite.frameWidth + 2,
				arrowLeftSprite.frameHeight);
		graphics.fillRect(centerX - halfSelectedWidth
				- arrowLeftSprite.frameWidth + arrowOffsets[arrowFrame] - 1,
				highlightY, arrowLeftSprite.frameWidth + 2,
				arrowLeftSprite.frameHeight);
		menuBackground.draw(0, 0);
		arrowLeftSprite.draw(centerX - halfSelectedWidth
				- arrowLeftSprite.frameWidth + arrowOffsets[arrowFrame],
				highlightY);
		graphics.setClip(centerX + halfSelectedWidth - arrowOffsets[arrowFrame]
				- 1, highlightY, arrowRightSprite.frameWidth + 2,
				arrowRightSprite.frameHeight);
		graphics.fillRect(centerX + halfSelectedWidth - arrowOffsets[arrowFrame]
				- 1, highlightY, arrowRightSprite.frameWidth + 2,
				arrowRightSprite.frameHeight);
		arrowRightSprite.draw(centerX + halfSelectedWidth
				- arrowOffsets[arrowFrame], highlightY);
	}

	/**
	 * Reads the help text, or the upload confirmation text when screenState is stateUploadConfirm,
	 * as a series of readUTF strings joined with newlines. readUTF never returns null, so the loop
	 * ends when it throws at the end of the stream and the exception is swallowed.
	 */
	public static String readTextResource() {
		String text = "";
		String path = "/data/help";

		if (screenState == stateUploadConfirm) {
			path = "/data/conf";
		}

		DataInputStream stream = new DataInputStream(midlet.getClass()
				.getResourceAsStream(path));

		String line;
		try {
			while ((line = stream.readUTF()) != null) {
				text = text + line + "\n";
			}
		} catch (Exception exception) {
		}

		try {
			stream.close();
		} catch (Exception exception) {
		}

		return text;
	}

	/**
	 * Splits helpText into textLines for paintTextScreen and sets the page layout. charsPerLine is
	 * estimated from the width of the first character of the text. A line is emitted once segEnd
	 * is set, so segEnd also serves as a "segment ready" flag, with 0 meaning none. Lines that run
	 * too long are broken at the last space seen, or cut hard at charsPerLine when no usable space
	 * exists.
	 */
	public static void wrapText() {
		ImageSprite leftSprite = Runner.leftSprite;
		Runner.rightSprite.animated = true;
		leftSprite.animated = true;
		textBottomY = screenHeight - Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		charsPerLine = (screenWidth - 5)
				/ font.charWidth(helpText.charAt(0));
		textTopY = font.getHeight() + 5;
		textLineHeight = font.getHeight() + 3;
		// Page size example: with a 16-pixel font, textTopY is 21, textBottomY 204 and
		// textLineHeight 19, giving (204 - 21) / 19 = 9 lines per page.
		linesPerPage = (textBottomY - textTopY) / textLineHeight;
		textScroll = 0;
		textLines = new Object[150];
		int lineStart = 0;
		int segStart = 0;
		int segEnd = 0;
		int lastSpace = 0;
		int lineIndex = 0;

		int pos = 0;
		while (pos < helpText.length()) {
			// A newline ending a line longer than charsPerLine: with charsPerLine 20, a newline at
			// 30 and the last space at 14, characters 0 to 13 are emitted, lineStart becomes 15
			// and the scan moves back to there so the rest is wrapped again.
			if (helpText.charAt(pos) == '\n' && pos - lineStart > charsPerLine) {
				if (lineStart < lastSpace - 1) {
					segEnd = lastSpace - 1;
					segStart = lineStart;
					lineStart = lastSpace + 1;
				} else {
					segEnd = lineStart + charsPerLine - 1;
					segStart = lineStart;
					lineStart += charsPerLine;
				}

				pos = lineStart;
			} else if (helpText.charAt(pos) == '\n') {
				// When lineStart equals pos - 1 no segment is emitted and the line slot is only
				// skipped, leaving a null entry that paints as a blank line.
				if (lineStart != pos - 1) {
					segEnd = pos - 1;
					segStart = lineStart;
				} else {
					lineIndex++;
				}

				lineStart = pos + 1;
			} else if (helpText.charAt(pos) == ' '
					&& graphics.getFont().stringWidth(
							helpText.substring(lineStart, pos)) > screenWidth - 5) {
				if (lineStart < lastSpace - 1) {
					segEnd = lastSpace - 1;
					segStart = lineStart;
					lineStart = lastSpace + 1;
				} else {
					segEnd = lineStart + charsPerLine - 1;
					segStart = lineStart;
					lineStart += charsPerLine;
				}
			} else if (helpText.charAt(pos) == ' ') {
				lastSpace = pos;
			}

			// segStart and segEnd are inclusive, hence the + 1 for substring.
			if (segEnd != 0) {
				String segment = helpText.substring(segStart, segEnd + 1);

				// A line "%name" is replaced by the sprite of that name
				if (segment == null || segment.length() <= 1
						|| segment.charAt(0) != '%') {
					textLines[lineIndex] = segment;
				} else {
					String key = segment.substring(1, segment.length());
					boolean found = false;
					int idx = 0;

					// Linear search of ImageSprite.allNames; idx ends at the matching index, which
					// selects the sprite in the parallel allSprites array.
					while (idx < ImageSprite.allNames.length) {
						if (key.equals(ImageSprite.allNames[idx])) {
							found = true;
							break;
						}

						idx++;
					}

					if (found) {
						textLines[lineIndex] = ImageSprite.allSprites[idx];
					} else {
						textLines[lineIndex] = segment;
					}
				}

				lineIndex++;
				segEnd = 0;
			}

			pos++;
		}

		textLineCount = lineIndex;
	}

	/**
	 * Input for the upload confirmation text: DOWN and UP move a whole page when one exists, back
	 * returns to the main menu, and the upload soft key sets uploadOk and uploading and opens the
	 * upload screen, where updateState runs the request. All input is consumed each tick.
	 */
	public static void handleTextScreen() {
		if (pendingKey == Canvas.DOWN && textScroll + linesPerPage < textLineCount) {
			textScroll += linesPerPage;
			needsRedraw = true;
		}

		if (pendingKey == Canvas.UP && textScroll - linesPerPage >= 0) {
			textScroll -= linesPerPage;
			needsRedraw = true;
		}

		if (pendingCommand == cmdBack) {
			screenState = stateMain;
			currentItems = mainMenuItems;
			selectedIndex = 0;
			needsRedraw = true;
		} else if (pendingCommand == cmdUpload) {
			currentItems = mainMenuItems;
			selectedIndex = 0;
			uploadOk = true;
			uploading = true;
			screenState = stateUpload;
			needsRedraw = true;
		}

		pendingKey = -1;
		pendingCommand = -1;
	}

	/**
	 * Input for the help text: UP scrolls one line, while DOWN or the right soft key jumps to
	 * lastVisibleText, so the last line of one page is shown again at the top of the next. Back
	 * returns to the main or pause menu according to fromGame.
	 */
	public static void handleHelpScreen() {
		if (pendingKey != Canvas.DOWN && pendingCommand != cmdUpload) {
			if (pendingKey == Canvas.UP) {
				if (textScroll - 1 >= 0) {
					textScroll--;
					needsRedraw = true;
				}
			} else if (pendingCommand == cmdBack) {
				if (fromGame) {
					screenState = stateMain;
					currentItems = mainMenuItems;
				} else {
					screenState = statePause;
					currentItems = pauseMenuItems;
				}

				selectedIndex = 0;
				needsRedraw = true;
			}
		} else if (lastVisibleText < textLineCount) {
			textScroll = lastVisibleText;
			needsRedraw = true;
		}

		pendingKey = -1;
		pendingCommand = -1;
	}

	/**
	 * Draws the help or confirm page starting at textScroll until linesPerPage entries are shown
	 * or the next one would pass textBottomY. The title, rule, scroll bar and soft-key labels are
	 * drawn only on a full redraw. Text lines are drawn on every call, so lines that changed
	 * without needsRedraw set draw over the previous text.
	 */
	public static void paintTextScreen() {
		if (needsRedraw) {
			graphics.setColor(13421772);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.setColor(0);
			graphics.drawLine(0, textTopY - 2, screenWidth, textTopY - 2);

			if (screenState == stateUploadConfirm) {
				graphics.drawString(uploadLabel, screenWidth >> 1, 2,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawString(helpLabel, screenWidth >> 1, 2,
						Graphics.HCENTER | Graphics.TOP);
			}
		}

		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		int y = textTopY;
		int idx = textScroll;

		while (idx - textScroll < linesPerPage && idx < textLineCount
				&& y < textBottomY) {
			if (textLines[idx] != null) {
				// An entry whose toString() gives null is treated as an ImageSprite; it is drawn
				// on a cleared rectangle and advances y by its height plus 2.
				if (textLines[idx].toString() == null) {
					if (y + ((ImageSprite) textLines[idx]).frameHeight > textBottomY) {
						break;
					}

					graphics.setColor(13421772);
					graphics.fillRect(1, y,
							((ImageSprite) textLines[idx]).frameWidth,
							((ImageSprite) textLines[idx]).frameHeight);
					((ImageSprite) textLines[idx]).draw(1, y);
					y += ((ImageSprite) textLines[idx]).frameHeight + 2;
				} else {
					if (y + textLineHeight > textBottomY) {
						break;
					}

					graphics.setColor(0);
					graphics.drawString((String) textLines[idx], 0, y,
							Graphics.LEFT | Graphics.TOP);
					y += textLineHeight;
				}
			} else {
				y += textLineHeight;
			}

			lastVisibleText = idx;
			idx++;
		}

		if (needsRedraw) {
			// The scroll bar has one step per page: for 25 lines, 9 per page and 183 pixels, that
			// is 25 / 9 + 1 = 3 steps of 61 pixels. pageIndex truncates, so after help's one-line
			// scrolling the marker shows the page that contains textScroll.
			int stepHeight = (textBottomY - textTopY)
					/ (textLineCount / linesPerPage + 1);
			graphics.setColor(16777215);
			graphics.fillRect(screenWidth - 5, textTopY, 5, stepHeight
					* (textLineCount / linesPerPage + 1));
			int pageIndex = textScroll / linesPerPage;
			graphics.setColor(16742263);
			graphics.fillRect(screenWidth - 4, stepHeight * pageIndex
					+ textTopY, 3, stepHeight);
			graphics.setColor(11158596);
			graphics.drawRect(screenWidth - 5, stepHeight * pageIndex
					+ textTopY, 4, stepHeight - 1);
			graphics.setColor(0);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			// pauseMenuItems[3] is the quit string, used as the back label.
			graphics.drawString(pauseMenuItems[3], 2, screenHeight - 2,
					Graphics.LEFT | Graphics.BOTTOM);

			if (screenState == stateUploadConfirm) {
				graphics.drawString(confirmLabel, screenWidth - 2,
						screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				graphics.drawString(pageDownLabel, screenWidth - 2,
						screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		needsRedraw = false;
	}

	/**
	 * Scrolls the high-score table one entry at a time within its range. FIRE opens the upload
	 * confirmation when it came with the upload soft key and the top entry is filled, otherwise
	 * returns to the main menu.
	 */
	public static void handleScoresSelect() {
		if (pendingKey == Canvas.UP) {
			if (scrollOffset > 0) {
				scrollOffset--;
				needsRedraw = true;
			}

			pendingKey = -1;
		}

		if (pendingKey == Canvas.DOWN) {
			if (scrollOffset + visibleScores < HighScores.MAX_ENTRIES) {
				scrollOffset++;
				needsRedraw = true;
			}

			pendingKey = -1;
		}

		if (pendingKey == Canvas.FIRE) {
			if (pendingCommand == cmdUpload
					&& !HighScores.names[0].equals(HighScores.EMPTY_NAME)) {
				// The state changes before readTextResource so that the confirmation file is read
				// instead of the help file.
				screenState = stateUploadConfirm;
				helpText = readTextResource();
				wrapText();
			} else {
				screenState = stateMain;
				currentItems = mainMenuItems;
				selectedIndex = 0;
			}

			needsRedraw = true;
			pendingCommand = -1;
			pendingKey = -1;
		}
	}

	/**
	 * Draws the high-score table when needsRedraw is set: a title, visibleScores entries from
	 * scrollOffset, each outlined like the menu items, a back label, and an upload label only when
	 * the top entry is filled. Empty entries show as their rank followed by "...".
	 */
	public static void paintScores() {
		if (!needsRedraw) {
			return;
		}

		needsRedraw = false;

		if (visibleScores == 0) {
			scoreLineHeight = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 3;
			// Layout example with a 16-pixel font: rows are 19 pixels, (220 - 32) / 19 = 9 entries
			// fit, capped at MAX_ENTRIES, and scoreStartY is (220 - 171) / 2 + 3 = 27.
			visibleScores = (screenHeight - Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() * 2)
					/ scoreLineHeight;

			if (visibleScores >= HighScores.MAX_ENTRIES) {
				visibleScores = HighScores.MAX_ENTRIES;
			}

			scoreStartY = (screenHeight - visibleScores * scoreLineHeight >> 1) + 3;
		}

		if (scrollOffset < 0) {
			scrollOffset = 0;
		}

		// Keeps the window inside the table, so row = index + scrollOffset never passes
		// MAX_ENTRIES - 1.
		if (scrollOffset + visibleScores >= HighScores.MAX_ENTRIES) {
			scrollOffset = HighScores.MAX_ENTRIES - visibleScores;
		}

		int centerX = screenWidth >> 1;
		graphics.setColor(13421772);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		menuBackground.draw(0, 0);
		graphics.setColor(0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.drawString(hallOfFameLabel, centerX, 1, Graphics.HCENTER | Graphics.TOP);
		graphics.drawLine(centerX
				- (graphics.getFont().stringWidth(hallOfFameLabel) >> 1), 1
				+ graphics.getFont().getHeight(), centerX
				+ (graphics.getFont().stringWidth(hallOfFameLabel) >> 1),
				1 + graphics.getFont().getHeight());
		int rowY = scoreStartY;
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

		int index = 0;

		while (true) {
			if (index >= visibleScores) {
				graphics.setColor(0);
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				graphics.drawString(pauseMenuItems[3], 2, screenHeight - 2,
						Graphics.LEFT | Graphics.BOTTOM);

				if (HighScores.names[0] != null
						&& !HighScores.names[0].equals(HighScores.EMPTY_NAME)) {
					graphics.drawString(uploadLabel, screenWidth - 2,
							screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}

				return;
			}

			int row = index + scrollOffset;
			String line;
			if (HighScores.names[row] == null
					|| HighScores.names[row].equals(HighScores.EMPTY_NAME)) {
				line = (row + 1) + " ...";
			} else {
				line = (row + 1) + " " + HighScores.names[row] + " "
						+ HighScores.scores[row];
			}

			graphics.setColor(13421772);
			graphics.drawString(line, centerX - 1, rowY, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(line, centerX, rowY + 1, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(line, centerX, rowY - 1, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(line, centerX + 1, rowY, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0);
			graphics.drawString(line, centerX, rowY, Graphics.HCENTER | Graphics.TOP);
			rowY += scoreLineHeight;
			index++;
		}
	}

	/**
	 * Sends top scores as query parameters of one HTTP GET. It walks the table from the top, stops
	 * at the first EMPTY_NAME entry or after three sent names, and skips a name that already
	 * occurs higher up. A response other than 200 or any exception clears uploadOk. When it ends,
	 * uploading is false and needsRedraw is set so the result message is drawn.
	 */
	public static void uploadScores() {
		String url = "http://www.scores.example/balloons/UPLOAD.PHP?";
		int index = -1;
		int count = 0;

		// Sends up to three distinct names with their scores
		while (count < 3 && ++index < HighScores.MAX_ENTRIES
				&& !HighScores.names[index].equals(HighScores.EMPTY_NAME)) {
			boolean duplicate = false;
			int j = 0;
			while (j < index) {
				if (HighScores.names[index].equals(HighScores.names[j])) {
					duplicate = true;
				}
				j++;
			}

			if (duplicate) {
				continue;
			}

			if (index != 0) {
				url += "&";
			}

			// Parameters use the table index, not the count sent: names A, A, B give
			// n0=A&s0=...&n2=B&s2=....
			url += "n" + index + "=" + encodeParam(HighScores.names[index])
					+ "&s" + index + "=" + HighScores.scores[index];
			count++;
		}

		HttpConnection connection = null;

		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod("GET");

			if (connection.getResponseCode() != 200) {
				uploadOk = false;
			}

			connection.close();
			connection = null;
			System.gc();
		} catch (Exception exception) {
			uploadOk = false;
		}

		uploading = false;
		needsRedraw = true;
	}

	// Percent-encodes a query parameter value
	private static String encodeParam(String value) {
		String hexDigits = "0123456789ABCDEF";
		byte[] bytes;

		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception exception) {
			bytes = value.getBytes();
		}

		StringBuffer buffer = new StringBuffer();

		for (int k = 0; k < bytes.length; k++) {
			// Masking gives 0 to 255 instead of a negative byte, so b >> 4 and b & 15 both index
			// hexDigits within 0 to 15.
			int b = bytes[k] & 0xFF;

			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '~') {
				buffer.append((char) b);
			} else {
				buffer.append('%').append(hexDigits.charAt(b >> 4))
						.append(hexDigits.charAt(b & 15));
			}
		}

		return buffer.toString();
	}

	/**
	 * Shows the upload status. needsRedraw stays set while uploading, so the message is redrawn
	 * each frame until uploadScores finishes. The OK label appears only after the request ends.
	 */
	public static void paintUpload() {
		if (!needsRedraw) {
			return;
		}

		if (!uploading) {
			needsRedraw = false;
		}

		graphics.setColor(13421772);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		String message = null;

		if (uploading) {
			// localize falls back to the key itself, so once loadStrings has cleared resources
			// this shows "Uploading", "Done" or "Error" as written.
			message = localize("Uploading");
		} else if (uploadOk) {
			message = localize("Done");
		} else {
			message = localize("Error");
		}

		graphics.drawString(message, screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.BASELINE);

		if (!uploading) {
			graphics.drawString(okLabel, screenWidth - 2, screenHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * applySettings runs before loadLevel so the level is built with the slot's difficulty and
	 * coin and bat values, and the difficulty label matches.
	 */
	public static void loadSlot(int slot) {
		screenState = stateGame;
		Runner.score = savedScores[slot];
		Runner.lives = savedLives[slot];
		GameStage.scoreTotal = savedScoreTotals[slot];
		GameStage.scoreMax = savedScoreMaxes[slot];
		difficulty = savedDifficulty[slot];
		applySettings();
		GameStage.loadLevel(savedLevels[slot]);
	}

	/**
	 * Stores the current run into a slot and writes the whole settings record at once. Level is
	 * stored as levelNumber + 1, the level that follows, because saving happens between levels.
	 * The slot label becomes a timestamp built from the Calendar fields; MONTH is zero-based,
	 * hence + 1, and HOUR is the 12-hour field.
	 */
	public static void saveSlot(int slot) {
		savedScores[slot] = Runner.score;
		savedLives[slot] = Runner.lives;
		savedScoreTotals[slot] = GameStage.scoreTotal;
		savedScoreMaxes[slot] = GameStage.scoreMax;
		savedDifficulty[slot] = difficulty;
		savedLevels[slot] = GameStage.levelNumber + 1;
		Calendar calendar = Calendar.getInstance();
		savedNames[slot] = calendar.get(Calendar.YEAR) + "."
				+ (calendar.get(Calendar.MONTH) + 1) + "."
				+ calendar.get(Calendar.DAY_OF_MONTH) + " "
				+ calendar.get(Calendar.HOUR) + ":"
				+ calendar.get(Calendar.MINUTE);
		saveSlotLabels[slot] = savedNames[slot];
		saveSettings();
	}

	/**
	 * Sets defaults, marks every slot as empty, then replaces them from record 1 of the "saves"
	 * store if it exists. The read order must match saveSettings field by field. A failure partway
	 * leaves earlier fields loaded and later ones at their defaults. Labels and difficulty effects
	 * are then refreshed, so loadStrings must have run first.
	 */
	public static void loadSettings() {
		soundOn = false;
		vibrationOn = false;
		backgroundOn = true;
		difficulty = 1;

		for (int i = 0; i < slotCount; i++) {
			savedNames[i] = emptyLabel;
			saveSlotLabels[i] = savedNames[i];
		}

		try {
			RecordStore store = RecordStore.openRecordStore("saves", true);

			if (store.getNumRecords() != 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream2 = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(stream2);
				soundOn = dataStream.readBoolean();
				vibrationOn = dataStream.readBoolean();
				backgroundOn = dataStream.readBoolean();
				difficulty = dataStream.readByte();

				for (int i = 0; i < slotCount; i++) {
					// Bytes come back signed, so levels and lives range from -128 to 127. Scores
					// are 16-bit signed: a score of 40000 is written as a short and reads back as
					// -25536.
					savedLevels[i] = dataStream.readByte();
					savedLives[i] = dataStream.readByte();
					savedScores[i] = dataStream.readShort();
					savedScoreTotals[i] = dataStream.readShort();
					savedScoreMaxes[i] = dataStream.readShort();
					savedDifficulty[i] = dataStream.readByte();
					savedNames[i] = dataStream.readUTF();
					saveSlotLabels[i] = savedNames[i];
				}

				dataStream.close();
			}

			store.closeRecordStore();
		} catch (Exception exception) {
		}

		if (soundOn) {
			optionsItems[0] = soundOnLabel;
		} else {
			optionsItems[0] = soundOffLabel;
		}

		if (vibrationOn) {
			optionsItems[1] = vibraOnLabel;
		} else {
			optionsItems[1] = vibraOffLabel;
		}

		if (backgroundOn) {
			optionsItems[2] = backgroundOnLabel;
		} else {
			optionsItems[2] = backgroundOffLabel;
		}

		applySettings();
	}

	/**
	 * Serializes the options and all slots in the order loadSettings reads them. The first save
	 * adds the record, which gets id 1 in a new store; later saves overwrite record 1. Errors are
	 * swallowed, so a failed save leaves the old record unchanged.
	 */
	public static void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("saves", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeBoolean(soundOn);
			dataStream.writeBoolean(vibrationOn);
			dataStream.writeBoolean(backgroundOn);
			dataStream.writeByte(difficulty);

			for (int i = 0; i < slotCount; i++) {
				dataStream.writeByte(savedLevels[i]);
				dataStream.writeByte(savedLives[i]);
				dataStream.writeShort(savedScores[i]);
				dataStream.writeShort(savedScoreTotals[i]);
				dataStream.writeShort(savedScoreMaxes[i]);
				dataStream.writeByte(savedDifficulty[i]);
				dataStream.writeUTF(savedNames[i]);
			}

			byte[] bytes = byteStream.toByteArray();
			dataStream.close();

			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			store.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Pushes difficulty into its label and gameplay values: difficulty 0, 1 or 2 gives coin scores
	 * of 50, 100 or 150, a coin bounce step equal to difficulty, and bat speed 1, 2 or 3.
	 * difficulty must stay within 0 to 2 because it indexes difficultyLabels.
	 */
	public static void applySettings() {
		optionsItems[3] = difficultyLabels[difficulty];
		Coin.scoreValue = 50 + difficulty * 50;
		Coin.bounceStep = difficulty;
		Bat.speed = difficulty + 1;
	}

	/**
	 * Vibrates for duration milliseconds only when vibration is on; platform errors are ignored.
	 */
	public static void vibrate(int duration) {
		if (vibrationOn) {
			try {
				Display.getDisplay(midlet).vibrate(duration);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Passes player to the low-priority sound thread only when sound is on. Requesting the die
	 * sound also clears Runner.gameOverPending, but only on that path, so with sound off the flag
	 * stays set.
	 */
	public static void playSound(Player player) {
		if (soundOn) {
			if (Runner.gameOverPending && player == diePlayer) {
				Runner.gameOverPending = false;
			}

			soundThread.setPlayer(player);
		}
	}

	/**
	 * Looks up every UI string once through Translations and then drops the Translations object.
	 * localize returns the key itself when a lookup fails or returns null.
	 */
	public static void loadStrings() {
		resources = new Translations();
		soundOnLabel = localize("SoundON");
		soundOffLabel = localize("SoundOFF");
		vibraOnLabel = localize("VibraON");
		vibraOffLabel = localize("VibraOFF");
		backgroundOnLabel = localize("BackgrndON");
		backgroundOffLabel = localize("BackgrndOFF");
		loadingLevelLabel = localize("Loading_level");
		completedLabel = localize("completed");
		theEndLabel = localize("The_End");
		nextLabel = localize("Next");
		helpLabel = localize("Help");
		aboutLabel = localize("About");
		levelLabel = localize("Level");
		scoresLabel = localize("Scores");
		livesLabel = localize("Lives");
		gainedLabel = localize("You_ve_gained");
		duringGameLabel = localize("During_game");
		collectedLabel = localize("Collected");
		ofMaximumLabel = localize("of_maximum");
		scoreLabel = localize("Your_score_is");
		congratulationsLabel = localize("Congratulations");
		aeronautLabel = localize("brave_aeronaut");
		hallOfFameLabel = localize("Hall_of_Fame");
		okLabel = localize("OK");
		exitLabel = localize("Exit");
		loadLabel = localize("Load");
		saveLabel = localize("Save");
		emptyLabel = localize("Empty");
		pageDownLabel = localize("Page_down");
		enterNameLabel = localize("Enter_name");
		uploadLabel = localize("Upload");
		confirmLabel = localize("Confirm");
		mainMenuItems = new String[] { localize("Start"),
				localize("Continue"), localize("Options"),
				localize("High_scores"), helpLabel, aboutLabel, exitLabel };
		// Pause items reuse the Options and Help strings of the main menu; the quit string becomes
		// the last entry of the pause, options and save-slot lists, which is what back selects.
		pauseMenuItems = new String[] { localize("Resume"),
				mainMenuItems[2], mainMenuItems[4], localize("Quit") };
		difficultyLabels = new String[] { localize("Easy"),
				localize("Normal"), localize("Hard") };
		// Entries 0 to 3 stay null until loadSettings and applySettings fill them with the current
		// values.
		optionsItems = new String[5];
		optionsItems[4] = pauseMenuItems[3];
		// Three slot labels plus the return entry, matching slotCount and the check for the last
		// index in handleMainMenu.
		saveSlotLabels = new String[4];
		saveSlotLabels[3] = pauseMenuItems[3];

		try {
			// An optional decimal color for the intro splash background; a missing or unparsable
			// value leaves GameScreen.splashColor as it is.
			String provColor = resources.translate("ProvColor");

			if (provColor != null) {
				GameScreen.splashColor = Integer.valueOf(provColor)
						.intValue();
			}
		} catch (Exception exception) {
		}

		resources = null;
		System.gc();
	}

	/**
	 * Returns the translation of key, or key itself when none is found. Any exception is caught,
	 * including the one thrown when resources is null after loadStrings, so calls made later
	 * return the key unchanged.
	 */
	public static final String localize(String key) {
		String translated = null;

		try {
			translated = resources.translate(key);
		} catch (Exception exception) {
		}

		return translated != null ? translated : key;
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	/**
	 * Shows the game canvas each time the platform starts or resumes the MIDlet; the game thread
	 * itself was already started in the constructor.
	 */
	protected void startApp() {
		Display.getDisplay(midlet).setCurrent(canvas);
	}
}
