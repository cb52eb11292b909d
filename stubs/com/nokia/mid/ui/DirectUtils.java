// Stand-in for the Nokia UI API's DirectUtils, which no registry reached here serves:
// hands out a DirectGraphics that does its work on the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	// Sprite transforms (mirror first, then clockwise) by clockwise quarter turns
	private static final int[] turned = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	private static final int[] mirrored = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
	
	
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawImage( Image img, int x, int y, int anchor, int manipulation )
			{
				boolean h = ( manipulation & FLIP_HORIZONTAL ) != 0;
				boolean v = ( manipulation & FLIP_VERTICAL ) != 0;
				int ccw = manipulation & 0x1FF;
				
				// a flip after a counter-clockwise turn equals a mirror before the clockwise one;
				// a vertical flip is a mirror turned half way
				int quarters = ( ( h != v ? ccw : -ccw ) + ( v ? 180 : 0 ) + 720 ) % 360 / 90;
				
				g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), 
						( h != v ? mirrored : turned )[quarters], x, y, anchor );
			}
			
			
			public void setARGBColor( int argbColor )
			{
				g.setColor( argbColor & 0xFFFFFF );
			}
		};
	}
}
