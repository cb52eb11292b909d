/*
 * Starts the game, sends Exit through the display, waits 300 ms, then checks that the midlet is no
 * longer current and that no live thread's stack still contains GameScreen2, so the loop has
 * ended.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception
	{
		GameTest.start();
		GameTest.display.commandAction( new Command( "Exit", Command.EXIT, 1 ), GameTest.screen );
		Thread.sleep( 300 );
		
		assertNotSame( GameTest.midlet, MIDletBridge.getCurrentMIDlet() );
		for ( StackTraceElement [] trace : Thread.getAllStackTraces().values() )
		{
			for ( int i=0; i<trace.length; ++i )
			{
				assertNotEquals( "GameScreen2", trace[i].getClassName() );
			}
		}
	}
}
