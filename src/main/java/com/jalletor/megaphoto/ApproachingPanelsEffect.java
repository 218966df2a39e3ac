/*
 * Animates PANEL_COUNT image panels that fly toward a perspective camera, each drawn with the
 * plain texture or with an embedded effect. draw batches the panels per effect through a
 * PanelGrouper, moves each one closer, and sends it to placePanel and back to depth 80 once it
 * passes the camera. tapAtPoint and dragToPoint share selectedPanel and undo mvpMatrix's scaling
 * to map screen points into a panel's depth plane.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import java.util.ArrayList;

/**
 * Panels showing the image fly toward the camera and respawn at the back.
 * Tapping selects the nearest panel under the point; dragging moves it.
 */
public class ApproachingPanelsEffect extends StandardEffect {

	@Override
	boolean needInterFrames() {
		return true;
	}

	final int PANEL_COUNT = 100;

	/**
	 * Holds the x and y centre plus a positive depth z for each panel; vertices are placed at -z.
	 */
	float [][] panels = new float[PANEL_COUNT][3];
	StandardEffect [] effects = new StandardEffect[PANEL_COUNT];

	/**
	 * Set to -1 after a tap that hits nothing, which disables dragging; before any tap it holds
	 * Java's default 0.
	 */
	int selectedPanel;

	@Override
	void dragToPoint(CGPoint p) {
		if (selectedPanel == -1)
			return;
		p.y *= source().yFlip;
		// Screen x is mvpMatrix[0]*x/z scaled by maxX, so multiplying by z maps the point into the
		// selected panel's depth plane.
		float px = p.x*panels[selectedPanel][2]/(mvpMatrix[0]*maxX);
		float py = p.y*panels[selectedPanel][2]/(mvpMatrix[5]*maxY);

		panels[selectedPanel][0] = px;
		panels[selectedPanel][1] = py;
	}

	@Override
	void draw() {
		loadAttribs();

		float sw = 1f;
		float sh = 1f;

		// Each panel is two triangles of 9 position floats and 6 texture floats, so these buffers
		// hold 40 triangles (20 panels) per flush.
		float vertices[] = new float[(int)(360*sw*sh)];
		float texCoords[] = new float[(int)(240*sw*sh)];

		posDimension = 3;

		// depth testing keeps nearer panels in front of farther ones
		glEnable(GL_DEPTH_TEST);

		PanelGrouper pg = PanelGrouper.panelGrouperWithCount(PANEL_COUNT, this);
		for (int i = 0; i != PANEL_COUNT; i++)
			pg.addPanel(i, effects[i], i);

		int gi = -1;

		// draw each group, batching by effect
		int [] panelUsed = new int[PANEL_COUNT];
		while (pg.nextGroup(gi)) {
			gi = pg.currentGroup;
			StandardEffect e = pg.effectForGroup();

			float tc[] = new float[8];
			pg.getTextureCoords(tc);
			int vi = 0;
			int si = gi;
			while (pg.nextPanel(si)) {
				si = pg.currentPanel;
				// vi counts triangles, so the third panel of a batch has vi 4 and starts at pi 36.
				int pi = vi*9;
				panelUsed[si] = 1;

				// two triangles per panel
				vertices[pi  ] = -sw+panels[si][0];
				vertices[pi+1] =  sh+panels[si][1];
				vertices[pi+2] = -panels[si][2];
				vertices[pi+3] = -sw+panels[si][0];
				vertices[pi+4] = -sh+panels[si][1];
				vertices[pi+5] = -panels[si][2];
				vertices[pi+6] =  sw+panels[si][0];
				vertices[pi+7] =  sh+panels[si][1];
				vertices[pi+8] = -panels[si][2];
				vertices[pi+9] = vertices[pi+3];
				vertices[pi+10] = vertices[pi+4];
				vertices[pi+11] = vertices[pi+5];
				vertices[pi+12] = vertices[pi+6];
				vertices[pi+13] = vertices[pi+7];
				vertices[pi+14] = vertices[pi+8];
				vertices[pi+15] = sw+panels[si][0];
				vertices[pi+16] = -sh+panels[si][1];
				vertices[pi+17] = -panels[si][2];

				int ti = vi*6;
				// The tc pairs go to the corners in the order top-left, top-right, bottom-left,
				// bottom-right.
				texCoords[ti] = tc[0];
				texCoords[ti+1] = tc[1];
				texCoords[ti+2] = tc[4];
				texCoords[ti+3] = tc[5];
				texCoords[ti+4] = tc[2];
				texCoords[ti+5] = tc[3];
				texCoords[ti+6] = tc[4];
				texCoords[ti+7] = tc[5];
				texCoords[ti+8] = tc[2];
				texCoords[ti+9] = tc[3];
				texCoords[ti+10] = tc[6];
				texCoords[ti+11] = tc[7];

				vi += 2;
				if (vi == 40*sw*sh) {
					if (e != null)
						e.drawVertices(vertices, 3, texCoords, GL_TRIANGLES, vi*3, this);
					else {
						loadPositionAndTcoord(vertices, texCoords);
						glDrawArrays(GL_TRIANGLES, 0, vi*3);
					}
					vi = 0;
				}

				// advance panel toward the camera; respawn at the back once past it
				panels[si][2] -= dt*8;

				// A respawned panel's new effect only takes hold when the next frame regroups the
				// panels.
				if (panels[si][2] < 0) {
					placePanel(si);
					panels[si][2] = 80;
				}
			}
			if (vi > 0) {
				if (e != null)
					e.drawVertices(vertices, 3, texCoords, GL_TRIANGLES, vi*3, this);
				else {
					loadPositionAndTcoord(vertices, texCoords);
					glDrawArrays(GL_TRIANGLES, 0, vi*3);
				}
			}
			loadAttribs();
		}

		glDisable(GL_DEPTH_TEST);
	}

	void placePanel(int i) {
		// reset to new random position, keeping clear of the center
		float maxSz = 20;
		float spreadX = maxSz*0.5f, spreadY = maxSz*0.6f;
		// Retries while the centre lies in the 2.4-unit square around the origin, within a spread
		// of 10 units in x and 12 in y.
		do {
			panels[i][0] = (randomFloat()-0.5f)*spreadX;
			panels[i][1] = (randomFloat()-0.5f)*spreadY;
		} while (panels[i][0] >= -1.2f && panels[i][0] <= 1.2f && panels[i][1] >= -1.2f && panels[i][1] <= 1.2f);
		ArrayList<StandardEffect> shaders = embeddableShaders;
		if (randomFloat() > .7f && shaders.size() > 0)
			effects[i] = shaders.get(random() % shaders.size());
		else
			effects[i] = null;
	}

	@Override
	void loadMvpMatrix() {
		// 45-degree perspective, near=1, far=100, then flip Y
		Mat4f.LoadPerspective((float) Math.PI / 4f, 1, 1, 100, mvpMatrix);
		flipYMatrix();
	}

	@Override
	void setup() {
		super.setup();
		// Depths run from 80 down to 2.78, spaced 0.78 apart.
		for (int i = 0; i != PANEL_COUNT; i++) {
			// staggered along Z so panels approach all the time
			panels[i][2] = 80f-(i*0.78f);
			placePanel(i);
		}
	}

	@Override
	void tapAtPoint(CGPoint p) {
		p.y *= source().yFlip;
		float closest = 1000;
		selectedPanel = -1;
		// Each panel is hit-tested as a ±1 square at its own depth, and the smallest z wins.
		// closest starts at 1000, beyond any depth, and equal depths keep the highest index.
		for (int i = PANEL_COUNT-1; i >= 0; i--) {
			float px = p.x*panels[i][2]/(mvpMatrix[0]*maxX);
			float py = p.y*panels[i][2]/(mvpMatrix[5]*maxY);
			if (px < panels[i][0]-1 || px > panels[i][0]+1)
				continue;
			if (py < panels[i][1]-1 || py > panels[i][1]+1)
				continue;
			if (panels[i][2] < closest) {
				closest = panels[i][2];
				selectedPanel = i;
			}
		}
	}
}
