/*
 * Checks each kind of draw command against the pixels it paints: the scene the loop queues from
 * the level, palette pieces in all eight orientations, pieces taken from a sprite image, sprites,
 * one-command clips and font glyphs. Each test pauses the shared game first, so only the commands
 * it queues are drawn over the map, and compares the painted screen with the map alone or with
 * source image pixels. Pieces, sprites and primitives are given in world coordinates, so the tests
 * add the scroll; glyphs are placed in screen coordinates.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SceneTest
{
	static TileRenderer renderer;
	
	
	@BeforeClass
	public static void start() throws Exception
	{
		GameTest.start();
		renderer = GameTest.renderer;
		renderer.setView( 40, 40 );
	}
	
	
	static int colour( int [] shown, int x, int y )
	{
		// Screen pixels are stored row by row, so (x, y) is at x + y * width.
		return shown[ x + y * GameTest.screen.getWidth() ];
	}
	
	
	static void assertFilled( int [] shown, int x, int y, int w, int h, int rgb )
	{
		for ( int i=0; i<w * h; ++i )
		{
			assertEquals( "at " + ( x + i % w ) + "," + ( y + i / w ), rgb, colour( shown, x + i % w, y + i / w ) );
		}
	}
	
	
	// the image's pixels stand on the screen from (x, y)
	static void assertDrawn( Image image, int sx, int sy, int w, int h, int [] shown, int x, int y )
	{
		int [] rgb = GameTest.pixels( image, sx, sy, w, h );
		for ( int i=0; i<rgb.length; ++i )
		{
			assertEquals( rgb[i], colour( shown, x + i % w, y + i / w ) );
		}
	}
	
	
	@Test
	public void eachTickQueuesTheLevelsSceneAndItsPrimitivesLandInPlace() throws Exception
	{
		GameTest.pause();
		renderer.setView( 8, 20 );
		GameTest.screen.showNotify();
		Thread.sleep( 100 );
		// pauseApp is called directly rather than GameTest.pause, so the scene queued by the short
		// resumed run is kept.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep( 150 );
		
		// One pass over the shipped scene's 14 entries should leave 14 × 6 = 84 as commandCount.
		assertEquals( 14 * 6, renderer.commandCount );
		int [] shown = GameTest.paint();
		// the shipped scene sets the colour 60,60,200, then fills 30x14 at 20,40
		assertFilled( shown, 20 - 8, 40 - 20, 30, 14, 0x3C3CC8 );
		// x = 50 is just past the 30-wide fill from 20, and y = 54 is just past the 14-high fill
		// from 40, so the rectangle must not spill over.
		assertNotEquals( 0x3C3CC8, colour( shown, 50 - 8, 40 - 20 ) );
		assertNotEquals( 0x3C3CC8, colour( shown, 20 - 8, 54 - 20 ) );
	}
	
	
	@Test
	public void aPieceIsBuiltFromItsHeaderAndPaletteAndTurnedAboutItsHotspot() throws Exception
	{
		GameTest.pause();
		int [] map = GameTest.paint();
		byte [] desc = renderer.pieceHeaders[2];
		// desc[0] and desc[1] are the width and height, desc[2] and desc[3] the hotspot, and the
		// palette indices start at desc[44].
		int w = desc[0];
		// where a pixel's centre (u, v) from the hotspot lands in each orientation: ( a u + b v, c u + d v )
		int [][] turns = { { 1, 0, 0, 1 }, { 0, -1, 1, 0 }, { -1, 0, 0, -1 }, { 0, 1, -1, 0 }, 
				{ -1, 0, 0, 1 }, { 1, 0, 0, -1 }, { 0, 1, 1, 0 }, { 0, -1, -1, 0 } };
		for ( int palette=0; palette<2; ++palette )
		{
			byte [] pal = renderer.paletteChunks[palette];
			for ( int o=0; o<8; ++o )
			{
				renderer.clearCommands();
				renderer.addPiece( renderer.scrollX + 60, renderer.scrollY + 60, 2, palette, o );
				int [] shown = GameTest.paint();
				for ( int i=0; i<w * desc[1]; ++i )
				{
					// doubled, so that the centres stay whole
					int u = 2 * ( i % w - desc[2] ) + 1, v = 2 * ( i / w - desc[3] ) + 1;
					// Column 0 with hotspot column 1 and row 1 on hotspot row 1 gives u = -1 and v
					// = 1; orientation 0 puts it at x = 60 + (-2 >> 1) = 59 and y = 60, while
					// orientation 2 puts it at x = 60 and y = 59.
					int x = 60 + ( ( turns[o][0] * u + turns[o][1] * v - 1 ) >> 1 );
					int y = 60 + ( ( turns[o][2] * u + turns[o][3] * v - 1 ) >> 1 );
					// Index 0 is see-through and shows the map; any other index reads three bytes
					// from offset 8 + 3 * index, so index 2 reads bytes 14 to 16.
					int k = 8 + 3 * desc[44 + i];
					int rgb = ( pal[k] & 0xFF ) << 16 | ( pal[k + 1] & 0xFF ) << 8 | pal[k + 2] & 0xFF;
					assertEquals( "orientation " + o, desc[44 + i] == 0 ? colour( map, x, y ) : rgb, colour( shown, x, y ) );
				}
			}
		}
	}
	
	
	@Test
	public void aPieceBelowPaletteStartComesFromSprPng() throws Exception
	{
		GameTest.pause();
		renderer.addPiece( renderer.scrollX + 30, renderer.scrollY + 30, 0, 0, 0 );
		renderer.addPiece( renderer.scrollX + 60, renderer.scrollY + 30, 1, 0, 0 );
		int [] shown = GameTest.paint();
		// sprPng's two pieces: 6x4 magenta with its hotspot at 1,1, and 5x7 cyan at 2,3
		assertFilled( shown, 30 - 1, 30 - 1, 6, 4, 0xFF00FF );
		assertFilled( shown, 60 - 2, 30 - 3, 5, 7, 0x00FFFF );
	}
	
	
	@Test
	public void aSpriteIsDrawnAtItsPlace() throws Exception
	{
		GameTest.pause();
		renderer.addSprite( renderer.scrollX + 33, renderer.scrollY + 44, 0, 0, Graphics.TOP | Graphics.LEFT );
		Image sprite = renderer.spriteImages[0];
		assertDrawn( sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), GameTest.paint(), 33, 44 );
	}
	
	
	@Test
	public void aClipSetWithModeZeroLastsForExactlyOneCommand() throws Exception
	{
		GameTest.pause();
		int [] map = GameTest.paint();
		int x = renderer.scrollX, y = renderer.scrollY;
		// Sets the draw colour that the asserts below expect as 0xFF0000.
		renderer.addPrimitive( 255, 255, 0, 0, 0 );
		renderer.addClip( x + 20, y + 20, 10, 10, 0 );
		renderer.addPrimitive( x + 10, y + 10, 30, 30, 5 );
		renderer.addPrimitive( x + 10, y + 50, 30, 30, 5 );
		int [] shown = GameTest.paint();
		
		// The first fill lands only inside the 10 by 10 clip, and the map shows through around it.
		assertFilled( shown, 20, 20, 10, 10, 0xFF0000 );
		assertEquals( colour( map, 15, 15 ), colour( shown, 15, 15 ) );
		assertEquals( colour( map, 35, 35 ), colour( shown, 35, 35 ) );
		// The second fill is drawn whole, so the clip ended after one command.
		assertFilled( shown, 10, 50, 30, 30, 0xFF0000 );
	}
	
	
	@Test
	public void glyphsOfBothFontsAreCutFromTheFontSheets() throws Exception
	{
		GameTest.pause();
		int [] map = GameTest.paint();
		// Lowercase 'a' is expected to draw the same glyph as 'A'; the fourth argument picks
		// fontImageIndex for 0 and the sheet after it for 1.
		renderer.addChar( 4, 6, 'a', 0, 0 );
		renderer.addChar( 20, 6, 'Z', 1, 0 );
		int [] shown = GameTest.paint();
		
		// 13 glyphs a row from ' ': 'A' is at 7,2 and 'Z' at 6,4; screen places, whatever the scroll
		int w = renderer.fontCharWidth, h = renderer.fontCharHeight;
		assertDrawn( renderer.spriteImages[renderer.fontImageIndex], 7 * w, 2 * h, w, h, shown, 4, 6 );
		assertDrawn( renderer.spriteImages[renderer.fontImageIndex + 1], 6 * w, 4 * h, w, h, shown, 20, 6 );
		// The column just right of the glyph still shows the map, so exactly one glyph width is
		// drawn.
		assertEquals( colour( map, 4 + w, 6 ), colour( shown, 4 + w, 6 ) );
	}
}
