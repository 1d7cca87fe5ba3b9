// Stand-in for the handset's MIDP CommandListener (javax.microedition.lcdui).
package javax.microedition.lcdui;

public interface CommandListener
{
	void commandAction(Command command, Displayable displayable);
}
