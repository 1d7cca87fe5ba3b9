// Stand-in for the handset's MMAPI Player (javax.microedition.media), with MIDP's states. The
// speaker is a device and is not rebuilt: start prints one line naming the sound.
package javax.microedition.media;

public class Player
{
	private static final int UNREALIZED = 100;
	private static final int REALIZED = 200;
	private static final int PREFETCHED = 300;
	private static final int STARTED = 400;
	private final String locator;
	private int state = UNREALIZED;

	Player(String locator)
	{
		this.locator = locator;
	}

	public void realize()
	{
		if (state == UNREALIZED)
		{
			state = REALIZED;
		}
	}

	/** The game never loops a sound, and the speaker plays none: nothing to keep. */
	public void setLoopCount(int count)
	{
	}

	public void start()
	{
		if (state != STARTED)
		{
			state = STARTED;
			System.out.println("speaker: " + locator);
		}
	}

	public void stop()
	{
		if (state == STARTED)
		{
			state = PREFETCHED;
		}
	}

	/** Gives back what start took; a started player is stopped first. */
	public void deallocate()
	{
		if (state > REALIZED)
		{
			state = REALIZED;
		}
	}

	public int getState()
	{
		return state;
	}
}
