/*
 * Runs a level of a side-scrolling game: loadLevel reads a level file from /data into objects,
 * updateTick scrolls the camera in fixed point, moves the runner and updates and collides the
 * entities in the visible window, and render draws the scene and HUD or, by gameState, the level
 * summary, the splash card or the final screen. All state is static and shared with Game and
 * Runner, and the shared counter index is reused as a loop variable by most methods. loadSprites,
 * called from initLevelState, must run before loadLevel and before any entity is built, since both
 * read the shared sprites' sizes. After loadLevel, skipNext makes the next tick stop after
 * Runner.update and the next render draw nothing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameStage
{
    /**
     * Level entities in file order; a slot is set to null when its entity is removed, and every
     * loop over it skips null slots.
     */
    static Entity[] objects;
    /**
     * Camera speed in quarter pixels per tick, chosen by runner height in updateTick; the last
     * entry is used at the top of the world.
     */
    static final int[] scrollSteps = {1, 2, 4, 5, 5, 6, 7, 7, 9, 9};
    /**
     * Height of the world in pixels; the camera never shows below it, and type 6 entities and the
     * island are placed relative to it.
     */
    static final int viewLimit = 160;
    static final int rowHeight = 14;
    /**
     * Width of one background tile; the backdrop scrolls at half camera speed, so one tile passes
     * every 400 camera pixels.
     */
    static final int BG_TILE_W = 200;
    static final int VIEW_W = 160;
    static final int ISLAND_OFFSET = 3;
    /**
     * Number of background tiles per set; drawing cycles through them in order.
     */
    static final int MAX_BG_TILES = 4;
    /**
     * Values of gameState; render draws PHASE_PLAY, PHASE_PAUSE (the level summary), PHASE_SPLASH
     * and 6, the final screen.
     */
    static final int PHASE_INIT  = 0;
    static final int PHASE_PLAY  = 1;
    static final int PHASE_OVER  = 2;
    static final int PHASE_SCORE = 3;
    static final int PHASE_PAUSE = 4;
    static final int PHASE_SPLASH = 5;
    static final int RESULT_WIN  = 0;
    static final int RESULT_LOSE = 1;
    static final int RESULT_NONE = 2;
    /**
     * Level width in pixels from the level file; scrolling stops when the camera's right edge
     * reaches it.
     */
    static int levelLength;
    /**
     * Index of the leftmost background tile on screen.
     */
    static int bgFrame;
    static int bgOffset;
    static int waterOffset;
    static int waterLineY;
    static int waterCount;
    static int waveFrame;
    static int waveTick;
    static int waveRepeat;
    static int islandRight;
    /**
     * Runner x at which the end-of-level landing starts, once scrolling has stopped.
     */
    static int spawnLimit;
    static int islandX;
    static int islandY;
    /**
     * Set once the runner lands at the end; it stops the scrolling checks and picks face 3.
     */
    static boolean finished;
    /**
     * Set by loadLevel and cleared by the next render; while set, updateTick skips entities and
     * render draws nothing.
     */
    static boolean skipNext;
    /**
     * 0 or 1 picks a hand sprite and its position; 2 draws no hand.
     */
    static int handPose;
    /**
     * Index into manSprites for the face on the panel.
     */
    static int manState;
    /**
     * Time in ms after which the face is chosen again.
     */
    static long nextManChange;
    /**
     * Time in ms at which the last blink cycle ended.
     */
    static long blinkTimer;
    static ImageSprite heartSprite;
    static ImageSprite panelSprite;
    static ImageSprite arrowSprite;
    static ImageSprite[] manSprites;
    static ImageSprite blinkSprite;
    static ImageSprite[] handSprites;
    /**
     * Coin counts of the current level, reset by loadLevel and added into scoreTotal and scoreMax
     * by onLevelEnd.
     */
    static int coinsCollected;
    static int coinsTotal;
    /**
     * Running coin sums over finished levels; scoreTotal * 100 / scoreMax is the percentage shown.
     */
    static int scoreTotal;
    static int scoreMax;
    static int levelNumber;
    static byte gameState = 1;
    /**
     * When true, the next pause frame draws the level summary in full; after that only the water
     * row is redrawn.
     */
    static boolean pendingReset = true;
    public static int splashTicks;
    /**
     * Shared loop counter used by updateTick, render, updateVisibleRange, loadLevel and
     * loadBackground; a method looping on it must not call another that does from inside the loop.
     */
    static int index;
    /**
     * cameraX at which the current backdrop tile cycle began.
     */
    public static int scrollBase;
    /**
     * cameraX at the last water row realignment.
     */
    public static int lastCamX;
    /**
     * Needle end offsets for 13 positions; x is subtracted, so index 0 ends up-left at (67, 186)
     * and index 12 up-right at (83, 186).
     */
    public static int[] swayDx = {8, 7, 6, 5, 4, 2, 0, -2, -4, -5, -6, -7, -8};
    public static int[] swayDy = {9, 10, 10, 10, 11, 12, 12, 12, 11, 10, 10, 10, 9};
    /**
     * -1 means no set is loaded, so the first loadBackground always loads.
     */
    public static int currentBgSet = -1;
    /**
     * Window of objects that updateTick updates and render draws; objEnd is exclusive, and when
     * objEnd is at or below objStart nothing is processed.
     */
    static int objStart;
    static int objEnd;
    /**
     * Camera x in 16.16 fixed point; keeps the fraction that cameraX drops.
     */
    static int scrollAccum;
    static ImageSprite bgTiles[];
    static ImageSprite waterSprite;
    static ImageSprite islandSprite;
    /**
     * Island top plus 12 pixels, in 16.16 fixed point.
     */
    static int islandYFixed;
    
    /**
     * Only static members; no instances are made.
     */
    private GameStage()
    {
    }
    
    /**
     * Loads the sprites and resets the water row; must run before loadLevel, which reads
     * islandSprite. waterCount is the number of whole water tiles across the screen.
     */
    public static void initLevelState()
    {
        Runner.init();
        loadSprites();
        waterOffset = 0;
        waterLineY = 146;
        waterCount = Game.screenWidth / waterSprite.frameWidth;
    }
    
    /**
     * Pause state only reads keys. Left or the back soft key opens the save-slot screen, except on
     * level 30. Right or the upload soft key loads the next level, and after level 30 that is the
     * final screen (31).
     */
    public static void updateTick()
    {
        if(gameState == PHASE_PAUSE)
        {
            // Key and command are both cleared so the same press is not handled again on the next
            // tick.
            if((Game.pendingKey == Canvas.LEFT || Game.pendingCommand == Game.cmdBack) && levelNumber != 30)
            {
                Game.pendingCommand = -1;
                Game.pendingKey = -1;
                Game.screenState = Game.stateSave;
                Game.currentItems = Game.saveSlotLabels;
                Game.selectedIndex = 0;
                // Makes the next pause frame draw the full summary again, as after onLevelEnd.
                pendingReset = true;
            } else
            if(Game.pendingKey == Canvas.RIGHT || Game.pendingCommand == Game.cmdUpload)
            {
                Game.pendingCommand = -1;
                Game.pendingKey = -1;
                loadLevel(levelNumber + 1);
            }
            return;
        }
        
        // Any state but pause, including splash, becomes play on the first tick.
        gameState = PHASE_PLAY;
        if(!finished)
        {
            // Scrolling goes on until the camera's right edge reaches levelLength; only after that
            // can the runner finish.
            if(Game.cameraX + Game.screenWidth < levelLength)
            {
                // scroll speed depends on the runner's height
            	index = Runner.playerYFixed >> 20;
                // Row is runner pixel y / 16 and must be 0 to 9, so y must stay within 0 to 159.
                // For y 40 the row is 2, scrollSteps[7] is 7, and 7 << 14 adds 1.75 pixels per
                // tick; the top row scrolls fastest at 2.25, the bottom at 0.25.
                scrollAccum += scrollSteps[9 - index] << 14;
                Game.cameraX = scrollAccum >> 16;
            } else
            if(Runner.playerX >= spawnLimit)
            {
                Runner.useGroundSprite = true;
                Runner.jumpStep = -1;
                finished = true;
                Game.playSound(Game.winPlayerAlias);
            }
        }
        
        // The runner moves even on the skipped first tick after loading.
        Runner.update();
        
        if(skipNext)
        {
            return;
        }
        updateVisibleRange();
        
        Collider playerBounds = Runner.getBounds();
        
        // Entities outside the window are neither moved nor collided. update returning true
        // removes the entity before the collision test; onTouch returning true removes it after it
        // touches the runner.
        for(index = objStart; index < objEnd; index++)
        {
            Entity entity = objects[index];
            if(entity == null)
            {
                continue;
            }
            if(entity.update())
            {
                objects[index] = null;
                continue;
            }
            if(Collider.overlaps(entity.getBounds(), playerBounds))
            {
                if(entity.onTouch())
                {
                    objects[index] = null;
                }
            }
        }
    }
    
    /**
     * Moves the window forward: objStart skips null and not-visible slots from where it was, then
     * objEnd grows from its old value over null and visible slots and stops at the first slot that
     * is not visible. For [null, A visible, B visible, C not] with both at 0, objStart becomes 1
     * and objEnd 3.
     */
    public static void updateVisibleRange()
    {
        int oldStart = objStart;
        int oldEnd = objEnd;
        boolean wrapped = false;
        // When objStart has run to the last slot, the scan restarts from 0, and objEnd is then
        // rebuilt from the new objStart instead of kept.
        if(objStart >= objects.length - 1)
        {
            objStart = 0;
            wrapped = true;
        }
        for(index = objStart; index < objects.length && (objects[index] == null || !objects[index].isVisible()); index++)
        {
        }
        objStart = index;
        if(wrapped)
        {
            index = objStart;
        } else
        {
            index = objEnd;
        }
        for(; index < objects.length && (objects[index] == null || objects[index].isVisible()); index++)
        {
        }
        objEnd = index;
    }
    
    public static void render()
    {
        // The frame right after loadLevel draws nothing.
        if(skipNext)
        {
            skipNext = false;
            return;
        }
        if(gameState == PHASE_PLAY)
        {
            // Centres the runner in the screen height minus 20 pixels, then clamps to viewLimit -
            // screenHeight and to 0. The clamp to 0 comes second, so a screen taller than 160
            // pixels gets cameraY 0.
            Game.cameraY = (Runner.playerYFixed >> 16) - ((Game.screenHeight - 20) >> 1);
            if(Game.cameraY + Game.screenHeight > viewLimit)
            {
                Game.cameraY = viewLimit - Game.screenHeight;
            }
            if(Game.cameraY < 0)
            {
                Game.cameraY = 0;
            }
            if(Game.backgroundOn)
            {
                // Backdrop offset is half the camera travel since scrollBase. At a travel of 402
                // it is -201, past one tile, so it becomes -1, scrollBase restarts and the first
                // tile moves on by one, wrapping after MAX_BG_TILES.
                bgOffset = -(Game.cameraX - scrollBase) >> 1;
                if(-bgOffset > BG_TILE_W)
                {
                    bgOffset += BG_TILE_W;
                    scrollBase = Game.cameraX;
                    bgFrame++;
                    if(bgFrame >= MAX_BG_TILES)
                    {
                        bgFrame = 0;
                    }
                }
                int bgIndex = bgFrame;
                // Draws tiles left to right from bgOffset until one would start past the screen,
                // cycling tile indexes from bgFrame.
                for(index = 0; bgOffset + index * BG_TILE_W < Game.screenWidth; index++)
                {
                    bgTiles[bgIndex].draw(bgOffset + index * BG_TILE_W, -Game.cameraY);
                    bgIndex++;
                    if(bgIndex >= MAX_BG_TILES)
                    {
                        bgIndex = 0;
                    }
                }
                
            } else
            {
                Game.graphics.setColor(200, 200, 255);
                Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            }
            // Entities are drawn before the island, water, runner and panel, so those cover them.
            for(index = objStart; index < objEnd; index++)
            {
                if(objects[index] != null)
                {
                    objects[index].render();
                }
            }
            
            // The island is drawn only once the viewport's right and bottom edges pass its
            // top-left corner.
            if(Game.cameraY + Game.screenHeight > islandY && Game.cameraX + Game.screenWidth > islandX)
            {
                islandSprite.draw(islandX - Game.cameraX, islandY - Game.cameraY);
            }
            // waveFrame counts up on every second frame, wrapping at the water frame count.
            waveTick++;
            if(waveTick == 2)
            {
                waveTick = 0;
                waveFrame++;
                if(waveFrame == waterSprite.frameCount)
                {
                    waveFrame = 0;
                }
            }
            // Camera travel since lastCamX, reduced by one tile width when it reaches one, so the
            // row shifts left and repeats; with a 16-pixel tile, a travel of 17 gives offset 1.
            waterOffset = Game.cameraX - lastCamX;
            if(waterOffset >= waterSprite.frameWidth)
            {
                waterOffset -= waterSprite.frameWidth;
                lastCamX = Game.cameraX;
            }
            if(Game.cameraY + Game.screenHeight > waterLineY)
            {
                // The first tile goes at -waterOffset and each repeat one tile further right;
                // waveRepeat extra tiles cover the screen width plus one tile.
                waterSprite.draw(-waterOffset, waterLineY - Game.cameraY);
                // repeated tiles must not advance the animation
                int savedFrame = waterSprite.currentFrame;
                int tileX = waterOffset;
                for(index = 1; index <= waveRepeat; index++)
                {
                    tileX -= waterSprite.frameWidth;
                    waterSprite.draw(-tileX, waterLineY - Game.cameraY);
                }
                
                // waterSprite.frameDelay is 1, so each draw steps a frame; restoring it after the
                // repeats means only the first draw steps the animation, one frame per render.
                waterSprite.currentFrame = savedFrame;
            }
            Runner.draw();
            Game.graphics.setColor(8695527);
            Game.graphics.fillRect(0, 158, Game.screenWidth, Game.screenHeight - 158);
            panelSprite.draw(0, 158);
            Game.graphics.setColor(0);
            Game.graphics.drawString(Integer.toString(Runner.score), 134, 168, Graphics.TOP | Graphics.LEFT);
            // One heart per life, 11 pixels apart from x 123.
            for(index = 0; index < Runner.lives; index++)
            {
                heartSprite.draw(123 + 11 * index, 196);
            }
            
            // Displayed energy rises one unit per frame toward the integer part of energy but
            // drops to it at once. Bar width is 1.5 × shownEnergy, so 40 draws 60 px.
            if(Runner.shownEnergy < Runner.energy >> 16)
            {
                Runner.shownEnergy++;
            } else
            {
                Runner.shownEnergy = Runner.energy >> 16;
            }
            int barWidth = Runner.shownEnergy + (Runner.shownEnergy >> 1);
            Game.graphics.setColor(16715264);
            Game.graphics.fillRect(92, 187, barWidth, 3);
            Game.graphics.setColor(155, 16, 8);
            Game.graphics.fillRect(92, 190, barWidth, 2);
            // Needle index is shownEnergy × 13 / 50, capped at 12. A value of 25 gives index 6,
            // which is (0, 12), straight up.
            index = (Runner.shownEnergy * swayDx.length) / 50;
            if(index >= swayDx.length)
            {
                index = swayDx.length - 1;
            }
            Game.graphics.setColor(0);
            // The needle pivots at (75, 195), and arrowSprite is drawn over the pivot.
            Game.graphics.drawLine(75, 195, 75 - swayDx[index], 195 - swayDy[index]);
            arrowSprite.draw(69, 191);
            // handPose 2 draws no hand.
            if(handPose == 1)
            {
                handSprites[handPose].draw(52, 189);
            } else
            if(handPose == 0)
            {
                handSprites[handPose].draw(44, 168);
            }
            // The face is anchored to the screen's bottom-left corner.
            manSprites[manState].draw(0, Game.screenHeight - manSprites[manState].frameHeight);
            // The blink plays over the calm face once 1.5 s have passed since blinkTimer; when its
            // four frames wrap to 0 the timer restarts, so a blink comes every 1.5 s plus one
            // 8-draw cycle.
            if(manState == 1 && blinkTimer + 1500L < System.currentTimeMillis())
            {
                int prevBlinkFrame = blinkSprite.currentFrame;
                blinkSprite.draw(32, Game.screenHeight - 42);
                if(prevBlinkFrame == 3 && blinkSprite.currentFrame == 0)
                {
                    blinkTimer = System.currentTimeMillis();
                }
            }
            // nextManChange of -1 means the face is re-chosen every frame. State 5 turns into 4
            // after 400 ms. Order of priority: falling, finished, energy below 409600 (6.25 in
            // 16.16), near the water, calm.
            if(nextManChange < System.currentTimeMillis())
            {
                if(manState == 5)
                {
                    nextManChange = 400L + System.currentTimeMillis();
                    manState = 4;
                } else
                {
                    if(Runner.falling)
                    {
                        manState = 2;
                    } else
                    if(finished)
                    {
                        manState = 3;
                    } else
                    if(Runner.energy < 409600)
                    {
                        handPose = 1;
                        manState = 0;
                    } else
                    if(Runner.playerYFixed >> 16 > viewLimit - waterSprite.frameHeight - 30)
                    {
                        handPose = 0;
                        manState = 0;
                    } else
                    {
                        manState = 1;
                    }
                    nextManChange = -1L;
                }
            }
            // Any face other than 0 hides the hand.
            if(manState != 0)
            {
                handPose = 2;
            }
        } else
        if(gameState == PHASE_PAUSE)
        {
            // After the summary has been drawn once, each later pause frame only animates and
            // redraws the water row, then returns.
            if(!pendingReset)
            {
                waveTick++;
                if(waveTick == 2)
                {
                    waveTick = 0;
                    waveFrame++;
                    if(waveFrame == waterSprite.frameCount)
                    {
                        waveFrame = 0;
                    }
                }
                waterSprite.draw(-waterOffset, waterLineY - Game.cameraY);
                int savedFrame = waterSprite.currentFrame;
                int tileX = waterOffset;
                for(index = 1; index <= waveRepeat; index++)
                {
                    tileX -= waterSprite.frameWidth;
                    waterSprite.draw(-tileX, waterLineY - Game.cameraY);
                }
                
                waterSprite.currentFrame = savedFrame;
                return;
            }
            // Cleared so the summary text is drawn only on this frame; onLevelEnd and leaving for
            // the save screen set it again.
            pendingReset = false;
            Game.graphics.setColor(0, 68, 144);
            // Band along the bottom behind the soft-key labels.
            Game.graphics.fillRect(0, Game.screenHeight - 60, Game.screenWidth, 60);
            Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            int centerX = Game.screenWidth >> 1;
            Game.graphics.setColor(0);
            drawOutlinedText(Game.levelLabel + " " + levelNumber + " " + Game.completedLabel, centerX, 20, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(Game.gainedLabel, centerX, 37, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(coinsCollected + "/" + coinsTotal + " " + Game.scoresLabel, centerX, 54, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedText(Game.duringGameLabel, centerX, 81, Graphics.HCENTER | Graphics.TOP);
            // Integer percentage, so 7 of 9 coins shows 77.
            drawOutlinedText(scoreTotal * 100 / scoreMax + " % " + Game.collectedLabel, centerX, 98, Graphics.HCENTER | Graphics.TOP);
            Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            Game.graphics.setColor(0, 68, 144);
            // Level 30 offers no save, matching updateTick, and its right label leads to the final
            // screen.
            if(levelNumber != 30)
            {
                drawOutlinedText(Game.saveLabel, 2, Game.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                drawOutlinedText(Game.nextLabel, Game.screenWidth - 2, Game.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
            } else
            {
                drawOutlinedText(Game.theEndLabel, Game.screenWidth - 2, Game.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else
        if(gameState == PHASE_SPLASH)
        {
            // Splash text is drawn only on the first frame after loadLevel resets splashTicks.
            if(splashTicks == 0)
            {
                Game.graphics.setColor(12573418);
                Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                int centerX = Game.screenWidth >> 1;
                Game.graphics.setColor(0);
                Game.graphics.drawString(Game.levelLabel + " # " + levelNumber, centerX, 57, Graphics.HCENTER | Graphics.TOP);
                Game.graphics.drawString(Game.scoresLabel + ": " + Runner.score, centerX, 74, Graphics.HCENTER | Graphics.TOP);
                Game.graphics.drawString(Game.livesLabel + ": " + Runner.lives, centerX, 91, Graphics.HCENTER | Graphics.TOP);
            }
            // Counts splash frames so the card is drawn only once.
            splashTicks++;
            // Leaves the plain medium font set for later drawing.
            Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        } else
        if(gameState == 6)
        {
            // Background tiles and entities are released and memory is collected before the splash
            // image loads; if it fails to load, only the fill shows.
            int centerX = Game.screenWidth >> 1;
            bgTiles = null;
            objects = null;
            System.gc();
            Game.graphics.setColor(12312046);
            Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            try
            {
                Image bgSplash = Image.createImage("/data/Splash.png");
                Game.graphics.drawImage(bgSplash, Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (Exception e)
            {
            }
            System.gc();
            // A zero scoreMax becomes 1 so the percentage below has a nonzero divisor; with no
            // coins at all it shows 0 %.
            if(scoreMax == 0)
            {
                scoreMax++;
            }
            Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            Game.graphics.setColor(0);
            Game.graphics.drawString(Game.congratulationsLabel, centerX, 15, Graphics.HCENTER | Graphics.TOP);
            Game.graphics.drawString(Game.aeronautLabel, centerX, 30, Graphics.HCENTER | Graphics.TOP);
            Game.graphics.drawString(Game.scoreLabel + " " + Runner.score, centerX, 45, Graphics.HCENTER | Graphics.TOP);
            Game.graphics.drawString("( " + scoreTotal * 100 / scoreMax + " % " + Game.ofMaximumLabel + ")", centerX, 60, Graphics.HCENTER | Graphics.TOP);
            Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        }
    }
    
    /**
     * Draws the text in white one pixel left, right, up and down, then in the caller's current
     * colour on top, which gives an outline and leaves the colour as it was.
     */
    static void drawOutlinedText(String text, int x, int y, int flags)
    {
        int color = Game.graphics.getColor();
        Game.graphics.setColor(0xffffff);
        Game.graphics.drawString(text, x - 1, y, flags);
        Game.graphics.drawString(text, x + 1, y, flags);
        Game.graphics.drawString(text, x, y - 1, flags);
        Game.graphics.drawString(text, x, y + 1, flags);
        Game.graphics.setColor(color);
        Game.graphics.drawString(text, x, y, flags);
    }
    
    /**
     * Adds this level's coins to the running totals used for the percentages, then shows the
     * summary.
     */
    static void onLevelEnd()
    {
        scoreTotal += coinsCollected;
        scoreMax += coinsTotal;
        pendingReset = true;
        gameState = PHASE_PAUSE;
    }
    
    /**
     * Levels up to 30 are read from /data/<level>. Level 31 shows the final screen, waits for a
     * key, inserts the score into the high scores and switches Game to the scores screen.
     */
    static void loadLevel(int level)
    {
        skipNext = false;
        if (level != 31) {
	        levelNumber = level;
	        splashTicks = 0;
	        // The splash phase and splashTicks 0 are set before Game.paint and before the level
	        // resources load.
	        gameState = PHASE_SPLASH;
	        Game.paint();
	        // The old level's entities are released before the new file is read.
	        objects = null;
	        Game.loading = true;
	        // Always background set 1; loadBackground returns at once if that set is already
	        // loaded or backgrounds are off, and Game.loading marks the span of that load.
	        loadBackground(1);
	        Game.loading = false;
	        coinsTotal = 0;
	        coinsCollected = 0;
	        DataInputStream dataInputStream = null;
	        InputStream resource = null;
	        try
	        {
	            // level file: three header ints (the second is the length), entity count, then x, y, type per entity
	            resource = Game.midlet.getClass().getResourceAsStream("/data/" + level);
	            dataInputStream = new DataInputStream(resource);
	            dataInputStream.readInt();
	            levelLength = dataInputStream.readInt();
	            dataInputStream.readInt();
	            // The entity array is sized by this count, and each entity is three shorts: x, y
	            // and type.
	            short entityCount = dataInputStream.readShort();
	            objects = new Entity[entityCount];
	            for(index = 0; index < entityCount; index++)
	            {
                    short posX = dataInputStream.readShort();
                    short posY = dataInputStream.readShort();
	                short entityType = dataInputStream.readShort();
	                if(entityType == 1)
	                {
	                    objects[index] = new Bat();
	                } else
	                if(entityType == 2)
	                {
	                    objects[index] = new SlowZone();
	                } else
	                if(entityType == 7)
	                {
	                    objects[index] = new Bird();
	                } else
	                if(entityType == 9)
	                {
	                    objects[index] = new Platform();
	                } else
	                if(entityType == 3)
	                {
	                    objects[index] = new Star();
	                } else
	                if(entityType == 4)
	                {
	                    objects[index] = new Coin();
	                } else
	                if(entityType == 5)
	                {
	                    objects[index] = new EnergyPickup();
	                } else
	                if(entityType == 10)
	                {
	                    objects[index] = new ExtraLife();
	                } else
	                if(entityType == 0)
	                {
	                    objects[index] = new Hazard();
	                } else
	                if(entityType == 6)
	                {
	                    objects[index] = new Wobbler();
	                } else
	                if(entityType == 8)
	                {
	                    objects[index] = new Torpedo();
	                }
	                objects[index].x = posX;
	                objects[index].y = posY;
	                // Type 6 ignores the file's y and sits on the water at viewLimit minus the
	                // water tile height.
	                if(entityType == 6)
	                {
	                    objects[index].y = viewLimit - waterSprite.frameHeight;
	                }
	            }
	            
	            dataInputStream.close();
	        }
	        catch(Exception e) { }
	        dataInputStream = null;
	        resource = null;
	        waterLineY = 146;
	        waterOffset = 0;
	        scrollBase = 0;
	        lastCamX = 0;
	        // The island stands at the level's right end, and its top is 160 - height - 11, so a
	        // 30-pixel island sits at y 119.
	        islandX = levelLength - islandSprite.frameWidth;
	        islandY = viewLimit - islandSprite.frameHeight - 14 + ISLAND_OFFSET;
	        // spawnLimit and islandRight are worked out from the screen width, not the level
	        // length.
	        spawnLimit = Game.screenWidth - islandSprite.frameWidth - Runner.playerWidth - 10;
	        islandRight = (Game.screenWidth - islandSprite.frameWidth) + 10;
	        islandYFixed = islandY + 12 << 16;
	        finished = false;
	        // Resets the window and camera so the next updateVisibleRange scans from slot 0.
	        objStart = objEnd = 0;
	        Game.cameraX = 0;
	        scrollAccum = 0;
	        Runner.resetState();
	        // The runner's side sprites start still.
	        Runner.leftSprite.animated = Runner.rightSprite.animated = false;
	        bgFrame = 0;
	        Game.pendingKey = -1;
	        // The first tick and frame after loading are skipped.
	        skipNext = true;
	        Game.playSound(Game.introPlayer);
        } else {
	        gameState = 6;
	        Game.paint();
	        Game.pendingKey = -1;
	        skipNext = true;
	        // wait for any key on the final screen
	        while(Game.pendingKey == -1) ;
	        Game.pendingKey = -1;
	        // insertScore gives -1 when the score is not placed; otherwise its index scrolls the
	        // list to the new entry and the win sound plays.
	        int insertedIndex = HighScores.insertScore(Runner.score);
	        if(insertedIndex != -1)
	        {
	            Game.scrollOffset = insertedIndex;
	            Game.playSound(Game.winPlayer);
	        } else
	        {
	            Game.scrollOffset = 0;
	        }
	        Game.needsRedraw = true;
	        Game.screenState = Game.stateScores;
	        skipNext = true;
        }
    }
    
    public static void loadBackground(int bgSet)
    {
        // The same set is already loaded, so there is nothing to do.
        if(bgTiles != null && currentBgSet == bgSet)
        {
            return;
        }
        // With backgrounds off no tiles are loaded, and render fills a flat colour instead.
        if(!Game.backgroundOn)
        {
            return;
        }
        currentBgSet = bgSet;
        // The old tiles are dropped and collected before the new ones are created, so this array
        // no longer holds them while the new set loads.
        bgTiles = null;
        System.gc();
        bgTiles = new ImageSprite[MAX_BG_TILES];
        for(index = 0; index < MAX_BG_TILES; index++)
        {
            // Tile names are "<set>_<index>", so set 1 loads 1_0 to 1_3.
            bgTiles[index] = new ImageSprite(currentBgSet + "_" + index);
        }
        
        System.gc();
    }
    
    /**
     * Shared prototype sprites: entity constructors such as Star's copy one, keeping their own
     * frame counters while sharing the image.
     */
    public static void loadSprites()
    {
        ExtraLife.lifeSprite = new ImageSprite("1up", 3);
        Bat.warningSprite = new ImageSprite("c");
        Bat.batSprite = new ImageSprite("eagle", 4);
        SlowZone.dragSprite = new ImageSprite("cloud");
        Bird.bodySprite = new ImageSprite("flash", 3);
        Bird.flapSprite = new ImageSprite("cloud_b");
        Platform.ladderSprite = new ImageSprite("rain", 3);
        Star.starSprite = new ImageSprite("star", 2);
        Coin.coinSprite = new ImageSprite("score", 4);
        EnergyPickup.boostSprite = new ImageSprite("fuel", 3);
        Hazard.baseSprite = new ImageSprite("grif", 4);
        Hazard.stoneSprite = new ImageSprite("stone");
        Wobbler.waveSprite = new ImageSprite("fish", 5);
        Torpedo.torSprite = new ImageSprite("tor", 3);
        waterSprite = new ImageSprite("water", 4);
        waterSprite.frameDelay = 1;
        // One more than the number of whole tiles across the screen, so the shifted row leaves no
        // gap at the right.
        waveRepeat = Game.screenWidth / waterSprite.frameWidth + 1;
        islandSprite = new ImageSprite("island");
        heartSprite = new ImageSprite("heart");
        arrowSprite = new ImageSprite("arrow_above");
        panelSprite = new ImageSprite("panel");
        // render uses 0 for low energy or near water, 1 as the calm default, 2 while falling and 3
        // when finished, and turns 5 into 4 after 400 ms.
        manSprites = new ImageSprite[6];
        manSprites[0] = new ImageSprite("man_worry");
        manSprites[1] = new ImageSprite("man_calm");
        manSprites[2] = new ImageSprite("man_horrow", 4);
        manSprites[2].frameDelay = 3;
        manSprites[3] = new ImageSprite("man_happy");
        manSprites[5] = new ImageSprite("man_prehappy");
        manSprites[4] = new ImageSprite("man_satisfied");
        handSprites = new ImageSprite[2];
        handSprites[0] = new ImageSprite("hand", 4);
        handSprites[0].frameDelay = 2;
        handSprites[1] = new ImageSprite("hand2", 2);
        handSprites[1].frameDelay = 4;
        blinkSprite = new ImageSprite("blink", 4);
        blinkSprite.frameDelay = 2;
    }
}
