/*
 * Runs a vertical platform-jumping mini-game drawn entirely as color-matrixed rectangles. draw()
 * starts a game through newGame() when needed, calls update() while playing or restarts 1.5 s
 * after death, offsets the view by cameraY, then calls renderScene(). update() steers toward
 * touchX, which taps, drags or autoplay() set, then integrates gravity, scrolls the camera upward,
 * spawns and recycles platforms, and resolves landings. Platform data lives in parallel arrays
 * with live entries at indices 0..platCount-1, so every array must be written together.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class DoodleJumpEffect extends StandardEffect {

	// ---- phase / state ----
	static final int STATE_PLAYING = 0;
	static final int STATE_DYING   = 1;

	// ---- platform types ----
	static final int PT_NORMAL   = 0;
	static final int PT_MOVING   = 1;
	static final int PT_BREAKING = 2;
	static final int PT_SPRING   = 3;

	// ---- physics ----
	static final float GRAVITY  = -18.0f;  // world-space units/sec^2
	static final float JUMP_VY  =   7.0f;
	static final float SPRING_VY= 11.0f;
	static final float H_SPEED  =   2.5f;  // max horizontal move speed

	// ---- platform pool ----
	static final int MAX_PLAT = 40;

	/**
	 * Per-platform center x, center y and half-width; pbrokenT holds the value of t when the
	 * platform broke, which renderScene uses to fade it out.
	 */
	float[] px  = new float[MAX_PLAT];
	float[] py  = new float[MAX_PLAT];
	float[] phw = new float[MAX_PLAT];
	float[] phh = new float[MAX_PLAT];  // half-height per platform
	int  [] ptype  = new int  [MAX_PLAT];
	float[] pvx    = new float[MAX_PLAT];
	boolean[] pbroken  = new boolean[MAX_PLAT];
	float[] pbrokenT   = new float[MAX_PLAT];
	int platCount;

	// ---- player ----
	float playerX, playerY, playerVY;
	float playerHW, playerHH;   // half-width, half-height
	float cameraY;              // world-Y of bottom of screen

	// ---- game ----
	int   gameState;
	float deathTime;
	float highestPlatY;         // highest platform spawned so far
	/**
	 * Only non-breaking platforms update this, so gaps are measured from a platform the player can
	 * actually bounce on.
	 */
	float lastSafePlatY;        // last known reachable platform (used for playability check)

	// ---- touch ----
	float touchX;
	float lastTouchTime;
	boolean touching;

	boolean initialized;

	// ---- dimming ----
	static final float DIM = 0.3f, OFF = 0.7f;

	// ---- color matrices ----
	static final float[] CM_DARK   = {
		0.08f,0,    0,    0,
		0,    0.08f,0,    0,
		0,    0,    0.15f,0,
		0,    0,    0,    1
	};
	static final float[] CM_GREEN  = {
		DIM,  0,    0,    0,
		0,    1,    0,    0,
		0,    0,    DIM,  0,
		OFF,  0,    OFF,  1
	};
	static final float[] CM_BLUE   = {
		DIM,  0,    0,    0,
		0,    DIM,  0,    0,
		0,    0,    1,    0,
		OFF,  OFF,  0,    1
	};
	static final float[] CM_ORANGE = {
		1,    0,    0,    0,
		0,    0.45f,0,    0,
		0,    0,    DIM,  0,
		0,    0.55f,OFF,  1
	};
	static final float[] CM_RED    = {
		1,    0,    0,    0,
		0,    DIM,  0,    0,
		0,    0,    DIM,  0,
		0,    OFF,  OFF,  1
	};
	static final float[] CM_PLAYER = {
		1,0,0,0,
		0,1,0,0,
		0,0,1,0,
		0,0,0,1
	};

	float[] tcoords = new float[8];

	// --- helpers ---
	float gapSize() {
		// If randomFloat returns values in 0..1, the gap falls between 0.18*maxY and 0.30*maxY.
		return maxY * (0.18f + 0.12f * randomFloat());
	}

	void addPlatform(float x, float y, int type) {
		// When the pool is full, the platform is silently dropped.
		if (platCount >= MAX_PLAT) return;
		int i = platCount++;
		px[i] = x;   py[i] = y;
		phw[i] = maxX * 0.24f;
		phh[i] = maxY * 0.022f;
		ptype[i] = type;
		pbroken[i] = false;
		pbrokenT[i] = 0;
		// Moving platforms get a random direction and a speed of 0.4 to 0.85 times maxX per
		// second; other types stay still.
		pvx[i] = (type == PT_MOVING) ?
				(randomFloat() < 0.5f ? 1f : -1f) * (0.4f + 0.45f * randomFloat()) * maxX : 0f;
	}

	void addRandomPlatform(float y) {
		float x = (randomFloat()*2-1) * (maxX * 0.75f);
		// Safe gap: max jump height minus a margin
		float maxSafeGap = (JUMP_VY*JUMP_VY) / (2f*Math.abs(GRAVITY)) - maxY*0.30f;
		float gap = y - lastSafePlatY;
		boolean tooFar = gap > maxSafeGap;

		int type;
		float r = randomFloat();
		// Even when the gap is too far, breaking and spring types are excluded, so the new
		// platform always becomes the next safe one.
		if (tooFar) {
			// too far from the last reliable platform: force a reliable one
			if      (r < 0.75f) type = PT_NORMAL;
			else                type = PT_MOVING;
		} else {
			// within reach: allow every platform type
			if      (r < 0.60f) type = PT_NORMAL;
			else if (r < 0.75f) type = PT_MOVING;
			else if (r < 0.90f) type = PT_BREAKING;
			else                type = PT_SPRING;
		}
		addPlatform(x, y, type);

		// breaking platforms are not reliable landing points
		if (type != PT_BREAKING) lastSafePlatY = y;
	}

	// ---- newGame ----
	void newGame() {
		gameState   = STATE_PLAYING;
		playerHW    = maxX * 0.134f;
		playerHH    = playerHW * 1.5f;
		// start player sitting 30% above the bottom of the screen
		cameraY     = -maxY;
		playerX     = 0f;
		playerY     = cameraY + maxY * 0.30f;
		playerVY    = JUMP_VY;  // first bounce

		platCount = 0;

		// seed first platform just below the player
		float ground = playerY - playerHH - maxY * 0.05f;
		addPlatform(0f, ground, PT_NORMAL);
		lastSafePlatY = ground;

		highestPlatY = playerY;
		while (highestPlatY < cameraY + maxY*2) {
			highestPlatY += gapSize();
			// highestPlatY advances even when the pool is full, so the loop still reaches the top
			// of the screen and ends.
			if (platCount < MAX_PLAT) addRandomPlatform(highestPlatY);
		}

		touching    = false;
		initialized = true;
	}

	// ---- autoplay: move toward the highest platform below the player ----
	void autoplay() {
		float bestScore = Float.NEGATIVE_INFINITY;
		float bestX = playerX;
		for (int i = 0; i < platCount; i++) {
			if (pbroken[i] || ptype[i] == PT_BREAKING) continue;
			// Skips any platform whose top is not below the player's feet; among the rest, the
			// highest center wins.
			if (py[i] + phh[i] >= playerY - playerHH) continue; // not below the player
			if (py[i] > bestScore) {
				bestScore = py[i];
				// Leads a moving platform by 0.4 s of its motion.
				bestX = px[i] + pvx[i] * 0.4f; // aim slightly ahead for moving platforms
			}
		}
		touchX = bestX;
		// draw() clears touching 0.12 s after the last real touch, but autoplay runs before
		// movement each frame and sets it again.
		touching = true;
	}

	// ---- lifecycle ----
	@Override
	void tapAtPoint(CGPoint p) {
		scene.disableUI();
		touchX = p.x; touching = true; lastTouchTime = t;
	}

	@Override
	void dragToPoint(CGPoint p) {
		touchX = p.x; touching = true; lastTouchTime = t;
	}

	@Override
	String directions() {
		return NSLocalizedString("Drag left/right to move.", null);
	}

	@Override
	boolean drawBehindToolbar() { return false; }

	@Override
	Background defaultBackground() {
		return Background.backgroundByRestoreKey(
			"FileBackground(graph.jpg,0)");
	}

	@Override
	boolean needInterFrames() { return true; }

	@Override
	void returnToMenu() { newGame(); }

	// ---- shader ----
	@Override
	void createShader() {
		shader = Shader.getSwapColorsShader();
		// The next draw() starts a fresh game after the shader is recreated.
		initialized = false;
	}

	// ---- draw ----
	@Override
	void draw() {
		loadAttribs();
		if (!initialized) newGame();
		if (touching && t - lastTouchTime > 0.12f) touching = false;

		// update() is skipped while dying, so the player freezes where it fell during the fade.
		if (gameState == STATE_PLAYING) update();
		else if (t - deathTime > 1.5f) newGame();

		// Moves world Y = cameraY + maxY to the view center, so the screen shows
		// cameraY..cameraY+2*maxY; at the start (cameraY = -maxY) the shift is zero.
		mvpMatrix[13] = -mvpMatrix[5] * (cameraY + maxY);
		GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, mvpMatrix, 0);
		selectTextureForShader(shader, -1, tcoords, 1.5f);
		renderScene();
	}

	void renderScene() {
		for (int i = 0; i < platCount; i++) {
			float pbot = py[i] - phh[i];
			float ptop = py[i] + phh[i];
			// Culls platforms lying entirely outside the visible band.
			if (ptop < cameraY) continue;
			if (pbot > cameraY + maxY*2) continue;

			if (pbroken[i]) {
				// Fades out over 1/3 s; for example, 0.1 s after breaking, a = 0.7.
				float a = Math.max(0, 1f - (t - pbrokenT[i]) * 3f);
				if (a > 0) drawRect(px[i]-phw[i], py[i]-phh[i], px[i]+phw[i], py[i]+phh[i],
						scaledOrange(a));
				continue;
			}

			switch (ptype[i]) {
			case PT_NORMAL:
				drawRect(px[i]-phw[i], pbot, px[i]+phw[i], ptop, CM_GREEN);
				break;
			case PT_MOVING:
				drawRect(px[i]-phw[i], pbot, px[i]+phw[i], ptop, CM_BLUE);
				break;
			case PT_BREAKING:
				drawRect(px[i]-phw[i], pbot, px[i]+phw[i], ptop, CM_ORANGE);
				break;
			case PT_SPRING:
				drawRect(px[i]-phw[i], pbot, px[i]+phw[i], ptop, CM_GREEN);
				// small red spring box
				float sw = phw[i]*0.28f, sh = phh[i]*2.5f;
				drawRect(px[i]-sw, ptop, px[i]+sw, ptop+sh, CM_RED);
				break;
			}
		}

		// player
		float[] cm = CM_PLAYER;
		// The player fades linearly over 1 s after death.
		if (gameState == STATE_DYING) cm = scaledPlayer(Math.max(0,1f-(t-deathTime)));
		drawRect(playerX-playerHW, playerY-playerHH, playerX+playerHW, playerY+playerHH, cm);
	}

	float[] scaledPlayer(float a) {
		// Clones the matrix so the shared constant stays unchanged; only indices 0..11 are scaled,
		// and the last four entries keep their values.
		float[] m = CM_PLAYER.clone();
		for (int i = 0; i < 12; i++) m[i] *= a;
		return m;
	}

	float[] scaledOrange(float a) {
		float[] m = CM_ORANGE.clone();
		for (int i = 0; i < 12; i++) m[i] *= a;
		return m;
	}

	void drawRect(float x1, float y1, float x2, float y2, float[] cm) {
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, cm, 0);
		// Vertices run top-left, top-right, bottom-left, bottom-right to form two triangles in a
		// strip.
		loadPositionAndTcoord(new float[] { x1,y2, x2,y2, x1,y1, x2,y1 }, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	// ---- update ----
	void update() {
		if (!fullScreen) autoplay();

		// horizontal: accelerate toward touchX, max H_SPEED
		if (touching) {
			float diff = touchX - playerX;
			// Speed is proportional to distance and capped: a diff of 0.2 gives 0.8 per second,
			// while a diff of 1 is capped at 2.5.
			float spd  = Math.min(Math.abs(diff) * 4f, H_SPEED);
			playerX   += Math.signum(diff) * spd * dt;
		}
		// screen-wrap
		if (playerX - playerHW > maxX)   playerX = -maxX - playerHW;
		if (playerX + playerHW < -maxX)  playerX =  maxX + playerHW;

		// gravity + integrate
		playerVY += GRAVITY * dt;
		playerY  += playerVY * dt;

		// camera: only scroll upward
		if (playerY > cameraY + maxY)
			cameraY = playerY - maxY;

		// move platforms
		for (int i = 0; i < platCount; i++) {
			if (ptype[i] != PT_MOVING || pbroken[i]) continue;
			px[i] += pvx[i] * dt;
			// Clamps the platform inside the screen and reverses its direction, so it bounces
			// between the edges.
			if (px[i]+phw[i] > maxX)   { px[i] = maxX-phw[i];  pvx[i] = -pvx[i]; }
			if (px[i]-phw[i] < -maxX)  { px[i] = -maxX+phw[i]; pvx[i] = -pvx[i]; }
		}

		// spawn new platforms above
		float topNeeded = cameraY + maxY*2;
		// A 0.5 margin keeps platforms ready just above the visible band.
		while (highestPlatY < topNeeded + 0.5f) {   // spawn a little above the visible area
			highestPlatY += gapSize();
			if (platCount < MAX_PLAT)
				addRandomPlatform(highestPlatY);
		}

		// recycle: only remove platforms scrolled off the bottom
		float bottomLimit = cameraY - maxY*0.3f;
		// Compacts in place and keeps order; platforms whose center is at or below cameraY -
		// 0.3*maxY are dropped.
		int dst = 0;
		for (int i = 0; i < platCount; i++) {
			if (py[i] > bottomLimit) {
				px[dst]=px[i]; py[dst]=py[i]; phw[dst]=phw[i]; phh[dst]=phh[i];
				ptype[dst]=ptype[i]; pvx[dst]=pvx[i]; pbroken[dst]=pbroken[i]; pbrokenT[dst]=pbrokenT[i];
				dst++;
			}
		}
		platCount = dst;

		// ---- landing ----
		if (playerVY < 0f) {
			// Landings are tested only while falling, so a rising player passes up through
			// platforms.
			float pb = playerY - playerHH;
			for (int i = 0; i < platCount; i++) {
				if (pbroken[i]) continue;
				float pt = py[i] + phh[i];
				if (pt < cameraY) continue;
				// The feet must be no more than 0.01 above the platform top and no lower than four
				// half-heights below its center.
				if (pb > pt + 0.01f) continue;
				if (pb < py[i] - phh[i]*4) continue;
				if (Math.abs(playerX - px[i]) > playerHW + phw[i]) continue;
				// previous frame's bottom must have been above the platform top
				if (pb - playerVY*dt < pt) continue;
				if (ptype[i] == PT_BREAKING) {
					// A breaking platform gives no bounce, and the loop continues so another
					// platform can still catch the player this frame.
					pbroken[i] = true; pbrokenT[i] = t;
				} else {
					playerVY = (ptype[i] == PT_SPRING) ? SPRING_VY : JUMP_VY;
					playerY  = pt + playerHH;
					// Stops at the first solid landing, which snaps the feet onto the platform
					// top.
					break;
				}
			}
		}

		// ---- death: fell below screen ----
		if (playerY + playerHH < cameraY) {
			// Death begins once the whole player is below the bottom of the screen.
			gameState  = STATE_DYING;
			deathTime = t;
		}

	}
}
