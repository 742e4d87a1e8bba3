/*
 * Drives each game feature through the one MIDlet the harness starts, pressing keys and soft keys
 * and then polling static fields of Game, GameStage, Runner and HighScores until the expected
 * state shows. Every test shares that running game, so most begin by forcing the main menu or
 * level 1 through the harness, and the after-test hook clears the sound flag so it does not carry
 * on. The upload test routes the game's HTTP request to a local server through the proxy
 * properties. The sound test drives its own MediaPlayerThread with proxy Players whose timing is
 * held by latches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the game, driven by keys in the running MIDlet. */
public class GameJobsTest extends GameHarness {
    /**
     * The harness guards start with a flag, so this class and the other test class running in the
     * same JVM reuse one MIDlet.
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    @After
    public void soundOff() {
        // Only the sound flag is reset, so later tests begin with Game.soundOn false; other fields
        // stay as the test left them.
        Game.soundOn = false;
    }

    @Test
    public void startLoadsWithTheSplashBarIntoTheMainMenu() {
        // firstState was read as soon as Game.initialized turned true, before toMainMenu forced
        // anything, so this checks the screen the game itself came up on.
        assertEquals(Game.stateMain, firstState);
        toMainMenu();
        // One frame is painted into an off-screen image and the pixel at (5, 100) is sampled; only
        // the low 24 bits are compared because getRGB gives ARGB with alpha in the top byte.
        Image shown = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.canvas.paint(shown.getGraphics());
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, 5, 100, 1, 1);
        assertEquals("the menu picture on screen", 0xbed7f0, pixel[0] & 0xffffff);
        assertTrue(Game.barProgress >= Game.barWidth);
        assertEquals(35, ImageSprite.spriteCount);
        assertEquals("Start", Game.mainMenuItems[0]);
        assertEquals(0xffffff, GameScreen.splashColor);
    }

    @Test
    public void menuWrapsAndTheBackSoftKeyPicksTheLastItem() {
        toMainMenu();
        // UP from item 0 wraps to the last item, and DOWN from there wraps back to 0.
        key(Canvas.UP);
        assertEquals(Game.mainMenuItems.length - 1, Game.selectedIndex);
        key(Canvas.DOWN);
        assertEquals(0, Game.selectedIndex);
        choose(2);
        waitFor("options", () -> Game.screenState == Game.stateOptions);
        // Back on the options screen must return to the main menu.
        soft(Game.cmdBack);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);
    }

    @Test
    public void startPlaysLevelOne() {
        startLevel1();
        // These fixed values pin the data a fresh level 1 loads with.
        assertEquals(3, Runner.lives);
        assertEquals(0, Runner.score);
        assertEquals(600, GameStage.levelLength);
        assertEquals(9, GameStage.objects.length);
        assertEquals(6, GameStage.coinsTotal);
    }

    @Test
    public void upLiftsSidewaysHopsAndTheViewScrolls() {
        startLevel1();
        int energy = Runner.energy;
        // Holding UP for 900 ms must lift the pilot above y 10 in 16.16 fixed point (10 << 16 =
        // 655360) and use up energy.
        hold(Game.canvas.getKeyCode(Canvas.UP), 900);
        assertTrue(Runner.playerYFixed < 10 << 16);
        assertTrue(Runner.energy < energy);
        int y = Runner.playerYFixed;
        // With no key held for 400 ms the fixed Y must grow, so the pilot sinks.
        sleep(400);
        assertTrue(Runner.playerYFixed > y);
        int x = Runner.playerX;
        key(Canvas.RIGHT);
        // The hop counts as over once jumpStep reads -1; by then the pilot and the camera must
        // both have moved right.
        waitFor("a hop right", () -> Runner.jumpStep == -1);
        assertTrue(Runner.playerX > x);
        assertTrue(Game.cameraX > 0);
    }

    @Test
    public void pickupsRaiseLivesScoreAndEnergyAndAHazardHits() {
        startLevel1();
        // Lives start at 2 so the extra life shows as a rise to 3.
        Runner.lives = 2;
        touch(new ExtraLife());
        waitFor("an extra life", () -> Runner.lives == 3);
        int score = Runner.score;
        touch(new Coin());
        waitFor("a coin", () -> Runner.score == score + Coin.scoreValue);
        assertEquals(1, GameStage.coinsCollected);
        // The expected energy after the fuel pickup is this value plus 800 << 10, that is 819200
        // more.
        int energy = Runner.energy = Runner.MAX_ENERGY / 5;
        touch(new EnergyPickup());
        waitFor("fuel", () -> Runner.energy == energy + (800 << 10));
        // The star is placed only once blinkTimer is back at 0, so the hit is checked with no
        // blinking under way.
        waitFor("the blinking to end", () -> Runner.blinkTimer == 0);
        touch(new Star());
        waitFor("a hit", () -> Runner.falling);
    }

    /** Puts the entity on the pilot, as the last entry of a table as long as the level's. */
    private static void touch(Entity entity) {
        // Entity x is in level coordinates, so cameraX is added to the on-screen playerX; the 4
        // and 8 put the entity just inside the pilot's top-left corner.
        entity.x = Game.cameraX + Runner.playerX + 4;
        // Shifting by 16 turns the 16.16 fixed Y into whole pixels.
        entity.y = (Runner.playerYFixed >> 16) + 8;
        // The table keeps the level's length but holds only this entity, at its last index, with
        // every other entry null.
        Entity[] table = new Entity[GameStage.objects.length];
        table[table.length - 1] = entity;
        GameStage.objects = table;
    }

    @Test
    public void waterCostsALifeAndGameOverEntersTheHallOfFame() {
        startLevel1();
        // With no keys pressed the pilot must lose a life, 3 to 2, within the harness's 20-second
        // limit.
        waitFor("a life lost", () -> Runner.lives == 2);
        Runner.lives = 0;
        // No lives left and a score 10 above the tenth row must bring up the name entry, which
        // answerName fills in through the TextBox.
        Runner.score = HighScores.scores[9] + 10;
        answerName("SPLASH");
        waitFor("the Hall of Fame", () -> Game.screenState == Game.stateScores);
        assertEquals(Runner.score, HighScores.scores[rowOf("SPLASH")]);
    }

    @Test
    public void landingShowsTheSummaryAndRightLoadsTheNextLevel() {
        startLevel1();
        finishLevel();
        // Level 1's summary must report a scoreMax of 6.
        assertEquals(6, GameStage.scoreMax);
        // RIGHT on the summary loads the next level.
        key(Canvas.RIGHT);
        waitFor("level 2", () -> GameStage.levelNumber == 2 && GameStage.gameState == 1);
    }

    @Test
    public void saveToASlotKeepsItInRmsAndContinueResumesIt() {
        // Slot 0 is emptied in memory so that FIRE on it later, on the load screen, has nothing to
        // resume.
        Game.savedNames[0] = Game.saveSlotLabels[0] = Game.emptyLabel;
        startLevel1();
        finishLevel();
        int score = Runner.score;
        // Back on the summary opens the save slots instead of leaving the game.
        soft(Game.cmdBack);
        waitFor("the slots", () -> Game.screenState == Game.stateSave);
        choose(1);
        waitFor("level 2", () -> GameStage.levelNumber == 2 && GameStage.gameState == 1);
        // The slot label must read as a date and time: four digits, a dot, a number, a dot, a
        // number, a space, then hours:minutes.
        assertTrue(Game.saveSlotLabels[1].matches("\\d{4}\\.\\d+\\.\\d+ \\d+:\\d+"));
        // Slot 1 is zeroed in memory and reloaded, so the asserts pass only if the values come
        // back from the record store.
        Game.savedLevels[1] = Game.savedScores[1] = Game.savedScoreMaxes[1] = 0;
        Game.loadSettings();
        assertEquals(2, Game.savedLevels[1]);
        assertEquals(score, Game.savedScores[1]);
        assertEquals(6, Game.savedScoreMaxes[1]);

        toMainMenu();
        choose(1);
        waitFor("the slots", () -> Game.screenState == Game.stateLoad);
        // FIRE lands on slot 0, emptied above, and must leave the load screen in place.
        key(Canvas.FIRE);
        assertEquals(Game.stateLoad, Game.screenState);
        // Score is set to -1 so only the load can make it equal the saved score again.
        Runner.score = -1;
        choose(1);
        waitFor("the saved game", () -> Runner.score == score && Game.screenState == Game.stateGame);
        assertEquals(2, GameStage.levelNumber);
    }

    @Test
    public void fireWhileFlyingPausesThenResumeOrQuit() {
        startLevel1();
        key(Canvas.FIRE);
        waitFor("the pause menu", () -> Game.screenState == Game.statePause);
        assertSame(Game.pauseMenuItems, Game.currentItems);
        // FIRE on the first pause item resumes play.
        key(Canvas.FIRE);
        waitFor("play", () -> Game.screenState == Game.stateGame);
        key(Canvas.FIRE);
        waitFor("the pause menu", () -> Game.screenState == Game.statePause);
        // UP wraps from item 0 to the last pause item, which must lead to the main menu.
        key(Canvas.UP);
        key(Canvas.FIRE);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);
    }

    @Test
    public void optionsToggleAreKeptAndDifficultyChangesOnlyFromTheMainMenu() {
        boolean vibration = Game.vibrationOn;
        int difficulty = Game.difficulty;
        toMainMenu();
        choose(2);
        // In options, item 1 flips vibration and item 3 steps difficulty through 0, 1, 2: from 2
        // it goes to (2 + 1) % 3 = 0.
        choose(1);
        assertEquals(!vibration, Game.vibrationOn);
        choose(3);
        assertEquals((difficulty + 1) % 3, Game.difficulty);
        // The coin's value follows difficulty: 50, 100 or 150 for 0, 1 or 2.
        assertEquals(50 + Game.difficulty * 50, Coin.scoreValue);
        choose(4);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);
        // The old values are put back and reloaded, so the asserts pass only if leaving options
        // stored the changed settings.
        Game.vibrationOn = vibration;
        Game.difficulty = difficulty;
        Game.loadSettings();
        assertEquals(!vibration, Game.vibrationOn);
        assertEquals((difficulty + 1) % 3, Game.difficulty);

        startLevel1();
        key(Canvas.FIRE);
        waitFor("the pause menu", () -> Game.screenState == Game.statePause);
        choose(1);
        // Reached from the pause menu, the same item 3 must leave difficulty as it was.
        choose(3);
        assertEquals((difficulty + 1) % 3, Game.difficulty);
        choose(4);
        waitFor("the pause menu", () -> Game.screenState == Game.statePause);
    }

    @Test
    public void hallOfFameScrollsWithinItsTenRows() {
        toMainMenu();
        choose(3);
        // A visibleScores above 0 shows the table has been laid out.
        waitFor("the Hall of Fame", () -> Game.screenState == Game.stateScores && Game.visibleScores > 0);
        key(Canvas.UP);
        assertEquals(0, Game.scrollOffset);
        // Eleven DOWNs are more than ten rows need, so the offset must stop at 10 - visibleScores;
        // with 4 rows visible that is 6.
        for (int i = 0; i < 11; i++) {
            key(Canvas.DOWN);
        }
        assertEquals(10 - Game.visibleScores, Game.scrollOffset);
        key(Canvas.FIRE);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);
    }

    @Test
    public void uploadSendsThreeDistinctNamesAndShowsDoneOrError() throws Exception {
        // A duplicate, a space and a non-ASCII letter among five names, with scores falling by one
        // from 500; the other rows are EMPTY_NAME.
        String[] names = { "Ann", "Ann", "Bob B", "Zo\u00eb", "Eve" };
        for (int i = 0; i < 10; i++) {
            HighScores.names[i] = i < names.length ? names[i] : HighScores.EMPTY_NAME;
            HighScores.scores[i] = 500 - i;
        }
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port; as a proxy target, the server sees the whole
        // URL as the request URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.append(exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            upload();
            assertTrue(Game.uploadOk);
            // Only rows 0, 2 and 3 are sent: the second Ann is skipped and the fifth name is left
            // out, while the space and the non-ASCII letter arrive percent-encoded in UTF-8.
            assertEquals("http://www.scores.example/balloons/UPLOAD.PHP?"
                    + "n0=Ann&s0=500&n2=Bob%20B&s2=498&n3=Zo%C3%AB&s3=497", received.toString());
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same upload must end with uploadOk false.
        upload();
        assertFalse(Game.uploadOk);
        key(Canvas.FIRE);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);
    }

    private static void upload() {
        toMainMenu();
        choose(3);
        waitFor("the Hall of Fame", () -> Game.screenState == Game.stateScores);
        // The upload soft key is pressed twice, first to reach the confirm text and then to send;
        // the wait ends once uploading is false.
        soft(Game.cmdUpload);
        waitFor("the confirm text", () -> Game.screenState == Game.stateUploadConfirm);
        soft(Game.cmdUpload);
        waitFor("the upload", () -> Game.screenState == Game.stateUpload && !Game.uploading);
    }

    @Test
    public void helpPagesWithSpritesAndBackReturnsWhereItCameFrom() {
        toMainMenu();
        choose(4);
        waitFor("help", () -> Game.screenState == Game.stateHelp);
        // textLines mixes strings with sprite objects, and the coin sprite among them shows a
        // sprite line was built.
        assertTrue(Arrays.asList(Game.textLines).contains(Coin.coinSprite));
        // More lines than one page means DOWN has room to scroll.
        assertTrue(Game.textLineCount > Game.linesPerPage);
        key(Canvas.DOWN);
        assertTrue(Game.textScroll > 0);
        soft(Game.cmdBack);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);

        startLevel1();
        key(Canvas.FIRE);
        waitFor("the pause menu", () -> Game.screenState == Game.statePause);
        choose(2);
        waitFor("help", () -> Game.screenState == Game.stateHelp);
        // Back returns to the pause menu, the screen help was opened from.
        soft(Game.cmdBack);
        waitFor("the pause menu", () -> Game.screenState == Game.statePause);
    }

    @Test
    public void aboutShowsTheLogoUntilOk() {
        toMainMenu();
        choose(5);
        waitFor("about", () -> Game.screenState == Game.stateAbout);
        key(Canvas.FIRE);
        waitFor("main menu", () -> Game.screenState == Game.stateMain);
    }

    @Test
    public void afterLevelThirtyTheFinalScreenLeadsToTheHallOfFame() {
        // Slot 2 is filled in memory so the load jumps straight to level 30.
        Game.savedLevels[2] = 30;
        Game.savedLives[2] = 3;
        Game.savedScores[2] = 30000;
        Game.saveSlotLabels[2] = "level 30";
        toMainMenu();
        choose(1);
        waitFor("the slots", () -> Game.screenState == Game.stateLoad);
        choose(2);
        waitFor("level 30", () -> GameStage.levelNumber == 30 && GameStage.gameState == 1);
        finishLevel();
        soft(Game.cmdBack);
        // After level 30, back on the summary must not open the save slots, so the game screen
        // stays.
        assertEquals(Game.stateGame, Game.screenState);
        key(Canvas.RIGHT);
        // RIGHT after level 30 leads to gameState 6 instead of loading another level.
        waitFor("the final screen", () -> GameStage.gameState == 6);
        key(Canvas.FIRE);
        answerName("ACE");
        waitFor("the Hall of Fame", () -> Game.screenState == Game.stateScores);
        // Row 0 is expected, as a score of at least 30000 is taken to top the table.
        assertEquals(0, rowOf("ACE"));
    }

    @Test
    public void soundOnHandsThePlayersToTheSoundThread() {
        Game.soundOn = true;
        startLevel1();
        // Reading current from the sound thread shows the intro player was handed over.
        waitFor("the level's music", () -> Game.soundThread.current == Game.introPlayer);
    }

    @Test
    public void aSoundAskedForWhileAnotherStartsIsPlayedNext() throws Exception {
        // firstPrefetching tells the test the first player has entered prefetch; gate holds it
        // there until the second player has been asked for.
        CountDownLatch firstPrefetching = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger secondStarts = new AtomicInteger();
        MediaPlayerThread thread = new MediaPlayerThread();
        thread.setDaemon(true);
        thread.start();
        thread.setPlayer(player(firstPrefetching, gate, new AtomicInteger()));
        assertTrue(firstPrefetching.await(5, TimeUnit.SECONDS));
        thread.setPlayer(player(new CountDownLatch(1), new CountDownLatch(0), secondStarts));
        gate.countDown();
        waitFor("the second sound", () -> secondStarts.get() == 1);
        // The thread must still be alive after the handover.
        assertTrue(thread.isAlive());
    }

    /** A player that has ended once started, and whose prefetch waits for the gate. */
    private static Player player(CountDownLatch prefetching, CountDownLatch gate, AtomicInteger starts) {
        // Every method returns null except getState, which reports PREFETCHED; prefetch signals
        // and then blocks on the gate, and start counts its calls.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] { Player.class }, (proxy, method, args) -> {
                    if (method.getName().equals("prefetch")) {
                        prefetching.countDown();
                        gate.await();
                    } else if (method.getName().equals("start")) {
                        starts.incrementAndGet();
                    }
                    return method.getName().equals("getState") ? Player.PREFETCHED : null;
                });
    }
}
