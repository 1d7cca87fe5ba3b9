import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import com.vodafone.v10.system.device.DeviceControl;

/**
 * Drives the game as the launcher does: one mainApp, started once per JVM (the game thread never
 * ends and the game's state is static), keys through keyPressed, soft keys through commandAction.
 * Reads the game's private fields by reflection and what the stand-ins print on System.out.
 */
final class Handset
{
	static mainApp app;
	static MatadorCanvas canvas;
	static final StringBuffer out = new StringBuffer();

	static synchronized void start() throws Exception
	{
		// Only the first call starts the game. Its thread never ends and its state is static, so
		// every test class shares this one instance.
		if (app != null)
		{
			return;
		}
		// This is set before the MIDlet starts, so the records saved in this JVM go to a new,
		// empty directory (RulesTest finds HALLO.rms there).
		System.setProperty("rms.dir", Files.createTempDirectory("rms").toString());
		final PrintStream console = System.out;
		// Sends System.out to two places: each byte still reaches the console, and it is also
		// appended to out as one char, which awaitOut then searches.
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				out.append((char) b);
			}
		}, true));
		app = new mainApp();
		app.startApp();
		canvas = mainApp.gameCanvas;
		// State 3 is the title; loading before it may take up to 10 s.
		awaitState(3, 10000);
	}

	/** Back on the title, sound and vibration on, once a game loop has begun after it. */
	static void park() throws Exception
	{
		set("soundEnabled", true);
		set("vibrationEnabled", true);
		DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
		// This repeats until the title holds, because an update that ends after startGame can
		// still move the game off state 3.
		do
		{
			canvas.startGame();
			final long titled = System.currentTimeMillis();
			// An update of another state still running ends before the next loop begins.
			await("a game loop on the title", new BooleanSupplier()
			{
				public boolean getAsBoolean()
				{
					// A currentTime later than the start of this wait shows that a loop ran after
					// the title was set.
					return MatadorCanvas.currentTime > titled;
				}
			}, 5000);
		}
		while (MatadorCanvas.state != 3);
	}

	/** From the title: the main menu, Down to the item, Enter. */
	static void openMenuItem(int item) throws Exception
	{
		park();
		key(20);
		for (int i = 0; i < item; ++i)
		{
			key(6);
		}
		key(20);
	}

	/** A bout of the first grade, on the technique choice. */
	static void startBout() throws Exception
	{
		openMenuItem(0);
		key(20);
		awaitState(5, 1000);
	}

	static void key(int code)
	{
		canvas.keyPressed(code);
	}

	/** The soft key of that priority (1 left, 2 right), as the launcher's F1 and F2 press it. */
	static void soft(int priority)
	{
		Command command = canvas.getCommand(priority);
		canvas.getCommandListener().commandAction(command, canvas);
	}

	/**
	 * Presses Enter once the bull, seen beyond hi on the facing side, is within lo..hi both in the
	 * game and on the last paint, which the press is judged against.
	 */
	static void pressAt(final int lo, final int hi) throws Exception
	{
		await("the bull beyond " + hi, new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				// The bull must first be beyond hi, so the press comes while the distance falls
				// through lo..hi, not while it is already inside or leaving.
				return bull("distance") > hi;
			}
		}, 15000);
		pressWhen(lo, hi);
	}

	/** Presses Enter while the bull is far out of the window (over 400 on the facing side). */
	static void pressEarly() throws Exception
	{
		pressWhen(401, 768);
	}

	private static void pressWhen(final int lo, final int hi) throws Exception
	{
		await("the bull at " + lo + ".." + hi, new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				// Both distances must be in the window, because the press is judged on
				// paintedDistance while the game moves distance.
				return bull("distance") >= lo && bull("distance") <= hi && bull("paintedDistance") >= lo && bull("paintedDistance") <= hi;
			}
		}, 15000);
		key(20);
	}

	/** The bull's distance on the facing side, in the game or (paintedDistance) as last painted. */
	private static int bull(String field)
	{
		// distance is an int array and only element 0 is read; paintedDistance is a plain int.
		int distance = field.equals("paintedDistance") ? integer(field) : ((int[]) get(field))[0];
		// The sign flips when facing left, so the facing side reads positive: -280 while facing
		// left gives 280.
		return (Boolean) get("facingLeft") ? -distance : distance;
	}

	/** Waits for the stand-ins to print text after the mark (a length of out). */
	static void awaitOut(final int mark, final String text) throws Exception
	{
		await(text, new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				// Only text after mark counts, so output from earlier steps cannot end the wait.
				return out.substring(mark).contains(text);
			}
		}, 5000);
	}

	static void awaitState(final int state, long millis) throws Exception
	{
		await("state " + state, new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return MatadorCanvas.state == state;
			}
		}, millis);
	}

	static void await(String what, BooleanSupplier condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// Fails once the time is up, naming what was awaited and the state the game was stuck
			// in.
			assertTrue("waited for " + what + "; state " + MatadorCanvas.state, System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	static Object get(String name)
	{
		try
		{
			return field(name).get(canvas);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static int integer(String name)
	{
		return (Integer) get(name);
	}

	static void set(String name, Object value)
	{
		try
		{
			field(name).set(canvas, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(String name)
	{
		try
		{
			Field field = MatadorCanvas.class.getDeclaredField(name);
			// The fields are private. A wrong name fails the test as an AssertionError.
			field.setAccessible(true);
			return field;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}
}
