// Stand-in for the handset's MIDP Displayable (javax.microedition.lcdui): a 240 x 240 screen with
// commands that the launcher shows as soft key labels.
package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

public abstract class Displayable
{
	private final List<Command> commands = new ArrayList<Command>();
	private CommandListener listener;

	public synchronized void addCommand(Command command)
	{
		// Duplicates are kept here; MIDP ignores a second add of one command.
		commands.add(command);
	}

	public synchronized void removeCommand(Command command)
	{
		commands.remove(command);
	}

	public void setCommandListener(CommandListener listener)
	{
		this.listener = listener;
	}

	public int getWidth()
	{
		return 240;
	}

	public int getHeight()
	{
		return 240;
	}

	/** For the launcher: the newest command on a soft key (priority 1 left, 2 right), or null. */
	public synchronized Command getCommand(int priority)
	{
		for (int i = commands.size() - 1; i >= 0; --i)
		{
			if (commands.get(i).getPriority() == priority)
			{
				return commands.get(i);
			}
		}
		return null;
	}

	/** For the launcher: who hears the soft keys. */
	public CommandListener getCommandListener()
	{
		return listener;
	}
}
