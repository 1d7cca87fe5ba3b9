// Stand-in for the handset's MIDP Command (javax.microedition.lcdui).
package javax.microedition.lcdui;

/**
 * Drops the type, which MIDP keeps.
 */
public class Command
{
	private final String label;
	private final int priority;

	public Command(String label, int type, int priority)
	{
		this.label = label;
		this.priority = priority;
	}

	public String getLabel()
	{
		return label;
	}

	public int getPriority()
	{
		return priority;
	}
}
