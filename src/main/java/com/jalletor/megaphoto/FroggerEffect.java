/*
 * A Frogger-style game drawn as colour-matrix-tinted rectangles through the swap-colors shader,
 * with an optional autopilot. Each call to draw() sizes the grid cells from maxX/maxY, starts a
 * game on the first frame, then runs a state machine: PLAYING calls update(), DYING and
 * LEVEL_COMPLETE only move objects until their timers expire, and DEAD waits before a new game.
 * Logs, turtle groups and cars live in parallel arrays filled by initLevel and moved by
 * updateObjects, in column units where 0..COLS spans the screen. Both taps and autoplay move the
 * frog through tryMove, which rejects steps while a hop animation is still running.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class FroggerEffect extends StandardEffect {

	/**
	 * frogCol is fractional because riding logs and turtles moves it continuously. The anim values
	 * are offsets in cells, added to the drawn position, that decay back to zero after each hop.
	 */
	float frogCol, frogAnimCol;
	int frogRow;
	float frogAnimRow, cellW, cellH;
	int lives;
	int score;
	/**
	 * Cleared by createShader, so the next draw() calls newGame.
	 */
	boolean initialized;

	// game state
	static final int STATE_PLAYING        = 0;
	static final int STATE_DYING          = 1;
	static final int STATE_DEAD           = 2;
	static final int STATE_LEVEL_COMPLETE = 3;
	int gameState = STATE_PLAYING;
	/**
	 * deathTimer counts down 1.5 s while dying and 3 s while dead. levelTimer gives the 2 s pause
	 * after all pads fill. autoTimer paces autoplay hops.
	 */
	float deathTimer, autoTimer, levelTimer;
	boolean deathWater;

	// grid dimensions
	static final int COLS = 20;
	static final int ROWS = 14; // 0=top 1=goal 2-6=river 7=safe 8-12=road 13=start

	static final int ROW_GOAL     = 1;
	static final int ROW_W_FIRST  = 2;
	static final int ROW_W_LAST   = 6;
	static final int ROW_R_FIRST  = 8;
	static final int ROW_R_LAST   = 12;
	static final int ROW_SAFE     = 7;
	static final int ROW_START    = 13;

	static final int N_GOALS = 5;
	/**
	 * A pad matches when |frogCol - GOAL_COLS[i]| < 1.73, so pad 10 accepts whole columns 9, 10
	 * and 11. Columns 0, 4, 8, 12, 16 and 19 fall between pads.
	 */
	static final int GOAL_COLS[] = { 2, 6, 10, 14, 18 };
	boolean goalOccupied[] = new boolean[N_GOALS];

	// logs
	static final int MAX_LOGS = 12;
	/**
	 * Positions and widths are in columns, speeds in columns per second. The vmarg arrays hold the
	 * inset at the top and bottom of the drawn rectangle, as a fraction of cellH.
	 */
	float lx[] = new float[MAX_LOGS];
	float lw[] = new float[MAX_LOGS];
	float lspd[] = new float[MAX_LOGS];
	float lvmarg[] = new float[MAX_LOGS];
	int lrow[] = new int[MAX_LOGS];
	int lCnt;

	// cars
	static final int MAX_CARS = 20;
	float cx[] = new float[MAX_CARS];
	float cw[] = new float[MAX_CARS];
	float cspd[] = new float[MAX_CARS];
	float cvmarg[] = new float[MAX_CARS];
	int crow[] = new int[MAX_CARS];
	int cCnt;

	// turtles
	static final int MAX_TURTLES = 8;
	float ttx[] = new float[MAX_TURTLES];
	float ttw[] = new float[MAX_TURTLES];
	float ttspd[] = new float[MAX_TURTLES];
	int ttrow[] = new int[MAX_TURTLES];
	int ttcnt[] = new int[MAX_TURTLES]; // number of cells in group
	/**
	 * Phase cycles 0 to 3; ttTimer holds the seconds left in the current phase.
	 */
	int ttPhase[] = new int[MAX_TURTLES];
	float ttTimer[] = new float[MAX_TURTLES];
	// dive phase durations
	static final float DIVE_DUR[] = { 6.67f, 1.67f, 1.83f, 0.67f };
	int tCnt;

	static final float OFF = 0.75f;
	static final float DIM = 0.25f;

	/**
	 * drawRect uploads each 16-value matrix as the shader's colorMatrix uniform, untransposed.
	 */
	static final float CM_GRASS[] = {
		DIM,0,0,0, 0,DIM*1.6f,0,0, 0,0,DIM,0, 0.3f,0,0.3f,1
	};
	static final float CM_WATER[] = {
		DIM,0,0,0, 0,DIM,0,0, 0,0,DIM*3.6f,0, OFF,OFF,0,1
	};
	static final float CM_ROAD[] = {
		DIM*0.4f,0,0,0, 0,DIM*0.4f,0,0, 0,0,DIM*0.56f,0, 0,0,0,1
	};
	static final float CM_LOG[] = {
		DIM*0.4f,DIM*0.4f,DIM*0.4f,0.2f, DIM*0.12f,DIM*0.12f,DIM*0.12f,0.15f, 0,0,0,DIM*0.32f, 0,0,0,1
	};
	static final float CM_TURTLE[] = {
		DIM,0,0,0, 0,DIM*2.8f,0,0, 0,0,DIM,0, OFF,0,OFF,1
	};
	static final float CM_CAR_RED[] = {
		0.80f,0,0,0, 0,0.10f,0,0, 0,0,0.10f,0, 0.20f,0,0,1
	};
	static final float CM_CAR_PURPLE[] = {
		0.3f,0.3f,0.3f,0.44f, 0.3f,0.3f,0.3f,0.22f, 0.3f,0.3f,0.3f,0.42f, 0,0,0,1
	};
	static final float CM_CAR_LTBLUE[] = {
		0,0,0,0, .5f,.5f,.5f,0, .5f,.5f,.5f,0, .5f,.5f,.5f,1
	};
	static final float CM_CAR_GRAY[] = {
		.5f,.5f,.5f,.25f, .5f,.5f,.5f,.25f, .5f,.5f,.5f,.25f, 0,0,0,1
	};
	/**
	 * Indexed by crow - ROW_R_FIRST, so the five entries colour rows 8 through 12 in order.
	 */
	static final float CM_CAR_ROWS[][] = {
		CM_CAR_GRAY, CM_CAR_RED, CM_CAR_LTBLUE, CM_CAR_PURPLE, CM_CAR_RED
	};
	static final float CM_FROG[] = {
		1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1
	};
	static final float CM_GOAL[] = {
		DIM*0.2f,0,0,0, 0,DIM*0.4f,0,0, 0,0,DIM*1.4f,0, 0,0,0,1
	};
	static final float CM_GOAL_OCC[] = {
		DIM,0,0,0, 0,DIM*3.4f,0,0, 0,0,DIM,0, OFF,0,OFF,1
	};
	static final float CM_DEATH_CAR[] = {
		0.9f,0,0,0, 0,DIM,0,0, 0,0,DIM,0, 0,OFF,OFF,1
	};
	static final float CM_DEATH_WATER[] = {
		DIM,0,0,0, 0,DIM,0,0, 0,0,DIM*3.6f,0, OFF,OFF,0,1
	};

	/**
	 * cellW = 2*maxX/COLS, so column 0 maps to -maxX and column COLS maps to maxX. glY returns a
	 * row's centre; rowTop and rowBot return its edges, with row 0 at the top.
	 */
	float glX(float col) { return -maxX + col * cellW; }
	float glY(float row) { return maxY - (row+0.5f) * cellH; }
	float rowTop(int brow) { return maxY - brow * cellH; }
	float rowBot(int brow) { return maxY - (brow+1) * cellH; }

	/**
	 * Moves v toward zero by decr without crossing it. For example, -1 with decr 0.2 becomes -0.8,
	 * and 0.1 becomes 0.
	 */
	float decay(float v, float decr) {
		if (v > 0) v = Math.max(0, v - decr);
		else if (v < 0) v = Math.min(0, v + decr);
		else v = 0;
		return v;
	}

	@Override
	void createShader() {
		shader = Shader.getSwapColorsShader();
		initialized = false;
	}

	// overlap tests: cars use the frog slot [col+0.15, col+0.85);
	// logs and turtles test the frog centre col+0.5 against [x, x+w)

	void addLog(float x, float w, int brow, float spd, float vm) {
		// Additions past capacity are dropped silently. initLevel adds 10 logs, 8 turtle groups
		// (the full capacity) and 17 cars.
		if (lCnt >= MAX_LOGS) return;
		lx[lCnt]=x; lw[lCnt]=w; lrow[lCnt]=brow; lspd[lCnt]=spd; lvmarg[lCnt]=vm; lCnt++;
	}
	void addCar(float x, float w, int brow, float spd, float vm) {
		if (cCnt >= MAX_CARS) return;
		cx[cCnt]=x; cw[cCnt]=w; crow[cCnt]=brow; cspd[cCnt]=spd; cvmarg[cCnt]=vm; cCnt++;
	}
	/**
	 * startTimer is the number of seconds the group stays surfaced before its first dive.
	 */
	void addTurtle(float x, float w, int brow, int cnt, float spd, float startTimer) {
		if (tCnt >= MAX_TURTLES) return;
		ttx[tCnt]=x; ttw[tCnt]=w; ttrow[tCnt]=brow; ttcnt[tCnt]=cnt; ttspd[tCnt]=spd;
		ttPhase[tCnt]=0; ttTimer[tCnt]=startTimer;
		tCnt++;
	}

	void initLevel() {
		// Resetting the counts makes the add calls overwrite the previous level's entries.
		tCnt = cCnt = lCnt = 0;
		float x = 0;

		// river row 2: logs
		addLog(x+0*7.5f, 5.1f, ROW_W_FIRST, -2.7f, DIM*0.68f);
		addLog(x+1*7.5f, 5.1f, ROW_W_FIRST, -2.7f, DIM*0.68f);
		addLog(x+2*7.5f, 5.1f, ROW_W_FIRST, -2.7f, DIM*0.68f);
		addLog(x+3*7.5f, 5.1f, ROW_W_FIRST, -2.7f, DIM*0.68f);

		// river row 3: turtle groups of 2
		addTurtle(x+0*5f, 2.56f, ROW_W_FIRST+1, 2, 3, 28f/12);
		addTurtle(x+1*5f, 2.56f, ROW_W_FIRST+1, 2, 3, 44f/12);
		addTurtle(x+2*5f, 2.56f, ROW_W_FIRST+1, 2, 3, 60f/12);
		addTurtle(x+3*5f, 2.56f, ROW_W_FIRST+1, 2, 3, 76f/12);

		// river row 4: long logs
		addLog(x+2f, 7.9f, ROW_W_FIRST+2, -3.0f, DIM*0.52f);
		addLog(x+20f, 7.9f, ROW_W_FIRST+2, -3.0f, DIM*0.52f);

		// river row 5: short logs
		addLog(x+0*7.5f, 3.8f, ROW_W_FIRST+3, -1.5f, DIM*0.68f);
		addLog(x+6.67f, 3.8f, ROW_W_FIRST+3, -1.5f, DIM*0.68f);
		addLog(x+13.35f,  3.8f, ROW_W_FIRST+3, -1.5f, DIM*0.68f);
		addLog(x+20f,  3.8f, ROW_W_FIRST+3, -1.5f, DIM*0.68f);

		// river row 6: turtle groups of 3
		addTurtle(x+0*7.5f, 3.84f, ROW_W_LAST, 3, 3, 16f/12);
		addTurtle(x+6.67f, 3.84f, ROW_W_LAST, 3, 3, 36f/12);
		addTurtle(x+13.35f, 3.84f, ROW_W_LAST, 3, 3, 56f/12);
		addTurtle(x+20f, 3.84f, ROW_W_LAST, 3, 3, 76f/12);

		// road rows 9-12: cars of width 1.5 spaced 5 apart
		addCar(x+0*5f, 1.5f, ROW_R_FIRST+4, 2.25f, DIM*0.16f);
		addCar(x+1*5f, 1.5f, ROW_R_FIRST+4, 2.25f, DIM*0.16f);
		addCar(x+2*5f, 1.5f, ROW_R_FIRST+4, 2.25f, DIM*0.16f);
		addCar(x+3*5f, 1.5f, ROW_R_FIRST+4, 2.25f, DIM*0.16f);

		addCar(x+0*5f, 1.5f, ROW_R_FIRST+3, -2.25f, DIM*0.16f);
		addCar(x+1*5f, 1.5f, ROW_R_FIRST+3, -2.25f, DIM*0.16f);
		addCar(x+2*5f, 1.5f, ROW_R_FIRST+3, -2.25f, DIM*0.16f);
		addCar(x+3*5f, 1.5f, ROW_R_FIRST+3, -2.25f, DIM*0.16f);

		addCar(x+0*5f, 1.5f, ROW_R_FIRST+2, 2.25f, DIM*0.16f);
		addCar(x+1*5f, 1.5f, ROW_R_FIRST+2, 2.25f, DIM*0.16f);
		addCar(x+2*5f, 1.5f, ROW_R_FIRST+2, 2.25f, DIM*0.16f);
		addCar(x+3*5f, 1.5f, ROW_R_FIRST+2, 2.25f, DIM*0.16f);

		// The fastest lane, with only two cars spaced 10 columns apart.
		addCar(x+0*5f, 1.5f, ROW_R_FIRST+1, -7.5f, DIM*0.16f);
		addCar(x+2*5f, 1.5f, ROW_R_FIRST+1, -7.5f, DIM*0.16f);

		// road row 8: 3 wide cars spaced 6.8 apart
		addCar(x+0*6.8f, 2.4f, ROW_R_FIRST, 1.5f, DIM*0.76f);
		addCar(x+1*6.8f, 2.4f, ROW_R_FIRST, 1.5f, DIM*0.76f);
		addCar(x+2*6.8f, 2.4f, ROW_R_FIRST, 1.5f, DIM*0.76f);
	}

	void newGame() {
		// Score and the five lives reset only here. Losing every life in autoplay refills lives
		// without touching the score.
		score = 0; lives = 5;
		gameState = STATE_PLAYING; deathTimer = 0; autoTimer = 0;
		for (int i = 0; i < N_GOALS; i++) goalOccupied[i] = false;
		initLevel();
		resetFrog();
		initialized = true;
	}

	void resetFrog() {
		// COLS/2f places the frog on column 10 of the start row.
		frogCol = COLS / 2f; frogRow = ROW_START;
		frogAnimCol = frogAnimRow = 0;
	}

	void startDeath(boolean water) {
		// Callers decrement lives before calling. The water flag only selects the death colour.
		deathWater = water; deathTimer = 1.5f; gameState = STATE_DYING;
	}

	// frog safe on road when neither the current nor the projected car position overlaps
	// frog col slot=[col+0.15, col+0.85); car projected slot=[newX, newX+w)
	boolean roadClear(int brow, float lookahead) {
		// Example: with frogCol 10 the slot is [10.15, 10.85). A car at x=9 with width 1.5 spans
		// [9, 10.5) and overlaps it. At speed 2.25 with lookahead 0.5, the projected car sits
		// 1.125 columns further along.
		float fl=frogCol+0.15f, fr=frogCol+0.85f;
		for (int i=0; i<cCnt; i++) {
			if (crow[i]!=brow) continue;
			if (fr > cx[i] && fl < cx[i]+cw[i]) return false;
			float nx=cx[i]+cspd[i]*lookahead;
			if (fr > nx && fl < nx+cw[i]) return false;
		}
		return true;
	}

	boolean isSafeToMoveUp() {
		int nr = frogRow - 1;
		if (nr < ROW_GOAL) return false;   // row 0 is off limits
		if (nr == ROW_GOAL) {
			// landing spot must still be open
			for (int i=0; i<N_GOALS; i++) {
				// The pad must be both free and within reach; an occupied pad counts as unsafe.
				if (!goalOccupied[i] && Math.abs(frogCol - GOAL_COLS[i]) < 1.73f) return true;
			}
			return false;
		}
		if (nr >= ROW_W_FIRST && nr <= ROW_W_LAST) {
			float fcx = frogCol + 0.5f;
			for (int i=0;i<lCnt;i++)
				if (lrow[i]==nr && fcx>=lx[i] && fcx<lx[i]+lw[i]) return true;
			for (int i=0;i<tCnt;i++)
				if (ttrow[i]==nr && (ttPhase[i]==0 || ttPhase[i]==3) && fcx>=ttx[i] && fcx<ttx[i]+ttw[i]) return true;
			return false;
		}
		// Looks 0.5 s ahead so the frog avoids hopping into a car that is about to arrive.
		if (nr >= ROW_R_FIRST && nr <= ROW_R_LAST) return roadClear(nr, 0.5f);
		return true;  // median ROW_SAFE
	}

	// leaves diving turtles, dodges cars in its lane, otherwise hops upward on a timer
	void autoplay() {
		// river: get off a turtle that is diving
		if (frogRow>=ROW_W_FIRST && frogRow<=ROW_W_LAST) {
			float fcx = frogCol+0.5f;
			boolean onDivingTurtle=false;
			for (int i=0;i<tCnt;i++) {
				if (ttrow[i]!=frogRow) continue;
				int ph=ttPhase[i];
				if ((ph==1||ph==2) && fcx>=ttx[i] && fcx<ttx[i]+ttw[i]) { onDivingTurtle=true; break; }
			}
			// Returns even when moving up is unsafe, so the frog stays on the diving turtle and
			// waits.
			if (onDivingTurtle) {
				if (isSafeToMoveUp()) { tryMove(0,-1); autoTimer=0.25f; }
				return;
			}
		}

		// road: if in danger, step sideways
		if (frogRow>=ROW_R_FIRST && frogRow<=ROW_R_LAST && !roadClear(frogRow, 0.3f)) {
			// speed of the first car in our row
			float laneSpd = 0;
			// In initLevel every car in a row shares one speed, so the first car found gives the
			// lane direction. roadClear has just failed, so at least one car is in the row.
			for (int i=0;i<cCnt;i++) {
				if (crow[i]!=frogRow) continue;
				laneSpd=cspd[i]; break;
			}
			// step in the direction the lane's traffic moves
			int dx = (laneSpd>0) ? 1 : -1;
			float nc = Math.round(frogCol) + dx;
			// If the side step would leave the grid, the frog tries to hop up instead; otherwise
			// it stays put.
			if (nc>=0 && nc<COLS) tryMove(dx, 0);
			else if (isSafeToMoveUp()) tryMove(0,-1);
			// Delays the next upward hop by 0.30 s once the danger passes.
			autoTimer=0.30f;
			return;
		}

		// safe to advance up
		autoTimer -= dt; if (autoTimer > 0) return;
		autoTimer = 0.38f;
		// When unsafe, the timer has already been reset, so the next attempt comes 0.38 s later.
		if (isSafeToMoveUp()) { tryMove(0,-1); return; }
	}

	void update() {
		// Autoplay runs only when not fullScreen; tapAtPoint moves the frog in either mode.
		if (!fullScreen) autoplay();

		// At 12 cells per second a one-cell hop finishes in about 1/12 s, after which tryMove
		// accepts moves again.
		float animSpd = dt * 12;
		frogAnimRow = decay(frogAnimRow, animSpd);
		frogAnimCol = decay(frogAnimCol, animSpd);

		// Objects move before the checks, so support and collisions use this frame's positions.
		updateObjects();

		// river: ride log/turtle
		if (frogRow >= ROW_W_FIRST && frogRow <= ROW_W_LAST) {
			float fcx = frogCol + 0.5f;
			boolean onAlive = false; float spd = 0;
			// Logs are checked before turtles, and the first support found supplies the ride
			// speed.
			for (int i=0;i<lCnt && !onAlive;i++) {
				if (lrow[i]==frogRow && fcx>=lx[i] && fcx<lx[i]+lw[i]) { onAlive=true; spd=lspd[i]; }
			}
			for (int i=0;i<tCnt && !onAlive;i++) {
				if (ttrow[i]!=frogRow) continue;
				if (ttPhase[i]==2) continue;   // submerged turtle gives no support
				if (fcx>=ttx[i] && fcx<ttx[i]+ttw[i]) { onAlive=true; spd=ttspd[i]; }
			}
			if (!onAlive) {
				lives--;
				startDeath(true); return;
			}
			frogCol += spd * dt;
			// carried off screen
			if (frogCol + 0.5f < 0.0f || frogCol + 0.5f > COLS) {
				lives--;
				startDeath(true); return;
			}
		}

		// cars
		// car at [x, x+w), frog slot [col+0.15, col+0.85)
		{
			// Cars exist only in road rows, so in other rows this loop finds no match.
			float fl=frogCol+0.15f, fr=frogCol+0.85f;
			for (int i=0;i<cCnt;i++) {
				if (crow[i]!=frogRow) continue;
				if (fr > cx[i] && fl < cx[i]+cw[i]) {
					lives--;
					startDeath(false); return;
				}
			}
		}

		// goal
		if (frogRow == ROW_GOAL) {
			int gi = -1;
			for (int i=0;i<N_GOALS;i++)
				if (Math.abs(frogCol - GOAL_COLS[i]) < 1.73f) { gi=i; break; }
			// Landing between pads or on a taken pad costs a life and uses the water death colour.
			if (gi < 0 || goalOccupied[gi]) { lives--; startDeath(true); return; }
			goalOccupied[gi] = true; score += 100;
			// The frog restarts at once. Each pad scores 100, and filling all five adds 500.
			resetFrog();
			boolean allDone = true;
			for (boolean b : goalOccupied) if (!b) { allDone=false; break; }
			if (allDone) { score += 500; gameState = STATE_LEVEL_COMPLETE; levelTimer = 2; }
		}
	}

	void updateObjects() {
		for (int i=0;i<lCnt;i++) {
			// Right-moving objects past x=23 re-enter at -w-2; left-moving ones whose right edge
			// passes -3 re-enter at 22. Both points are off the 0..20 screen, and any overshoot in
			// that frame is discarded.
			lx[i] += lspd[i]*dt;
			// wrap around once fully off screen
			if (lspd[i]>0 && lx[i]>23) lx[i] = -lw[i]-2;
			if (lspd[i]<0 && lx[i]+lw[i]<-3) lx[i] = 22;
		}
		for (int i=0;i<tCnt;i++) {
			ttx[i] += ttspd[i]*dt;
			if (ttspd[i]>0 && ttx[i]>23) ttx[i] = -ttw[i]-2;
			if (ttspd[i]<0 && ttx[i]+ttw[i]<-3) ttx[i] = 22;
			ttTimer[i] -= dt;
			// For example, leaving phase 0 sets phase 1 with 1.67 s on its timer; after phase 3
			// the cycle returns to 0.
			if (ttTimer[i] <= 0) {
				ttPhase[i] = (ttPhase[i]+1)%4;
				ttTimer[i] = DIVE_DUR[ttPhase[i]];
			}
		}
		for (int i=0;i<cCnt;i++) {
			cx[i] += cspd[i]*dt;
			if (cspd[i]>0 && cx[i]>23) cx[i] = -cw[i]-2;
			if (cspd[i]<0 && cx[i]+cw[i]<-3) cx[i] = 22;
		}
	}

	/**
	 * The vertices run top-left, top-right, bottom-left, bottom-right for the triangle strip.
	 * Texture coordinates come from tcoords, last filled by selectTextureForShader.
	 */
	void drawRect(float scx0, float scy0, float scx1, float scy1, float cm[]) {
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, cm, 0);
		float[] pos = {
			scx0,scy1, scx1,scy1, scx0,scy0, scx1,scy0
		};
		loadPositionAndTcoord(pos, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * One buffer is reused, so each returned matrix is only valid until the next call. renderScene
	 * draws with it before calling again.
	 */
	float[] turtleCMBuf = new float[16];
	float[] turtleCM(float alpha) {
		// Every entry is scaled, including the constant 1, so the whole matrix fades with alpha.
		for (int i = 0; i != 16; i++) turtleCMBuf[i] = CM_TURTLE[i] * alpha;
		return turtleCMBuf;
	}

	// turtle alpha: visible in phase 0, fading out in phase 1, submerged in phase 2, surfacing in phase 3
	float turtleAlpha(int i) {
		switch (ttPhase[i]) {
		case 0: return 1.0f;
		// As the timer counts down, phase 3 rises from 0 to 1 and phase 1 falls from 1 to 0.
		case 3: return 1.0f - ttTimer[i] / DIVE_DUR[3];
		case 1: return ttTimer[i] / DIVE_DUR[1];
		case 2: return 0.0f;
		}
		return 1.0f;
	}

	float[] tcoords = new float[8];

	void renderScene() {
		// grass bg
		drawRect(-maxX,-maxY,maxX,maxY, CM_GRASS);

		// The ratio of the five-row band's height to the full screen width.
		float tPer = cellH*5f/(maxX*2);

		// river rows 2-6
		selectTextureForShader(shader, 5, tcoords, tPer);
		drawRect(-maxX, rowBot(ROW_W_LAST), maxX, rowTop(ROW_W_FIRST), CM_WATER);

		// road rows 8-12
		selectTextureForShader(shader, 6, tcoords, tPer);
		drawRect(-maxX, rowBot(ROW_R_LAST), maxX, rowTop(ROW_R_FIRST), CM_ROAD);

		// goals
		float goalBot = rowBot(ROW_GOAL), goalTop = maxY - (maxY-goalBot)*0.1f;
		float gtPer = (goalTop - goalBot)/(cellW*2.4f);
		selectTextureForShader(shader, 4, tcoords, gtPer);
		for (int i=0;i<N_GOALS;i++) {
			float gcx = glX(GOAL_COLS[i]+0.5f);
			// A filled pad is drawn in the frog's colours.
			float[] cm = goalOccupied[i] ? CM_FROG : CM_GOAL;
			drawRect(gcx-cellW*1.2f, goalBot, gcx+cellW*1.2f, goalTop, cm);
		}

		// river logs
		for (int i=0;i<lCnt;i++) {
			// Each log is inset by its margin at top and bottom. per is its visible height divided
			// by its length.
			float vm = lvmarg[i]*cellH;
			float tz = cellH*(1-2*lvmarg[i]);
			float per = tz/(lw[i]*cellW);
			selectTextureForShader(shader, 2, tcoords, per);
			float lex = glX(lx[i]);
			float ly0 = rowBot(lrow[i])+vm, ly1 = rowTop(lrow[i])-vm;
			drawRect(lex, ly0, lex+lw[i]*cellW, ly1, CM_LOG);
		}

		// turtles
		float tVm = cellH*0.14f;
		// turtle shape ~1.28 wide x 0.72 tall; per = (cellH*0.72)/(cellW*1.28)
		selectTextureForShader(shader, 3, tcoords, cellH*0.72f / (cellW*1.28f));
		for (int i=0;i<tCnt;i++) {
			float alpha = turtleAlpha(i);
			float[] cm = turtleCM(alpha);
			// Each group is split evenly into ttcnt turtles, for example 2.56/2 = 1.28 columns
			// each.
			float turtleW = ttw[i]/ttcnt[i];
			for (int t=0;t<ttcnt[i];t++) {
				float tex = glX(ttx[i]+t*turtleW);
				float ty0 = rowBot(ttrow[i])+tVm, tx2 = tex+cellW*turtleW, ty1 = rowTop(ttrow[i])-tVm;
				drawRect(tex,ty0,tx2,ty1,cm);
			}
		}

		// cars
		for (int i=0;i<cCnt;i++) {
			float vm = cvmarg[i]*cellH;
			// Row-8 cars (margin 0.19) use texture 1; the others (margin 0.04) use texture 0.
			boolean wide = cvmarg[i] > 0.1f;
			// visible car height relative to its length
			float carTexH = cellH*(1-2*cvmarg[i]);
			int tex = wide ? 1 : 0;
			selectTextureForShader(shader, tex, tcoords, carTexH/(cw[i]*cellW));
			float cex = glX(cx[i]);
			drawRect(cex, rowBot(crow[i])+vm, cex+cw[i]*cellW, rowTop(crow[i])-vm, CM_CAR_ROWS[crow[i]-ROW_R_FIRST]);
		}

		// frog
		float sx = frogCol+frogAnimCol, sry = frogRow+frogAnimRow;
		// The frog is drawn 0.606 cells tall and 1.06 cells wide, overhanging its column by 0.03
		// on each side.
		float frogScale = 0.606f;
		float fx0 = glX(sx - 0.03f), fx1 = glX(sx+1.03f);
		float fy0 = glY(sry) - cellH*frogScale/2;
		float fy1 = glY(sry) + cellH*frogScale/2;
		// The bounds are computed first, but a dead frog is not drawn.
		if (gameState == STATE_DEAD) return;
		float frogTexH = cellH*frogScale/(cellW*1.06f);
		selectTextureForShader(shader, -1, tcoords, frogTexH);
		drawRect(fx0, fy0, fx1, fy1,
			gameState==STATE_DYING ? (deathWater ? CM_DEATH_WATER : CM_DEATH_CAR) : CM_FROG);
	}

	@Override
	void returnToMenu() {
		newGame();
	}

	@Override
	boolean drawBehindToolbar() {
		return false;
	}

	@Override
	void draw() {
		loadAttribs();
		// Recomputed every frame, so changes to maxX or maxY take effect immediately.
		cellW = maxX*2/COLS;
		cellH = maxY*2/ROWS;

		if (!initialized) newGame();

		switch (gameState) {
		case STATE_PLAYING: update(); break;
		case STATE_DYING:
			// The hop animation and objects keep running while dying, but no collisions are
			// checked.
			float ad = dt*12;
			frogAnimRow=decay(frogAnimRow,ad); frogAnimCol=decay(frogAnimCol,ad);
			updateObjects();
			if ((deathTimer-=dt)<=0) {
				if (lives<=0) {
					// In autoplay, lives refill and play continues. In fullScreen mode the game
					// shows DEAD for 3 s and then newGame restarts it.
					if (!fullScreen) { lives=5; gameState=STATE_PLAYING; resetFrog(); }
					else { gameState=STATE_DEAD; deathTimer=3; }
				} else { gameState=STATE_PLAYING; resetFrog(); }
			}
			break;
		case STATE_DEAD:
			if ((deathTimer-=dt)<=0) newGame();
			break;
		case STATE_LEVEL_COMPLETE:
			updateObjects();
			if ((levelTimer-=dt)<=0) {
				// Only the pads clear; the frog was already reset when it landed, and objects keep
				// their positions.
				for (int i=0;i<N_GOALS;i++) goalOccupied[i]=false;
				gameState = STATE_PLAYING;
			}
			break;
		}

		selectTextureForShader(shader, -1, tcoords, maxY);
		// alpha blending for the scene
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		renderScene();
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	boolean needInterFrames() { return true; }

	@Override
	void dragToPoint(CGPoint p) {}

	@Override
	void tapAtPoint(CGPoint p) {
		// Runs on every tap, even when the tap is then ignored.
		scene.disableUI();

		if (gameState != STATE_PLAYING) return;

		float pcx = glX(frogCol+0.5f);
		// Uses the logical row, not the animated one.
		float pcy = glY(frogRow);

		// dominant axis decides direction; within that axis, any magnitude works
		float dx = p.x - pcx, dy = p.y - pcy;
		// GL y grows upward, so a tap above the frog (dy > 0) moves it up a row. Ties go
		// horizontal, and dx = 0 steps left.
		if (Math.abs(dy) > Math.abs(dx))
			tryMove(0, dy > 0 ? -1 : 1);
		else
			tryMove(dx > 0 ? 1 : -1, 0);
	}

	void tryMove(int dc, int dr) {
		// Moves are refused until the previous hop's offsets are nearly zero.
		if (Math.abs(frogAnimRow) > 0.05f || Math.abs(frogAnimCol) > 0.05f) return;
		int nr = frogRow+dr;
		// Rounding snaps a frog that drifted on a log to a whole column, so 7.6 moving right
		// becomes 9.
		float nc = Math.round(frogCol)+dc;
		// Row 0 and anything below the start row are rejected.
		if (nr < ROW_GOAL || nr > ROW_START || nc < 0 || nc >= COLS) return;
		// The offsets start at minus the step, so the frog is drawn beginning from the previous
		// cell and slides into the new one.
		frogAnimRow = -dr;
		frogAnimCol = -dc;
		frogRow = nr; frogCol = nc;
	}

	@Override
	String directions() {
		return NSLocalizedString("Tap to move the frog. Cross the road and river to reach the lily pads.", null);
	}
}
