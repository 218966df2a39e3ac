/*
 * Runs a pyramid-hopping arcade game drawn over the effect's texture image. A seven-row triangle
 * of cubes is drawn with the image tinted per face. The player hops diagonally to move each top
 * face through the level's colour steps, while a fixed pool of enemies spawns, hops, chases or
 * repaints cubes. draw() drives each frame: it sets the letterboxed matrix and topY, calls
 * update() to advance the game, then renders pads and falling characters, the cubes back to front,
 * and finally the live characters on top. update() and updateEnemiesAndCollision() change the
 * shared fields (cubeStep, the q* player state, enemies, pads, timers) that the position helpers
 * and drawing methods read back. Taps and autoplay() both go through tryMove(), which starts a hop
 * only while the player is idle.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class QbertEffect extends StandardEffect {

    // cube geometry (screen units)
    static final int ROWS = 7;
    static final float TW = 0.28f;    // x advance per column in a row
    static final float TH = 0.246f;   // top-face height
    static final float TD = 0.23f;    // side-face depth
    /**
     * cubeY drops by RS per row, so with topY at 1.174 the bottom row's top-face centre is at
     * 1.174 − 6·0.353 ≈ −0.944.
     */
    static final float RS = 0.35300002f;  // row step (vertical distance between rows)

    // game states
    static final int GS_PLAYING = 0;
    /**
     * While this state is set, update() only counts levelCompleteTimer down and drawCube flashes
     * the tops; at zero the level number rises and initLevel() rebuilds the board.
     */
    static final int GS_LEVEL_COMPLETE = 1;

    // enemy types
    static final int ET_BALL_RED  = 0;
    static final int ET_BALL_COILY = 1;
    static final int ET_COILY     = 2;
    static final int ET_WRONGWAY  = 3;
    static final int ET_UGG       = 4;
    static final int ET_SLICK     = 5;   // cube-painter: paints cells back when it lands
    static final int ET_SAM       = 6;   // cube-painter: paints cells back when it lands
    /**
     * Size of the enemies pool; a spawn that finds no inactive slot is dropped, because freeSlot()
     * returns null.
     */
    static final int MAX_ENEMIES  = 7;

    // colour schemes: left side, right side, then top-face step colours
    static final float[][] THEMES = {
        {0.275f,0.635f,0.584f, 0.090f,0.192f,0.157f, 1.000f,0.459f,0.341f, 0.286f,0.267f,0.984f, 0.922f,0.902f,0.035f},
        {0.353f,0.125f,0.008f, 1.000f,0.510f,0.027f, 0.004f,0.655f,0.106f, 1.000f,0.929f,0.447f, 0.020f,0.231f,0.898f},
        {0.443f,0.443f,0.443f, 0.027f,0.027f,0.027f, 0.027f,0.357f,0.835f, 0.753f,0.859f,0.835f, 0.196f,0.196f,0.192f},
        {0.431f,0.514f,0.498f, 0.016f,0.047f,0.569f, 0.608f,0.110f,0.329f, 0.012f,0.373f,0.984f, 0.659f,0.718f,0.020f},
        {0.349f,0.118f,0.020f, 1.000f,0.510f,0.020f, 0.008f,0.231f,0.894f, 1.000f,0.929f,0.439f, 0.004f,0.651f,0.106f},
        {0.431f,0.514f,0.498f, 0.016f,0.047f,0.565f, 0.612f,0.114f,0.325f, 0.012f,0.373f,0.984f, 0.663f,0.722f,0.024f},
    };

    /**
     * Cycled through by drawCube while the level-complete state is showing, in place of the
     * theme's top colours.
     */
    static final float[][] FLASH_COLORS = {
        {1.0f,0.25f,0.25f}, {1.0f,0.65f,0.0f}, {1.0f,1.0f,0.0f},
        {0.2f,1.0f,0.2f},   {0.2f,0.6f,1.0f},  {0.8f,0.2f,1.0f}
    };

    // disc / elevator parameters
    static final int DISC_WAIT    = 20;
    static final int DISC_FLOAT   = 80;
    static final int DISC_TOP     = 25;
    static final int DISC_DROP    = 15;
    /**
     * 140 frames in all: frames 0–19 wait on the pad, 20–99 glide up to x = 0, 100–124 hover above
     * the top cube, and 125–139 drop onto it; qDiscRideX/Y read these boundaries.
     */
    static final int DISC_TOTAL   = DISC_WAIT+DISC_FLOAT+DISC_TOP+DISC_DROP;
    // hop arc heights
    static final float FACE_ARC    = 0.141f;
    /**
     * Peak height added to the player's straight-line hop at mid-jump through sin(t·π); update()
     * also uses it to give a fall the arc's final downward slope.
     */
    static final float ARC_HEIGHT  = 0.30f;

    // jump animation length (frames)
    static final int JUMP_FRAMES = 22;

    // texture coords of the four image corners
    float[] baseTcoords = new float[8];
    /**
     * Assigned in draw() before update() runs; cubeY, the falling-in start height and the pad lift
     * height are all measured from it.
     */
    float topY;          // screen y of the top cube

    // flat-colour shader and its colour attribute
    Shader plainShader;
    /**
     * Looked up again in each flat-colour pass; setColor writes a constant vertex attribute to it,
     * which is why its array is disabled first.
     */
    int colorAttrib;

    // --- game state ---
    int gameState, level, lives;
    /**
     * Sized ROWS×ROWS, but only entries with c <= r are used; after initLevel only stepOnCube and
     * deactivateCube change it.
     */
    int[][] cubeStep;     // [row][col] current step colour (0..2)

    // Q*bert
    int qRow, qCol;
    /**
     * qToRow is −1 for a hop off the edge and −99 for a hop onto a pad, and in both cases
     * qFallX/qFallY hold the landing point. qFromRow/qFromCol also pick the respawn cube after a
     * death.
     */
    int qFromRow, qFromCol, qToRow, qToCol;
    /**
     * Read by a Coily standing on the pad's edge cube, so that it repeats this hop off the same
     * edge.
     */
    int qDiscJumpDr, qDiscJumpDc;  // direction of the last jump onto a disc
    int qFacing;          // +1=right -1=left

    // Q*bert action states
    boolean qJumping, qFallingOff, qRidingDisc, qDead;
    int qJumpProgress;
    /**
     * First the landing point of an off-cube hop, then the live position and velocity of the fall,
     * with 0.018 of gravity subtracted each frame.
     */
    float qFallX, qFallY, qFallVX, qFallVY;
    int qDeadTimer;
    float qDeadX, qDeadY;
    /**
     * Captured in killQbert before qFallingOff is cleared; after a fall death draw() hides the
     * player for the whole pause instead of blinking.
     */
    boolean qDiedFromFall;
    /**
     * Counts 0..DISC_TOTAL during a ride; qDiscStartX/Y is the pad point where the ride began.
     */
    int qDiscProgress;
    float qDiscStartX, qDiscStartY;
    /**
     * Set when a hop targets a pad and consumed when that hop lands, so the landing code knows to
     * start a ride.
     */
    int pendingDiscIdx;    // disc being jumped onto (-1 if none)

    // enemies (fixed array)
    Enemy[] enemies;
    /**
     * Frames until the next spawn attempt; it only counts down while graceTimer is 0.
     */
    int enemyTimer;
    int frameCount;

    // disc elevators: one left/right pair per disc row, left at even indices
    boolean[] discActive;
    int[] discRow;
    boolean[] discLeft;
    int discCount;

    // grace period: no enemies spawn right after a Coily dies
    int graceTimer;

    int levelCompleteTimer;
    /**
     * Frames until Wrong-Way or Ugg appears; −1 means idle, and the timer is re-armed to 120 when
     * that walker falls off or is cleared away.
     */
    int wrongwayTimer, uggTimer;
    int slickSamTimer;   // counts down until Slick/Sam spawn (level 4+)

    /**
     * One pool slot. updateEnemy tests its flags in a fixed order (dead, fallingOff, fallingIn,
     * hatching, waitTimer, jumping) and returns after the first that applies, so one phase
     * advances per frame.
     */
    static class Enemy {
        /**
         * leftFace only matters for the face walkers, where it picks which side face faceCenterX
         * offsets toward.
         */
        boolean active, dead, fallingOff, fallingIn, hatching, leftFace;
        int type;
        int row, col;       // currently committed cube
        int fromRow, fromCol, toRow, toCol;  // jump source/target cubes
        /**
         * jumpTotal is set per kind at spawn: 26 for balls, 28 for face walkers, 24 for
         * ET_SLICK/ET_SAM.
         */
        int jumpProgress, jumpTotal;
        int facing;         // +1 = walking right, -1 = walking left
        float fallX, fallY, fallVX, fallVY;
        float fallingInY, fallingInVY;
        /**
         * waitTimer pauses the enemy before its next action; hatchTimer counts the hatch;
         * deadTimer keeps a caught enemy's slot busy.
         */
        int deadTimer, hatchTimer, waitTimer;
        boolean jumping;
    }

    // -----------------------------------------------------------------------
    // Initialisation
    // -----------------------------------------------------------------------
    @Override
    void createShader() {
        // The swap-colours shader draws the textured cube faces and plainShader the flat-coloured
        // pads and characters; the game is started here so the board exists before the first
        // draw().
        shader      = Shader.getSwapColorsShader();
        plainShader = Shader.plainColorShader();
        startGame();
    }

    void startGame() {
        level = 1;
        lives = 5;
        initLevel();
    }

    void initLevel() {
        // A fresh array zeroes every cube, and the enemies array is rebuilt too, so anything still
        // hopping from the last level is discarded. lives and graceTimer carry over.
        cubeStep = new int[ROWS][ROWS];
        qRow = qCol = qFromRow = qFromCol = 0;
        qJumping = qFallingOff = qRidingDisc = qDead = false;
        pendingDiscIdx = -1;
        qFacing = 1;

        enemies = new Enemy[MAX_ENEMIES];
        for (int i = 0; i < MAX_ENEMIES; i++) enemies[i] = new Enemy();
        enemyTimer = 180;  // delay before first enemy spawn
        frameCount = 0;

        gameState = GS_PLAYING;
        levelCompleteTimer = 0;
        // −1 disables these timers on levels without face walkers; otherwise Wrong-Way is due
        // after 60 frames and Ugg after 120.
        wrongwayTimer = useWrongwayUgg() ? 60 : -1;
        uggTimer      = useWrongwayUgg() ? 120 : -1;
        // Set on every level, but updateEnemiesAndCollision only counts it down from level 4 on.
        slickSamTimer = 1500;  // initial delay before Slick/Sam

        buildDiscs();
        // On a one-step level the top cube is already complete once this runs.
        stepOnCube(0, 0);  // colour the start cube
    }

    void buildDiscs() {
        // Levels 1–2 get pads beside rows 2 and 4 (four pads), later levels beside rows 1, 3 and 5
        // (six). Each row adds its left pad and then its right pad, which gives the even/odd
        // layout.
        int[] rows = (level <= 2) ? new int[]{2, 4} : new int[]{1, 3, 5};
        discCount = rows.length * 2;
        discRow    = new int[discCount];
        discLeft   = new boolean[discCount];
        discActive = new boolean[discCount];
        int idx = 0;
        for (int r : rows) {
            discRow[idx] = r; discLeft[idx] = true;  discActive[idx] = true; idx++;
            discRow[idx] = r; discLeft[idx] = false; discActive[idx] = true; idx++;
        }
    }

    // -----------------------------------------------------------------------
    // Level maths
    // -----------------------------------------------------------------------
    float cubeX(int row, int col) {
        // Each row shifts half a cube left, which centres the triangle: in row 6, col 0 is at
        // −0.84 and col 6 at +0.84, and (2,1) sits at 0. Any ints are accepted, which the off-edge
        // and pad code rely on.
        return (col - row * 0.5f) * TW;
    }

    // Centre of the top face of cube (row, col)
    float cubeY(int row, int col) {
        // col is unused, so all cubes in a row share one height.
        return topY - row * RS;
    }

    int levelSteps() {
        // Levels run in blocks of four under four rules that repeat every 16 levels: 1–4 need one
        // step, 5–8 two steps, 9–12 one step and reversing, 13–16 two steps and reversing, and 17
        // starts over.
        int cycle = ((level - 1) / 4) % 4;
        return (cycle == 1 || cycle == 3) ? 2 : 1;
    }

    boolean levelReversing() {
        int cycle = ((level - 1) / 4) % 4;
        return cycle == 2 || cycle == 3;
    }

    boolean isLevelComplete() {
        // Scans the 28 used cubes; one top below levelSteps() keeps the level running.
        int steps = levelSteps();
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c <= r; c++)
                if (cubeStep[r][c] < steps) return false;
        return true;
    }

    /**
     * There are six themes, so level 7 reuses level 1's colours.
     */
    int themeIdx() { return (level - 1) % THEMES.length; }

    // Step once onto cube (row, col); on reversing levels a finished cube resets
    void stepOnCube(int row, int col) {
        if (!validCube(row, col)) return;
        int steps = levelSteps();
        // A cube below the target advances one step. At the target, a reversing level knocks it
        // back to 0 (on level 9 a finished cube goes 1 → 0), while other levels leave it alone.
        if (cubeStep[row][col] < steps)
            cubeStep[row][col]++;
        else if (levelReversing())
            cubeStep[row][col] = 0;
    }

    void deactivateCube(int row, int col) {
        if (!validCube(row, col)) return;
        // Turns a cube back one step, stopping at 0; ET_SLICK and ET_SAM use this when they land.
        if (cubeStep[row][col] > 0) cubeStep[row][col]--;
    }

    // Returns disc index if (dr=-1, dc) hits an active disc, else -1
    int checkDiscJump(int dr, int dc) {
        // Only upward hops can reach a pad, and only from the edge of the pad's own row: a left
        // pad needs an up-left hop from column 0, a right pad an up-right hop from column == row.
        // At (2,0), hopping (−1,−1) targets (1,−1) off the pyramid and returns row 2's left pad if
        // it is still active.
        if (dr != -1) return -1;
        for (int i = 0; i < discCount; i++) {
            if (!discActive[i] || discRow[i] != qRow) continue;
            if (discLeft[i] && dc == -1 && qCol == 0)    return i;
            if (!discLeft[i] && dc == 0 && qCol == qRow) return i;
        }
        return -1;
    }

    // Screen position of disc pad top-surface centre
    float discScreenX(int idx) {
        // The pad sits where that off-edge hop would land, one row up and one column outside: row
        // 2's left pad is at cubeX(1,−1) = −0.42 and its right pad at cubeX(1,2) = 0.42.
        return discLeft[idx] ? cubeX(discRow[idx] - 1, -1)
                             : cubeX(discRow[idx] - 1, discRow[idx]);
    }
    float discScreenY(int idx) {
        // cubeY ignores its column, so this is simply the height of the row above the pad's row.
        return cubeY(discRow[idx]-1, discRow[idx]-1);
    }

    boolean validCube(int row, int col) {
        return row >= 0 && row < ROWS && col >= 0 && col <= row;
    }

    // -----------------------------------------------------------------------
    // Enemy helpers
    // -----------------------------------------------------------------------

    // Wrong-Way and Ugg appear on odd levels from level 3 on.
    boolean useWrongwayUgg() {
        // The same test also makes spawnEnemy drop its red balls on these levels.
        return (level >= 3) && (level % 2 == 1);
    }

    void spawnEnemy() {
        // A ball that will hatch is chosen only while no ET_COILY or ET_BALL_COILY is alive and
        // random() % 3 is 0. Otherwise it is a red ball, which is dropped on Wrong-Way/Ugg levels,
        // so on those levels this method only adds ET_BALL_COILY.
        boolean hasCoily = hasEnemyOfType(ET_COILY) || hasEnemyOfType(ET_BALL_COILY);
        int type = (!hasCoily && StandardEffect.random() % 3 == 0)
                   ? ET_BALL_COILY : ET_BALL_RED;
        if (type == ET_BALL_RED && useWrongwayUgg()) return;

        Enemy e = freeSlot();
        if (e == null) return;
        e.active = true; e.dead = false; e.fallingOff = false; e.hatching = false;
        e.row = 0; e.col = 0; e.fromRow = 0; e.fromCol = 0; e.jumping = false;
        e.waitTimer = 12;  // short pause before first hop
        e.jumpTotal = 26;
        e.facing = 1;
        // It appears 0.55 above the top cube and falls with 0.022 of gravity per frame. After n
        // frames it has dropped 0.022·n(n+1)/2, which first passes 0.55 at n = 7; updateEnemy then
        // snaps it onto the top cube.
        e.fallingIn = true;
        e.fallingInY = topY + 0.55f;
        e.fallingInVY = 0;
        e.type = type;
    }

    void spawnSideFaceEnemy(int type) {
        Enemy e = freeSlot();
        if (e == null) return;
        // Both start on the bottom row: Wrong-Way at column 0 on the left side faces heading
        // right, Ugg at column 6 on the right side faces heading left.
        int startCol = (type == ET_WRONGWAY) ? 0 : ROWS - 1;
        e.active = true; e.dead = false; e.fallingOff = false; e.hatching = false;
        e.type = type;
        e.leftFace = (type == ET_WRONGWAY);
        e.row = e.fromRow = ROWS - 1; e.col = e.fromCol = startCol;
        e.toRow  = e.row; e.toCol = e.col;
        e.jumping = false; e.jumpProgress = 0; e.jumpTotal = 28;
        e.facing = (type == ET_WRONGWAY) ? 1 : -1;
        e.waitTimer = 15;
        e.fallingIn = false;
    }

    void spawnSlickSam() {
        Enemy e = freeSlot();
        if (e == null) return;
        e.active = true; e.dead = false; e.fallingOff = false; e.hatching = false;
        // Chooses ET_SLICK or ET_SAM by the parity of random(). It falls in like a ball but has no
        // pause after landing.
        e.type = (StandardEffect.random() % 2 == 0) ? ET_SLICK : ET_SAM;
        e.row = 0; e.col = 0; e.fromRow = 0; e.fromCol = 0; e.jumping = false;
        e.waitTimer = 0;
        e.jumpTotal = 24;
        e.facing = 1;
        e.fallingIn = true;
        e.fallingInY = topY + 0.55f;
        e.fallingInVY = 0;
    }

    /**
     * Returns the first inactive slot. A caught enemy stays active, with dead set, until its
     * deadTimer runs out, so it still holds its slot.
     */
    Enemy freeSlot() {
        for (int i = 0; i < MAX_ENEMIES; i++)
            if (!enemies[i].active) return enemies[i];
        return null;
    }

    /**
     * Dead enemies are ignored, so a caught or dying one does not block a new spawn of its type.
     */
    boolean hasEnemyOfType(int type) {
        for (int i = 0; i < MAX_ENEMIES; i++)
            if (enemies[i].active && !enemies[i].dead && enemies[i].type == type)
                return true;
        return false;
    }

    // Start an enemy falling off the pyramid from its current cube
    void beginEnemyFallOff(Enemy e, int dx) {
        // Starts the fall from the resting point, on the side face for walkers; dx 0 gives a
        // straight drop that begins 0.012 per frame downward.
        e.fallingOff = true;
        e.fallX = isFaceWalker(e) ? faceCenterX(e.row, e.col, e.leftFace) : cubeX(e.row, e.col);
        e.fallY = isFaceWalker(e) ? faceCenterY(e.row, e.col) : cubeY(e.row, e.col);
        e.fallVX = dx * TW * 0.05f;
        e.fallVY = -0.012f;
    }

    /**
     * Always starts a hop. An off-pyramid target keeps its coordinates in toRow/toCol, which
     * cubeX/cubeY still place, and its landing point is also copied into fallX/fallY for the fall
     * that onEnemyLand starts.
     */
    void enemyJumpTo(Enemy e, int toRow, int toCol) {
        e.fromRow = e.row; e.fromCol = e.col;
        e.toRow   = toRow;  e.toCol  = toCol;
        if (!validCube(toRow, toCol)) {
            e.fallX = isFaceWalker(e) ? faceCenterX(toRow, toCol, e.leftFace) : cubeX(toRow, toCol);
            e.fallY = isFaceWalker(e) ? faceCenterY(toRow, toCol) : cubeY(toRow, toCol);
        }
        e.jumping = true;
        e.jumpProgress = 0;
    }

    void pickFaceWalkerMove(Enemy e, int[][] moves) {
        // Chooses evenly among the candidates that stay on the pyramid, using random() % count. If
        // none does, it hops toward the first candidate's face position with toRow −1, so
        // onEnemyLand turns the landing into a fall. Wrong-Way at (6,6) has only (6,7) and (5,6),
        // both invalid, so it leaves via (6,7).
        int[][] valid = new int[moves.length][];
        int validCount = 0;
        for (int[] move : moves) {
            if (validCube(move[0], move[1])) valid[validCount++] = move;
        }
        if (validCount > 0) {
            int[] move = valid[StandardEffect.random() % validCount];
            enemyJumpTo(e, move[0], move[1]);
            return;
        }

        e.fromRow = e.row; e.fromCol = e.col;
        e.toRow = -1; e.toCol = -1;
        e.fallX = faceCenterX(moves[0][0], moves[0][1], e.leftFace);
        e.fallY = faceCenterY(moves[0][0], moves[0][1]);
        e.jumping = true;
        e.jumpProgress = 0;
    }

    // Centre of the left or right side face of cube (row, col)
    float faceCenterX(int row, int col, boolean leftFace) {
        // A quarter of a cube width left or right of the top-face centre.
        return cubeX(row, col) + (leftFace ? -TW * 0.25f : TW * 0.25f);
    }
    float faceCenterY(int row, int col) {
        // Lies below the top-face centre by a quarter of the top height plus half the side depth:
        // 0.246/4 + 0.23/2 ≈ 0.177.
        return cubeY(row, col) - TH / 4.0f - TD / 2.0f;
    }

    // -----------------------------------------------------------------------
    // Autoplay — basic heuristic AI when not in fullscreen
    // -----------------------------------------------------------------------
    void autoplay() {
        // Moves are picked only while the player is idle, the same condition under which tryMove
        // would accept one.
        if (qDead || qJumping || qFallingOff || qRidingDisc) return;

        // Prefer moves toward uncoloured cubes and away from enemies
        int[][] moves = {{-1,-1},{-1,0},{1,0},{1,1}};
        // Only a hatched ET_COILY counts here; a ball that has not hatched yet does not make pads
        // attractive.
        boolean hasCoily = hasEnemyOfType(ET_COILY);
        int bestDir = -1;
        float bestScore = Float.NEGATIVE_INFINITY;
        // Direction index of the first hop on a shortest route to an unfinished cube, or −1 when
        // every cube is done.
        int targetDir = nearestUnsteppedDir();

        for (int i = 0; i < 4; i++) {
            int dr = moves[i][0], dc = moves[i][1];
            int nr = qRow + dr, nc = qCol + dc;
            boolean hasDisc = (checkDiscJump(dr, dc) >= 0);
            boolean onCube = validCube(nr, nc);
            // A hop off the pyramid is only scored when a pad catches it, so autoplay does not
            // jump to its death off an edge.
            if (!hasDisc && !onCube) continue;
            float s;
            // A pad scores 8 while Coily is hatched, more than a cube can reach (at most 2 + 1.5 +
            // 0.4 + 0.3 = 4.2); otherwise it scores −3.
            if (hasDisc) {
                // Prefer riding an elevator when Coily is chasing, avoid it otherwise
                s = hasCoily ? 8.0f : -3.0f;
            } else {
                // An unfinished cube earns 2, and the first step toward the nearest unfinished
                // cube earns 1.5 more.
                s = (cubeStep[nr][nc] < levelSteps()) ? 2.0f : 0.0f;
                if (i == targetDir) s += 1.5f;
                // Penalise cubes an enemy is standing on or jumping to
                for (int e = 0; e < MAX_ENEMIES; e++) {
                    if (!enemies[e].active || enemies[e].dead ||
                        enemies[e].fallingOff || enemies[e].fallingIn)
                        continue;
                    int et = enemies[e].type;
                    if (et == ET_SLICK || et == ET_SAM) continue; // slick/sam never touch Q*bert
                    // A resting enemy on the cube costs 10 and one hopping onto it costs 8, so an
                    // arriving enemy can still be outscored when every other choice is worse.
                    boolean stillThere = !enemies[e].jumping &&
                        enemies[e].row == nr && enemies[e].col == nc;
                    boolean arriving  = enemies[e].jumping &&
                        enemies[e].toRow == nr && enemies[e].toCol == nc;
                    if (stillThere) s -= 10.0f;   // occupied — heavy penalty
                    if (arriving)   s -= 8.0f;    // moving in — penalty but allow escape
                }
                // Penalise cubes near enemies
                float nx = cubeX(nr, nc), ny = cubeY(nr, nc);
                // Each live enemy within 2.5 cube widths (0.7) of the candidate costs up to 2.1,
                // falling off linearly: one 0.3 away costs (0.7 − 0.3)·3 = 1.2. Animated positions
                // are used, so a hopping enemy counts where it is drawn.
                for (int e = 0; e < MAX_ENEMIES; e++) {
                    if (!enemies[e].active || enemies[e].dead ||
                        enemies[e].fallingOff || enemies[e].fallingIn) continue;
                    int et = enemies[e].type;
                    if (et == ET_SLICK || et == ET_SAM) continue; // slick/sam never touch Q*bert
                    float dx = nx - enemyX(enemies[e]), dy = ny - enemyY(enemies[e]);
                    float dist = (float)Math.sqrt(dx*dx + dy*dy);
                    if (dist < TW * 2.5f)
                        s -= (TW*2.5f - dist) * 3.0f;
                }
                if (dr > 0) s += 0.4f;  // slight downward bias
            }
            // A random jitter of up to 0.3 breaks ties and keeps the walk from repeating the same
            // path.
            s += StandardEffect.randomFloat() * 0.3f;
            if (s > bestScore) { bestScore = s; bestDir = i; }
        }
        if (bestDir >= 0) tryMove(moves[bestDir][0], moves[bestDir][1]);
    }

    // BFS from Q*bert to the nearest uncoloured cube; returns index into moves[] (-1 if none)
    int nearestUnsteppedDir() {
        // Breadth-first search over cube hops. Every queued cube carries the index of the first
        // hop that led to it, so the first unfinished cube taken from the queue is nearest in hops
        // and its first hop is returned. vis queues each cube at most once, so 49 slots cover the
        // 28 cubes. The player's own cube and the pads are not considered.
        int[][] moves = {{-1,-1},{-1,0},{1,0},{1,1}};
        int steps = levelSteps();
        int[] queueRow = new int[ROWS*ROWS], queueCol = new int[ROWS*ROWS], queueDir = new int[ROWS*ROWS];
        boolean[][] vis = new boolean[ROWS][ROWS];
        int head = 0, tail = 0;
        vis[qRow][qCol] = true;
        for (int i = 0; i < 4; i++) {
            int nr = qRow + moves[i][0], nc = qCol + moves[i][1];
            if (validCube(nr, nc) && !vis[nr][nc]) {
                vis[nr][nc] = true;
                queueRow[tail] = nr; queueCol[tail] = nc; queueDir[tail] = i; tail++;
            }
        }
        while (head < tail) {
            int r = queueRow[head], c = queueCol[head], d = queueDir[head++];
            if (cubeStep[r][c] < steps) return d;
            for (int i = 0; i < 4; i++) {
                int nr = r + moves[i][0], nc = c + moves[i][1];
                if (validCube(nr, nc) && !vis[nr][nc]) {
                    vis[nr][nc] = true;
                    queueRow[tail] = nr; queueCol[tail] = nc; queueDir[tail] = d; tail++;
                }
            }
        }
        return -1; // all cubes stepped
    }

    void killQbert() {
        // The guard means a death costs exactly one life even if several checks report it in the
        // same frame.
        if (qDead) return;
        qDeadX         = qbertX();
        qDeadY         = qbertY();
        // Read before qFallingOff is cleared below, otherwise a fall death could not be told
        // apart.
        qDiedFromFall  = qFallingOff;
        qDead          = true;
        qDeadTimer     = 75;
        qJumping       = false;
        qFallingOff    = false;
        qRidingDisc    = false;
        pendingDiscIdx = -1;
        lives--;
        // The last life gets a longer pause before update() restarts the game.
        if (lives <= 0) qDeadTimer = 90;   // pause before game-over restart
    }

    // -----------------------------------------------------------------------
    // Q*bert screen position
    // -----------------------------------------------------------------------
    float qbertX() {
        // Checks run in priority order: dead, falling, riding, resting, then hopping.
        if (qDead)        return qDeadX;
        if (qFallingOff)  return qFallX;
        if (qRidingDisc)  return qDiscRideX();
        if (!qJumping)    return cubeX(qRow, qCol);
        float t = (float)qJumpProgress / JUMP_FRAMES;
        float fx = cubeX(qFromRow, qFromCol);
        // t = qJumpProgress/22. Both pad (−99) and off-edge (−1) targets are negative, so both
        // head for qFallX.
        float tx = (qToRow == -99 || qToRow < 0) ? qFallX : cubeX(qToRow, qToCol);
        return fx + (tx - fx) * t;
    }

    float qbertY() {
        if (qDead)        return qDeadY;
        if (qFallingOff)  return qFallY;
        if (qRidingDisc)  return qDiscRideY();
        if (!qJumping)    return cubeY(qRow, qCol);
        float t = (float)qJumpProgress / JUMP_FRAMES;
        float fy = cubeY(qFromRow, qFromCol);
        float ty = (qToRow == -99 || qToRow < 0) ? qFallY : cubeY(qToRow, qToCol);
        // The arc sin(t·π)·0.30 is 0 at both ends, so the hop starts and lands exactly on its
        // endpoints and peaks 0.30 above the straight line at t = 0.5.
        return fy + (ty - fy) * t + (float)Math.sin(t * Math.PI) * ARC_HEIGHT;
    }

    float qDiscRideX() {
        // cubeX(0,0) is 0, so the glide and the drop both end at x = 0. Halfway through the glide
        // (frame 60) a ride from a left pad at −0.42 puts the player at −0.21.
        float topX = cubeX(0, 0);
        if (qDiscProgress < DISC_WAIT) return qDiscStartX;
        else if (qDiscProgress < DISC_WAIT+DISC_FLOAT) {
            float t = (qDiscProgress-DISC_WAIT)/(float)DISC_FLOAT;
            return qDiscStartX + (0 - qDiscStartX) * t;
        } else if (qDiscProgress < DISC_WAIT+DISC_FLOAT+DISC_TOP) return 0;
        else {
            float t = (qDiscProgress-DISC_WAIT-DISC_FLOAT-DISC_TOP)/(float)DISC_DROP;
            return 0 + (topX-0)*t;
        }
    }
    float qDiscRideY() {
        // He hovers 0.3177 above the top cube, then drops onto it over DISC_DROP frames.
        float liftY    = topY + 0.3177f;
        float landY    = cubeY(0, 0);
        if (qDiscProgress < DISC_WAIT) return qDiscStartY;
        else if (qDiscProgress < DISC_WAIT+DISC_FLOAT) {
            float t = (qDiscProgress-DISC_WAIT)/(float)DISC_FLOAT;
            return qDiscStartY + (liftY - qDiscStartY) * t;
        } else if (qDiscProgress < DISC_WAIT+DISC_FLOAT+DISC_TOP) return liftY;
        else {
            float t = (qDiscProgress-DISC_WAIT-DISC_FLOAT-DISC_TOP)/(float)DISC_DROP;
            return liftY + (landY-liftY)*t;
        }
    }

    // -----------------------------------------------------------------------
    // Enemy screen position
    // -----------------------------------------------------------------------
    float enemyX(Enemy e) {
        // A falling-in enemy is held over the top cube's x, while its height comes from fallingInY
        // in enemyY.
        if (e.fallingOff) return e.fallX;
        if (e.fallingIn)  return cubeX(0,0);
        boolean faceWalker = isFaceWalker(e);
        if (!e.jumping) return faceWalker ? faceCenterX(e.row, e.col, e.leftFace) : cubeX(e.row, e.col);
        float t = (float)e.jumpProgress / e.jumpTotal;
        float fx = faceWalker ? faceCenterX(e.fromRow, e.fromCol, e.leftFace) : cubeX(e.fromRow, e.fromCol);
        // A negative toRow marks an off-edge hop, whose landing point was stored in fallX.
        float tx = (e.toRow < 0) ? e.fallX : (faceWalker ? faceCenterX(e.toRow, e.toCol, e.leftFace) : cubeX(e.toRow, e.toCol));
        return fx + (tx - fx) * t;
    }

    float enemyY(Enemy e) {
        if (e.fallingOff) return e.fallY;
        if (e.fallingIn)  return e.fallingInY;
        boolean faceWalker = isFaceWalker(e);
        // Face walkers use the flatter FACE_ARC, and cube hoppers a 0.24 arc, matching the slopes
        // onEnemyLand uses for their falls.
        float hopArc = faceWalker ? FACE_ARC : 0.24000001f;
        if (!e.jumping) return faceWalker ? faceCenterY(e.row, e.col) : cubeY(e.row, e.col);
        float t = (float)e.jumpProgress / e.jumpTotal;
        float fy = faceWalker ? faceCenterY(e.fromRow, e.fromCol) : cubeY(e.fromRow, e.fromCol);
        float ty = (e.toRow < 0) ? e.fallY
                 : (faceWalker ? faceCenterY(e.toRow, e.toCol) : cubeY(e.toRow, e.toCol));
        return fy + (ty - fy) * t + (float)Math.sin(t * Math.PI) * hopArc;
    }

    boolean isFaceWalker(Enemy e) {
        return e.type == ET_WRONGWAY || e.type == ET_UGG;
    }

    // -----------------------------------------------------------------------
    // Q*bert input / movement
    // -----------------------------------------------------------------------
    @Override
    void tapAtPoint(CGPoint p) {
        // Picks the hop whose screen direction has the largest dot product with the tap's offset
        // from the player. Each vector is half a cube across and one row step vertically, which
        // matches the hop's real displacement; (1,0), for example, moves cubeX by −TW/2. A tap
        // straight above scores up-left and up-right equally, and the strict > keeps up-left.
        float qx = qbertX(), qy = qbertY();
        float dx = p.x - qx, dy = p.y - qy;
        // Four diagonal directions: UL, UR, DL, DR
        float[] dirX = {-TW/2, TW/2, -TW/2, TW/2 };
        float[] dirY = {  RS,  RS, -RS, -RS };
        int[][]  mv  = {{-1,-1},{-1,0},{1,0},{1,1}};
        float bestDot = Float.NEGATIVE_INFINITY;
        int best = 0;
        for (int i = 0; i < 4; i++) {
            float dot = dirX[i]*dx + dirY[i]*dy;
            if (dot > bestDot) { bestDot = dot; best = i; }
        }
        tryMove(mv[best][0], mv[best][1]);
    }

    void tryMove(int dr, int dc) {
        // Input is ignored while a hop, fall, ride or death is in progress.
        if (qDead || qJumping || qFallingOff || qRidingDisc) return;
        int newRow = qRow + dr, newCol = qCol + dc;
        qFacing   = (dc > 0 || (dc == 0 && dr > 0)) ? 1 : -1;
        qFromRow  = qRow; qFromCol = qCol;
        qToRow    = newRow; qToCol = newCol;
        // The hop is started first and then refined below, so an off-pyramid target still animates
        // a full arc.
        qJumping  = true; qJumpProgress = 0;

        // The pad test comes before the validity test because a pad hop's target is always off the
        // pyramid.
        int disc = checkDiscJump(dr, dc);
        if (disc >= 0) {
            // Jumping onto a disc: arc to the disc pad
            pendingDiscIdx  = disc;
            qDiscJumpDr     = dr;
            qDiscJumpDc     = dc;
            qToRow          = -99; qToCol = -99; // force arc-to-disc-landing in qbertY()
            qFallX          = discScreenX(disc);
            qFallY          = discScreenY(disc);
        } else if (!validCube(newRow, newCol)) {
            // An off-edge hop takes its landing spot from cubeX/cubeY of the invalid cube;
            // update() turns that landing into a fall.
            qToRow = -1; qFallX = cubeX(newRow, newCol); qFallY = cubeY(newRow, newCol);
        }
    }

    // -----------------------------------------------------------------------
    // Update
    // -----------------------------------------------------------------------
    void update() {
        // Advances one frame of play. Early returns keep the phases apart: during the
        // level-complete and death pauses nothing else moves, enemies included.
        if (gameState == GS_LEVEL_COMPLETE) {
            levelCompleteTimer--;
            // initLevel() keeps lives, so the count carries into the next level.
            if (levelCompleteTimer <= 0) { level++; initLevel(); }
            return;
        }

        if (qDead) {
            qDeadTimer--;
            if (qDeadTimer <= 0) {
                // Out of lives: startGame() restarts from level 1 with 5 lives.
                if (lives <= 0) { startGame(); return; }
                // Every enemy is removed, and the player respawns on qFromRow/qFromCol, where his
                // last hop began; after an off-edge fall that is the edge cube he left. Cube
                // progress and used pads stay as they were.
                for (int i = 0; i < MAX_ENEMIES; i++) enemies[i].active = false;
                qDiedFromFall  = false;
                qRidingDisc    = false; qFallingOff = false; qJumping = false;
                qDead          = false;
                qRow           = qFromRow; qCol = qFromCol;
                pendingDiscIdx = -1;
                wrongwayTimer  = useWrongwayUgg() ? 60  : -1;
                uggTimer       = useWrongwayUgg() ? 120 : -1;
                // A Slick or Sam cleared from the pyramid re-arms the timer, as when one leaves.
                if (slickSamTimer < 0) slickSamTimer = 1500;
            }
            return;
        }

        frameCount++;
        // autoplay runs before the phase updates, so a hop it starts already advances in this same
        // frame.
        if (!fullScreen) autoplay();

        // --- Disc riding ---
        if (qRidingDisc) {
            qDiscProgress++;
            // At the end of the ride he lands on the top cube; any hatched ET_COILY is removed,
            // and the top cube's step can finish the level.
            if (qDiscProgress >= DISC_TOTAL) {
                qRidingDisc = false;
                qRow = 0; qCol = 0;
                // Coily is removed when Q*bert lands from a disc
                for (int i = 0; i < MAX_ENEMIES; i++) {
                    if (enemies[i].active && enemies[i].type == ET_COILY)
                        enemies[i].active = false;
                }
                stepOnCube(0, 0);
                if (gameState == GS_PLAYING && isLevelComplete()) {
                    gameState = GS_LEVEL_COMPLETE;
                    levelCompleteTimer = 150;
                }
            }
        }

        // --- Falling off ---
        if (qFallingOff) {
            // Gravity of 0.018 per frame; the death is recorded once he drops 0.4 below the
            // visible bottom.
            qFallVY -= 0.018f;
            qFallX  += qFallVX;
            qFallY  += qFallVY;
            if (qFallY < -maxY - 0.4f) killQbert();
            // Enemies keep moving during the fall, and updateEnemiesAndCollision skips its
            // collision test while he is falling.
            updateEnemiesAndCollision();
            return;
        }

        // --- Jumping ---
        if (qJumping) {
            qJumpProgress++;
            if (qJumpProgress >= JUMP_FRAMES) {
                qJumping = false;
                // The order of branches matters: a pad hop also has a negative qToRow, so it must
                // be handled before the off-edge case.
                if (pendingDiscIdx >= 0) {
                    // Reached elevator: disappear, start riding
                    int di = pendingDiscIdx; pendingDiscIdx = -1;
                    // The pad is used up here, so drawDiscPad and checkDiscJump stop offering it.
                    discActive[di] = false;
                    qRidingDisc = true; qDiscProgress = 0;
                    qDiscStartX = discScreenX(di); qDiscStartY = discScreenY(di);
                } else if (qToRow >= 0) {
                    qRow = qToRow; qCol = qToCol;
                    stepOnCube(qRow, qCol);
                    // Landing cube: a resting enemy kills Q*bert, Slick/Sam get caught
                    for (int i = 0; i < MAX_ENEMIES; i++) {
                        Enemy e = enemies[i];
                        if (!e.active || e.dead || e.fallingOff || e.fallingIn) continue;
                        // Other enemies kill only while resting, matched by enemyOverlapsQbert's
                        // cube mapping; hopping ones are left to the distance test.
                        if (e.type != ET_SLICK && e.type != ET_SAM) {
                            if (!e.jumping && enemyOverlapsQbert(e)) {
                                killQbert(); break;
                            }
                        } else {
                            // ET_SLICK/ET_SAM are caught whether they stand on the cube or are
                            // hopping onto it; being caught takes 30 frames and re-arms their
                            // 1500-frame timer.
                            boolean stand = (e.row == qRow && e.col == qCol);
                            boolean arriving = (e.jumping && e.toRow == qRow && e.toCol == qCol);
                            if (stand || arriving) {
                                e.dead = true; e.deadTimer = 30;
                                slickSamTimer = 1500;
                            }
                        }
                    }
                    // Completion is only checked when the landing did not kill him.
                    if (!qDead && gameState == GS_PLAYING && isLevelComplete()) {
                        gameState = GS_LEVEL_COMPLETE;
                        levelCompleteTimer = 150;
                    }
                } else {
                    qFallingOff = true;
                    // The hop continues as a fall at matching velocity: the straight-line part per
                    // frame plus the arc's slope at t = 1, −0.30·π/22 ≈ −0.043. Off the bottom row
                    // (fallY − fy)/22 = −0.353/22 ≈ −0.016, so the fall starts at about −0.059 per
                    // frame.
                    float fx = cubeX(qFromRow, qFromCol), fy = cubeY(qFromRow, qFromCol);
                    qFallVX = (qFallX - fx) / JUMP_FRAMES;
                    qFallVY = (qFallY - fy) / JUMP_FRAMES - ARC_HEIGHT * (float)Math.PI / JUMP_FRAMES;
                }
            }
        }

        // Runs every playing frame that did not return early, including the frame a ride ends.
        updateEnemiesAndCollision();
    }

    void updateEnemiesAndCollision() {
        // Grace period after Coily death
        if (graceTimer > 0) graceTimer--;

        // --- Spawn enemies ---
        if (graceTimer == 0 && --enemyTimer <= 0) {
            // Because of the short-circuit &&, enemyTimer only counts down while graceTimer is 0.
            // The live cap is min(level,3)+2: 3 at level 1, 4 at level 2, 5 from level 3. The
            // timer resets even when the cap blocks the spawn.
            int active = countActiveEnemies();
            int maxActive = Math.min(level, 3) + 2;
            if (active < maxActive) spawnEnemy();
            // Next attempt in 240 − 20·level frames, never fewer than 90: 220 at level 1, and 90
            // from level 8.
            enemyTimer = Math.max(90, 240 - level * 20);
        }

        // Slick/Sam spawn (level 4+)
        if (level >= 4 && slickSamTimer > 0 && --slickSamTimer == 0) {
            spawnSlickSam();
            // While -1, no new Slick/Sam spawns until the current one despawns, is caught or is
            // cleared away; each re-arms 1500.
            slickSamTimer = -1;  // inactive until Slick/Sam is caught or leaves the pyramid
        }

        // Wrong-way / Ugg timers
        if (useWrongwayUgg()) {
            // Each timer fires once: it spawns its walker unless one is already alive, then sits
            // at −1 until a fall or a Coily clear-out re-arms it to 120.
            if (wrongwayTimer > 0 && --wrongwayTimer == 0) {
                if (!hasEnemyOfType(ET_WRONGWAY)) spawnSideFaceEnemy(ET_WRONGWAY);
                wrongwayTimer = -1;
            }
            if (uggTimer > 0 && --uggTimer == 0) {
                if (!hasEnemyOfType(ET_UGG)) spawnSideFaceEnemy(ET_UGG);
                uggTimer = -1;
            }
        }

        // --- Update enemies ---
        for (int i = 0; i < MAX_ENEMIES; i++)
            if (enemies[i].active) updateEnemy(enemies[i]);

        // --- Collision ---
        if (qDead || qFallingOff || qRidingDisc) return;
        // Compares animated positions, so meetings in mid-hop also count; the squared threshold
        // 0.0025401604 is a radius of about 0.0504. ET_SLICK/ET_SAM are skipped, and the first hit
        // kills him and ends the loop.
        float qx = qbertX(), qy = qbertY();
        for (int i = 0; i < MAX_ENEMIES; i++) {
            Enemy e = enemies[i];
            if (!e.active || e.dead || e.fallingIn || e.fallingOff) continue;
            // Slick/Sam never touch Q*bert
            if (e.type == ET_SLICK || e.type == ET_SAM) continue;
            // Use the animated positions
            float ex = enemyX(e), ey = enemyY(e);
            float dx = qx - ex, dy = qy - ey;
            if (dx*dx + dy*dy < 0.0025401604f) { killQbert(); return; }
        }
    }

    boolean enemyOverlapsQbert(Enemy e) {
        // Resting cube hoppers match on the same cube. A Wrong-Way at (r,c) on a left face matches
        // the player at (r+1,c), and an Ugg there matches (r+1,c+1), so a walker on the bottom row
        // would need a row-7 player.
        if (e.type == ET_WRONGWAY) return (qRow == e.row + 1 && qCol == e.col);
        if (e.type == ET_UGG)      return (qRow == e.row + 1 && qCol == e.col + 1);
        return (qRow == e.row && qCol == e.col);
    }

    int countActiveEnemies() {
        // Counts live enemies of every kind, face walkers and ET_SLICK/ET_SAM included, against
        // the spawn cap; caught ones still holding a slot are left out.
        int count = 0;
        for (int i = 0; i < MAX_ENEMIES; i++)
            if (enemies[i].active && !enemies[i].dead) count++;
        return count;
    }

    void updateEnemy(Enemy e) {
        // A caught enemy stays in its slot without being drawn until deadTimer runs out.
        if (e.dead) {
            e.deadTimer--;
            if (e.deadTimer <= 0) e.active = false;
            return;
        }

        if (e.fallingOff) {
            e.fallVY -= 0.018f;
            e.fallX  += e.fallVX;
            e.fallY  += e.fallVY;
            // Once below the screen the slot is freed. If it was ET_COILY, spawning pauses for 180
            // grace frames and every other live enemy is removed, with its spawn timer re-armed.
            if (e.fallY < -maxY - 0.4f) {
                e.active = false;
                if (e.type == ET_COILY) {
                    graceTimer = 180;
                    // Coily gone: clear all other enemies too
                    for (int i = 0; i < MAX_ENEMIES; i++) {
                        Enemy b = enemies[i];
                        if (b == e) continue;
                        if (b.active && !b.dead) {
                            b.active = false;
                            // Its timer runs again, as when it leaves the pyramid itself.
                            if (b.type == ET_WRONGWAY) wrongwayTimer = 120;
                            if (b.type == ET_UGG)      uggTimer      = 120;
                            if (b.type == ET_SLICK || b.type == ET_SAM) slickSamTimer = 1500;
                        }
                    }
                }
            }
            return;
        }

        // Same gravity drop as at spawn; once it reaches the top cube's height it is snapped there
        // and normal moves begin.
        if (e.fallingIn) {
            e.fallingInVY -= 0.022f;
            e.fallingInY  += e.fallingInVY;
            if (e.fallingInY <= cubeY(0, 0)) {
                e.fallingIn = false;
                e.fallingInY = cubeY(0, 0);
            }
            return;
        }

        // An ET_BALL_COILY that reached the bottom row sits here for 60 frames, then becomes
        // ET_COILY.
        if (e.hatching) {
            if (--e.hatchTimer <= 0) {
                e.hatching = false;
                e.type = ET_COILY;    // now a Coily, chases Q*bert
                e.waitTimer = 14;    // brief pause before first chase hop
            }
            return;
        }

        // A wait set just before enemyJumpTo runs while jumping is already true, so the enemy sits
        // at t = 0 on its source cube for that many frames before the hop animates.
        if (e.waitTimer > 0) { e.waitTimer--; return; }

        if (e.jumping) {
            e.jumpProgress++;
            // Only on the hop's last frame does row/col become the target, and onEnemyLand decides
            // what that landing means.
            if (e.jumpProgress >= e.jumpTotal) {
                e.jumping = false;
                e.row = e.toRow; e.col = e.toCol;
                onEnemyLand(e);
            }
            return;
        }

        // Pick next move.
        if (e.type == ET_BALL_RED || e.type == ET_BALL_COILY) {
            // Random downward hop
            boolean right = (StandardEffect.random() % 2 == 0);
            // A ball hops down-left (same column) or down-right (column + 1) at random.
            int nr = e.row + 1, nc = e.col + (right ? 1 : 0);
            // From the bottom row the target is row 7: red balls hop off it and fall, while
            // ET_BALL_COILY starts hatching instead.
            if (nr >= ROWS) {
                // Bottom row: the purple ball hatches into Coily, red balls jump off
                if (e.type == ET_BALL_COILY) {
                    e.hatching = true;
                    e.hatchTimer = 60;
                } else {
                    e.waitTimer = 10;
                    enemyJumpTo(e, nr, nc);
                }
                return;
            } else {
                e.waitTimer = 10;
                enemyJumpTo(e, nr, nc);
            }
        } else if (e.type == ET_SLICK || e.type == ET_SAM) {
            // Random downward hop
            boolean right = (StandardEffect.random() % 2 == 0);
            // No bottom-row check here: onEnemyLand despawns ET_SLICK/ET_SAM once a hop lands off
            // the pyramid.
            int nr = e.row + 1, nc = e.col + (right ? 1 : 0);
            e.waitTimer = 16;
            enemyJumpTo(e, nr, nc);   // leaving the pyramid is handled in onEnemyLand
        } else if (e.type == ET_COILY) {
            // Chase Q*bert: prefer cube closer to Q*bert by Manhattan distance.
            if (qRidingDisc && e.row == qRow && e.col == qCol) {
                // Q*bert left by disc from this cube: follow his jump off the edge
                int dr = qDiscJumpDr, dc = qDiscJumpDc;
                // During a ride qRow/qCol still name the pad's edge cube, so a Coily standing
                // there repeats the player's last hop off the edge. onEnemyLand turns that into a
                // fall, which then starts the Coily grace period.
                int toRow = e.row + dr, toCol = e.col + dc;
                e.fromRow = e.row; e.fromCol = e.col;
                e.toRow = -1; e.toCol = -1;
                e.fallX = cubeX(toRow, toCol); e.fallY = cubeY(toRow, toCol);
                e.jumping = true; e.jumpProgress = 0;
                e.waitTimer = 6;
                return;
            }
            // Chooses the neighbour nearest the player in row plus column difference, with ties
            // going to the earlier candidate. Coily at (3,1) chasing (5,3) scores (2,0) 6, (2,1)
            // 5, (4,1) 3 and (4,2) 2, so it hops to (4,2).
            int bestRow = -1, bestCol = -1, bestDist = Integer.MAX_VALUE;
            int[][] candidates = {{e.row-1,e.col-1},{e.row-1,e.col},{e.row+1,e.col},{e.row+1,e.col+1}};
            for (int[] c : candidates) {
                if (validCube(c[0], c[1])) {
                    int d = Math.abs(c[0]-qRow) + Math.abs(c[1]-qCol);
                    if (d < bestDist) { bestDist = d; bestRow = c[0]; bestCol = c[1]; }
                }
            }
            if (bestRow >= 0) {
                e.waitTimer = 14;   // pause, then hop
                enemyJumpTo(e, bestRow, bestCol);
            } else {
                beginEnemyFallOff(e, 0);                     // no valid cube — fall
            }
        } else if (e.type == ET_WRONGWAY) {
            // Walks along the left side faces
            int[][] moves = {{e.row, e.col + 1}, {e.row - 1, e.col}};
            // Wrong-Way moves right along its row or one row up in the same column; from (6,0)
            // that is (6,1) or (5,0).
            pickFaceWalkerMove(e, moves);
        } else if (e.type == ET_UGG) {
            // Walks along the right side faces
            int[][] moves = {{e.row - 1, e.col - 1}, {e.row, e.col - 1}};
            // Ugg mirrors this on the right faces: up-left to (r−1,c−1) or left to (r,c−1); from
            // (6,6) that is (5,5) or (6,5).
            pickFaceWalkerMove(e, moves);
        }
    }

    void onEnemyLand(Enemy e) {
        // A landing off the pyramid is marked either by toRow −1 from pickFaceWalkerMove or the
        // disc-follow hop, or by an invalid row/col such as a red ball's row 7.
        if (e.toRow < 0 || !validCube(e.row, e.col)) {
            if (e.type == ET_SLICK || e.type == ET_SAM) {
                // Slick/Sam never fall off — despawn when they'd leave the pyramid
                e.active = false;
                slickSamTimer = 1500;  // next one on a new timer
            } else {
                // Continue the jump's arc as a fall
                e.fallingOff = true;
                float fx = isFaceWalker(e) ? faceCenterX(e.fromRow, e.fromCol, e.leftFace)
                                           : cubeX(e.fromRow, e.fromCol);
                float fy = isFaceWalker(e) ? faceCenterY(e.fromRow, e.fromCol)
                                           : cubeY(e.fromRow, e.fromCol);
                float hopArc = isFaceWalker(e) ? FACE_ARC : 0.24000001f;
                // The fall continues the hop's arc, as the player's does: the per-frame
                // straight-line part plus the arc slope at the end, −hopArc·π/jumpTotal.
                e.fallVX = (e.fallX - fx) / e.jumpTotal;
                e.fallVY = (e.fallY - fy) / e.jumpTotal - hopArc * (float)Math.PI / e.jumpTotal;
                // respawn timers for the side-face walkers
                if (e.type == ET_WRONGWAY) wrongwayTimer = 120;
                if (e.type == ET_UGG)      uggTimer      = 120;
            }
            return;
        }

        if (e.type == ET_SLICK || e.type == ET_SAM) {
            // Landing on Q*bert's cube: Slick/Sam is caught.
            // Otherwise the cube is turned back one step.
            if (qRidingDisc || qJumping || qFallingOff || qDead) {
                // While the player is in the air, riding or dead, his qRow/qCol still name the
                // cube he left, so the cube is turned back and no catch is tested.
                deactivateCube(e.row, e.col);
                return;
            }
            // Landing on the player's own cube gets ET_SLICK/ET_SAM caught, and their timer is
            // re-armed.
            if (e.row == qRow && e.col == qCol) {
                e.dead = true; e.deadTimer = 30;
                slickSamTimer = 1500;  // next one on a new timer
            } else {
                deactivateCube(e.row, e.col);
            }
            return;
        }

        if (e.type == ET_WRONGWAY || e.type == ET_UGG) {
            // Face walkers rest 44 frames on each face, which is why they move more slowly than
            // the cube hoppers.
            e.waitTimer = 44;
        }

        // The other enemies kill a player standing still on the matching cube at the moment they
        // land.
        if (!qDead && !qJumping && !qFallingOff && !qRidingDisc &&
                enemyOverlapsQbert(e))
            killQbert();
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------
    // Letterbox: draw the pyramid in a fixed-aspect region so screen
    // coordinates are consistent across all aspect ratios.
    void applyLetterboxMvp(Shader sh) {
        // Shrinks the extents so that the visible area is at least 1 wide and 1.5 tall either side
        // of centre: maxX 1.5, maxY 1 gives scale 0.667, then 2.25 and 1.5. The pyramid spans x
        // ±0.98 and y ±1.297, so it fits. A second call in the same frame leaves the extents
        // unchanged, since one of them is already 1 or 1.5.
        float scale = Math.min(maxX, maxY*0.6666667f);
        maxX = maxX / scale;
        maxY = maxY / scale;
        loadMvpMatrix();
        // loadMvpMatrix runs on the rescaled extents, and the result goes to the given shader's
        // "matrix" uniform.
        GLES20.glUniformMatrix4fv(sh.uniformWithNameQuiet("matrix"), 1, false, mvpMatrix, 0);
    }

    @Override
    void draw() {
        // Pass 1: set up texture coords, then advance the game ─────────────────
        loadAttribs();
        // The letterboxing and topY are fixed before update(), so game logic (fall-off limits,
        // spawn heights) sees this frame's geometry.
        applyLetterboxMvp(shader);
        topY = 1.174f;
        selectTextureForShader(shader, -1, baseTcoords, 1.5f);
        update();

        // Pass 2: flat-colour items (plainShader) ──────────────────────────────
        loadAttribsForShader(plainShader);
        // The array for the colour attribute is disabled so the constant value set by setColor
        // applies to every vertex.
        colorAttrib = plainShader.attributeWithName("color");
        pfDisableVertexAttribArray(colorAttrib);
        applyLetterboxMvp(plainShader);

        // Discs: drawn BEFORE cubes so cube side faces render on top,
        // giving proper occlusion (pad recedes behind the front faces).
        for (int d = 0; d < discCount; d++) drawDiscPad(d);

        // A falling player is drawn before the cubes, so the pyramid covers him as he drops behind
        // it.
        if (qFallingOff) drawQbertChar(qFallX, qFallY);

        // Falling enemies are drawn at this stage for the same reason.
        for (int i = 0; i < MAX_ENEMIES; i++) {
            Enemy e = enemies[i];
            if (e.active && !e.dead && e.fallingOff)
                drawEnemyChar(e, e.fallX, e.fallY);
        }

        // Pass 3: cube faces on top of discs ──────────────────────────────
        loadAttribs();
        // The textured shader is bound again because the flat pass replaced it.
        applyLetterboxMvp(shader);
        selectTextureForShader(shader, -1, baseTcoords, 1.5f);
        // Back-to-front: row 6 first, row 0 last → rows 0/1 always on top
        for (int row = ROWS-1; row >= 0; row--)
            for (int col = 0; col <= row; col++)
                drawCube(row, col);

        // Pass 4: enemies + Q*bert on top of cube faces ────────────────────
        loadAttribsForShader(plainShader);
        // The flat shader is bound again for the characters, which go over the cubes.
        colorAttrib = plainShader.attributeWithName("color");
        pfDisableVertexAttribArray(colorAttrib);
        applyLetterboxMvp(plainShader);

        // Enemies drawn above cubes
        for (int i = 0; i < MAX_ENEMIES; i++) {
            Enemy e = enemies[i];
            // Falling enemies were drawn earlier behind the cubes, so this pass skips them; caught
            // ones are not drawn at all.
            if (e.active && !e.dead && !e.fallingOff)
                drawEnemyChar(e, enemyX(e), enemyY(e));
        }

        // After a collision death the player blinks, hidden in alternate 6-frame spans of
        // qDeadTimer; after a fall he stays hidden for the whole pause.
        boolean qVisible = !qDead || (!qDiedFromFall && (qDeadTimer / 6) % 2 == 0);
        if (qVisible && !qFallingOff) {
            float qx = qbertX(), qy = qbertY();
            // The pad is drawn under him until the drop phase begins at frame 125, so he lands on
            // the top cube without it.
            if (qRidingDisc && qDiscProgress < DISC_WAIT+DISC_FLOAT+DISC_TOP)
                drawRidingDisc(qx, qy);
            drawQbertChar(qx, qy);
        }

    }

    // Convert a (u,v) in the unit square to texture coords by interpolating baseTcoords corners.
    float camU(float u, float v) {
        // Bilinear blend of the four corners: baseTcoords pairs 0–1 are (0,0), 2–3 are (1,0), 4–5
        // are (0,1) and 6–7 are (1,1); u = v = 0.5 averages all four.
        return (1-u)*(1-v)*baseTcoords[0] + u*(1-v)*baseTcoords[2]
             + (1-u)*v*baseTcoords[4]    + u*v*baseTcoords[6];
    }
    float camV(float u, float v) {
        return (1-u)*(1-v)*baseTcoords[1] + u*(1-v)*baseTcoords[3]
             + (1-u)*v*baseTcoords[5]    + u*v*baseTcoords[7];
    }

    void setColor(float r, float g, float b) {
        // Sets a constant colour for the following draws of the flat shader.
        GLES20.glVertexAttrib3f(colorAttrib, r, g, b);
    }

    // Per-face colour matrix (used in drawCube)
    void setColorMatrix(float r, float g, float b) {
        // Sends a diagonal matrix scaling red, green and blue by r, g and b to the swap-colours
        // shader's colorMatrix uniform.
        GLES20.glUniformMatrix4fv(shader.uniformWithNameQuiet("colorMatrix"), 1, false,
            new float[]{r,0,0,0, 0,g,0,0, 0,0,b,0, 0,0,0,1}, 0);
    }

    // Flat diamond as a triangle fan
    void drawDiamond(float cx, float cy, float hw, float hh) {
        // Fan from the centre through top, left, bottom and right, repeating the top point to
        // close the last triangle.
        loadPositionAndTcoord(new float[]{cx, cy, cx, cy+hh, cx-hw, cy, cx, cy-hh, cx+hw, cy, cx, cy+hh}, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);
    }

    // ---- Cube ----
    void drawCube(int row, int col) {
        // Draws one cube at its pyramid position: two side faces in the theme's fixed colours,
        // then the top face in the colour for its step.
        float cx = cubeX(row, col), cy = cubeY(row, col);
        float[] theme = THEMES[themeIdx()];
        int step = cubeStep[row][col];
        // Each theme row holds the left side rgb at 0, the right side at 3, then three top colours.
        // Step s takes the top colour at offset 6 + 3s: on a one-step level step 0 → 6 and step
        // 1 → 9; on a two-step level step 0 → 6, step 1 → 9 and step 2 → 12.
        int tc = (2 + step) * 3;
        float fr = theme[tc], fg = theme[tc+1], fb = theme[tc+2];
        if (gameState == GS_LEVEL_COMPLETE) {
            // Cubes on the same row + col diagonal share a colour, neighbouring diagonals are one
            // palette entry apart, and the pattern shifts every 5 frames as the timer falls.
            float[] fc = FLASH_COLORS[(levelCompleteTimer/5 + row + col) % FLASH_COLORS.length];
            fr = fc[0]; fg = fc[1]; fb = fc[2];
        }
        // Side faces: uniform flat colours (no highlight, no front/back distinction)
        setColorMatrix(theme[0], theme[1], theme[2]);
        // The left face runs from the top's left corner (cx−hw, cy) to its bottom corner (cx,
        // cy−yt), extended TD downward; the right face mirrors it. The diamond is drawn last so it
        // covers the faces' upper edges.
        float hw = TW/2, yt = TH/2;
        drawQuadTextured(cx-hw, cy, cx-hw, cy-TD, cx, cy-yt, cx, cy-yt-TD);
        setColorMatrix(theme[3], theme[4], theme[5]);
        drawQuadTextured(cx, cy-yt, cx, cy-yt-TD, cx+hw, cy, cx+hw, cy-TD);
        // Top face: diamond in the step colour (flashing when the level is complete)
        setColorMatrix(fr, fg, fb);
        drawDiamondTextured(cx, cy, TW/2, TH/2);
    }

    // Textured quad — texture coords by bilinear interpolation of baseTcoords
    void drawQuadTextured(float x0,float y0, float x1,float y1, float x2,float y2, float x3,float y3) {
        // Each face's corners map to the texture's four corners, so every side face shows the
        // whole image, squeezed into its quad.
        loadPositionAndTcoord(
            new float[]{x0,y0, x1,y1, x2,y2, x3,y3},
            new float[]{camU(0,0),camV(0,0), camU(0,1),camV(0,1), camU(1,0),camV(1,0), camU(1,1),camV(1,1)});
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    void drawQuad(float x0,float y0, float x1,float y1, float x2,float y2, float x3,float y3) {
        loadPositionAndTcoord(new float[]{x0,y0, x1,y1, x2,y2, x3,y3}, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    // Textured diamond as a triangle fan around its centre
    void drawDiamondTextured(float cx, float cy, float hw, float hh) {
        // The diamond's corners sample the midpoints of the image's edges and its centre the
        // image's centre, so the top face shows the diamond inscribed in the image.
        float[] u={0.5f, 0.5f,  0f, 0.5f,  1f, 0.5f};
        float[] v={0.5f,  0f, 0.5f,  1f, 0.5f,  0f};
        float[] x={cx,  cx,  cx-hw,  cx, cx+hw,  cx};
        float[] y={cy, cy+hh, cy,    cy-hh, cy,  cy+hh};
        float[] vt=new float[12]; float[] tc=new float[12];
        for (int i=0;i<6;i++){
            vt[i*2]=x[i]; vt[i*2+1]=y[i];
            tc[i*2]=camU(u[i],v[i]); tc[i*2+1]=camV(u[i],v[i]);
        }
        loadPositionAndTcoord(vt, tc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);
    }

    // Filled circle as an 18-segment triangle fan
    void drawCircle(float cx, float cy, float r) {
        // 20 vertices: the centre plus 19 rim points, where i = 18 lands back on angle 2π to close
        // the fan.
        float[] vt = new float[40];
        vt[0] = cx; vt[1] = cy;
        for (int i = 0; i <= 18; i++) {
            double a = (float) (i * (2 * Math.PI) / 18);
            vt[i*2+2] = (float)Math.cos(a) * r + cx;
            vt[i*2+3] = (float)Math.sin(a) * r + cy;
        }
        loadPositionAndTcoord(vt, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 20);
    }

    // Filled ellipse as a 20-segment triangle fan
    void drawEllipse(float cx, float cy, float rx, float ry) {
        // 22 vertices: the centre plus 21 rim points, the last one repeating the first.
        float[] vt = new float[44];
        vt[0] = cx; vt[1] = cy;
        for (int i = 0; i <= 20; i++) {
            double a = (float) (i * (2 * Math.PI) / 20);
            vt[i*2+2] = (float)Math.cos(a) * rx + cx;
            vt[i*2+3] = (float)Math.sin(a) * ry + cy;
        }
        loadPositionAndTcoord(vt, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 22);
    }

    // ---- Disc pad ----
    void drawDiscPad(int idx) {
        // A used pad is not drawn. The darker ellipse, offset TD·0.112 down, shows as a rim under
        // the lighter top.
        if (!discActive[idx]) return;
        float px = discScreenX(idx), py = discScreenY(idx);
        float rw = TW * 0.46f, rh = 0.0644f;
        setColor(0.53f, 0.13f, 0.73f);
        drawEllipse(px, py - TD*0.112f, rw, rh);
        setColor(0.87f, 0.40f, 1.00f);
        drawEllipse(px, py, rw, rh);
    }

    // ---- Q*bert ----
    void drawQbertChar(float cx, float cy) {
        // The body is raised half a radius so it sits on the cube top; the eye, pupil and snout
        // shift toward qFacing.
        float sph_r   = TW * 0.22f;
        float sph_cy  = cy + sph_r * 0.5f;
        setColor(1.00f, 0.53f, 0.27f);
        drawCircle(cx, sph_cy, sph_r);
        float er = sph_r * 0.4f;
        float eyeX = cx + qFacing * sph_r * 0.42f, eyeY = cy + sph_r * 0.85f;
        setColor(1.00f, 1.00f, 1.00f);
        drawCircle(eyeX, eyeY, er * 0.65f);
        setColor(0.10f, 0.10f, 0.10f);
        drawCircle(eyeX + qFacing * sph_r * 0.08f, eyeY, er * 0.35f);
        setColor(1.00f, 0.27f, 0.00f);
        drawCircle(cx + qFacing * sph_r * 0.75f, cy + sph_r * 0.45f, sph_r * 0.25f);
    }

    // ---- Disc riding animation ----
    void drawRidingDisc(float qx, float qy) {
        // The same two ellipses as drawDiscPad, centred on the player so the pad rides with him.
        float rw = TW * 0.46f, rh = 0.0644f;
        setColor(0.53f, 0.13f, 0.73f);
        drawEllipse(qx, qy - TD*0.112f, rw, rh);
        setColor(0.87f, 0.40f, 1.00f);
        drawEllipse(qx, qy, rw, rh);
    }

    // ---- Enemy ----
    void drawEnemyChar(Enemy e, float wx, float wy) {
        // All characters are scaled from br = 0.056, a fifth of a cube width.
        float br = TW * 0.20f;
        if (e.type == ET_BALL_RED) {
            setColor(1.00f, 0.13f, 0.13f);
            drawCircle(wx, wy + br*0.5f, br);
            setColor(1.00f, 0.65f, 0.65f);
            drawCircle(wx - br*0.30f, wy + br*0.90f, br*0.22f);
        } else if (e.type == ET_BALL_COILY) {
            setColor(0.47f, 0.13f, 0.73f);
            drawCircle(wx, wy + br*0.5f, br);
            setColor(0.70f, 0.45f, 0.90f);
            drawCircle(wx - br*0.30f, wy + br*0.85f, br*0.20f);
        } else if (e.type == ET_COILY) {
            setColor(0.47f, 0.07f, 0.67f);
            drawCircle(wx, wy + br*0.15f, br * 0.70f);
            setColor(0.60f, 0.07f, 0.80f);
            drawCircle(wx, wy + br*0.85f, br * 0.85f);
            setColor(1.00f, 0.00f, 0.00f);
            float ey = wy + br, er = br * 0.22f;
            drawCircle(wx - br*0.35f, ey, er);
            drawCircle(wx + br*0.35f, ey, er);
        } else if (e.type == ET_WRONGWAY || e.type == ET_UGG) {
            drawFaceWalkerChar(e, wx, wy);
        } else if (e.type == ET_SLICK) {
            // Green body, dark top, eyes
            setColor(0.27f, 0.73f, 0.27f);
            drawCircle(wx, wy + br*0.5f, br);
            setColor(0.15f, 0.40f, 0.15f);
            float hy0 = wy + br*0.85f, hy1 = wy + br*1.15f, hy2 = wy + br*1.45f;
            // The two strips are stacked trapezoids that narrow upward to form the hat.
            drawQuad(wx-br*0.70f, hy0, wx-br*0.50f, hy1, wx+br*0.70f, hy0, wx+br*0.50f, hy1);
            drawQuad(wx-br*0.50f, hy1, wx-br*0.35f, hy2, wx+br*0.50f, hy1, wx+br*0.35f, hy2);
            setColor(1.00f, 1.00f, 1.00f);
            float eyeY = wy + br*0.65f;
            drawCircle(wx-br*0.30f, eyeY, br*0.20f);
            drawCircle(wx+br*0.30f, eyeY, br*0.20f);
            setColor(0.00f, 0.00f, 0.00f);
            drawCircle(wx-br*0.30f, eyeY, br*0.11f);
            drawCircle(wx+br*0.30f, eyeY, br*0.11f);
        } else if (e.type == ET_SAM) {
            // Blue body, dark top, eyes
            setColor(0.27f, 0.53f, 1.00f);
            drawCircle(wx, wy + br*0.5f, br);
            setColor(0.13f, 0.27f, 0.60f);
            float hy0 = wy + br*0.85f, hy1 = wy + br*1.15f, hy2 = wy + br*1.45f;
            drawQuad(wx-br*0.70f, hy0, wx-br*0.50f, hy1, wx+br*0.70f, hy0, wx+br*0.50f, hy1);
            drawQuad(wx-br*0.50f, hy1, wx-br*0.35f, hy2, wx+br*0.50f, hy1, wx+br*0.35f, hy2);
            setColor(1.00f, 1.00f, 1.00f);
            float eyeY = wy + br*0.65f;
            drawCircle(wx-br*0.30f, eyeY, br*0.20f);
            drawCircle(wx+br*0.30f, eyeY, br*0.20f);
            setColor(0.00f, 0.00f, 0.00f);
            drawCircle(wx-br*0.30f, eyeY, br*0.11f);
            drawCircle(wx+br*0.30f, eyeY, br*0.11f);
        }
    }

    void drawFaceWalkerChar(Enemy e, float wx, float wy) {
        float s = TW * 0.20f;
        // The matrix is copied because it is edited in place below.
        float[] saveMvp = mvpMatrix.clone();
        Mat4f.MultTranslationInPlace(mvpMatrix, wx, wy, 0);

        // Rotate a quarter turn so the character stands on its side face
        float sign = (e.type == ET_WRONGWAY) ? -1.0f : 1.0f;
        // Replaces the matrix's first two columns, the x and y axes in column-major order, so a
        // local point (x, y) lands at (−sign·y, sign·x) in the translated frame. Ugg (sign 1)
        // turns a quarter turn counterclockwise, so the figure's down (0,−1) points right;
        // Wrong-Way (sign −1) turns clockwise, so down points left.
        for (int i = 0; i < 4; i++) {
            float x = mvpMatrix[i];
            float y = mvpMatrix[i + 4];
            mvpMatrix[i] = y * sign;
            mvpMatrix[i + 4] = -x * sign;
        }
        GLES20.glUniformMatrix4fv(plainShader.uniformWithNameQuiet("matrix"), 1, false, mvpMatrix, 0);

        setColor(0.55f, 0.10f, 0.80f);
        drawEllipse(0, -s * 0.50f, s * 0.90f, s * 0.65f);

        setColor(0.08f, 0.08f, 0.08f);
        drawEllipse(s * 0.55f, -s * 0.45f, s * 0.28f, s * 0.20f);
        setColor(0.90f, 0.15f, 0.15f);
        drawEllipse(s * 0.55f, -s * 0.40f, s * 0.16f, s * 0.10f);

        setColor(1.00f, 1.00f, 1.00f);
        drawCircle(s * 0.30f, -s * 0.85f, s * 0.22f);
        drawCircle(s * 0.60f, -s * 0.85f, s * 0.22f);
        setColor(0.00f, 0.00f, 0.00f);
        drawCircle(s * 0.30f, -s * 0.85f, s * 0.12f);
        drawCircle(s * 0.60f, -s * 0.85f, s * 0.12f);

        setColor(0.33f, 0.05f, 0.50f);
        drawEllipse(-s * 0.25f, -s * 0.10f, s * 0.20f, s * 0.15f);
        drawEllipse(s * 0.25f, -s * 0.10f, s * 0.20f, s * 0.15f);

        // restore
        System.arraycopy(saveMvp, 0, mvpMatrix, 0, 16);
        // Restoring and re-uploading is needed because later character draws in this frame use the
        // same matrix uniform.
        GLES20.glUniformMatrix4fv(plainShader.uniformWithNameQuiet("matrix"), 1, false, mvpMatrix, 0);
    }

    @Override
    String directions() {
        // Localised instruction text for the effect.
        return NSLocalizedString("Tap in a direction to move Q*bert.", null);
    }

    @Override
    void returnToMenu() {
        // Leaving to the menu resets the game to level 1 with full lives.
        startGame();
    }

    @Override
    boolean drawBehindToolbar() { return false; }
}
