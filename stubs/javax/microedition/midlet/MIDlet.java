// Stand-in for the handset's MIDP MIDlet (javax.microedition.midlet), on Java SE: the launcher in
// stubs/ plays the phone's part and calls the life-cycle methods.
package javax.microedition.midlet;

public abstract class MIDlet
{
	/** Set by the launcher: notifyDestroyed then ends the program, as the phone does. */
	public static boolean exitOnDestroy;
	private boolean destroyed;

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	public final void notifyPaused()
	{
	}

	public final void notifyDestroyed()
	{
		destroyed = true;
		if (exitOnDestroy)
		{
			System.exit(0);
		}
	}

	/** True once the MIDlet has told the platform it is gone. */
	public final boolean isDestroyed()
	{
		return destroyed;
	}
}
