/*
 * Starts the Penalty MIDlet in MicroEmulator without a window, RMS in memory, and drives it the
 * way the phone does: list selections and commands on its screens, key codes on its canvas.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public abstract class PenaltyHarness {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	Penalty midlet;

	@Before
	public void startMidlet() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Penalty" });
		midlet = (Penalty) MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void endMidlet() {
		if (MIDletBridge.getMIDletContext(midlet) != null)
			midlet.destroyApp(true);
	}

	/** Moves past both splash screens by the commands their timers fire. */
	void toMenu() {
		midlet.handleCommand(0x402, false);
		midlet.handleCommand(0x403, false);
		assertEquals(3, midlet.screenState);
	}

	/** Waits until the display shows the MIDlet's current screen and returns it. */
	Displayable shown() throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable screen = (Displayable) get("currentScreen");
			if (screen != null && Display.getDisplay(midlet).getCurrent() == screen)
				return screen;
			Thread.sleep(25);
		}
		throw new AssertionError("screen " + midlet.screenState + " never shown");
	}

	void select(int row) throws Exception {
		List list = (List) shown();
		list.setSelectedIndex(row, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	void back() throws Exception {
		Displayable screen = shown();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector) commands.invoke(screen))
			if (((Command) command).getCommandType() == Command.BACK) {
				midlet.commandAction((Command) command, screen);
				return;
			}
		fail("no Back command");
	}

	void key(int code) throws Exception {
		((PenaltyCanvas) shown()).keyPressed(code);
	}

	/** Waits for the canvas's ticks to reach the state and finish the tick that entered it. */
	void waitState(int state) throws Exception {
		for (int i = 0; i < 600 && midlet.state != state; i++)
			Thread.sleep(50);
		assertEquals(state, midlet.state);
		Thread.sleep(100);
	}

	/** Seeds Penalty.random so that the next kick's keeper guesses right or wrong. */
	void seedKeeper(boolean guessed) {
		long seed = 0;
		while (((new Random(seed).nextInt() & 1) > 0) != guessed)
			seed++;
		midlet.random = new Random(seed);
	}

	/** Plays one single-player kick from state 2 and waits for its result screen. */
	void kick(boolean keeperGuesses) throws Exception {
		waitState(2);
		seedKeeper(keeperGuesses);
		key('2');
		waitState(5);
	}

	/** Starts a two-player game and waits for the keeper's choice of the first kick. */
	void twoPlayerKick(int kickerKey) throws Exception {
		toMenu();
		select(1);
		assertEquals(5, midlet.screenState);
		waitState(101);
		key(SOFT_LEFT);
		waitState(102);
		key(kickerKey);
		waitState(103);
	}

	/** Answers yes to the game's quit question and waits for the main menu. */
	void quitToMenu(int questionState) throws Exception {
		key(SOFT_RIGHT);
		waitState(questionState);
		key(SOFT_LEFT);
		waitState(questionState + 1);
		assertTrue(shown() instanceof List);
		assertEquals(3, midlet.screenState);
	}

	byte[] record(String store, int id) throws Exception {
		RecordStore recordStore = RecordStore.openRecordStore(store, false);
		byte[] data = recordStore.getRecord(id);
		recordStore.closeRecordStore();
		return data;
	}

	Object get(String name) throws Exception {
		Field field = Penalty.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(midlet);
	}

	void set(String name, Object value) throws Exception {
		Field field = Penalty.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(midlet, value);
	}

	Object call(String name, Class[] types, Object... args) throws Exception {
		Method method = Penalty.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(midlet, args);
	}
}
