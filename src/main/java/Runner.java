/**
 * The controllable player character.
 * <p>
 * Holds the player's position, jetpack energy, lives and score. The
 * vertical position and velocity use 16.16 fixed-point values.
 */
public class Runner {
    public static final int FRAME_3 = 3, FRAME_0 = 0, FRAME_1 = 1, FRAME_2 = 2;
    public static int playerWidth;
    public static int playerHeight;
    public static int playerX;
    /**
     * Vertical position in 16.16 fixed point: 10 << 16 is 10 pixels. Smaller values are higher on
     * screen.
     */
    public static int playerYFixed;
    /**
     * Equal to 50 << 16. An EnergyPickup adds 800 << 10, a quarter of this.
     */
    public static final int MAX_ENERGY = 3276800; // Maximum jetpack energy
    public static int shownEnergy;
    public static int energy;
    /**
     * Positive means upward, because update subtracts it from playerYFixed. 65536 is one pixel per
     * tick.
     */
    public static int velocityY;
    /**
     * 8192 is 1/8 pixel per tick added per boosted tick, and the same amount of energy used.
     */
    public static final int BOOST_STEP = 8192;
    public static final int GRAVITY = 6144;
    public static int blinkTimer; // Countdown after respawn (invincibility frames)
    // Previous direction used for animation
    public static int lastDirection; // 1=left, 2=right
    public static int lives;
    public static int score;
    public static boolean falling; // True while falling after being hit
    /**
     * Horizontal pixels per jump step. update increments jumpStep before reading this table, so a
     * jump moves through indices 1 to 9, 18 pixels in total.
     */
    public static int[] jumpArc = new int[] { 1, 2, 3, 4, 3, 3, 1, 1, 1, 0 };
    /**
     * Sprite frame for each jumpStep: frame 0 for steps 0 and 1, frame 1 for steps 2 to 5, frame 2
     * for steps 6 to 9.
     */
    public static int[] frameTable = new int[] { 0, 0, 1, 1, 1, 1, 2, 2, 2, 2 };
    /**
     * -1 means no side jump is in progress.
     */
    public static int jumpStep = -1;
    public static boolean useGroundSprite;
    public static ImageSprite currentSprite, leftSprite, rightSprite, upSprite,
            fallSprite;
    public static boolean gameOverPending;

    public Runner() {
    }

    /**
     * Sprites must be loaded before playerHeight, which is taken from upSprite's frame height.
     */
    public static void init() {
        upSprite = new ImageSprite("up", 5);
        leftSprite = new ImageSprite("l", 3);
        rightSprite = new ImageSprite("r", 3);
        fallSprite = new ImageSprite("fall", 3);
        leftSprite.animated = false;
        rightSprite.animated = false;
        leftSprite.frameDelay = 4;
        rightSprite.frameDelay = 4;
        useGroundSprite = true;
        resetState();
        // playerWidth is used in getBounds, the right-edge jump check and the water check.
        playerWidth = 21;
        playerHeight = upSprite.frameHeight;
    }

    public static void resetState() {
        blinkTimer = 50;
        falling = false;
        jumpStep = -1;
        useGroundSprite = true;
        velocityY = 0;
        // Starting energy is 3/5 of the maximum: 3276800 * 3 / 5 = 1966080, which is 30 << 16.
        energy = MAX_ENERGY * 3 / 5;
        shownEnergy = 0;
        playerX = 10;
        playerYFixed = 10 << 16;
        GameStage.manState = 1;
        GameStage.handPose = 2;
        GameStage.nextManChange = -1;
    }

    /**
     * Runs once per tick in this order: blink countdown, the end-of-stage walk, vertical motion,
     * side jump, new jump input, and the water check.
     */
    public static void update() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // After the stage ends, the player walks right 1 px per tick to islandRight, then moves
        // down 1 px per tick, then onLevelEnd runs. The early return skips input and the water
        // check.
        if (GameStage.finished && !falling) {
            if (playerX < GameStage.islandRight) {
                playerX++;
            } else if (playerYFixed < GameStage.islandYFixed - 8) {
                playerYFixed += 1 << 16;
            } else {
                GameStage.onLevelEnd();
            }
            return;
        }
        if (falling) {
            if (gameOverPending) {
                Game.playSound(Game.beginPlayer);
            }
            // After a hit the player drops 3 px per tick, with no input, until the water check
            // below catches it.
            playerYFixed += 3 << 16;
        } else {
            if (Game.upHeld && energy > BOOST_STEP) {
                if (jumpStep == -1) {
                    currentSprite = upSprite;
                    useGroundSprite = false;
                }
                int shift = 0; // Divide/multiply energy use based on velocity tier
                // Below 1 px per tick upward, the boost and its energy cost are doubled to 16384
                // per tick.
                if (velocityY < (1 << 16)) {
                    shift = 1;
                } else if (velocityY > (2 << 16)) {
                    shift = -1;
                }
                velocityY += BOOST_STEP << shift;
                energy -= BOOST_STEP << shift;
            } else if (jumpStep == -1) {
                useGroundSprite = true;
            }
            // Gravity stops adding once velocityY reaches -98304 (-1.5 px per tick), which limits
            // fall speed.
            if (velocityY > -98304) {
                velocityY -= GRAVITY;
            }
            // The top of the world is y 0. Reaching it stops all upward speed.
            if (playerYFixed - velocityY > 0) {
                playerYFixed -= velocityY;
            } else {
                playerYFixed = 0;
                velocityY = 0;
            }
        }
        // A left step applies only while playerX stays above it. A right step applies only while
        // the right edge (playerX + playerWidth) stays on screen.
        if (jumpStep != -1) {
            // The step advances before it is used, and the jump ends after step 9.
            jumpStep++;
            if (jumpStep >= jumpArc.length) {
                jumpStep = -1;
                useGroundSprite = true;
            } else if (lastDirection == 1
                    && playerX > jumpArc[jumpStep]) {
                playerX -= jumpArc[jumpStep];
            } else if (lastDirection == 2
                    && playerX + playerWidth + jumpArc[jumpStep] <= Game.screenWidth) {
                playerX += jumpArc[jumpStep];
            }
        }
        int jump = 0; // Jump direction: 0=none, 1=left, 2=right
        // A new side jump can only start once the previous one ends. Left wins if both flags are
        // set.
        if (jumpStep == -1) {
            if (Game.leftHeld) {
                jump = 1;
            } else if (Game.rightHeld) {
                jump = 2;
            }
            if (jump != 0) {
                if (jump == 1) {
                    currentSprite = leftSprite;
                } else {
                    currentSprite = rightSprite;
                }
                useGroundSprite = false;
                lastDirection = jump;
                jumpStep = 0;
            }
        }
        // Player falls into water — lose a life or trigger game over
        if ((playerYFixed >> 16) + (playerWidth >> 1) > GameStage.viewLimit
                - GameStage.waterSprite.frameHeight) {
            // The test adds half of playerWidth to the y position and fires once that point
            // reaches the water sprite's top.
            Game.vibrate(100);
            // With a life left, the player respawns at y 10 with a new blink period. Energy is
            // raised to 3/5 of maximum if lower. playerX and score are kept.
            if (lives > 0) {
                lives--;
                playerYFixed = 10 << 16;
                velocityY = 0;
                if (energy < MAX_ENERGY * 3 / 5) {
                    energy = MAX_ENERGY * 3 / 5;
                }
                shownEnergy = 0;
                blinkTimer = 50;
                falling = false;
                gameOverPending = false;
                useGroundSprite = true;
                GameStage.manState = 1;
                GameStage.nextManChange = -1;
            } else {
                GameStage.skipNext = true;
                // The screen is cleared to white before insertScore, which may block while the
                // name box is shown.
                Game.graphics.setColor(0xffffff);
                Game.graphics.fillRect(0, 0, Game.screenWidth,
                        Game.screenHeight);
                int rank = HighScores.insertScore(score);
                if (rank != -1) { // Score made the high score table
                    // A ranked score makes the score screen start at the new entry's row.
                    Game.scrollOffset = rank;
                } else {
                    Game.scrollOffset = 0;
                }
                Game.selectedIndex = 1;
                Game.needsRedraw = true;
                Game.screenState = Game.stateScores;
                GameStage.skipNext = true;
            }
        }
    }

    public static void draw() {
        // While blinking, every tick where blinkTimer is a multiple of 3 is skipped, which makes
        // the player flicker. From 50 this skips 16 frames.
        if (blinkTimer > 0 && blinkTimer % 3 == 0) {
            return;
        }
        // playerX is already a screen x. Only getBounds adds cameraX.
        int drawX = playerX;
        // Subtracting cameraY turns the world y into a screen y.
        int drawY = (playerYFixed >> 16) - Game.cameraY;
        if (jumpStep != -1) {
            currentSprite.currentFrame = frameTable[jumpStep];
            // Frames 0 and 1 of the right-facing sprite are nudged 1 and 2 px right.
            if (lastDirection == 2) {
                if (currentSprite.currentFrame == 0) {
                    drawX++;
                } else if (currentSprite.currentFrame == 1) {
                    drawX += 2;
                }
            }
        }
        if (useGroundSprite) {
            upSprite.currentFrame = 0;
            upSprite.draw(drawX, drawY);
        } else {
            currentSprite.draw(drawX, drawY);
        }
        if (falling) {
            /* Extra sprite above the player while falling after a hit */
            fallSprite.draw(drawX + 5, drawY - 10);
        }
    }

    /**
     * Example: playerX 10, cameraX 100, playerWidth 21 gives x from 113 to 128.
     */
    public static Collider getBounds() {
        // The box is inset 3 px on each side, with playerWidth as the width. Adding cameraX
        // gives world x, the same space entities use.
        return new Collider(Game.cameraX + playerX + 3,
                (playerYFixed >> 16) + 3,
                Game.cameraX + playerX + playerWidth - 3,
                (playerYFixed >> 16) + playerHeight - 3);
    }

    public static void onHit() {
        // Hits are ignored while blinking or after the stage ends. The first hit starts the fall,
        // and repeated hits only vibrate again and clear pending input.
        if (blinkTimer == 0 && !GameStage.finished) {
            if (!falling) {
                gameOverPending = true;
                Game.playSound(Game.beginPlayer);
                GameStage.manState = 2;
                GameStage.nextManChange = -1;
            }
            falling = true;
            Game.vibrate(100);
            Game.pendingCommand = -1;
            Game.pendingKey = -1;
        }
    }
}
