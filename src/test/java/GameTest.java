/*
 * Runs the game in a headless MicroEmulator, pauses it to freeze scrolling and animation, paints
 * the canvas into an offscreen image and compares each pixel with what the tile map and tile
 * strips predict. start records the first view; pause clears the queued scene so that the map is
 * drawn alone; hold presses a key through the display while the game loop runs. All tests share
 * one game and renderer, so scroll and frame left by one test carry into the next unless that test
 * sets them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest
{
	static GameMidlet midlet;
	static GameScreen2 screen;
	static TileRenderer renderer;
	static DisplayAccess display;
	
	static int [] started;
	static int startX, startY, startFrame;
	
	
	// starts the game in the phone, then pauses it and keeps what it shows
	@BeforeClass
	public static void start() throws Exception
	{
		Headless.main( new String[] { "--usesystemclassloader", "GameMidlet" } );
		midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
		// The midlet sets its screen asynchronously, so this polls until a Displayable is current.
		while ( midlet.display.getCurrent() == null )
		{
			Thread.sleep( 50 );
		}
		screen = (GameScreen2)midlet.display.getCurrent();
		renderer = screen.renderer;
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		
		pause();
		startX = renderer.scrollX;
		startY = renderer.scrollY;
		startFrame = renderer.frameIndex;
		started = paint();
	}
	
	
	// the phone pauses the game; the scene is cleared so that the map shows alone
	static void pause() throws Exception
	{
		MIDletBridge.getMIDletAccess().pauseApp();
		// 150 ms spans more than one 50 ms tick, so a tick already under way finishes before the
		// commands are cleared and does not queue the scene again.
		Thread.sleep( 150 );
		renderer.clearCommands();
	}
	
	
	static int [] paint()
	{
		Image image = Image.createImage( screen.getWidth(), screen.getHeight() );
		screen.paint( image.getGraphics() );
		return pixels( image, 0, 0, image.getWidth(), image.getHeight() );
	}
	
	
	static int [] pixels( Image image, int x, int y, int w, int h )
	{
		int [] rgb = new int[w * h];
		image.getRGB( rgb, 0, w, x, y, w, h );
		for ( int i=0; i<rgb.length; ++i )
		{
			// Alpha is dropped so that only RGB is compared.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}
	
	
	static void hold( int gameAction, int millis ) throws Exception
	{
		// getKeyCode turns the game action back into a key code that the canvas maps to the same
		// action.
		display.keyPressed( screen.getKeyCode( gameAction ) );
		Thread.sleep( millis );
		display.keyReleased( screen.getKeyCode( gameAction ) );
	}
	
	
	// each pixel shows the level's tile there, from the current strip, flipped where the map says
	static void assertShowsMap( int [] shown, int frame, int scrollX, int scrollY )
	{
		Image strip = renderer.tileImages[frame];
		// A strip is 8 pixels wide with its tiles stacked 8 rows each, so tile n occupies rows 8n
		// to 8n+7.
		int [] tiles = pixels( strip, 0, 0, 8, strip.getHeight() );
		for ( int y=0; y<screen.getHeight(); ++y )
		{
			for ( int x=0; x<screen.getWidth(); ++x )
			{
				int wx = scrollX + x, wy = scrollY + y;
				int tile = renderer.tileMap[ ( wx >> 3 ) + ( wy >> 3 ) * renderer.mapStride ];
				// Bit 0x8000 mirrors the tile's columns: at wx = 13, column 5 becomes 7 - 5 = 2.
				int u = ( tile & 0x8000 ) == 0 ? wx & 7 : 7 - ( wx & 7 );
				// Tile 3 at row wy&7 = 2 reads strip row 3*8+2 = 26, that is pixel 26*8+u.
				assertEquals( "at " + wx + "," + wy, tiles[ u + ( ( ( tile & 0x7FFF ) << 3 ) + ( wy & 7 ) ) * 8 ], shown[ x + y * screen.getWidth() ] );
			}
		}
	}
	
	
	@Test
	public void startShowsTheMapAsTheLevelLaysItOut()
	{
		assertEquals( 0, startX );
		assertEquals( 0, startY );
		assertShowsMap( started, startFrame, 0, 0 );
		
		boolean flipped = false;
		int cols = screen.getWidth() >> 3;
		for ( int i=0; i<cols * ( screen.getHeight() >> 3 ); ++i )
		{
			// A set 0x8000 bit makes the short negative, so this scans the tiles on screen for any
			// flipped one.
			flipped |= renderer.tileMap[ i % cols + i / cols * renderer.mapStride ] < 0;
		}
		assertTrue( "a flipped tile is on the screen", flipped );
	}
	
	
	@Test
	public void arrowKeysScrollAndStopAtTheMapsEdges() throws Exception
	{
		// The farthest scroll is the map width minus the screen rounded up to whole tiles: a
		// 320-pixel map and a 170-pixel screen (176 rounded) give 144.
		int right = renderer.mapWidth - ( ( screen.getWidth() + 7 ) & ~7 );
		int bottom = renderer.mapHeight - ( ( screen.getHeight() + 7 ) & ~7 );
		
		pause();
		// Starting 30 px short of the corner, one second at 4 px per 50 ms tick would move about
		// 80 px, so the view must stop at the edge.
		renderer.setView( right - 30, bottom - 30 );
		screen.showNotify();
		display.keyPressed( screen.getKeyCode( Canvas.DOWN ) );
		hold( Canvas.RIGHT, 1000 );
		display.keyReleased( screen.getKeyCode( Canvas.DOWN ) );
		pause();
		assertEquals( right, renderer.scrollX );
		assertEquals( bottom, renderer.scrollY );
		assertShowsMap( paint(), renderer.frameIndex, right, bottom );
		
		renderer.setView( 30, 30 );
		screen.showNotify();
		display.keyPressed( screen.getKeyCode( Canvas.UP ) );
		hold( Canvas.LEFT, 1000 );
		display.keyReleased( screen.getKeyCode( Canvas.UP ) );
		pause();
		assertEquals( 0, renderer.scrollX );
		assertEquals( 0, renderer.scrollY );
		assertShowsMap( paint(), renderer.frameIndex, 0, 0 );
	}
	
	
	@Test
	public void scrollingInStripsDrawsWhatSetViewDrawsWhole() throws Exception
	{
		pause();
		// more rows than columns, so that neither stands for the other; each leg ends at an edge
		renderer.createBuffers( 22, 26 );
		renderer.setView( 13, 21 );
		int [][] legs = { { 5, 0 }, { 0, 5 }, { -5, 0 }, { 0, -5 } };
		for ( int i=0; i<legs.length; ++i )
		{
			// 70 steps of 5 px is 350 px per leg, far enough to reach the map's edge from the odd
			// start at 13,21.
			for ( int step=0; step<70; ++step )
			{
				renderer.scrollTo( renderer.scrollX + legs[i][0], renderer.scrollY + legs[i][1] );
				assertShowsMap( paint(), renderer.frameIndex, renderer.scrollX, renderer.scrollY );
			}
			int [] strips = paint();
			renderer.setView( renderer.scrollX, renderer.scrollY );
			// A whole redraw at the same scroll must match the result built up from scrolled
			// strips pixel for pixel.
			assertArrayEquals( paint(), strips );
		}
		// Puts the buffers back to 22 by 22 with the view at the origin for the tests that follow.
		renderer.createBuffers( 22, 22 );
		renderer.setView( 0, 0 );
	}
	
	
	@Test
	public void theAnimationChangesTheTiles() throws Exception
	{
		pause();
		int frame = renderer.frameIndex;
		int [] before = paint();
		screen.showNotify();
		// Waits up to 100 × 20 ms = 2 s for the loop to advance the frame.
		for ( int i=0; i<100 && renderer.frameIndex == frame; ++i )
		{
			Thread.sleep( 20 );
		}
		pause();
		
		int [] after = paint();
		assertFalse( java.util.Arrays.equals( before, after ) );
		assertShowsMap( after, renderer.frameIndex, renderer.scrollX, renderer.scrollY );
	}
	
	
	@Test
	public void pauseStopsTheScrolling() throws Exception
	{
		pause();
		renderer.setView( 100, 100 );
		hold( Canvas.RIGHT, 300 );
		// While paused, the loop ignores held keys, so the scroll stays where setView put it.
		assertEquals( 100, renderer.scrollX );
		
		screen.showNotify();
		hold( Canvas.RIGHT, 300 );
		assertTrue( renderer.scrollX > 100 );
	}
}
