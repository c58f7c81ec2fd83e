/*
 * One test for each job of the game, run in the headless emulator as a user would run it.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Each test gets a MIDlet that the harness has just started, and drives it only through its lists,
 * canvas keys, record stores and private fields.
 */
public class PenaltyJobsTest extends PenaltyHarness {

	@Test
	public void startShowsBothSplashScreensThenTheMainMenu() throws Exception {
		// The first splash is screen state 1 on a PenaltyCanvas. Each loop polls for up to 100 ×
		// 50 ms = 5 s so that the splash timers move on by themselves, not through toMenu.
		assertEquals(1, midlet.screenState);
		assertTrue(shown() instanceof PenaltyCanvas);
		for (int i = 0; i < 100 && midlet.screenState == 1; i++)
			Thread.sleep(50);
		assertEquals(2, midlet.screenState);
		for (int i = 0; i < 100 && midlet.screenState == 2; i++)
			Thread.sleep(50);
		List menu = (List) shown();
		assertEquals(3, midlet.screenState);
		assertEquals(Penalty.getString(14), menu.getTitle());
		// The rows that select() uses elsewhere are 0 one player, 2 best results, 3 settings, 4
		// help, 5 about and 6 quit.
		assertEquals(7, menu.size());
		assertEquals("1 Player", menu.getString(0));
		assertEquals("Quit", menu.getString(6));
	}

	@Test
	public void onePlayerGameScoresSavesTheBestAndQuitsToTheMenu() throws Exception {
		toMenu();
		select(0);
		// Row 0 opens the game canvas as screen state 4. A soft-left press in game state 1 leads
		// to state 2, where kick() plays.
		assertEquals(4, midlet.screenState);
		waitState(1);
		key(SOFT_LEFT);
		kick(false);
		assertEquals(1, get("shots"));
		assertEquals(1, get("goals"));
		assertEquals(100, get("percent"));
		assertEquals(true, get("newBest"));
		// A goal from the first shot gives 1 of 1 at 100%. It is stored as goals, shots and
		// percent, each in two bytes with the high byte first.
		assertArrayEquals(new byte[] { 0, 1, 0, 1, 0, 100 }, record("ByteStorage", 1));
		quitToMenu(8);
	}

	@Test
	public void twoPlayerGameCountsAGoalOnTheScoreboard() throws Exception {
		twoPlayerKick('1');
		// The keeper's '3' differs from the kicker's '1', and the result is a goal for the side
		// counted in leftWins.
		key('3');
		waitState(107);
		assertEquals(1, get("leftWins"));
		assertEquals(0, get("rightWins"));
		assertEquals(0, get("winner"));
		assertEquals(1, ((int[][]) get("shotHistory"))[0][0]);
		quitToMenu(108);
	}

	@Test
	public void bestResultsShowTheStoredRecordAndResetIt() throws Exception {
		toMenu();
		RecordStore store = RecordStore.openRecordStore("ByteStorage", true);
		store.addRecord(new byte[] { 0, 3, 0, 4, 0, 75 }, 0, 6);
		store.closeRecordStore();
		// The record is written straight to the store, so loadBest must run before the screen
		// opens to refresh the cached best values.
		call("loadBest", new Class[0]);
		select(2);
		assertEquals(6, midlet.screenState);
		waitState(6);
		assertEquals(3, get("bestGoals"));
		assertEquals(4, get("bestShots"));
		assertEquals(75, get("bestPercent"));
		key(SOFT_LEFT);
		waitState(7);
		// Soft-right declines the reset question and leaves the record untouched. A later
		// soft-left confirms it, and the record becomes six zero bytes.
		key(SOFT_RIGHT);
		waitState(6);
		assertEquals(75, record("ByteStorage", 1)[5]);
		key(SOFT_LEFT);
		waitState(7);
		key(SOFT_LEFT);
		waitState(6);
		assertArrayEquals(new byte[6], record("ByteStorage", 1));
		assertEquals(0, get("bestPercent"));
		key(SOFT_RIGHT);
		waitState(9);
		assertTrue(shown() instanceof List);
	}

	@Test
	public void settingsShowAndSaveTheFlagsOnBack() throws Exception {
		toMenu();
		select(3);
		List list = (List) shown();
		assertEquals(2, list.size());
		assertTrue(list.isSelected(0) && list.isSelected(1));
		list.setSelectedIndex(0, false);
		back();
		assertEquals(3, midlet.screenState);
		// The flags are stored inverted, so cleared row 0 is saved as 1 and set row 1 as 0.
		assertEquals(1, record("BooleanStorage", 1)[0]);
		assertEquals(0, record("BooleanStorage", 1)[1]);
		assertFalse(Penalty.settings[0]);
		select(3);
		list = (List) shown();
		assertFalse(list.isSelected(0));
		assertTrue(list.isSelected(1));
	}

	@Test
	public void helpShowsTheHelpTextAndBackReturnsToTheSameRow() throws Exception {
		toMenu();
		select(4);
		Form form = (Form) shown();
		assertEquals(8, midlet.screenState);
		assertEquals(Penalty.getString(3), form.getTitle());
		assertEquals(Penalty.getString(4), ((StringItem) form.get(0)).getText());
		back();
		assertEquals(4, ((List) shown()).getSelectedIndex());
	}

	@Test
	public void aboutShowsTheTextWithTheVersion() throws Exception {
		toMenu();
		select(5);
		Form form = (Form) shown();
		assertEquals(9, midlet.screenState);
		assertEquals(Penalty.getString(8) + "\n1.5", ((StringItem) form.get(0)).getText());
		back();
		assertEquals(3, midlet.screenState);
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		toMenu();
		select(6);
		// Quit destroys the MIDlet at once, so the context is gone and the harness skips
		// destroyApp.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void pauseStopsTheGameAndStartResumesIt() throws Exception {
		toMenu();
		select(0);
		waitState(1);
		PenaltyCanvas canvas = (PenaltyCanvas) shown();
		midlet.pauseApp();
		assertFalse(midlet.active);
		assertTrue(midlet.suspended);
		// While the MIDlet is suspended the canvas skips its ticks, so the key does nothing for
		// 300 ms. The test then shows it taking effect once startApp resumes the same canvas.
		key(SOFT_LEFT);
		Thread.sleep(300);
		assertEquals(1, midlet.state);
		midlet.startApp();
		assertTrue(midlet.active);
		assertFalse(midlet.suspended);
		waitState(2);
		assertEquals(4, midlet.screenState);
		assertSame(canvas, shown());
	}
}
