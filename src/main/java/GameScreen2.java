/*
 * Loads a level from the /level resource into a TileRenderer, then runs a background loop that
 * scrolls the view while arrow keys are held, steps the tile animation and re-queues the level's
 * scene on each tick; paint hands the screen to the renderer. The constructor fills the renderer's
 * counts, piece headers, palettes and map before calling allocateImages, loading sprites,
 * createFlippedTile, createBuffers and setView, and it starts the loop thread last. The loop
 * shares keys with the key callbacks and midlet.paused with the visibility callbacks, and it runs
 * while exitFlag is zero.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends Canvas implements Runnable, CommandListener
{
	/**
	 * Volatile, so that a change made on another thread is seen by the loop thread on its next
	 * check.
	 */
	public volatile int exitFlag;
	
	public TileRenderer renderer;
	
	private GameMidlet midlet;
	
	// bits of the held game actions
	private int keys;
	
	// x, y, w, h, idx, kind of each scene entry
	private short [] scene;
	
	
	public GameScreen2( GameMidlet midlet )
	{
		this.midlet = midlet;
		renderer = new TileRenderer( this );
		
		try
		{
			DataInputStream dis = new DataInputStream( 
			        getClass().getResourceAsStream( "/level" ) 
			    );
			
			// These two counts are static, so they are shared by every renderer; the loops further
			// down that load tile strips and sprites read them.
			TileRenderer.tileImageCount = dis.readByte();
			TileRenderer.spriteCount = dis.readByte();
			renderer.paletteStart = dis.readByte();
			renderer.fontImageIndex = dis.readByte();
			renderer.fontImageIndexAlt = dis.readByte();
			renderer.fontCharWidth = dis.readByte();
			renderer.fontCharHeight = dis.readByte();
			
			// Each piece header has its own short length prefix: a count of 3 followed by lengths
			// 50, 60 and 47 reads three arrays of those sizes.
			renderer.pieceHeaders = new byte[ dis.readShort() ][];
			for ( int i=0; i<renderer.pieceHeaders.length; ++i )
			{
				renderer.pieceHeaders[i] = new byte[ dis.readShort() ];
				dis.readFully( renderer.pieceHeaders[i] );
			}
			
			// A one-byte count comes first, then the palette chunks, each exactly 780 bytes long.
			renderer.paletteChunks = new byte[ dis.readByte() ][780];
			for ( int i=0; i<renderer.paletteChunks.length; ++i )
			{
				dis.readFully( renderer.paletteChunks[i] );
			}
			
			// Map sizes are stored in 8-pixel tiles; a stride of 40 gives a mapWidth of 320
			// pixels.
			renderer.mapStride = dis.readShort();
			renderer.mapWidth = renderer.mapStride << 3;
			renderer.mapHeight = dis.readShort() << 3;
			// Tiles are stored row by row: a stride of 40 and 30 rows read 1200 shorts.
			renderer.tileMap = new short[ renderer.mapStride * ( renderer.mapHeight >> 3 ) ];
			for ( int i=0; i<renderer.tileMap.length; ++i )
			{
				renderer.tileMap[i] = dis.readShort();
			}
			
			// The count is of scene entries, and each entry is six shorts.
			scene = new short[ dis.readShort() * 6 ];
			for ( int i=0; i<scene.length; ++i )
			{
				scene[i] = dis.readShort();
			}
			
			dis.close();
			
			// Must come after tileImageCount is set, since the strips /t0.png, /t1.png and so on
			// are stored into tileImages by index.
			renderer.allocateImages();
			for ( int i=0; i<TileRenderer.tileImageCount; ++i )
			{
				renderer.tileImages[i] = Image.createImage( "/t" + i + ".png" );
			}
		}
		catch ( Exception e )
		{
			// A missing /level gives a null stream whose first read throws, so any load failure
			// stops construction with the cause's text.
			throw new RuntimeException( "level: " + e );
		}
		
		for ( int i=0; i<TileRenderer.spriteCount; ++i )
		{
			renderer.loadSpriteImage( i );
		}
		
		renderer.createFlippedTile();
		// Buffer size is counted in tiles, rounded up: a 176 by 208 canvas gives 183>>3 = 22
		// columns and 215>>3 = 26 rows.
		renderer.createBuffers( ( getWidth() + 7 ) >> 3, ( getHeight() + 7 ) >> 3 );
		renderer.setView( 0, 0 );
		
		addCommand( new Command( "Exit", Command.EXIT, 1 ) );
		setCommandListener( this );
		
		// Started last, so that run finds the level, buffers and view already in place.
		new Thread( this ).start();
	}
	
	
	public void run()
	{
		// Counts only unpaused ticks, so the animation does not advance during a pause.
		int tick = 0;
		
		while ( exitFlag == 0 )
		{
			if ( !midlet.paused )
			{
				// Each axis adds (positive bit minus negative bit) times 4: with RIGHT and DOWN
				// held the view moves by 4,4 per 50 ms tick, and holding LEFT with RIGHT cancels
				// out.
				renderer.scrollTo( 
						renderer.scrollX + ( ( keys >> RIGHT & 1 ) - ( keys >> LEFT & 1 ) ) * 4, 
						renderer.scrollY + ( ( keys >> DOWN & 1 ) - ( keys >> UP & 1 ) ) * 4 
					);
				
				// Fires on every 8th unpaused tick, about 400 ms apart; with 3 strips the frame
				// cycles 0, 1, 2, 0.
				if ( ++tick % 8 == 0 && TileRenderer.tileImageCount > 1 )
				{
					renderer.frameIndex = ( renderer.frameIndex + 1 ) % TileRenderer.tileImageCount;
					// Reruns createFlippedTile and setView at the current scroll, so that the
					// tiles already drawn are redone from the new strip.
					renderer.createFlippedTile();
					renderer.setView( renderer.scrollX, renderer.scrollY );
				}
				
				// queued as a whole, so that no frame shows half a scene
				synchronized ( renderer )
				{
					// Clears before re-queuing, so the list holds one copy of the scene each tick
					// rather than growing.
					renderer.clearCommands();
					for ( int i=0; i<scene.length; i+=6 )
					{
						queue( scene[i], scene[i + 1], scene[i + 2], scene[i + 3], scene[i + 4], scene[i + 5] );
					}
				}
			}
			
			// Repaints even while paused, so the screen keeps being redrawn.
			repaint();
			
			try
			{
				Thread.sleep( 50 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}
	
	
	/**
	 * kind picks the renderer call for one scene entry; kinds other than 0 to 4 queue nothing.
	 */
	private void queue( int x, int y, int w, int h, int idx, int kind )
	{
		switch ( kind )
		{
			case 0:
				renderer.addPrimitive( x, y, w, h, idx );
				break;
				
			case 1:
				renderer.addPiece( x, y, w, h, idx );
				break;
				
			case 2:
				renderer.addSprite( x, y, w, h, idx );
				break;
				
			case 3:
				renderer.addClip( x, y, w, h, idx );
				break;
				
			case 4:
				renderer.addChar( x, y, w, h, idx );
				break;
		}
	}
	
	
	protected void paint( Graphics g )
	{
		renderer.render( g, 0, 0 );
	}
	
	
	protected void keyPressed( int keyCode )
	{
		// The bit index is the MIDP game action, so run reads UP, DOWN, LEFT and RIGHT by
		// shifting; a key with no game action sets bit 0, which run never reads.
		keys |= 1 << getGameAction( keyCode );
	}
	
	
	protected void keyReleased( int keyCode )
	{
		keys &= ~( 1 << getGameAction( keyCode ) );
	}
	
	
	/**
	 * Clearing paused lets the loop scroll, animate and queue again.
	 */
	protected void showNotify()
	{
		midlet.paused = false;
	}
	
	
	protected void hideNotify()
	{
		midlet.paused = true;
	}
	
	
	public void commandAction( Command c, Displayable d )
	{
		// Only the Exit command is added, so any command hands the exit to the midlet.
		midlet.exitGame();
	}
}
