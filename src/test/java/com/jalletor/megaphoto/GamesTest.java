/*
 * Plays the three games through one Host. game() finds the shared instance in MenuScene.effects,
 * open() taps its menu cell and waits for the effect screen, and show() pages the menu to its
 * cell. Per-game helpers force a known state by writing the effect's fields directly. The tests
 * then tap or touch, draw frames with host.frames, and check the fields. The effects outlive a
 * test, so every helper sets all the fields it relies on rather than trusting an earlier test's
 * leftovers.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Supplier;

/** The games as the app runs them: in menu cells, and staged and tapped on the effect screen. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * A new Host for each test, since JUnit builds a new instance per test.
     */
    final Host host = new Host();

    @Before
    public void firstFrame() {
        host.frames(1); // lays out the menu grid, which tapCell pages by
    }

    static <T extends StandardEffect> T game(Class<T> c) {
        for (StandardEffect e : MenuScene.effects)
            if (e.getClass() == c)
                return c.cast(e);
        throw new AssertionError("no " + c);
    }

    /** Opens the game on the effect screen and waits out the zoom. */
    <T extends StandardEffect> T open(Class<T> c) {
        T g = game(c);
        host.tapCell(g);
        host.frames(30);
        // Thirty frames must leave the effect screen current and the game full screen.
        assertTrue(MainRenderer.scene instanceof EffectScene && g.fullScreen);
        return g;
    }

    /** Draws n frames; whether the watched value took more than one value. */
    boolean changes(int n, Supplier<Object> watched) {
        HashSet<Object> seen = new HashSet<>();
        for (int i = 0; i != n; i++) {
            // Sampled before each frame, so n frames give n samples; two distinct values are
            // enough.
            seen.add(watched.get());
            host.frames(1);
        }
        return seen.size() > 1;
    }

    /** Pages the menu to the game's cell, drawn with fullScreen false as after a return. */
    void show(StandardEffect g) {
        MenuScene m = host.menu();
        for (int i = 0; i != m.views.size(); i++)
            if (m.views.get(i).effect == g)
                host.view.viewPager.setCurrentItem(i / m.effectViewsPerPage, false);
        g.fullScreen = false; // the effects outlive a test: undo an earlier test's open()
        host.frames(1);
    }

    @Test
    public void gamesPlayThemselvesInTheirMenuCells() {
        QbertEffect q = game(QbertEffect.class);
        show(q);
        int fc = q.frameCount;
        assertTrue("Q*bert hops", changes(60, () -> at(q)));
        // A cell runs the game one frameCount step per drawn frame at least.
        assertTrue(q.frameCount >= fc + 60);
        FroggerEffect f = game(FroggerEffect.class);
        show(f);
        assertTrue("frog hops", changes(60, () -> f.frogRow));
        // Cars should already move within 5 frames.
        assertTrue("cars move", changes(5, () -> f.cx[0]));
        DoodleJumpEffect d = game(DoodleJumpEffect.class);
        show(d);
        assertTrue("player moves", changes(60, () -> d.playerY));
    }

    // ---- Q*bert: timers count frames, one update per frame ----

    /** Q*bert standing on (row, col), with no enemies and no spawns. */
    static void place(QbertEffect q, int row, int col) {
        q.gameState = QbertEffect.GS_PLAYING;
        q.qDead = q.qJumping = q.qFallingOff = q.qRidingDisc = false;
        q.qRow = q.qFromRow = row;
        q.qCol = q.qFromCol = col;
        // About a million frames, so no enemy spawns during a test.
        q.enemyTimer = 1 << 20;
        for (QbertEffect.Enemy e : q.enemies)
            e.active = false;
    }

    /** Q*bert's cube, as "row,col". */
    static String at(QbertEffect q) {
        return q.qRow + "," + q.qCol;
    }

    /** A tap at Q*bert's position plus (dx, dy), in the game's world. */
    static void tap(QbertEffect q, float dx, float dy) {
        // qbertX and qbertY give Q*bert's world position, so the tap's offset alone sets the hop
        // direction.
        q.tapAtPoint(CGPoint.Make(q.qbertX() + dx, q.qbertY() + dy));
    }

    /** An enemy that stays put on (row, col). */
    static QbertEffect.Enemy enemy(QbertEffect q, int i, int type, int row, int col) {
        QbertEffect.Enemy e = q.enemies[i];
        e.active = true;
        e.type = type;
        e.row = row;
        e.col = col;
        // A wait this long keeps the enemy from moving during the test.
        e.waitTimer = 1 << 20;
        return e;
    }

    @Test
    public void qbertHopsTowardTheTapAndColoursTheCube() {
        QbertEffect q = open(QbertEffect.class);
        // up-left, up-right, down-left, down-right of (3,1)
        float[][] taps = {{-.2f, .3f}, {.2f, .3f}, {-.2f, -.3f}, {.2f, -.3f}};
        // Going up lowers the row by one and keeps or lowers the column; going down raises the row
        // and keeps or raises the column.
        String[] to = {"2,0", "2,1", "4,1", "4,2"};
        for (int i = 0; i != 4; i++) {
            place(q, 3, 1);
            // Rows 2 and 4 are cleared, so after landing the cube's step count is exactly 1.
            Arrays.fill(q.cubeStep[2], 0);
            Arrays.fill(q.cubeStep[4], 0);
            tap(q, taps[i][0], taps[i][1]);
            // The hop lasts JUMP_FRAMES frames: he is still in the air one frame before the end
            // and lands on the last.
            host.frames(QbertEffect.JUMP_FRAMES - 1);
            assertTrue("in the air", q.qJumping);
            host.frames(1);
            assertFalse(q.qJumping);
            assertEquals(to[i], at(q));
            assertEquals("cube stepped", 1, q.cubeStep[q.qRow][q.qCol]);
        }
    }

    @Test
    public void qbertFallsOffTheEdgeAndLosesALife() {
        QbertEffect q = open(QbertEffect.class);
        place(q, 6, 0);
        q.level = 4; // a Slick is on the pyramid, so no other is on its way
        enemy(q, 0, QbertEffect.ET_SLICK, 2, 1);
        q.slickSamTimer = -1;
        int lives = q.lives;
        tap(q, -.2f, -.3f); // down-left, off the bottom row
        host.frames(QbertEffect.JUMP_FRAMES);
        assertTrue(q.qFallingOff);
        // Up to 60 frames for the fall to end in death.
        for (int i = 0; i != 60 && !q.qDead; i++)
            host.frames(1);
        assertTrue(q.qDead && q.qDiedFromFall);
        assertEquals(lives - 1, q.lives);
        host.frames(80); // back on the cube he jumped from, one life less
        assertFalse(q.qDead);
        assertEquals(lives - 1, q.lives);
        assertEquals("6,0", at(q));
        // After the respawn the Slick/Sam timer, forced to -1 before, is running again.
        assertTrue("the next Slick or Sam is on its way", q.slickSamTimer > 0);
    }

    @Test
    public void coilyFallingOutClearsTheOthersAndTheirNextOnesComeAgain() {
        QbertEffect q = open(QbertEffect.class);
        place(q, 0, 0);
        q.level = 5; // Wrong-Way, Ugg and Slick/Sam all come
        QbertEffect.Enemy coily = enemy(q, 0, QbertEffect.ET_COILY, 6, 0);
        // Coily is already falling and far down, so a single frame finishes its fall.
        coily.fallingOff = true;
        coily.fallY = -10;
        QbertEffect.Enemy wrongway = enemy(q, 1, QbertEffect.ET_WRONGWAY, 6, 0);
        QbertEffect.Enemy slick = enemy(q, 2, QbertEffect.ET_SLICK, 3, 1);
        q.wrongwayTimer = q.slickSamTimer = -1;
        host.frames(1);
        // Coily's fall clears Wrong-Way and Slick as well, and both spawn timers restart.
        assertFalse(coily.active || wrongway.active || slick.active);
        assertTrue("the next Wrong-Way is on its way", q.wrongwayTimer > 0);
        assertTrue("the next Slick or Sam is on its way", q.slickSamTimer > 0);
    }

    @Test
    public void qbertRidesADiscToTheApexAndCoilyIsRemoved() {
        QbertEffect q = open(QbertEffect.class);
        // The row beside the first disc, at column 0, so an up-left hop leaves the pyramid onto
        // the disc.
        place(q, q.discRow[0], 0); // beside the first left disc
        assertTrue(q.discLeft[0] && q.discActive[0]);
        QbertEffect.Enemy coily = enemy(q, 0, QbertEffect.ET_COILY, 5, 3);
        QbertEffect.Enemy ball = enemy(q, 1, QbertEffect.ET_BALL_RED, 6, 6);
        tap(q, -.2f, .3f); // up-left, onto the disc
        host.frames(QbertEffect.JUMP_FRAMES);
        assertTrue(q.qRidingDisc);
        assertFalse("disc used up", q.discActive[0]);
        // The ride lasts DISC_TOTAL frames: he is still riding one frame before the end and then
        // lands.
        host.frames(QbertEffect.DISC_TOTAL - 1);
        assertTrue(q.qRidingDisc);
        host.frames(1);
        assertFalse(q.qRidingDisc || q.qDead);
        assertEquals("apex", "0,0", at(q));
        assertFalse("Coily removed", coily.active);
        // Only Coily is removed; the red ball stays active.
        assertTrue("balls stay", ball.active);
    }

    @Test
    public void qbertCompletesTheLevelOnTheLastCube() {
        QbertEffect q = open(QbertEffect.class);
        place(q, 2, 0);
        int steps = q.levelSteps(), level = q.level;
        // Every cube gets its full step count, except (3, 1), which is one step short, so landing
        // there completes the level.
        for (int[] row : q.cubeStep)
            Arrays.fill(row, steps);
        q.cubeStep[3][1] = steps - 1;
        tap(q, .2f, -.3f); // down-right onto (3,1)
        host.frames(QbertEffect.JUMP_FRAMES);
        assertEquals(QbertEffect.GS_LEVEL_COMPLETE, q.gameState);
        host.frames(140); // the flash lasts 150 frames
        assertEquals(level, q.level);
        // 140 + 15 = 155 frames, past the 150-frame flash, so the level has advanced.
        host.frames(15);
        assertEquals(level + 1, q.level);
        assertEquals(QbertEffect.GS_PLAYING, q.gameState);
        assertEquals("fresh board", 0, q.cubeStep[3][1]);
    }

    // ---- Frogger: timers in seconds ----

    static void frog(FroggerEffect f, int row, float col) {
        f.gameState = FroggerEffect.STATE_PLAYING;
        f.frogRow = row;
        f.frogCol = col;
        // The animation offsets are zeroed, so the frog rests exactly on its cell.
        f.frogAnimRow = f.frogAnimCol = 0;
    }

    static void assertDying(FroggerEffect f, int lives, boolean water) {
        assertEquals(lives, f.lives);
        assertEquals(FroggerEffect.STATE_DYING, f.gameState);
        assertEquals(water, f.deathWater);
    }

    /** Touches the window where the effect screen shows world point (x, y). */
    void touchWorld(float x, float y) {
        CGRect r = host.view.effectRectForTouches;
        // The longer side spans more than [-1, 1] in world units; a rect 200 wide and 100 high,
        // for example, gives mx 2 and my 1, so world x 2 is the right edge.
        float mx = Math.max(1, r.size.width / r.size.height), my = Math.max(1, r.size.height / r.size.width);
        float px = r.origin.x + (x / mx + 1) / 2 * r.size.width, py = r.origin.y + (y / my + 1) / 2 * r.size.height;
        float s = host.view.contentScaleFactor;
        // Window y runs downward, so py is flipped against the frame's height, and both are scaled
        // by contentScaleFactor into pixels.
        host.touch(px * s, (host.view.frame.size.height - py) * s);
    }

    @Test
    public void frogHopsOneCellInTheTapsDominantDirection() {
        FroggerEffect f = open(FroggerEffect.class);
        f.cCnt = 0; // an empty road
        frog(f, FroggerEffect.ROW_START, 10);
        // taps {dx, dy} in cells from the frog's centre: up, right, down, left
        float[][] taps = {{.4f, 2}, {3, 1}, {-.5f, -1.2f}, {-2, .8f}};
        // Rows count downward from the goal: up from ROW_START takes row 13 to 12, and each tap
        // moves one row or one column by its larger component.
        int[][] to = {{12, 10}, {12, 11}, {13, 11}, {13, 10}};
        for (int i = 0; i != 4; i++) {
            // Taps are measured from the frog's centre, half a cell right of its column.
            touchWorld(f.glX(f.frogCol + .5f + taps[i][0]), f.glY(f.frogRow) + taps[i][1] * f.cellH);
            assertEquals("row " + i, to[i][0], f.frogRow);
            assertEquals("col " + i, to[i][1], f.frogCol, 0);
            host.frames(5); // the hop's slide
        }
    }

    @Test
    public void frogRidesLogsAndDiesInOpenWaterOrUnderACar() {
        FroggerEffect f = open(FroggerEffect.class);
        // Logs, turtles and cars are all cleared, so only the added log matters.
        f.lCnt = f.tCnt = f.cCnt = 0;
        f.addLog(8, 5, 4, -3, .2f);
        frog(f, 4, 10);
        int lives = f.lives;
        float log = f.lx[0];
        host.frames(10);
        assertEquals(FroggerEffect.STATE_PLAYING, f.gameState);
        // By these assertions the log drifts left by more than half a cell in 10 frames, and the
        // frog moves with it by the same amount.
        assertTrue(f.lx[0] < log - .5f);
        assertEquals("carried with the log", f.lx[0] - log, f.frogCol - 10, 1e-3);
        // With no log under it, the frog is in open water on row 4 and drowns on the next frame.
        f.lCnt = 0; // the log is gone
        host.frames(1);
        assertDying(f, --lives, true);
        host.frames(50); // 1.5 s on, a new frog
        assertEquals(FroggerEffect.STATE_PLAYING, f.gameState);
        assertEquals(FroggerEffect.ROW_START, f.frogRow);
        f.addCar(8, 1.5f, 10, 3, .04f); // reaches the frog's slot after about 0.22 s
        frog(f, 10, 10);
        host.frames(3);
        assertEquals(FroggerEffect.STATE_PLAYING, f.gameState);
        // Three frames is before the car reaches the frog and ten is after, so the frog dies on
        // the road, not in water.
        host.frames(7);
        assertDying(f, --lives, false);
    }

    /** Puts the frog below a pad, taps up into the goal row and draws a frame. */
    void reachPad(FroggerEffect f, int pad) {
        int col = FroggerEffect.GOAL_COLS[pad];
        frog(f, 2, col);
        // The tap lands one cell above the frog's centre, so it hops up into the goal row.
        f.tapAtPoint(CGPoint.Make(f.glX(col + .5f), f.glY(2) + f.cellH));
        assertEquals(FroggerEffect.ROW_GOAL, f.frogRow);
        host.frames(1);
    }

    @Test
    public void frogFillsGoalPads() {
        FroggerEffect f = open(FroggerEffect.class);
        Arrays.fill(f.goalOccupied, false);
        f.score = 0;
        int lives = f.lives;
        reachPad(f, 0);
        // A free pad is worth 100, and a new frog starts.
        assertEquals(100, f.score);
        assertTrue(f.goalOccupied[0]);
        assertEquals(FroggerEffect.STATE_PLAYING, f.gameState);
        assertEquals("a new frog", FroggerEffect.ROW_START, f.frogRow);
        reachPad(f, 0); // taken
        assertEquals(100, f.score);
        // A taken pad kills the frog and counts as a water death.
        assertDying(f, lives - 1, true);
        Arrays.fill(f.goalOccupied, 0, 4, true);
        reachPad(f, 4); // the fifth
        // The fifth pad gives its own 100 plus 500 for filling the row, on top of the first 100.
        assertEquals(100 + 100 + 500, f.score);
        assertEquals(FroggerEffect.STATE_LEVEL_COMPLETE, f.gameState);
        host.frames(65); // 2 s on, the pads clear
        assertEquals(FroggerEffect.STATE_PLAYING, f.gameState);
        // All the pads are free again.
        assertArrayEquals(new boolean[FroggerEffect.N_GOALS], f.goalOccupied);
    }

    // ---- Doodle Jump: timers in seconds ----

    /** One platform of that type in view, the player falling onto it from just above. */
    static void fallOnto(DoodleJumpEffect d, int type) {
        d.gameState = DoodleJumpEffect.STATE_PLAYING;
        d.touching = false;
        d.platCount = 0;
        // The highest platform is set three screens up, so no new platform spawns.
        d.highestPlatY = d.cameraY + 3 * d.maxY; // nothing new spawns
        d.addPlatform(0, d.cameraY + d.maxY * .5f, type);
        d.playerX = 0;
        // The player starts 0.02 above the platform's top surface and falls at 1 unit per second.
        d.playerY = d.py[0] + d.phh[0] + d.playerHH + .02f;
        d.playerVY = -1;
    }

    @Test
    public void playerBouncesOnPlatformsAndBreaksBreakingOnes() {
        DoodleJumpEffect d = open(DoodleJumpEffect.class);
        int[] types = {DoodleJumpEffect.PT_NORMAL, DoodleJumpEffect.PT_SPRING, DoodleJumpEffect.PT_BREAKING};
        float[] vy = {DoodleJumpEffect.JUMP_VY, DoodleJumpEffect.SPRING_VY, 0};
        for (int i = 0; i != 3; i++) {
            fallOnto(d, types[i]);
            // Up to 5 frames, stopping at the bounce or the break.
            for (int n = 0; n != 5 && d.playerVY < 0 && !d.pbroken[0]; n++)
                host.frames(1);
            if (vy[i] > 0) {
                assertEquals("bounce " + i, vy[i], d.playerVY, 0);
                // A bounce sets the exact jump velocity and puts the player flush on the
                // platform's top.
                assertEquals("on top", d.py[0] + d.phh[0] + d.playerHH, d.playerY, 1e-4);
            } else {
                assertTrue("broken, no bounce", d.pbroken[0] && d.playerVY < 0);
                host.frames(3);
                // Three frames later the player is still falling and already below the platform's
                // bottom.
                assertTrue("falls through", d.playerVY < 0 && d.playerY - d.playerHH < d.py[0] - d.phh[0]);
            }
        }
    }

    @Test
    public void fallingBelowTheCameraEndsTheGameThenANewOneStarts() {
        DoodleJumpEffect d = open(DoodleJumpEffect.class);
        fallOnto(d, DoodleJumpEffect.PT_NORMAL);
        // The camera is moved a screen above the platform, so the player is below the view.
        float camera = d.cameraY = d.py[0] + d.maxY; // the view has left player and platform
        host.frames(1);
        assertEquals(DoodleJumpEffect.STATE_DYING, d.gameState);
        host.frames(40); // 1.3 s
        assertEquals(DoodleJumpEffect.STATE_DYING, d.gameState);
        host.frames(10);
        // Dying lasts between 40 and 50 frames, after which a new game begins.
        assertEquals(DoodleJumpEffect.STATE_PLAYING, d.gameState);
        // The new game starts lower, with the camera below where it was and more than one
        // platform.
        assertTrue("a new game from the bottom", d.cameraY < camera && d.platCount > 1);
    }
}
