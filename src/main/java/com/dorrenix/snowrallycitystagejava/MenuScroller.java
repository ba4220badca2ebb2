/*
 * Animates two cover panels on a GUI page using the inherited cover1, cover2 and lastCommand
 * fields. With no pending command it pushes them apart to a scaled 250 pixels. Once lastCommand is
 * set it pulls them together, and when they meet it swaps in the template that command names.
 */
package com.dorrenix.snowrallycitystagejava;

import com.dorrenix.minifc.miniawt.Display;
import com.dorrenix.snowrallycommon.GamePage;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.MathUtils;

// ════════════════════════════════════════════════════════════
//  GUI MENU PAGE SCROLLER
// ════════════════════════════════════════════════════════════

public final class MenuScroller extends GamePage
{
    public MenuScroller(GenericApp owner)
    {
        super(owner);
    }

    public final void updateScene(float delta)
    {
        if ( cover1 == null || cover2 == null ) return;
        int y1 = cover1.posY;
        int y2 = cover2.posY;
        // The gap between the covers in pixels.
        int gap = y2 - y1;

        if ( lastCommand == null )
        {
            // move out
            int margin = Display.scale(250);
            if ( gap >= margin )
            {
                return;
            }
            // The step grows with frame time and remaining distance, then is clamped between 2 and
            // a scaled 25 pixels; e.g. taking scale as 1, delta 0.016, gap 100 and margin 250 give
            // 0.016 * 3.5 * 350 = 19.
            int d = (int) (delta * 3.5f
                    * (margin - gap + 200));
            d = MathUtils.clamp(d, 2,
                    Display.scale(25));
            cover1.posY -= d;
            cover2.posY += d;
        }
        else
        {
            // move in
            int margin = Display.scale(60);
            if ( gap > margin )
            {
                int d = (int) (delta * 3.5f
                    * (gap - margin + 200));
                d = MathUtils.clamp(d, 2,
                        Display.scale(25));
                cover1.posY += d;
                cover2.posY -= d;
                // On overshoot the covers snap to a fixed pair exactly margin apart, so the next
                // frame takes the else branch and loads the template.
                if ( cover2.posY
                    - cover1.posY < margin )
                {
                    cover1.posY
                        = Display.scale(8);
                    cover2.posY
                        = cover1.posY + margin;
                }
            }
            else
            {
                clearScene();
                loadTemplate("/gui/", lastCommand);
                lastCommand = null;
            }
        }
    }
}
