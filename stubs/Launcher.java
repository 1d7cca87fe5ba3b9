// Stand-in for the phone: the launcher of the handset stand-in in stubs/. It creates the MIDlet
// named on its command line, starts it and shows the current canvas in a 240 x 240 window with
// the soft key labels under it. Keys: arrows, Enter (select), digits; F1 and F2 are the left and
// right soft keys. Minimising pauses the MIDlet, restoring starts it again, closing destroys it.
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Launcher
{
	public static void main(String[] args) throws Exception
	{
		final MIDlet midlet = (MIDlet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		final Display display = Display.getDisplay(midlet);
		MIDlet.exitOnDestroy = true;
		midlet.startApp();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				show(midlet, display);
			}
		});
	}

	private static void show(final MIDlet midlet, final Display display)
	{
		final JPanel screen = new JPanel()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Displayable current = display.getCurrent();
				if (current instanceof Canvas)
				{
					g.drawImage(((Canvas) current).getScreen(), 0, 0, null);
				}
				if (current != null)
				{
					g.setColor(Color.WHITE);
					g.drawString(label(current.getCommand(1)), 4, 256);
					String right = label(current.getCommand(2));
					g.drawString(right, 236 - g.getFontMetrics().stringWidth(right), 256);
				}
			}
		};
		screen.setBackground(Color.DARK_GRAY);
		screen.setPreferredSize(new Dimension(240, 264));
		final JFrame frame = new JFrame(midlet.getClass().getName());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().add(screen, BorderLayout.CENTER);
		frame.setResizable(false);
		frame.pack();
		frame.setFocusTraversalKeysEnabled(false);
		frame.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				Displayable current = display.getCurrent();
				if (e.getKeyCode() == KeyEvent.VK_F1 || e.getKeyCode() == KeyEvent.VK_F2)
				{
					Command command = current.getCommand(e.getKeyCode() == KeyEvent.VK_F1 ? 1 : 2);
					if (command != null && current.getCommandListener() != null)
					{
						current.getCommandListener().commandAction(command, current);
					}
				}
				else if (current instanceof Canvas && code(e) >= 0)
				{
					((Canvas) current).keyPressed(code(e));
				}
			}
		});
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowIconified(WindowEvent e)
			{
				midlet.pauseApp();
			}

			public void windowDeiconified(WindowEvent e)
			{
				midlet.startApp();
			}

			public void windowClosing(WindowEvent e)
			{
				midlet.destroyApp(true);
				System.exit(0);
			}
		});
		new Timer(30, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				screen.repaint();
			}
		}).start();
		frame.setVisible(true);
	}

	private static String label(Command command)
	{
		return command == null ? "" : command.getLabel();
	}

	/** The handset's key codes that the canvas reads, or -1. */
	private static int code(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP: return 1;
			case KeyEvent.VK_DOWN: return 6;
			case KeyEvent.VK_LEFT: return 2;
			case KeyEvent.VK_RIGHT: return 5;
			case KeyEvent.VK_ENTER: return 20;
		}
		char c = e.getKeyChar();
		return c >= '0' && c <= '9' ? c : -1;
	}
}
