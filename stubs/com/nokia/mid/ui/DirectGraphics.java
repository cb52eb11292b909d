// Stand-in for the Nokia UI API's DirectGraphics, which no registry reached here serves:
// only the members the game calls, drawn through the MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	// flips are bits; rotations are counter-clockwise degrees, applied before the flips
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	
	void drawImage( Image img, int x, int y, int anchor, int manipulation );
	
	void setARGBColor( int argbColor );
}
