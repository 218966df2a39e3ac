/*
 * Shows a horizontal strip of preview items that is drawn with OpenGL over a single Android scroll
 * view shared by every instance. Touches on the scroll view are converted to view units with y
 * flipped, then hit-tested against item rects shifted by the scroll offset, and hits are reported
 * to the delegate. positionUIInRect lays out the item rects, and draw paints them each frame with
 * a slide-in and a two-item transition, timed by the field t, which this class reads but never
 * sets. createUIInView must run first, since it sets the view and scroll view that the other
 * methods use.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalletor.megaphoto.texture.TextureFile;

import java.util.ArrayList;

public class PreviewMenu implements MenuScrollViewDelegate {
	final String TAG = "PreviewMenu";
	PhotoBoothView view;
	ArrayList<PreviewItem> items;
	MenuScrollView scrollView;
	PreviewMenuDelegate delegate;
	boolean isHidden, itemsHidden, UIdisabledFlag;
	CGSize miniEffectSize;
	/**
	 * When the item at index leftSideCount-1 has been placed, the remaining items are laid out
	 * leftwards from the right edge; with 1000, every list shorter than that stays on the left.
	 */
	int leftSideCount = 1000;
	boolean allChildrenGetTouches = true;
	boolean drewTransition;
	boolean ignoreSuppressUI;
	boolean hideWhenTapped;
	/**
	 * Kept in view units: the scroll view's pixel offset divided by contentScaleFactor.
	 */
	CGPoint offset = CGPoint.Zero();  // amount of scrolling of underlying UIView
	CGRect scrollRect = CGRect.Zero();
	CGRect scrollViewTouchRect = CGRect.Zero();
	PreviewItem oldItem, newItem; // for animating transition between one filter and another
	/**
	 * draw treats an animStart of 0 as no transition running, and a negative initAnimStart as the
	 * slide-in being finished.
	 */
	float animStart, initAnimStart; // time when animation started and initial animation
	CGRect oldAnimRect = CGRect.Zero();
	CGRect animRect = CGRect.Zero();
	float t;
	static ArrayList<PreviewMenu> previewMenus = new ArrayList<PreviewMenu>();
	static MenuScrollView sharedScrollView;
	
	/**
	 * With ignoreSuppressUI set, only this menu's own flag counts; otherwise the global suppressUI
	 * also disables input and drawing.
	 */
	boolean UIdisabled() {
		if (ignoreSuppressUI)
			return UIdisabledFlag;
		return UIdisabledFlag || SourceHandler.theHandler().suppressUI;
	}
	
	void bringScrollviewToFront() {
		
	}

	CGRect grayRect = CGRect.Zero();
	float grayWidth;

	/**
	 * Each item after the removed one takes its predecessor's rect, so the tail slides one slot
	 * left: removing B from [A,B,C,D] gives D C's rect and C B's rect. An item that is absent
	 * (index -1) or last leaves every rect unchanged.
	 */
	void removeItem(PreviewItem item) {
		synchronized(this) {
			// make space where item was
			int i, removed = items.indexOf(item);
			for (i = items.size()-2; i >= removed && removed >= 0; i--) {
				PreviewItem nitem = items.get(i);
				PreviewItem next = items.get(i+1);
				next.rect = nitem.rect;
				if (nitem == item)
					break;
			}
			items.remove(item);
		}
	}
	
	/**
	 * Clamps the gray band, which spans -offset.x to -offset.x+grayWidth, to the scroll view
	 * width: with offset 30, grayWidth 200 and width 320, the band becomes x 0 with width 170.
	 */
	void adjustGrayRect() {
		CGRect r = grayRect;
		float x1 = -offset.x;
		float x2 = x1 + grayWidth;
		if (x1 < 0)
			x1 = 0;
		if (x2 > scrollView.getWidth())
			x2 = scrollView.getWidth();
		r.origin.x = x1;
		r.size.width = x2 - x1;
	}
	
	public void scrollViewDidScroll(MenuScrollView scrollView) {
		offset.x = scrollView.getScrollX()/view.contentScaleFactor;
		adjustGrayRect();
	}
	
	public boolean scrollViewGotTouch(MotionEvent me) {
		// Moves the event into the parent's coordinates and removes the scroll amount, so x is
		// measured across the visible strip.
		float x = me.getX()+scrollView.getX()-scrollView.getScrollX();
		float y = me.getY()+scrollView.getY();
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			if (HelpView.theHelpView != null)
				HelpView.theHelpView.stopTutorial();
			x /= view.contentScaleFactor;
			// Flips y so that it grows upward from the bottom of the view, matching the item rects
			// and scrollRect.
			y = view.frame.size.height-y/view.contentScaleFactor;
			tapAtPoint(CGPoint.Make(x, y));
		}
		if (me.getAction() == MotionEvent.ACTION_UP) {
			x /= view.contentScaleFactor;
			y = view.frame.size.height-y/view.contentScaleFactor;
			tapUpAtPoint(CGPoint.Make(x, y));
		}
		// Every event is consumed, whether or not it hits an item.
		return true;
	}
	
	static TextureFile closeTexture;
	
	void draw() {
		synchronized(this) {
		if (items == null)
			return;
		// A transition lasts 1/3.5 of a time unit, so the ratio is (t-animStart)*3.5: for example,
		// 0.1 after the start gives 0.35.
		float x = 0, drawAnimRatio = (t-animStart)/(1/3.5f);
		CGRect oldDrawRect = view.effectRect;
		CGRect drawRect = oldDrawRect;
		CGRect drawAnimRect = oldAnimRect;
		boolean doAnim = false, tDone = false;
		drewTransition = false;
		// Slide-in: the strip starts one view width to the right and decays as exp(-10s), reaching
		// about 0.37 of the width at s=0.1; after one time unit the slide-in is marked finished.
		if (initAnimStart >= 0) {
			float slideInAnimRatio = t-initAnimStart;
			if (slideInAnimRatio > 1) {
				initAnimStart = -1;
			} else {
				x = view.getWidth();
				x *= (float)Math.exp(-slideInAnimRatio*10.);
			}
		}
		if (animStart != 0) {
			if (drawAnimRatio >= 1) {
				tDone = true;
				drawAnimRatio = 1;
			}
			// The two items' rects are blended between the effect rect and their recorded slots by
			// the same ratio, clamped to 1 on the last frame.
			drawRect = CGRect.interpCGRect(oldDrawRect, oldAnimRect, drawAnimRatio);
			drawAnimRect = CGRect.interpCGRect(animRect, oldDrawRect, drawAnimRatio);
			doAnim = true;
			drewTransition = true;
		}
		
		// The viewport is saved because setFlippedViewportGL and drawItem change it; it is
		// restored before the items and again at the end.
		int viewport[] = new int[4];
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

		if (!UIdisabled()) {
			if (doAnim) {
				drawItem(oldItem, drawRect);
				drawItem(newItem, drawAnimRect);
			}
			// Darkens the gray band with a 0.3-alpha black quad covering the band's viewport; the
			// depth test is set to ALWAYS while the quad is drawn and then set back to LESS.
			if (grayRect.size.width > 0) {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				view.setFlippedViewportGL(grayRect);
				Shader s = Shader.plainColorShader();
				s.useProgram(false);
				int pos = s.attributeWithName("position");
				int color = s.attributeWithName("color");
				int mat  = s.uniformWithName("matrix");
				GLES20.glUniformMatrix4fv(mat, 1, false, Mat4f.Identity, 0);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				GLES20.glDepthFunc(GLES20.GL_ALWAYS);
				GLES20.glEnableVertexAttribArray(pos);
				float rect[] = { -1, -1, 1, -1, 1, 1, 1, -1, 1, 1, 1, 1 };
				StandardEffect.loadVertexFloatAttribBuffer(pos, 3, 4, rect);
				GLES20.glDisableVertexAttribArray(color);
				GLES20.glVertexAttrib4f(color, 0, 0, 0, .3f);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glDepthFunc(GLES20.GL_LESS);
				GLES20.glDisableVertexAttribArray(pos);
				GLES20.glDisable(GLES20.GL_BLEND);
			}
			GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			int i;
			for (i = 0; i != items.size(); i++) {
				PreviewItem epi = items.get(i);
				// The two items in transition have already been drawn at their animated rects.
				if (doAnim && (epi == oldItem || epi == newItem))
					continue;
				if (epi.rect != null) {
					CGRect rect = epi.rect.copy();
					CGSize psize = rect.size;
					if (psize.width == 0 || psize.height == 0)
						continue;
					// Rects are copied before being shifted by the slide-in amount and the scroll
					// offset, so the stored layout stays in content coordinates.
					rect.origin.x += x-offset.x;
					drawItem(epi, rect);
				}
			}
		}
		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		// Completion is reported once, after the frame drawn at ratio 1, and clearing animStart
		// stops the transition.
		if (tDone) {
			delegate.completedTransitionTo(newItem);
			animStart = 0;
		}
		}
	}
	
	void drawItem(PreviewItem epi, CGRect erect) {
		if (epi.hidden)
			return;
		int viewport[] = new int[4];
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		// Items lying wholly left or right of the view are skipped.
		if (CGRect.GetMaxX(erect) < 0 || CGRect.GetMinX(erect) > view.getWidth())
			return;
		view.setFlippedViewportGL(erect);
		delegate.drawItem(epi, erect.size, this);
		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

		if (epi.hasCloseBox) {
			// The close box is drawn at the corner with the rect's minimum x and maximum y, the
			// same corner that closeBoxTargetFor hit-tests.
			CGPoint closepos = CGPoint.Make(erect.origin.x, CGRect.GetMaxY(erect));
			view.drawTexture(closeTexture, view.getBounds().getSize(), closepos, 20);
		}
	}
	
	ArrayList<PreviewItem> getItems() {
		return items;
	}
		
	/**
	 * Returns a copy in visible coordinates; item.rect must already have been set by
	 * positionUIInRect.
	 */
	CGRect positionOfItem(PreviewItem item) {
		CGRect itemrect = item.rect.copy();
		itemrect.origin.x += -offset.x;
		return itemrect;
	}
	
	void positionUIInRect(CGRect rect, boolean doAnimation) {
		if (items == null)
			return;
		itemsHidden = false;
			
		int isize = 60, isize2 = 40;
		// Wide bounds give 60x40 items and tall bounds give 49x50; items are spaced isize+16 apart
		// at y=50.
		if (rect.size.width > rect.size.height) {
			isize = 60; isize2 = 40;
		} else {
			isize = 49; isize2 = 50;
		}
		miniEffectSize = CGSize.Make(isize, isize2);
		float left = 8;
		float width = 0;
		float space = isize+16;
		float h = 50;
		int i;
		synchronized(this) {
		for (i = 0; i != items.size(); i++) {
			PreviewItem epi = items.get(i);
			epi.rect = CGRect.Make(left+width, h, isize, isize2);
			// Once leftSideCount items are placed, the step becomes negative and the next item
			// starts one step in from the right edge.
			if (i+1 == leftSideCount) {
				space = -space;
				width = rect.size.width;
			}
			width += space;
		}
		}
		// For example, three landscape items sit at x 8, 84 and 160, leaving width 228 as the
		// scroll range; lists of two or fewer items, and right-aligned layouts, do not scroll.
		if (space < 0 || items.size() <= 2)
			width = 0;
		MenuScrollView sv = scrollView;
		// The content width is the scroll range in pixels plus the scroll view width, so the view
		// can scroll exactly the range: at scale 2 that is 456 pixels plus the view width.
		int sw = (int) (width*view.contentScaleFactor) + sv.getWidth();
		View content = sv.getChildAt(0);
		if (content != null)
			content.setLayoutParams(new FrameLayout.LayoutParams(sw, sv.getHeight()));

		// scrollRect reaches the top of the items (50+isize2) and the touch rect 10 above that,
		// while the gray band runs from 5 below the items to 5 above them.
		scrollRect = CGRect.Make(0, 0, rect.size.width, isize2+50);
		scrollViewTouchRect = CGRect.Make(0, 0, rect.size.width, isize2+60);
		grayRect = CGRect.Make(0, 45, width, isize2+10);
		grayWidth = width;

		adjustGrayRect();
	}
	
	boolean tapAtPoint(CGPoint p) {
		if (!UIdisabled() && CGRect.ContainsPoint(scrollRect, p))
			return true;
		if (!UIdisabled() && CGRect.ContainsPoint(scrollViewTouchRect, p))
	    		return true;
	    	// A tap outside the strip hides the menu when hideWhenTapped is set; this test uses
	    	// the raw flag, so a global suppressUI does not prevent it.
	    	if (!UIdisabledFlag && hideWhenTapped) {
	    		UIdisabledFlag = true;
	    		scrollView.setVisibility(View.INVISIBLE);
	    	}
	    	return false;
	}
	
	CGRect closeBoxTargetFor(PreviewItem epi) {
		CGRect rect = epi.rect;
		CGPoint p = CGPoint.Make(rect.origin.x, CGRect.GetMaxY(rect));
		// A 14x14 target centred on the close-box corner, in content coordinates, which is why
		// tapUpAtPoint adds the scroll offset before testing.
		return CGRect.Make(p.x-7, p.y-7, 14, 14);
	}
	
	boolean tapUpAtPoint(CGPoint p) {
		CGPoint op = p;
		if (!UIdisabled() && CGRect.ContainsPoint(scrollRect, p)) {
			// Converts the point to content coordinates for hit-testing, while op keeps the
			// visible point for the touch-rect test below.
			p = new CGPoint(p.x+offset.x, p.y);
	    		int i;
	    		for (i = 0; i != items.size(); i++) {
	    			PreviewItem epi = items.get(i);
	    			if (epi.hidden)
	    				continue;
		    		if (epi.hasCloseBox) {
	    				// A close-box hit returns at once, so the item beneath it is not also
	    				// selected.
	    				if (CGRect.ContainsPoint(closeBoxTargetFor(epi), p)) {
	    					delegate.itemClosed(epi, this);
	    					return true;
	    				}
	    			}
	    			if (CGRect.ContainsPoint(epi.rect, p)) {
	    				// The loop continues after a hit, so every item whose rect contains the
	    				// point is reported.
	    				delegate.itemSelected(epi, this);
	    			}
	    		}
	    		return true;
	    	}
		if (!UIdisabled() && CGRect.ContainsPoint(scrollViewTouchRect, op))
			return true;
		if (!UIdisabledFlag && hideWhenTapped) {
			UIdisabledFlag = true;
			scrollView.setVisibility(View.INVISIBLE);
		}
		return false;
	}
	
	void animateTransitionFromItem(PreviewItem from, PreviewItem to) {
		oldItem = from;
		newItem = to;
		animStart = t;
		// Both rects are stored in visible coordinates; to.rect must be non-null, while a missing
		// from.rect is replaced by a zero rect.
		animRect = to.rect.copy();
		animRect.origin.x -= offset.x;
		oldAnimRect = from.rect;
		oldAnimRect = (oldAnimRect == null) ? CGRect.Zero() : oldAnimRect.copy();
		oldAnimRect.origin.x -= offset.x;
	}
	
	void createUIInView(PhotoBoothView wview) {
		view = wview;
		scrollView = sharedScrollView;
		// sharedScrollView must already be assigned; each menu starts with the scroll view hidden.
		scrollView.setVisibility(View.INVISIBLE);
	}
	
	public void recreateWidgets() {
		scrollView = sharedScrollView;
		// Hidden menus do not claim the shared scroll view's delegate or relayout.
		if (isHidden)
			return;
		scrollView.setDelegate(this);
		view.setHidden(scrollView, false);
		int wh = view.getHeight();
		int ww = view.getWidth();
		CGRect boundsRect = CGRect.Make(0, 0, ww, wh);
		positionUIInRect(boundsRect, false);
	}
	
	void deleteUI() {
	}

	void setUIHidden(boolean hidden) {
		isHidden = hidden;
		// Hiding during a transition completes it at once, so the delegate always sees
		// completedTransitionTo.
		if (animStart != 0 && hidden) {
			delegate.completedTransitionTo(newItem);
			animStart = 0;
		}
		if (!hidden) {
			// Showing resets the scroll to the start and restarts the slide-in from the current t.
			scrollView.scrollTo(0, scrollView.getScrollY());
			offset.x = 0;
			initAnimStart = t;
		}
		UIdisabledFlag = hidden;
		boolean anyShown = false;
		// The shared scroll view stays visible while any registered menu is not hidden.
		for (PreviewMenu pm : previewMenus)
			if (!pm.isHidden)
				anyShown = true;
		scrollView.setVisibility(anyShown ? View.VISIBLE : View.INVISIBLE);
		if (!hidden && !UIdisabled())
			scrollView.setDelegate(this);
	}
	
	PreviewMenu() {
		// Each instance is registered in the static list and is never removed from it in this
		// class; the close texture is loaded once and shared.
		previewMenus.add(this);
		if (closeTexture == null)
			closeTexture = TextureFile.cachedTextureFile("close_button.png");
	}
}
