/*
 * Sets up the application: the constructor builds the GameScreen2 canvas and makes it current,
 * pauseApp passes the pause on to its hideNotify, and exitGame raises the canvas's exitFlag and
 * ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{
	public boolean paused;
	
	private GameScreen2 canvas;
	public Display display;
	
	
	public GameMidlet()
	{
		canvas = new GameScreen2(this);
		display = Display.getDisplay(this);	
		display.setCurrent( canvas );
		
		
	}
	
	
	protected void startApp()
	{
	}
	
	
	protected void destroyApp( boolean unconditional ) 
	{
	}
	
	
	public void exitGame()
	{
		try 
		{
			System.gc();
			canvas.exitFlag = 1;
			canvas = null;
			Thread.sleep(100);
			
			this.destroyApp(true);
			this.notifyDestroyed();
		} 
		catch (Exception e) 
		{
		}
		
	}
	
	
	protected void pauseApp() 
	{
		// canvas is null once exitGame has run, so a later pause does nothing.
		if ( canvas != null )
		{
			canvas.hideNotify();
		}
	}

}
