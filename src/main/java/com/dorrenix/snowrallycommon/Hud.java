/*
 * Holds a platform version check and draws the on-screen pad icons. drawIcon uses the bitmaps
 * stored by setIcons, so setIcons must run before any button is drawn. Each button is placed at
 * its controller's position plus its own offset and drawn by kind.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.PadButton;
import com.dorrenix.minifc.miniawt.PadController;
import com.dorrenix.minifc.miniawt.PlatformInfo;

import unnamed.Bitmap2;
import unnamed.RenderConfig;
import unnamed.GlUtil;
import unnamed.MathUtils;

public final class Hud
{
	public static boolean hasS60FifthEdition()
	{
		if (PlatformInfo.platform == 1)
		{
			String platformVersion = PlatformInfo.platformName;
			String templ = "sw_platform_version=";
			// Reads the single character after "sw_platform_version=" as a digit, so
			// "sw_platform_version=5.2" gives 5 and returns true. A two-digit version such as 10
			// reads as 1.
			int idx = platformVersion.indexOf(templ);
			if (idx != -1)
			{
				int fifthEdition = platformVersion.charAt(idx + templ.length()) - '0';
				if (fifthEdition >= 5)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private static Bitmap2 iconBlue;
	private static Bitmap2 iconRed;
	private static Bitmap2 iconSpinner;
	private static Bitmap2 iconLeft;
	private static Bitmap2 iconRight;
	private static Bitmap2 iconUp;
	private static Bitmap2 iconDown;
	private static Bitmap2 iconFire;
	private final static int PADDING = Desktop.scale(5);
	
	public static void setIcons(Bitmap2 blue, Bitmap2 red, Bitmap2 spin,
		Bitmap2 left, Bitmap2 right, Bitmap2 up, Bitmap2 down,
		Bitmap2 fire)
	{
		iconBlue = blue;
		iconRed = red;
		iconSpinner = spin;
		iconLeft = left;
		iconRight = right;
		iconUp = up;
		iconDown = down;
		iconFire = fire;
	}
	
	public static void drawIcon(RenderConfig g, PadButton b)
	{
		PadController p = b.parent;
		
		int x = p.x + b.left;
		int y = p.y + b.top;
		int w = b.width;
		int h = b.height;
		
		// Kind 1 is the mode button. While its controller is enabled, a spinner slides beside it
		// for up to 6000 ms after the controller's last time, then the controller is disabled.
		// After that the blue or red icon is drawn for the current mode.
		if (b.kind == 1)
		{
			boolean spinning = p.isEnabled();
			int imgY = h >> 1;
			if (spinning) 
			{
				long elapsed = System.currentTimeMillis() - p.getLastTime();
				if (elapsed > 6000)
				{
					p.disable(false);
				}
				else
				{
					// fastSin lies in -1 to 1, so s ranges from -8 to 0 and the spinner swings up
					// to 8 units left of x - scale(130). One swing takes 2π / 0.005, about 1257
					// ms.
					int s = (int)
						((MathUtils.fastSin(elapsed * 0.005f) + 1f) * -4);
					
					GlUtil.drawTexture(g, iconSpinner.getImage(), 
							x + s - Desktop.scale(130),
							y + imgY - Desktop.scale(8),
							Desktop.scale(128),
							Desktop.scale(16));
				}
			}
			
			int mode = p.getMode();
			GlUtil.drawTexture(g, 
					(mode == 1 ? iconBlue : iconRed).getImage(),
					x,
					y,
					w, 
					h);
		}
		else
		{
			Bitmap2 icon = null;
			// Arrow and fire kinds are single bits from 2 to 32; any other kind leaves icon null, and
			// the draw below would then throw.
			switch (b.kind)
			{
			case 2:
				icon = iconLeft;
				break;
			case 4:
				icon = iconRight;
				break;
			case 8:
				icon = iconUp;
				break;
			case 16:
				icon = iconDown;
				break;
			case 32:
				icon = iconFire;
				break;
			}
			
			// These icons are drawn PADDING larger than the button on every side.
			GlUtil.drawTexture(g, icon.getImage(), 
					x - PADDING,
					y - PADDING,
					w + (PADDING << 1), 
					h + (PADDING << 1));
		}
	}
	
}
