/*
 * Draws the game view on a DirectGraphics device: a tile-map background kept in a wrapping
 * off-screen buffer, with a queue of drawing commands replayed on top of it each frame.
 * allocateImages and createBuffers must run before setView, which fills the whole buffer. scrollTo
 * then redraws only the tiles exposed by movement, and spreads each entering column or row over
 * the pixel steps that cross it. Other code queues primitives, palette pieces, sprites, clips and
 * font characters with the add methods. render copies the buffer into the inner image at the
 * scroll offset, replays the queue and draws the result, building piece images as in-memory PNGs
 * the first time they are drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer 
{
	/**
	 * Buffer size in tiles: the visible count plus one spare tile on each side, set by
	 * createBuffers.
	 */
	private int cols;
	private int rows;
	/**
	 * Size in pixels of the wrapping background buffer, always cols and rows times 8.
	 */
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * outerImage is the wrapping tile buffer; innerImage is 16 pixels smaller each way and
	 * receives the composed frame that render draws out.
	 */
	private Image outerImage;
	private Image innerImage;
	private Graphics outerGraphics;
	private Graphics innerGraphics;
	private DirectGraphics directGraphics;
	
	/**
	 * Map pixel position whose tile column and row anchor the buffer; in the middle of the map it
	 * stays 8 pixels behind scrollX and scrollY.
	 */
	private int mapX;
	private int mapY;
	
	/**
	 * World pixel shown at the inner image's top-left corner, from 0 up to mapWidth - viewWidth +
	 * 16.
	 */
	public int scrollX;
	public int scrollY;
	
	/**
	 * Selects which strip in tileImages supplies the background; createFlippedTile must run again
	 * after it changes.
	 */
	public int frameIndex = 0;
	
	public Image tileImages[];
	public static int tileImageCount;
	
	/**
	 * Per-piece descriptor: bytes 0 and 1 are the row byte count and row count of the pixels, 2
	 * and 3 the anchor offsets, then PNG chunk bytes from byte 4 and pixels from byte 44.
	 */
	public byte [][] pieceHeaders;
	public byte [][] paletteChunks;
	
	public Image spriteImages[];
	public static int spriteCount;
	
	
	/**
	 * One short per map tile, rows mapStride apart; the low 15 bits pick the 8-pixel slot in the
	 * tile strip and bit 15 selects the mirrored strip.
	 */
	public short [] tileMap;
	
	public int mapStride;
	public int tileSpan;

	public int mapWidth;

	/**
	 * Piece indexes below this come whole from the sprPng resource instead of being assembled with
	 * a palette.
	 */
	public int paletteStart = 0;

	public int mapHeight;
	
	private Image flippedTile;
	
	public int fontImageIndex;
	public int fontImageIndexAlt;
	public int fontCharWidth;
	public int fontCharHeight;
	
	
	public int pendingCount;
	public int spareCount;
	
	/**
	 * Indexed [palette][piece]; entries are built on first draw and dropped by releasePiece.
	 */
	public Image pieceImages[][];
	
	/**
	 * Flat queue of six shorts per command: x, y, w, h, idx and the type 0 to 4; 3000 slots hold
	 * 500 commands.
	 */
	private short [] commands;
	public int commandCount;

	GameScreen2 screen;
	
	// PNG file signature
	private static final byte[] pngSign = {-119, 80, 78, 71, 13, 10, 26, 10};
	// tRNS chunk marking palette entry 0 as transparent
	private static final byte[] palTrn = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	// IEND chunk
	private static final byte[] pngIEND = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	
	public TileRenderer ( GameScreen2 screen )
	{
		this.screen = screen;
		
	}


	/**
	 * pieceHeaders, paletteChunks, spriteCount and tileImageCount must be set before this runs.
	 */
	public void allocateImages()
	{
		pieceImages = new Image[paletteChunks.length][pieceHeaders.length];
		commands = new short[3000];
		spriteImages = new Image[spriteCount];
		tileImages = new Image[tileImageCount];
		
	}
	
	
	public void createBuffers( int visibleCols, int visibleRows )
	{
		
		
		cols = visibleCols + 2;
		rows = visibleRows + 2;
		
		
		
		viewWidth = (visibleCols + 2) << 3; 
		viewHeight = (visibleRows + 2) << 3; 
		
		
		// Dropping the old buffers before allocating lets them be reclaimed when the size changes.
		outerImage = null;
		innerImage = null;
		outerGraphics = null;
		innerGraphics = null;
		directGraphics = null;
		
		
		outerImage = Image.createImage( viewWidth , viewHeight );
		innerImage = Image.createImage( viewWidth - 16, viewHeight - 16 );
		
		outerGraphics = outerImage.getGraphics();
		innerGraphics = innerImage.getGraphics();
		
		// DirectGraphics on the inner image supplies ARGB colours and transformed image drawing in
		// render.
		directGraphics = DirectUtils.getDirectGraphics( innerGraphics );
		
	}
	
	
	public void createFlippedTile()
	{
		
		flippedTile = null;
		// The strip is 8 pixels wide, so mirroring it flips every tile in place; drawTiles draws
		// this immutable copy for tiles with bit 15 set.
		Image vImage = Image.createImage( 8, tileImages[frameIndex].getHeight()  );
		DirectGraphics vDirect = DirectUtils.getDirectGraphics( vImage.getGraphics() );
		
		vDirect.drawImage( tileImages[frameIndex], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		flippedTile = Image.createImage( vImage );

		
	}
	
	
	// Redraws a region of the wrapping background buffer; with a non-zero
	// neighbourOffset, tiles equal to the tile at that map offset are skipped.
	private void drawTiles( int screenXMin, int screenYMin, int w, int h, int neighbourOffset )
	{
		
		// shiftX and shiftY are the buffer tile column and row holding mapX's tile; slots before
		// them hold tiles one wrap further on. Example: cols 12, mapX 100 is tile 12, so shiftX is
		// 0.
		int shiftX = ( mapX >> 3 ) % cols;
		int shiftY = ( mapY >> 3 ) % rows;
		// In column shiftX, tile rows below shiftXPix are already refreshed for the next wrap.
		// Example: rows 12 and mapX & 7 = 3 give 36 >> 3 = 4, so rows 0 to 3 are ahead.
		int shiftXPix = ( ( mapX & 7 ) * rows ) >> 3;
		int shiftYPix = ( ( mapY & 7 ) * cols ) >> 3;
		
		// Map tile held by buffer column and row 0 in the current wrap.
		int baseX = ( mapX >> 3 ) - shiftX;
		int baseY = ( mapY >> 3 ) - shiftY;
		
		int yy = screenYMin, stepY, stepX, 
		    xx, 
		    xxLeft,
		    ty,
		    tx, 
		    mapIndex;
		
		short val;
		
		while ( h > 0 )
		{
			// Steps are cut at tile edges so each pass draws part of exactly one tile.
			stepY = 8 - ( yy & 7 );
			if ( stepY > h ) stepY = h;
			
			
			
			// Clipping to the current row band lets the whole strip be drawn with the wanted tile
			// shifted into place.
			outerGraphics.setClip( 0, yy, viewWidth, stepY );
			
			
			xx = screenXMin;
			xxLeft = w;
			
			while ( xxLeft > 0 )
			{
				stepX = 8 - ( xx & 7 );
				if ( stepX > xxLeft ) stepX = xxLeft;
				
				
				tx = baseX + ( xx >> 3 );
				ty = baseY + ( yy >> 3 );
				
				// Slots before the shift point, or already passed in the partly refreshed column
				// or row, take the tile one buffer width or height further along the map.
				if ( xx >> 3 < shiftX || ( ( xx >> 3 == shiftX ) && ( yy >> 3 < shiftXPix ) ) ) tx += cols;
				if ( yy >> 3 < shiftY || ( ( yy >> 3 == shiftY ) && ( xx >> 3 < shiftYPix ) ) ) ty += rows;
				
				mapIndex = tx + ty * mapStride;
				val = tileMap[ mapIndex ];
				
				
				// The slot currently shows the tile neighbourOffset away, so an equal value needs
				// no redraw.
				if ( neighbourOffset == 0 || val != tileMap[ mapIndex + neighbourOffset ] )
				{
					if ( ( val & 0x8000 ) == 0 )
					{
						// (val << 3) & 0x0003FFF8 is the low 15 bits times 8, the tile's offset in
						// the strip; val 5 raises the strip 40 pixels.
						outerGraphics.drawImage( 
						        tileImages[frameIndex], 
								xx & ~7, 
								( yy & ~7 ) - ( ( val << 3 ) & 0x0003FFF8 ),
								Graphics.TOP | Graphics.LEFT
							);
					}
					else
					{
						outerGraphics.drawImage(
						        flippedTile, 
								xx & ~7, 
								( yy & ~7 ) - ( ( val << 3 ) & 0x0003FFF8 ),
								Graphics.TOP | Graphics.LEFT 
						    );		        
					}
					
					
				}
				
				xx += stepX;
				xxLeft -= stepX;
				
				// Buffer coordinates wrap, so a region may cross the buffer's right or bottom
				// edge.
				if ( xx >= viewWidth ) xx -= viewWidth;
			}
			
			yy += stepY;
			h -= stepY;
			
			if ( yy >= viewHeight ) yy -= viewHeight;

		}
		
		
		
	}
	
	
	private int clamp( int original, int from, int to )
	{
		if ( original < from ) return from;
		if ( original > to ) return to;
		return original;
		
	}
	
	
	/**
	 * Loads /<idx>.png once; on failure the slot stays null.
	 */
	public void loadSpriteImage( int idx )
	{
		try
		{
			if ( spriteImages[idx] == null )
			{
				spriteImages[idx] = Image.createImage( "/" + idx + ".png" );
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	
	/**
	 * Places the view directly and redraws the whole buffer. Example: worldX 100 gives scrollX 100
	 * and mapX 92, leaving one spare tile to the left.
	 */
	public void setView( int worldX, int worldY )
	{
		scrollX = clamp( worldX, 0, mapWidth - viewWidth + 16 );
		scrollY = clamp( worldY, 0, mapHeight - viewHeight + 16 );
		
		mapX = clamp( worldX - 8, 0, mapWidth - viewWidth );
		mapY = clamp( worldY - 8, 0, mapHeight - viewHeight );
		
		drawTiles( 0, 0, viewWidth, viewHeight, 0 );
		
	}
	
	
	// Scrolls step by step, redrawing only the newly exposed tile strips.
	public void scrollTo( int newX, int newY )
	{
		int newXClamped, newYClamped;
		int stripWidth;
		
		newXClamped = clamp( newX, 0, mapWidth - viewWidth + 16 );
		while ( scrollX > newXClamped )
		{
			// Pixels back to the previous tile edge, 1 to 8: scrollX 21 gives 21 - 16 = 5, so each
			// step stays inside one tile column.
			stripWidth = scrollX - ( ( scrollX - 1 ) & ~7 );
			if ( stripWidth > ( scrollX - newXClamped ) )
				stripWidth = scrollX - newXClamped;
			
			scrollX -= stripWidth;
			
			// mapX moves only inside this range; near the map edges scrollX uses the spare margin
			// while mapX stays clamped.
			if ( ( scrollX >= 8 ) && ( scrollX < mapWidth - viewWidth + 8 ) )
			{
				mapX -= stripWidth;
				// Each pixel of movement refreshes rows/8 tile rows of the entering column: with
				// rows 12, going from mapX & 7 = 4 to 3 redraws pixel rows 32 to 47.
				int spanStart = ( ( mapX & 7 ) * rows ) & ~7;
				int spanEnd = ( ( ( mapX & 7 ) + stripWidth ) * rows ) & ~7;
				// Offset cols compares each tile with the one a buffer width to the right, which
				// is what the slot shows now.
				drawTiles( ( mapX & ~7 ) % viewWidth, spanStart, 8, spanEnd - spanStart, cols );	
			}
		}
		
		while ( scrollX < newXClamped )
		{
			// Pixels up to the next tile edge, 1 to 8.
			stripWidth = ( ( scrollX + 8 ) & ~7 ) - scrollX;
			if ( stripWidth > ( newXClamped - scrollX ) )
				stripWidth = newXClamped - scrollX;
			
			scrollX += stripWidth;
			if ( ( scrollX > 8 ) && ( scrollX <= mapWidth - viewWidth + 8 ) )
			{
				int spanStart = ( ( mapX & 7 ) * rows ) & ~7;
				int spanEnd = ( ( ( mapX & 7 ) + stripWidth ) * rows ) & ~7;
				
				// The span comes from the old offset, while drawTiles sees the advanced mapX when
				// deciding which slots are ahead.
				int oldMapX = mapX;
				mapX += stripWidth;
				
				drawTiles( ( oldMapX & ~7 ) % viewWidth, spanStart, 8, spanEnd - spanStart, -cols );				
			}
		}
		
		
		
		
		// Vertical scrolling follows the horizontal case: spans run across columns and neighbour
		// offsets are a buffer height of map rows.
		newYClamped = clamp( newY, 0, mapHeight - viewHeight + 16 );
		while ( scrollY > newYClamped )
		{
			stripWidth = scrollY - ( ( scrollY - 1 ) & ~7 );
			if ( stripWidth > ( scrollY - newYClamped ) )
				stripWidth = scrollY - newYClamped;
			
			scrollY -= stripWidth;

			if ( ( scrollY >= 8 ) && ( scrollY < mapHeight - viewHeight + 8 ) )
			{
				mapY -= stripWidth;
				
				int spanStart = ( ( mapY & 7 ) * cols ) & ~7;
				int spanEnd = ( ( ( mapY & 7 ) + stripWidth ) * cols ) & ~7;
				drawTiles( spanStart, ( mapY & ~7 ) % viewHeight, spanEnd - spanStart, 8, mapStride * rows );	
			}
		}
		
		while ( scrollY < newYClamped )
		{
			stripWidth = ( ( scrollY + 8 ) & ~7 ) - scrollY;
			if ( stripWidth > ( newYClamped - scrollY ) )
				stripWidth = newYClamped - scrollY;
			
			scrollY += stripWidth;
			
			if ( ( scrollY > 8 ) && ( scrollY <= mapHeight - viewHeight + 8 ) )
			{
				int spanStart = ( ( mapY & 7 ) * cols ) & ~7;
				int spanEnd = ( ( ( mapY & 7 ) + stripWidth ) * cols ) & ~7;
				
				int oldMapY = mapY;
				mapY += stripWidth;
				drawTiles( spanStart, ( oldMapY & ~7 ) % viewHeight, spanEnd - spanStart, 8, -mapStride * rows );
			}
		}
		
	}
	
	
	// Assembles a paletted PNG in memory from a piece header and a palette chunk.
	public void buildPieceImage( int idx, int palette )
	{
		
		// Low indexes are ready-made PNGs, stored under palette 0.
		if ( idx < paletteStart )
		{
			loadSpriteSheet( idx, idx );
			return;
		}
		
		
		byte[] png;
		byte[] desc = pieceHeaders[idx];
		byte[] pal = paletteChunks[palette];

		
		
		// Sizes: signature 8, IHDR chunk 25, palette area 780, tRNS 13, 15 descriptor bytes, rows
		// with a leading filter byte, 8 trailing bytes, IEND 12. With desc[0] 4 and desc[1] 2 this
		// is 871 bytes.
		png = new byte[ (8 + 25) + 780 + 13 + 15 + ( desc[0] + 1 ) * desc[1] + 8 + 12 ];
		
		for ( int i=0; i<pngSign.length; ++i )
		{
			png[i] = pngSign[i];
		}
		
		for ( int i=0; i<25; ++i )
		{
			png[8 + i] = desc[i + 4];
		}
		
		for ( int i=0; i<pal.length; ++i )
		{
			png[(8 + 25) + i] = pal[i];
		}
		
		for ( int i=0; i<palTrn.length; ++i )
		{
			png[ (8 + 25) + 780 + i ] = palTrn[i];
		}
		
		
		for ( int i=0; i<15; ++i )
		{
			png[ (8 + 25) + 780 + 13 + i ] = desc[i + 29];
		}

		// each row starts with a zero filter byte
		for ( int y=0; y<desc[1]; ++y )
		{
			for ( int x=0; x<desc[0]; ++x )
			{
				// Each output row is desc[0] + 1 bytes with its filter byte first; for desc[0] 4,
				// pixel (1, 1) lands 1 + 1 + 5 = 7 bytes into the row data.
				png[ (8 + 25) + 780 + 13 + 15 + 1 + ( x + y * (desc[0] + 1) ) ] = desc[ ( x + y * desc[0] ) + 44 ];
			}
		}

		
		for ( int i=0; i<8; ++i )
		{
			// The 8 descriptor bytes after the pixels follow the rows unchanged.
			png[ (8 + 25) + 780 + 13 + 15 + ( desc[0] + 1 ) * desc[1] + i ] = desc[ 44 + desc[0] * desc[1] + i ];
		}
		

		for ( int i=0; i<pngIEND.length; ++i )
		{
			png[ (8 + 25) + 780 + 13 + 15 + ( desc[0] + 1 ) * desc[1] + 8 + i ] = pngIEND[i];
		}
		
		

		pieceImages[palette][idx] = Image.createImage( png, 0, png.length );
		
	}
	

	
	public void loadSpriteSheet( int firstIdx, int lastIdx )
	{
		try 
		{
			DataInputStream dis = new DataInputStream( 
			        getClass().getResourceAsStream( "sprPng" ) 
			    );

			
			
			// The resource starts with a table of ints; the entry for firstIdx gives how many
			// bytes lie between its end and the first record, and each record is a length followed
			// by that many PNG bytes.
			dis.skipBytes( 4 * firstIdx );
			
			dis.skipBytes( dis.readInt() );
			
			for ( int i=firstIdx; i<=lastIdx; ++i )
			{
				int len = dis.readInt();
				byte [] vData = new byte[len];
				dis.readFully( vData );
				pieceImages[0][i] = Image.createImage( vData, 0, vData.length );
			}
			
			dis.close();
			dis = null;

			
			System.gc();

		}
		catch ( Exception e ) {}
		
	}

	
	
	
	/**
	 * Type 0 command: idx picks the primitive, and x, y, w, h are its operands in world pixels.
	 * The add methods and render share the object's lock, so a frame never replays a half-written
	 * command; the queue must be cleared before it passes 500 commands.
	 */
	public synchronized void addPrimitive( int x, int y, int w, int h, int idx )
	{
		commands[commandCount++] = (short)x;
		commands[commandCount++] = (short)y;
		
		commands[commandCount++] = (short)w;
		commands[commandCount++] = (short)h;
		
		commands[commandCount++] = (short)idx;
		commands[commandCount++] = 0;
	}
	
	
	/**
	 * Type 1 command: w is the piece index, h the palette and idx the transform 0 to 7.
	 */
	public synchronized void addPiece( int x, int y, int w, int h, int idx )
	{
		commands[commandCount++] = (short)x;
		commands[commandCount++] = (short)y;
		
		commands[commandCount++] = (short)w;
		commands[commandCount++] = (short)h;
		
		commands[commandCount++] = (short)idx;
		commands[commandCount++] = 1;
	}
	
	
	/**
	 * Type 2 command: w is the sprite index and idx the anchor flags given to drawImage.
	 */
	public synchronized void addSprite( int x, int y, int w, int h, int idx )
	{
		commands[commandCount++] = (short)x;
		commands[commandCount++] = (short)y;
		
		commands[commandCount++] = (short)w;
		commands[commandCount++] = (short)h;
		
		commands[commandCount++] = (short)idx;
		commands[commandCount++] = 2;
	}
	
	
	/**
	 * Type 3 command: x, y, w, h is the clip rectangle in world pixels and idx picks the clip
	 * mode.
	 */
	public synchronized void addClip( int x, int y, int w, int h, int idx )
	{
		commands[commandCount++] = (short)x;
		commands[commandCount++] = (short)y;
		
		commands[commandCount++] = (short)w;
		commands[commandCount++] = (short)h;
		
		commands[commandCount++] = (short)idx;
		commands[commandCount++] = 3;
	}
	
	
	/**
	 * Type 4 command: w is the character code and a non-zero h selects the second font image; x
	 * and y are screen pixels, not world.
	 */
	public synchronized void addChar( int x, int y, int w, int h, int idx )
	{
		commands[commandCount++] = (short)x;
		commands[commandCount++] = (short)y;
		
		commands[commandCount++] = (short)w;
		commands[commandCount++] = (short)h;
		
		commands[commandCount++] = (short)idx;
		commands[commandCount++] = 4;
	}
	
	
	public void releasePiece( int idx, int palette )
	{
		pieceImages[palette][idx] = null;
	}
	
	
	/**
	 * Queued commands are replayed on every render until this runs.
	 */
	public synchronized void clearCommands()
	{
		commandCount = 0;
	}
	
	
	public synchronized void render( Graphics g, int x, int y )
	{

		
		
		if ( innerImage == null ) return;
		
		

		// Buffer pixel p holds world x with the same value modulo viewWidth, so a copy at -scrollX
		// % viewWidth puts scrollX at the inner left edge; at most two copies per axis are needed.
		for ( int yy = - ( scrollY ) % viewHeight; yy < viewHeight - 16; yy += viewHeight )
		{
			for ( int xx = - ( scrollX ) % viewWidth; xx < viewWidth - 16; xx += viewWidth )
			{
				innerGraphics.drawImage( outerImage, xx, yy, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		
		int tempX = 0;
		int tempY = 0;
		int tempWidth = 0;
		int tempHeight = 0;
		int mode = 0;
		
		int execCounter = 0;
		int xx, yy, w, h, idx, cmd;
		byte[] desc;
		
		while ( execCounter < commandCount )
		{
			xx = commands[ execCounter++ ]; 
			yy = commands[ execCounter++ ]; 
			
			w = commands[ execCounter++ ];
			h = commands[ execCounter++ ]; 
			
			idx = commands[ execCounter++ ];
			cmd = commands[ execCounter++ ];
			
			if ( cmd == 0 )
			{
				switch ( idx )
				{
					case 0:
						// Bytes pack as alpha, red, green, blue: (255, 255, 0, 0) gives opaque
						// red.
						directGraphics.setARGBColor( ( xx<<24 ) + ( yy<<16 ) + ( w<<8 ) + h );
						break;
						
					case 1: 
						innerGraphics.drawLine( xx - scrollX, yy - scrollY, w - scrollX, h - scrollY );
						break;
						
					case 2:
						// Arcs are given by their centre, so half the size is subtracted.
						innerGraphics.drawArc( xx - scrollX - (w >> 1), yy - scrollY - (h >> 1), w, h, 0, 360 );
						break;
						
					case 3:
						innerGraphics.fillArc( xx - scrollX - (w >> 1), yy - scrollY - (h >> 1), w, h, 0, 360 );
						break;
						
					case 4:
						innerGraphics.drawRect( xx - scrollX, yy - scrollY, w, h );
						break;
						
					case 5:
						innerGraphics.fillRect( xx - scrollX, yy - scrollY, w, h );
						break;

					case 6:
						innerGraphics.drawRoundRect( xx - scrollX, yy - scrollY, w, h, 5, 5 );
						break;

					case 7:
						innerGraphics.fillRoundRect( xx - scrollX, yy - scrollY, w, h, 5, 5 );
						break;

					case 9:
						innerGraphics.setStrokeStyle( xx );
						break;
						
				}
			}
			
			else if ( cmd == 1 )
			{
				
				desc = pieceHeaders[w];
				
				// The first frame that uses a piece pays for building its image.
				if ( pieceImages[h][w] == null )
				{
					buildPieceImage( w, h );
				}
				
				
				if ( idx == 0 )
				{
					// desc[2] and desc[3] are the anchor, subtracted so x, y marks that point.
					innerGraphics.drawImage( 
							pieceImages[h][w], 
							xx - scrollX - desc[2], yy - scrollY - desc[3], 
							Graphics.TOP | Graphics.LEFT 
						);
				}
				else 
				{
					
					int xCorrection = 0; 
					int yCorrection = 0;
	
				
					int transform = 0;
				
					// Each transform moves the anchor, and the corrections put it back at x, y.
					// Example for 2, a half turn: row bytes 20, rows 10 and anchor (5, 3) give
					// (15, 7).
					switch ( idx )
					{
						case 1:
							xCorrection = desc[1] - desc[3];
							yCorrection = desc[2];
							transform = DirectGraphics.ROTATE_270;
							break;
							
						case 2:
							xCorrection = desc[0] - desc[2];
							yCorrection = desc[1] - desc[3];
							transform = DirectGraphics.ROTATE_180;
							break;
							
						case 3:
							xCorrection = desc[3];
							yCorrection = desc[0] - desc[2];
							transform = DirectGraphics.ROTATE_90;
							break;
							
						case 4:
							xCorrection = desc[0] - desc[2];
							yCorrection = desc[3];
							transform = DirectGraphics.FLIP_HORIZONTAL;
							break;
							
						case 5:
							xCorrection = desc[2];
							yCorrection = desc[1] - desc[3];
							transform = DirectGraphics.FLIP_VERTICAL;
							break;
							
						case 6:
							xCorrection = desc[3];
							yCorrection = desc[2];
							transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
							break;
							
						case 7:
							xCorrection = desc[1] - desc[3];
							yCorrection = desc[0] - desc[2];
							transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
							break;
					}
					
					directGraphics.drawImage( 
							pieceImages[h][w], 
							xx - scrollX - xCorrection, yy - scrollY - yCorrection, 
							Graphics.TOP | Graphics.LEFT, 
							transform 
						);
					
				}
				
			}

			else if ( cmd == 2 )
			{
				innerGraphics.drawImage( 
						spriteImages[w], 
						xx - scrollX, yy - scrollY, idx );	
			}
			
			else if ( cmd == 3 )
			{
				if ( idx == 0 || idx == 1 )
				{
					// idx 0 sets mode 1, which turns to 2 at the end of this pass, so the next
					// command runs clipped before the restore; idx 1 leaves mode at 0 and keeps
					// the clip until an idx 2 command restores the saved one at the end of its
					// pass.
					if ( idx == 0 ) mode = 1;
					
					tempX = innerGraphics.getClipX();
					tempY = innerGraphics.getClipY();
					tempWidth = innerGraphics.getClipWidth();
					tempHeight = innerGraphics.getClipHeight();

					innerGraphics.setClip( xx - scrollX, yy - scrollY, w, h );
				}
				
				if ( idx == 2 ) 
				{
					mode = 2;
				}
			}
			
			else if ( cmd == 4 )
			{
				// font sheet holds 13 glyphs per row, starting at ' '
				char ch = Character.toUpperCase( (char)w );
				// Glyph example: 'A' is 65, index 33, so column 7 and row 2 of the sheet.
				innerGraphics.setClip( xx, yy, fontCharWidth, fontCharHeight );

				if ( h == 0 )
				{
					innerGraphics.drawImage( spriteImages[fontImageIndex], 
							xx - ( ( ch - 32 ) % 13 ) * fontCharWidth, yy - ( ( ch - 32 ) / 13 ) * fontCharHeight,
							Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					innerGraphics.drawImage( spriteImages[fontImageIndex + 1], 
							xx - ( ( ch - 32 ) % 13 ) * fontCharWidth, yy - ( ( ch - 32 ) / 13 ) * fontCharHeight,
							Graphics.TOP | Graphics.LEFT );
				}

				
				// Resetting to the full view drops any clip set by an earlier type 3 command.
				innerGraphics.setClip( 0, 0, viewWidth, viewHeight );
			} 
			
			// a clip set with mode 0 lasts for exactly one following command
			if ( mode == 1 )
			{
				mode = 2;
			}
			
			else if ( mode == 2 )
			{
				innerGraphics.setClip( tempX, tempY, tempWidth, tempHeight );
				mode = 0;
			}
			
			
		}

		g.drawImage( innerImage, x, y, Graphics.TOP | Graphics.LEFT );
		
		
		
	}

	

	
}
