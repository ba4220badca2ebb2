/*
 * Builds an on-screen touch pad of PadButton objects and turns touches on it into key presses and
 * releases sent through the desktop. The constructor sizes and places the pad square, then adds
 * only the buttons whose kind bit is set in the buttons mask. handleTouch hit-tests each active
 * button against the pad origin x, y, sending key state 1 on press or slide and 0 on release. The
 * kind-1 button is a handle: dragging it moves the pad, tapping it switches mode, and setMode
 * decides which buttons take part in hit tests and painting. Static accessors expose private state
 * to the rest of the package.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.ObjectList;

public final class PadController {
	boolean active;
	public PadListener listener;
	public int x, y, width, height;
	
	private int offsetX, offsetY;
	private int layout;
	private int mode;
	private boolean firstTouch = true;
	private long lastTime;
	private boolean enabled;
	
	private int dragStartX, dragStartY;
	private boolean dragging;
	/**
	 * Largest single-event move of the current drag in pixels; a handle release after more than 12
	 * counts as a drag rather than a tap.
	 */
	private int dragDistance;
	
	ObjectList pads;
				
	private int idleColor, pressedColor;
	
	private Graphics g;
	private String label = "Virtual T-Pad >> ";
	
	PadController(int idleColor, int pressedColor, int vx, int vy, int buttons, int orientation) {		
		pads = new ObjectList(16, 50, "Virtual T-Pad");
		mode = 1; active = false; lastTime = 0; enabled = true; dragging = false; dragDistance = 0;
		
		offsetX = vx; offsetY = vy;
		
		Desktop d = Application.desktop;
		// Orientation -1 picks layout by screen shape: 1 when wider than tall, else 0.
		layout = orientation == -1 ? ((Desktop.scaledWidth > Desktop.scaledHeight) ? 1 : 0) : orientation;
		int min = Math.min(Desktop.scaledWidth, Desktop.scaledHeight);
		Math.max(Desktop.scaledWidth, Desktop.scaledHeight);
		if(layout == 0) { 
			// The pad is a square three quarters of the shorter side; e.g. on 240x320, 240*3>>2 =
			// 180, placed at x = 30 and y = 320-180 = 140, flush with the bottom.
			width = min * 3 >> 2;
			height = width;
			x = (Desktop.scaledWidth - width) >> 1;
			y = Desktop.scaledHeight - height;
		} else { 
			height = min * 3 >> 2;
			width = height;
			x = (Desktop.scaledWidth - width) >> 1;
			y = (Desktop.scaledHeight - height) >> 1;
		}
		
		x += offsetX; y += offsetY;
		
		// key codes of the game actions FIRE, LEFT, RIGHT, UP and DOWN
		int fire = d.getKeyCode(Canvas.FIRE);
		int left = d.getKeyCode(Canvas.LEFT);
		int right = d.getKeyCode(Canvas.RIGHT);
		int up = d.getKeyCode(Canvas.UP);
		int down = d.getKeyCode(Canvas.DOWN);
		
		// Bit 32 is also the fire button's kind, so when fire is present the up arrow sits higher
		// (14 instead of 39) and the side arrows at 41 instead of 50.
		boolean horizontal = (buttons & 32) == 0;
		if(layout == 0) {
			int upY = (horizontal ? 39 : 14), sideY = (horizontal ? 50 : 41);
			//mode toggle and drag handle
			addPad(buttons, 78, 78, 9, 9, 1, 0); 
			addPad(buttons, 41, 41, 18, 18, 32, fire);
			addPad(buttons, 5, sideY, 18, 18, 2, left);
			addPad(buttons, 77, sideY, 18, 18, 4, right);
			addPad(buttons, 41, upY, 18, 18, 8, up);
			addPad(buttons, 41, 68, 18, 18, 16, down);
		} else {
			int px, py, vl, vr, vb;
			// The user offset is taken back out so the edge positions are measured from the
			// centred pad.
			px = x-offsetX;
			py = y-offsetY;
			// positions in percent of the pad size, reaching out to the screen edges
			vl = (0-px)*100/width+10;
			vr = (Desktop.scaledWidth-px)*100/width-30;
			vb = (Desktop.scaledHeight-py)*100/height-30;
			//mode toggle and drag handle
			addPad(buttons, vr+10, vb+15, 9, 9, 1, 0); 
			addPad(buttons, 41, vb, 18, 18, 32, fire);
			addPad(buttons, vl, 10, 18, 18, 2, left);
			addPad(buttons, vr, 10, 18, 18, 4, right);
			addPad(buttons, vl, 41, 18, 18, 8, up);
			addPad(buttons, vr, 41, 18, 18, 8, up);
			addPad(buttons, vl, 72, 18, 18, 16, down);
			addPad(buttons, vr, 72, 18, 18, 16, down);
		}
		g = d.getGraphics();
		this.idleColor = idleColor;
		this.pressedColor = pressedColor;
		// Applies the starting mode 1, which leaves only the handle active.
		setMode(mode);
	}
	
	/**
	 * Releases the key of every held button (state 1) and clears all states whatever the new flag
	 * is; handleTouch calls it with the current flag just for that release.
	 */
	public final void setActive(boolean a) { 
		active = a;
		for(int i=0; i < pads.size; i++) {
			PadButton button;
			if((button = (PadButton)pads.get(i)).state == 1) Application.desktop.sendKey(0, button.code);
			button.state = 0;
		}
	}
	
	public final boolean isActive() { 
		return active; 
	}
	
	public final int getMode() { return mode; }
	
	public final long getLastTime() { return lastTime; }
	
	public final boolean isEnabled() { return enabled; }
	
	public final void disable(boolean confirmed) {
		enabled = false;
	}
	
	/**
	 * Mode 0 makes every button active; any other mode leaves only the kind-1 handle active, so
	 * the rest neither hit-test nor paint.
	 */
	public final void setMode(int m) {
		mode = m;
		if(mode == 0) {
			for(int i=0; i < pads.size; i++) { 
				((PadButton)pads.get(i)).active = true;
				enabled = false;
			}
			return;
		}
		for(int i=0; i < pads.size; i++) { 
			PadButton button = (PadButton)pads.get(i);
			button.active = (button.kind == 1);
		}
	}
	
	/**
	 * Without a listener each active button paints itself; with one, the listener receives the
	 * active buttons instead.
	 */
	public final void notifyPads() {
		if(listener == null) {
			for(int i=0; i < pads.size; i++) { 
				PadButton button;
				if((button = (PadButton)pads.get(i)).active) PadButton.paintControl(button);
			}
			return;
		}
		for(int i=0; i < pads.size; i++) {
			PadButton button;
			if((button = (PadButton)pads.get(i)).active) listener.handle(button);
		}
	}
	
	/**
	 * Returns the first button of that kind, or null when the mask left it out.
	 */
	public final PadButton findPad(int kind) {
		for(int i=0, size=pads.size; i < size; i++) { 	
			PadButton b;
			if((b = (PadButton)pads.get(i)).kind == kind) return b;
		}
		return null;
	}
	
	private void addPad(int buttons, int px, int py, int width, int height, int kind, int code) {
		// A button is created only if its kind bit is in the mask, so each kind uses one bit: 1
		// handle, 2 left, 4 right, 8 up, 16 down, 32 fire.
		if((buttons & kind) != 0) pads.add(new PadButton(this, px, py, width, height, kind, code)); 
	}
	
	// action 0 = release, 1 = press, 3 = drag
	final boolean handleTouch(int action, int i, int j) {
		// While the handle is held, a drag moves the pad, keeping the grab offset, and is consumed
		// here without hitting buttons; false means no button took it.
		if(action == 3 && dragging) {
			int lastX = x, lastY = y;
			x = i - dragStartX;
			y = j - dragStartY;
			// Keeps the largest per-event move, e.g. going from (30,140) to (35,148) gives 8.
			int dragDist = Math.max(Math.abs(x-lastX), Math.abs(y-lastY));
			if(dragDistance < dragDist) dragDistance = dragDist;
			return false;
		}
		int nup = pads.size;
		for(int q=0; q < nup; q++) {
			PadButton pp;
			if((pp = (PadButton)pads.get(q)).active) {
				int pointX = x+pp.left, pointY = y+pp.top;
				int pW = pp.width, pH = pp.height;
				// the toggle handle also reacts to touches within half its size around it
				final int add = (pp.kind == 1) ? (pW>>1) : 0;
				boolean hit = (i >= pointX-add && i <= pointX+pW+add) && (j >= pointY-add && j <= pointY+pH+add);
				if(hit) {
					// A touch that slides onto this pad first releases any pad it held before.
					if(action == 3 && pp.state == 0) setActive(active);
					pp.state = (action == 1 || action == 3) ? 1 : 0;					
					if(pp.kind == 1) {
						if(action == 0) {
							dragging = false;
							// A release after a drag of more than 12 pixels keeps the mode; a
							// short one counts as a tap and toggles between modes 0 and 1.
							if(dragDistance > 12) { dragDistance = 0; return true; }
							pp.state = 0;
							setMode(mode == 0 ? 1 : 0);
						} else if(action == 1) {
							// Remembers where within the pad the touch landed so later drags keep
							// that point under the finger.
							dragStartX = i - x;
							dragStartY = j - y;
							dragging = true;
						}
					} else if(action == 1 || action == 3) {
						Application.desktop.sendKey(1, pp.code);
					} else if(action == 0) Application.desktop.sendKey(0, pp.code);
					// The first hit button consumes the touch, and later buttons are not checked.
					return true;
				}
				// An active button still held but no longer under the touch is released; the
				// handle has code 0 and sends no key.
				if(pp.state == 1) {
					pp.state = 0;
					if(pp.code != 0) Application.desktop.sendKey(0, pp.code);
				}
			}
		}
		return false;
	}
	
	/**
	 * Package accessors for private state; each setter stores its value and returns the value it
	 * set.
	 */
	static Graphics getGraphics(PadController pad) {
		return Application.desktop.getGraphics();
	}
	
	static int idleColorOf(PadController pad) {
		return pad.idleColor;
	}
	
	static int pressedColorOf(PadController pad) {
		return pad.pressedColor;
	}
	
	static int modeOf(PadController pad) {
		return pad.mode;
	}
	
	static boolean enabledOf(PadController pad) {
		return pad.enabled;
	}
	
	static boolean firstTouchOf(PadController pad) {
		return pad.firstTouch;
	}
	
	static long setLastTime(PadController pad, long lastTime) {
		pad.lastTime = lastTime;
		return lastTime;
	}
	
	static boolean clearFirstTouch(PadController pad) {
		pad.firstTouch = false;
		return false;
	}
	
	static long lastTimeOf(PadController pad) {
		return pad.lastTime;
	}
	
	static boolean clearEnabled(PadController pad) {
		pad.enabled = false;
		return false;
	}
	
	static String labelOf(PadController pad) {
		return pad.label;
	}
	
}
