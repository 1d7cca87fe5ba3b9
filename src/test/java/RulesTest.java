/*
 * Checks the rules that the jobs rest on. Each test either calls the canvas's methods directly or
 * sets its private fields and presses one key. Before each test, park returns to the title with
 * sound and vibration on, moves the deadline ten minutes out so that no case runs into time up,
 * and clears trainingMode so an earlier training run cannot change how presses are judged. Most
 * tests walk tables of inputs and expected results, and each assertion message carries its case,
 * so a failure names the row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, through the game's own methods (see Handset). */
public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// This shares the one game that Handset starts for JobsTest, so the fields set here must
		// be put right by park before each test.
		Handset.start();
	}

	@Before
	public void park() throws Exception
	{
		Handset.park();
		Handset.set("deadline", System.currentTimeMillis() + 600000L);
		Handset.set("trainingMode", false);
	}

	/**
	 * A press is judged against the distance of the last paint. Holding the canvas's lock stops
	 * the paints (and the game thread at its next synchronized call), so that distance holds still.
	 */
	@Test
	public void aPressIsJudgedByTheWindowAndThePerfectSpot()
	{
		// state, facing left, painted distance, passed, perfect
		int[][] cases = {
			{ 7, 0, 219, 0, 0 }, { 7, 0, 220, 1, 0 }, { 7, 0, 270, 1, 0 }, { 7, 0, 271, 1, 1 },
			{ 7, 0, 289, 1, 1 }, { 7, 0, 290, 1, 0 }, { 7, 0, 340, 1, 0 }, { 7, 0, 341, 0, 0 },
			{ 7, 1, -280, 1, 1 }, { 7, 1, -219, 0, 0 }, { 7, 1, -341, 0, 0 }, { 7, 1, 280, 0, 0 },
			{ 18, 0, 280, 1, 1 }, { 18, 1, -280, 1, 1 }, { 18, 0, 341, 0, 0 },
			{ 14, 0, 280, 1, 0 }, { 14, 1, -220, 1, 0 }, { 14, 1, 280, 0, 0 }, { 14, 0, 219, 0, 0 } };
		((int[]) Handset.get("actionType"))[0] = 6;
		((int[]) Handset.get("actionType"))[1] = 7;
		synchronized (Handset.canvas)
		{
			// State is set directly, and Enter is judged at once against paintedDistance. The pass
			// window is 220..340 and the perfect spot 271..289. Facing left, the distance is
			// negated, so -280 passes and +280 misses. Training passes within the window but is
			// never perfect.
			for (int[] c : cases)
			{
				Handset.set("facingLeft", c[1] == 1);
				Handset.set("trainingMode", c[0] == 14);
				// The judgement fields are cleared so that each case is a fresh press, not a press
				// on an exchange already judged.
				Handset.set("judged", false);
				Handset.set("passed", false);
				Handset.set("perfectHit", false);
				Handset.set("paintedDistance", c[2]);
				MatadorCanvas.state = c[0];
				Handset.key(20);
				String what = Arrays.toString(c);
				assertEquals(what, c[3] == 1, Handset.get("passed"));
				assertEquals(what, c[4] == 1, Handset.get("perfectHit"));
			}
			// The title is restored before the lock is released, so the game thread goes on from
			// state 3 and not from the last case's training state.
			MatadorCanvas.state = 3;
		}
	}

	@Test
	public void theSwordWindowsNarrowAsPowerFalls() throws Exception
	{
		Handset.set("technique", 4);
		// With maxPower at 1000, power from 700 up gives difficulty 0 with red slots 5 and 6.
		// Power from 200 to 699 gives difficulty 1 with slots 3, 4, 7 and 8, and power below 200
		// gives difficulty 2 with slots 1, 2, 5, 6, 9 and 10.
		Handset.set("maxPower", 1000);
		// power, difficulty, red slots
		int[][] meters = { { 700, 0, 5, 6 }, { 699, 1, 3, 4, 7, 8 }, { 200, 1, 3, 4, 7, 8 }, { 199, 2, 1, 2, 5, 6, 9, 10 } };
		for (int[] m : meters)
		{
			Handset.set("power", m[0]);
			Handset.canvas.startSwordTiming();
			assertEquals(17, MatadorCanvas.state);
			assertEquals("power " + m[0], m[1], Handset.integer("difficulty"));
			boolean[] slots = (boolean[]) Handset.get("swordSlots");
			for (int i = 0; i < slots.length; ++i)
			{
				// The red slot numbers sit sorted from index 2 of each row, so a binary search
				// there tells whether slot i should be red.
				assertEquals("power " + m[0] + " slot " + i, Arrays.binarySearch(m, 2, m.length, i) >= 0, slots[i]);
			}
		}
		// power, swing position, passed
		int[][] presses = {
			{ 700, 43, 0 }, { 700, 44, 1 }, { 700, 60, 1 }, { 700, 61, 0 },
			{ 699, 26, 0 }, { 699, 27, 1 }, { 699, 44, 1 }, { 699, 45, 0 }, { 699, 59, 0 }, { 699, 60, 1 }, { 699, 77, 1 }, { 699, 78, 0 },
			{ 199, 9, 0 }, { 199, 10, 1 }, { 199, 27, 1 }, { 199, 28, 0 }, { 199, 43, 0 }, { 199, 44, 1 },
			{ 199, 60, 1 }, { 199, 61, 0 }, { 199, 76, 0 }, { 199, 77, 1 }, { 199, 94, 1 }, { 199, 95, 0 } };
		// The passing swing positions match the red pairs: 44..60 at difficulty 0; 27..44 and
		// 60..77 at difficulty 1; and 10..27, 44..60 and 77..94 at difficulty 2.
		for (final int[] p : presses)
		{
			Handset.set("power", p[0]);
			Handset.canvas.startSwordTiming();
			// The swing moves 1 a 50 ms from stateStart: start it 10 ms into position p.
			Handset.set("stateStart", System.currentTimeMillis() - p[1] * 50L - 10L);
			Handset.await("the swing at " + p[1], new BooleanSupplier()
			{
				public boolean getAsBoolean()
				{
					return Handset.integer("swingPosition") == p[1];
				}
			}, 1000);
			Handset.key(20);
			assertEquals(Arrays.toString(p), p[2] == 1, Handset.get("passed"));
		}
	}

	@Test
	public void metersAndPowerAreClamped()
	{
		// Each row is the meter, the change and the result. 990 + 20 is capped at 1000 and 30 - 50
		// stops at 0; the sword meter follows the same rule.
		int[][] lance = { { 990, 20, 1000 }, { 500, 100, 600 }, { 30, -50, 0 }, { 100, -50, 50 } };
		for (int[] c : lance)
		{
			Handset.set("lanceMeter", c[0]);
			Handset.canvas.adjustLance(c[1]);
			assertEquals("lance " + Arrays.toString(c), c[2], Handset.integer("lanceMeter"));
			Handset.set("swordMeter", c[0]);
			Handset.canvas.adjustSword(c[1]);
			assertEquals("sword " + Arrays.toString(c), c[2], Handset.integer("swordMeter"));
		}
		// power, delta, bonus armed, result
		int[][] power = { { 790, 20, 0, 800 }, { 700, 50, 0, 750 }, { 50, -10, 0, 40 }, { 5, -10, 0, 10 }, { 5, -10, 1, 0 } };
		// With maxPower at 800, 790 + 20 is capped at 800. Without the bonus, 5 - 10 is raised to
		// 10; with the bonus armed, it may fall to 0.
		Handset.set("maxPower", 800);
		for (int[] c : power)
		{
			Handset.set("power", c[0]);
			Handset.set("bonusEnabled", c[2] == 1);
			Handset.canvas.adjustPower(c[1]);
			assertEquals("power " + Arrays.toString(c), c[3], Handset.integer("power"));
		}
	}

	@Test
	public void techniquesOpenWithTheirMeters() throws Exception
	{
		Handset.startBout();
		// At the start of a bout neither Left nor Right is expected to choose a technique. Once
		// lanceMeter is 600, Left chooses technique 2 and its approach, state 7.
		Handset.key(2);
		Handset.key(5);
		assertFalse((Boolean) Handset.get("techniqueChosen"));
		Handset.set("lanceMeter", 600);
		Handset.key(2);
		assertEquals(2, Handset.integer("technique"));
		Handset.awaitState(7, 1000);
	}

	@Test
	public void pointsFollowStreakAndCombo()
	{
		// A perfect repeat of technique 1 after a streak of 2 earns 216 and raises combo to 1 and
		// streak to 3. A plain repeat earns 50 and leaves combo at 5. A change from technique 0
		// earns 100 and clears combo. A miss earns nothing and clears combo and streak, and
		// lastTechnique becomes -1.
		Handset.set("technique", 1);
		// last choice, combo, streak, perfect, passed, then points, combo, streak, last choice
		int[][] cases = {
			{ 1, 0, 2, 1, 1, 216, 1, 3, 1 },
			{ 1, 5, 0, 0, 1, 50, 5, 1, 1 },
			{ 0, 3, 0, 0, 1, 100, 0, 1, 1 },
			{ 1, 3, 4, 1, 0, 0, 0, 0, -1 } };
		for (int[] c : cases)
		{
			Handset.set("lastTechnique", c[0]);
			Handset.set("comboCount", c[1]);
			Handset.set("streak", c[2]);
			Handset.set("perfectHit", c[3] == 1);
			Handset.set("passed", c[4] == 1);
			Handset.set("basePoints", 0);
			Handset.canvas.finishExchange();
			String what = Arrays.toString(c);
			assertEquals(what, c[5], Handset.integer("basePoints"));
			assertEquals(what, c[6], Handset.integer("comboCount"));
			assertEquals(what, c[7], Handset.integer("streak"));
			assertEquals(what, c[8], Handset.integer("lastTechnique"));
		}
	}

	@Test
	public void aMissCostsAChance()
	{
		Handset.set("bonusEnabled", false);
		Handset.set("passed", false);
		Handset.set("chances", 2);
		// A miss costs one chance and returns to the technique choice, and a pass costs none. A
		// miss on the last chance ends on state 15, the same state that time up reaches.
		Handset.canvas.afterExchange();
		assertEquals(1, Handset.integer("chances"));
		assertEquals(5, MatadorCanvas.state);
		Handset.set("passed", true);
		Handset.canvas.afterExchange();
		assertEquals(1, Handset.integer("chances"));
		Handset.set("passed", false);
		Handset.canvas.afterExchange();
		assertEquals(15, MatadorCanvas.state);
		// A judged sword thrust ends the bout instead.
		Handset.set("bonusEnabled", true);
		Handset.set("judged", true);
		Handset.canvas.afterExchange();
		assertEquals(19, MatadorCanvas.state);
	}

	@Test
	public void theRoundTotalIsCappedAndANewBestSaved()
	{
		int[] best = (int[]) Handset.get("bestScores");
		Handset.set("selectedGrade", 1);
		best[1] = 0;
		Handset.set("passed", true);
		Handset.set("basePoints", 500);
		// With 123500 ms left the bonus is 123 whole seconds times 10, which is 1230, and the
		// total is 500 + 1230 = 1730, saved for grade 1.
		Handset.set("deadline", System.currentTimeMillis() + 123500L);
		Handset.canvas.endRound();
		assertEquals(19, MatadorCanvas.state);
		assertEquals(1230, Handset.integer("timeBonus"));
		assertEquals(1730, Handset.integer("totalScore"));
		best[1] = 0;
		Handset.canvas.loadRecords();
		assertEquals(1730, best[1]);
		Handset.set("passed", false);
		// A miss earns no time bonus. The total of 70000 is stored capped at 65535, so a later
		// total of 100 does not replace it.
		Handset.set("basePoints", 70000);
		Handset.canvas.endRound();
		assertEquals(0, Handset.integer("timeBonus"));
		assertEquals(65535, best[1]);
		Handset.set("basePoints", 100);
		Handset.canvas.endRound();
		assertEquals(100, Handset.integer("totalScore"));
		assertEquals(65535, best[1]);
	}

	@Test
	public void recordsSurviveARestart()
	{
		int[] best = (int[]) Handset.get("bestScores");
		// The second round saves different values, so its reload cannot pass on what the first
		// round left behind.
		for (int round = 1; round <= 2; ++round)
		{
			best[0] = 11 * round;
			best[1] = 22;
			best[2] = 33;
			Handset.set("highScore", 44 * round);
			Handset.set("soundEnabled", false);
			Handset.set("vibrationEnabled", true);
			Handset.canvas.saveRecords();
			Arrays.fill(best, 0);
			Handset.set("highScore", 0);
			Handset.set("soundEnabled", true);
			Handset.set("vibrationEnabled", false);
			Handset.canvas.loadRecords();
			assertArrayEquals(new int[] { 11 * round, 22, 33 }, best);
			assertEquals(44 * round, Handset.integer("highScore"));
			assertFalse((Boolean) Handset.get("soundEnabled"));
			assertTrue((Boolean) Handset.get("vibrationEnabled"));
		}
		// The records live in HALLO.rms under the rms.dir that Handset.start points at a temporary
		// directory.
		assertTrue(new File(System.getProperty("rms.dir"), "HALLO.rms").isFile());
	}

	@Test(timeout = 10000)
	public void aTableHasRowsToCrLfAndTheWidestRowsWidth()
	{
		// Shorter rows are padded with null up to the widest row's three columns. The timeout
		// fails a read that never ends instead of hanging the run.
		assertArrayEquals(new String[][] { { "a", "b", null }, { "c", "d", "e" }, { "f", null, null } },
				Handset.canvas.loadTable(false, "resource:///table.csv"));
	}

	@Test
	public void pausesAndDialogsGiveTheClocksBack() throws Exception
	{
		Handset.startBout();
		long now = System.currentTimeMillis();
		long left = (Long) Handset.get("deadline") - now;
		long elapsed = now - (Long) Handset.get("stateStart");
		// Both the bout's time left and the time spent in the current state are noted, then the
		// pause menu and the quit question are each held open for a while. Resuming should give
		// that time back.
		Handset.soft(1);
		assertEquals(6, MatadorCanvas.state);
		Thread.sleep(1500);
		Handset.key(20);
		assertEquals(5, MatadorCanvas.state);
		assertClocks(left, elapsed);
		Handset.soft(2);
		assertEquals(20, MatadorCanvas.state);
		Thread.sleep(1000);
		// On the quit question, Right and Enter decline, returning the game to the technique
		// choice.
		Handset.key(5);
		Handset.key(20);
		assertEquals(5, MatadorCanvas.state);
		assertClocks(left, elapsed);
	}

	private static void assertClocks(long left, long elapsed)
	{
		long now = System.currentTimeMillis();
		// The clocks are allowed 200 ms of drift for the key handling and the thread scheduling.
		assertEquals(left, (Long) Handset.get("deadline") - now, 200);
		assertEquals(elapsed, now - (Long) Handset.get("stateStart"), 200);
	}

	@Test
	public void soundAndVibrationFollowTheOptions() throws Exception
	{
		Handset.startBout();
		Handset.set("soundEnabled", false);
		Handset.set("vibrationEnabled", false);
		int mark = Handset.out.length();
		Handset.key(6);
		Handset.awaitState(7, 1000);
		Handset.pressEarly();
		Handset.awaitState(5, 5000);
		// With both options off, the failed exchange prints no speaker or device line after the
		// mark.
		assertFalse(Handset.out.substring(mark).contains("speaker"));
		assertFalse(Handset.out.substring(mark).contains("device"));
	}
}
