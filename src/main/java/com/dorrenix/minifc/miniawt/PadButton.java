/*
 * Lays out and paints one touch button of a PadController, reading the parent's colours, graphics,
 * mode and label through PadController's static accessors. The constructor turns percentages of
 * the parent's size into pixel bounds, and paintControl offsets them by the parent's x and y.
 * paintControl picks the idle or pressed colour from state. It draws kind 1 as a box holding a
 * minus sign, or a plus sign in mode 1, with a timed label to its left. Kinds 2, 4, 8, 16 and 32
 * get a rounded frame around an arrow or a disc.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

import unnamed.MathUtils;

/**
 * A button on a PadController.
 */
public final class PadButton {
    public int left, top, width, height;
    public int kind;

    /** Parent PadController. */
    public PadController parent;

    /** Default states. */
    public boolean active;

    /** Button states. */
    protected int state, code;

    /**
     * Computed once when the class loads, from the Desktop scale in effect at that moment.
     */
    private static final int margin = Desktop.scaleUp(4);

    public PadButton(PadController active, int left, int top, int width, int height, int type, int flags) {
        kind = type;
        this.code = flags;
        this.active = true;
        state = 0;

        // position and size are given in percent of the pad size
        int nativeX, nativeY;
        parent = active;
        nativeX = parent.width; nativeY = parent.height;
        // Integer percentages truncate: with a parent 200 pixels wide, left 10 and width 33 give
        // 20 and 66 pixels.
        this.left = (nativeX * left) / 100; this.top = (nativeY * top) / 100;
        this.width = (nativeX * width) / 100; this.height = (nativeY * height) / 100;
    }

    private void drawArrow(int x, int y, int width, int height, int direction) {
        Graphics g = PadController.getGraphics(parent);

        // Quarter insets on each side keep the arrow within the middle half of the button.
        int insetX = width >> 2, insetY = height >> 2;
        int minX = x + insetX, maxX = x + width - insetX;
        int minY = y + insetY, maxY = y + height - insetY;

        int startX = 0, startY = 0, inflectX = 0, inflectY = 0, endX = 0, endY = 0, fillX = 0, fillY = 0;

        // A direction outside 0 to 3 leaves every point at 0.
        switch (direction) {
            case 0: // pointing left
                startX = maxX; startY = minY;
                inflectX = maxX; inflectY = maxY;
                endX = minX; endY = (minY + maxY) >> 1;
                fillX = maxX; fillY = minY;
                break;
            case 1: // pointing right
                startX = minX; startY = maxY;
                inflectX = minX; inflectY = minY;
                endX = maxX; endY = (minY + maxY) >> 1;
                fillX = minX; fillY = maxY;
                break;
            case 2: // pointing up
                startX = minX; startY = maxY;
                inflectX = (minX + maxX) >> 1; inflectY = minY;
                endX = maxX; endY = maxY;
                fillX = minX; fillY = maxY;
                break;
            case 3: // pointing down
                startX = minX; startY = minY;
                inflectX = maxX; inflectY = minY;
                endX = (minX + maxX) >> 1; endY = maxY;
                fillX = minX; fillY = minY;
                break;
        }

        g.drawLine(startX, startY, inflectX, inflectY);
        g.drawLine(inflectX, inflectY, endX, endY);
        g.drawLine(endX, endY, fillX, fillY);
        g.drawLine(fillX, fillY, startX, startY);
    }

    /**
     * Paint control.
     */
    static void paintControl(PadButton button) {
        Graphics g = PadController.getGraphics(button.parent);

        // A state of 0 means idle; any other value uses the pressed colour.
        g.setColor((button.state == 0) ? PadController.idleColorOf(button.parent) : PadController.pressedColorOf(button.parent));
        int x = button.parent.x + button.left, y = button.parent.y + button.top;
        int width = button.width, height = button.height;
        
        // paint control
        if (button.kind == 1) {
            g.drawRect(x, y, width, height);

            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            int quarterWidth = width >> 2;
            int quarterHeight = height >> 2;

            // draw horizontal line
            g.drawLine(x + quarterWidth, y + halfHeight, x + width - quarterWidth, y + halfHeight);

            // draw vertical line in mode 1
            if (PadController.modeOf(button.parent) == 1) {
                g.drawLine(x + halfWidth, y + quarterHeight, x + halfWidth, y + height - quarterHeight);
            }

            if (PadController.enabledOf(button.parent)) {
                // The first paint after a touch stamps the time, so the label's 6000 ms lifetime
                // starts when it is first drawn. After that the label is disabled and is no longer
                // drawn.
                if (PadController.firstTouchOf(button.parent)) {
                    PadController.setLastTime(button.parent, System.currentTimeMillis());
                    PadController.clearFirstTouch(button.parent);
                }

                long time = System.currentTimeMillis() - PadController.lastTimeOf(button.parent);
                // detect time bound
                if (time > 6000) {
                    PadController.clearEnabled(button.parent);
                    return;
                }

                // render a string
                String text = PadController.labelOf(button.parent);
                int labelWidth = Desktop.font.stringWidth(text) + Desktop.scaleUp(16);
                final int labelHeight = Desktop.font.getHeight();
                // The label box is vertically centred on the button and ends scaleUp(5) pixels to
                // its left; its width is the text width plus scaleUp(16).
                final int dx = x - Desktop.scaleUp(5) - labelWidth, dy = y + halfHeight - (labelHeight >> 1);
                g.setFont(Desktop.font);
                g.setColor(0x808080);
                g.drawRect(dx, dy, labelWidth, labelHeight);
                float rand = MathUtils.fastSin(time * .005f);

                // If fastSin returns values from -1 to 1, xOff swings between -8 and 0, sliding
                // the right-aligned text within its box.
                final int xOff = (int)(-4.f * (1.f + rand));

                g.drawString(text, dx + labelWidth + xOff, dy + Desktop.scaleUp(1), Graphics.TOP | Graphics.RIGHT);
            }
            return;
        }

        // The frame is grown by margin on every side, with corner arcs a quarter of the button's
        // width and height.
        g.drawRoundRect(x - margin, y - margin, width + (margin << 1), height + (margin << 1), width >> 2, height >> 2);

        // Kinds other than these five get only the frame.
        switch (button.kind) {
            case 2: button.drawArrow(x, y, width, height, 0); break;
            case 4: button.drawArrow(x, y, width, height, 1); break;
            case 8: button.drawArrow(x, y, width, height, 2); break;
            case 16: button.drawArrow(x, y, width, height, 3); break;
            case 32: {
                // draw disc
                int insetX = width >> 2, insetY = height >> 2;
                // The disc fills the middle half of the button.
                g.drawArc(x + insetX, y + insetY, width - (insetX << 1), height - (insetY << 1), 0, 360);
                break;
            }
        }
    }
}
