/*
 * Exercises each job of the game from end to end through Handset. All tests share one running
 * game, so most begin with park, startBout or openMenuItem to reach the title or a bout again.
 * Input arrives as the handset's key codes (1 Up, 6 Down, 2 Left, 5 Right, 20 Enter, digits as
 * their characters) and as soft keys 1 and 2. Results are read from the canvas's private fields,
 * the static MatadorCanvas.state and the text gathered in Handset.out. The game thread runs on its
 * own, so timed outcomes are awaited against deadlines instead of being checked at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of the game, driven as the launcher drives it (see Handset). */
public class JobsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// After its first call Handset.start returns at once, so this class and RulesTest share
		// one game and its temporary record store.
		Handset.start();
	}

	@Test
	public void startLoadsEverythingAndShowsTheTitle() throws Exception
	{
		// Handset.start has already waited for state 3, the title, so loading is expected to be
		// finished here.
		assertTrue(MatadorCanvas.ready);
		// Handset.out holds everything printed since start, so this check holds whichever tests
		// ran before it.
		assertTrue(Handset.out.toString().contains("speaker: resource:///sounds/sound2.mid"));
		// 3D/object.csv: the bull's Y rotation and the stretched scale
		assertEquals(2048, ((int[]) Handset.get("baseRotationY"))[0]);
		// In integer arithmetic 512 * 240 / 180 is 122880 / 180 = 682.
		assertEquals(512 * 240 / 180, ((int[]) Handset.get("baseScale"))[0]);
		Handset.park();
		// Key 48 is the digit 0. From the title any key is expected to open the main menu, state
		// 4.
		Handset.key(48);
		assertEquals(4, MatadorCanvas.state);
	}

	@Test
	public void mainMenuOpensEachItem() throws Exception
	{
		Handset.park();
		Handset.key(20);
		assertEquals(4, MatadorCanvas.state);
		assertEquals("QUIT", Handset.canvas.getCommand(2).getLabel());
		Handset.key(6);
		assertEquals(1, Handset.integer("menuCursor"));
		// The highlight must reach its full width of 120 before the next key is pressed, so the
		// menu has settled before Up is pressed.
		Handset.await("the highlight to grow", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return Handset.integer("highlightWidth") == 120;
			}
		}, 2000);
		Handset.key(1);
		assertEquals(0, Handset.integer("menuCursor"));
		// opened[i] is the state that main menu item i leads to: 0 the grade choice, 1 training, 2
		// ranking, 3 help, 4 options, as the tests below confirm.
		int[] opened = { 2, 14, 13, 8, 12 };
		for (int item = 0; item < opened.length; ++item)
		{
			Handset.openMenuItem(item);
			assertEquals("item " + item, opened[item], MatadorCanvas.state);
		}
	}

	@Test
	public void aBoutEndsWithASwordKillAndItsResults() throws Exception
	{
		Handset.openMenuItem(0);
		assertEquals(2, MatadorCanvas.state);
		// Up from grade 0 is expected to land on grade 2 and Down from there on 0, so the cursor
		// wraps at both ends.
		Handset.key(1);
		assertEquals(2, Handset.integer("selectedGrade"));
		Handset.key(6);
		assertEquals(0, Handset.integer("selectedGrade"));
		Handset.soft(1);
		assertEquals(3, MatadorCanvas.state);
		Handset.startBout();
		// The deadline should be 300000 ms (five minutes) from now, to within a second.
		assertTrue(Math.abs((Long) Handset.get("deadline") - System.currentTimeMillis() - 300000L) < 1000L);
		// Standing cape: the fourth pass turns the bull back to the technique choice.
		Handset.key(1);
		Handset.awaitState(18, 1000);
		// With passCount at 3, the very next pass is the one that returns the bout to state 5.
		Handset.set("passCount", 3);
		// 276..284 centres on 280, inside the perfect spot of 271..289 that RulesTest checks, so
		// perfectHit is expected.
		Handset.pressAt(276, 284);
		assertTrue((Boolean) Handset.get("passed"));
		assertTrue((Boolean) Handset.get("perfectHit"));
		Handset.awaitState(5, 5000);
		assertTrue(Handset.integer("basePoints") > 0);
		// The bull has turned; from here Handset.bull negates its distance.
		assertTrue((Boolean) Handset.get("facingLeft"));
		// Sword: the rush, then the sword meter.
		Handset.set("swordMeter", 900);
		Handset.key(5);
		Handset.awaitState(7, 1000);
		Handset.pressAt(230, 330);
		Handset.awaitState(17, 5000);
		// At difficulty 0 the sword passes at swing positions 44..60, so waiting for 48..56 leaves
		// room at both ends for the key to land in the window.
		assertEquals(0, Handset.integer("difficulty"));
		Handset.await("the sword in its window", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return Handset.integer("swingPosition") >= 48 && Handset.integer("swingPosition") <= 56;
			}
		}, 5000);
		Handset.key(20);
		Handset.awaitState(19, 5000);
		int total = Handset.integer("totalScore");
		// RulesTest gives a bonus of 1230 for 123.5 s left, which is 10 per whole second; nearly
		// five minutes are left here, so the bonus is well over 2000.
		assertTrue(Handset.integer("timeBonus") > 2000);
		assertEquals(Handset.integer("basePoints") + Handset.integer("timeBonus"), total);
		int[] best = (int[]) Handset.get("bestScores");
		assertEquals(total, best[0]);
		// Zeroing the best score and then reloading it proves the new best reached the record
		// store, not only memory.
		best[0] = 0;
		Handset.canvas.loadRecords();
		assertEquals(total, best[0]);
		// The curtain, then the results; any key returns to the title.
		awaitCurtain();
		// The results come before any game over screen, and a key from them returns straight to
		// the title.
		assertFalse((Boolean) Handset.get("gameOverShown"));
		Handset.key(48);
		assertEquals(3, MatadorCanvas.state);
	}

	@Test
	public void losingTheChancesOrTheTimeEndsTheBout() throws Exception
	{
		Handset.startBout();
		assertEquals(3, Handset.integer("chances"));
		// Down picks a technique whose approach runs in state 7; an early press then misses and
		// costs one of the three chances.
		Handset.key(6);
		Handset.awaitState(7, 1000);
		Handset.pressEarly();
		assertFalse((Boolean) Handset.get("passed"));
		Handset.awaitState(5, 5000);
		assertEquals(2, Handset.integer("chances"));
		// The 5-minute limit
		Handset.set("deadline", System.currentTimeMillis() - 1);
		Handset.awaitState(15, 5000);
		// From time up a key leads to the results, which carry no time bonus. A second key shows
		// the game over screen while the state stays 19, and Enter then returns to the title.
		Handset.key(48);
		assertEquals(19, MatadorCanvas.state);
		awaitCurtain();
		assertEquals(0, Handset.integer("timeBonus"));
		Handset.key(48);
		assertTrue((Boolean) Handset.get("gameOverShown"));
		assertEquals(19, MatadorCanvas.state);
		Handset.key(20);
		assertEquals(3, MatadorCanvas.state);
	}

	@Test
	public void trainingScoresPassesUntilAMiss() throws Exception
	{
		// highScore is zeroed so that this run's single point becomes the new best.
		Handset.set("highScore", 0);
		Handset.openMenuItem(1);
		assertEquals(14, MatadorCanvas.state);
		assertEquals(40, Handset.integer("speed"));
		Handset.pressAt(240, 320);
		// The point is counted on the game thread after the pass, so it is awaited; each point is
		// expected to raise speed by 1, from 40 to 41.
		Handset.await("a training point", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return Handset.integer("score") == 1;
			}
		}, 5000);
		assertEquals(41, Handset.integer("speed"));
		// The bull turns and comes back; a press out of the window is a miss.
		Handset.await("the next approach", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return !(Boolean) Handset.get("judged");
			}
		}, 15000);
		Handset.pressEarly();
		// A miss ends training on the main menu with the cursor back on Training, item 1.
		Handset.awaitState(4, 5000);
		assertEquals(1, Handset.integer("menuCursor"));
		assertEquals(1, Handset.integer("highScore"));
		Handset.set("highScore", 0);
		Handset.canvas.loadRecords();
		assertEquals(1, Handset.integer("highScore"));
	}

	@Test
	public void rankingShowsTheBestScores() throws Exception
	{
		Handset.park();
		int[] best = (int[]) Handset.get("bestScores");
		// Best scores and the training score are set by hand so the rows can be checked against
		// known values.
		best[0] = 100;
		best[1] = 200;
		best[2] = 300;
		Handset.set("highScore", 7);
		Handset.openMenuItem(2);
		assertEquals(13, MatadorCanvas.state);
		String[] rows = (String[]) Handset.get("rankingItems");
		// Rows go in steps of three: the grade scores are at 1, 4 and 7 and the training score at
		// 10.
		assertEquals("100pt", rows[1]);
		assertEquals("200pt", rows[4]);
		assertEquals("300pt", rows[7]);
		assertEquals("Score: 7", rows[10]);
		Handset.soft(1);
		// Leaving returns to the main menu with the cursor on Ranking, item 2.
		assertEquals(4, MatadorCanvas.state);
		assertEquals(2, Handset.integer("menuCursor"));
	}

	@Test
	public void helpScrollsItsTexts() throws Exception
	{
		Handset.openMenuItem(3);
		assertEquals(8, MatadorCanvas.state);
		Handset.key(20);
		assertEquals(9, MatadorCanvas.state);
		// One Down scrolls by one row, and two Ups stop at 0 instead of going below it.
		Handset.key(6);
		assertEquals(1, Handset.integer("menuScroll"));
		Handset.key(1);
		Handset.key(1);
		assertEquals(0, Handset.integer("menuScroll"));
		Handset.soft(1);
		assertEquals(8, MatadorCanvas.state);
		Handset.key(6);
		Handset.key(20);
		assertEquals(10, MatadorCanvas.state);
		// 100 Downs overshoot, so the scroll should stop at its limit; with 20 lines and 8 visible
		// rows that limit would be 20 - 8 + 2 = 14.
		for (int i = 0; i < 100; ++i)
		{
			Handset.key(6);
		}
		int rows = Handset.integer("visibleRows");
		assertEquals(((String[]) Handset.get("controlLines")).length - rows + 2, Handset.integer("menuScroll"));
		// The first soft key returns to the help list on its item 1, and the second returns to the
		// main menu on Help, item 3.
		Handset.soft(1);
		assertEquals(1, Handset.integer("menuCursor"));
		Handset.soft(1);
		assertEquals(4, MatadorCanvas.state);
		assertEquals(3, Handset.integer("menuCursor"));
	}

	@Test
	public void optionsAreToggledAndSaved() throws Exception
	{
		Handset.openMenuItem(4);
		assertEquals(12, MatadorCanvas.state);
		// Enter toggles sound off at the cursor. The digit 2 (key 50) toggles vibration and leaves
		// the cursor at 3, and the digit 1 (key 49) turns sound back on.
		Handset.key(20);
		assertFalse((Boolean) Handset.get("soundEnabled"));
		Handset.key(50);
		assertFalse((Boolean) Handset.get("vibrationEnabled"));
		assertEquals(3, Handset.integer("menuCursor"));
		Handset.key(49);
		assertTrue((Boolean) Handset.get("soundEnabled"));
		Handset.soft(1);
		assertEquals(4, MatadorCanvas.state);
		// The fields are set to the opposite of what was chosen, so the reload can only restore
		// the saved values.
		Handset.set("soundEnabled", false);
		Handset.set("vibrationEnabled", true);
		Handset.canvas.loadRecords();
		assertTrue((Boolean) Handset.get("soundEnabled"));
		assertFalse((Boolean) Handset.get("vibrationEnabled"));
	}

	@Test
	public void pauseRunsTheCurtainAndOpensItsMenu() throws Exception
	{
		Handset.park();
		// Pausing on the title is expected to leave the game on the title.
		Handset.app.pauseApp();
		assertEquals(3, MatadorCanvas.state);
		Handset.startBout();
		Handset.key(1);
		Handset.awaitState(18, 1000);
		Handset.soft(1);
		assertEquals(6, MatadorCanvas.state);
		awaitCurtain();
		Handset.key(20);
		assertEquals(18, MatadorCanvas.state);
		// The phone pauses the MIDlet: the curtain runs again.
		Handset.app.pauseApp();
		assertEquals(6, MatadorCanvas.state);
		// The curtain starts closed again, so it is awaited once more before the menu takes keys.
		assertFalse((Boolean) Handset.get("panelOpen"));
		awaitCurtain();
		// Down and Enter open the quit question, state 20. Left and Enter then answer it, which
		// from the pause menu ends the bout on the title instead of destroying the MIDlet.
		Handset.key(6);
		Handset.key(20);
		assertEquals(20, MatadorCanvas.state);
		Handset.key(2);
		Handset.key(20);
		assertEquals(3, MatadorCanvas.state);
	}

	@Test
	public void quitAsksFirst() throws Exception
	{
		Handset.park();
		Handset.soft(2);
		assertEquals(20, MatadorCanvas.state);
		// Enter alone declines, so the title returns and the MIDlet lives on; Left moves to the
		// answer that destroys it.
		Handset.key(20);
		assertEquals(3, MatadorCanvas.state);
		assertFalse(Handset.app.isDestroyed());
		Handset.soft(2);
		Handset.key(2);
		Handset.key(20);
		assertTrue(Handset.app.isDestroyed());
	}

	@Test
	public void aFailedExchangeSoundsAndVibrates() throws Exception
	{
		Handset.startBout();
		// The mark limits the checks to output printed after this point.
		int mark = Handset.out.length();
		Handset.key(6);
		Handset.awaitState(7, 1000);
		Handset.pressEarly();
		Handset.awaitOut(mark, "speaker: resource:///sounds/sound0.mid");
		Handset.awaitOut(mark, "device 4 (vibrator) on");
		// The bout is expected to sit in state 16 while the vibrator runs, and to return to the
		// technique choice once it stops.
		assertEquals(16, MatadorCanvas.state);
		Handset.awaitOut(mark, "device 4 (vibrator) off");
		Handset.awaitState(5, 5000);
	}

	/** The curtain of the pause menu and the results has opened its panel. */
	private static void awaitCurtain() throws Exception
	{
		// The panel is expected open within 3000 ms.
		Handset.await("the curtain", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return (Boolean) Handset.get("panelOpen");
			}
		}, 3000);
	}
}
