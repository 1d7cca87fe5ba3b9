import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class mainApp extends MIDlet
{
	protected boolean started = false;
	static MatadorCanvas gameCanvas;
	Display display=Display.getDisplay(this);
	
	public void destroyApp(boolean unconditional)
	{

	}
	
	/**
	 * Pauses the game only when the canvas is in one of the listed states, including 14, which has
	 * no note above. notifyPaused is always called, so the platform sees the MIDlet as paused in
	 * any state.
	 */
	public void pauseApp()
	{			
		// 5- na glavnom meniju za vreme igranja
		// 18- u meniju za ucitavanje igre
		// 16- preview igre
		// 7- scoreboard
		// 17- u about meniju
		if (MatadorCanvas.state == 5 || MatadorCanvas.state == 18 || MatadorCanvas.state == 16 || MatadorCanvas.state == 7 || MatadorCanvas.state == 14 || MatadorCanvas.state == 17)
		{
			gameCanvas.stopSound();

			gameCanvas.openPauseMenu();
		}
		
		notifyPaused();
	}
	
	public void startApp() 
	{
			// gameCanvas is static, so a restart reuses the existing canvas and its game state
			// instead of building a new one.
			if (gameCanvas == null)
			{
				gameCanvas=new MatadorCanvas(this);
				display.setCurrent(gameCanvas);
			} 
			else 
			{
				// Install the game canvas
				display.setCurrent(gameCanvas);
	
                // Wake any threads waiting on the MIDlet
                synchronized(this)
                {
                        notifyAll();
                }

			}
	}
	
	protected int absoluteValue(int number)
	{
		number = Math.abs(number);
		
		return number;
	}
	
	void exit()
	{
		try
		{
			 // destroyApp runs first so cleanup happens before the platform is told the MIDlet is
			 // gone.
			 destroyApp(false);
			 notifyDestroyed();
		}
		catch (Exception e)
		{
			
		}
		
	}

}
