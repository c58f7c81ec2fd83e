/*
 * The rules the jobs rest on: the language file, the stored records, the scoring rules and the
 * animations that carry each kick to its end.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class PenaltyRulesTest extends PenaltyHarness {
	/**
	 * These are parameter lists for call(): saveFlags(boolean[], int), loadFlags and
	 * loadRecord(int id, int length), and saveRecord(byte[], int id).
	 */
	static final Class[] FLAGS = { boolean[].class, int.class }, LOAD = { int.class, int.class },
		SAVE = { byte[].class, int.class };

	@Test
	public void languageFileHoldsTheTwentyEightStrings() {
		assertEquals(0, Penalty.langData[0]);
		// Byte 0 is the encoding and bytes 1 and 2 hold the string count, low byte first.
		assertEquals(28, Penalty.langData[1] | Penalty.langData[2] << 8);
		assertEquals("Are you sure?", Penalty.getString(0));
		assertEquals("", Penalty.getString(9));
		assertEquals("", Penalty.getString(18));
		assertEquals("Yes", Penalty.getString(27));
	}

	@Test
	public void languageFileLoadsWhenItsStreamArrivesInChunks() throws Exception {
		byte[] english = Penalty.langData;
		URL classes = ChunkedPenalty.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader chunks = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only ChunkedPenalty is defined by this loader. Penalty still comes from the
				// parent, so the static langData checked below is the shared one.
				return name.equals("PenaltyRulesTest$ChunkedPenalty") ? findClass(name) : super.loadClass(name, resolve);
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Each read returns at most 64 bytes, so the language file loads in full
						// only if the reader keeps reading until the end.
						return super.read(b, off, Math.min(len, 64));
					}
				};
			}
		};
		try {
			// Clearing langData makes the new instance load the file again, and the finally block
			// restores the shared static for the other tests.
			Penalty.langData = null;
			chunks.loadClass("PenaltyRulesTest$ChunkedPenalty").newInstance();
			assertArrayEquals(english, Penalty.langData);
		} finally {
			Penalty.langData = english;
		}
	}

	/** Loaded by the chunking class loader, so the MIDlet reads its language file through it. */
	public static class ChunkedPenalty extends Penalty {
	}

	@Test
	public void getStringDecodesEachEncoding() {
		byte[] english = Penalty.langData;
		try {
			// Each table holds the encoding, a count of 1, then the offsets 7 and 11 (or 10)
			// marking where the single string starts and ends. Encoding 1 reads H,0,i,0 as
			// two-byte characters, and encoding 2 reads 0xc3 0xa9 as the UTF-8 form of é.
			Penalty.langData = new byte[] { 1, 1, 0, 7, 0, 11, 0, 'H', 0, 'i', 0 };
			assertEquals("Hi", Penalty.getString(0));
			Penalty.langData = new byte[] { 2, 1, 0, 7, 0, 10, 0, 'H', (byte) 0xc3, (byte) 0xa9 };
			assertEquals("H\u00e9", Penalty.getString(0));
			Penalty.langData[0] = 3;
			// Encoding 3 is not recognised, so getString returns null.
			assertNull(Penalty.getString(0));
		} finally {
			Penalty.langData = english;
		}
	}

	@Test
	public void flagsAreStoredInvertedAndAShortRecordReadsAllTrue() throws Exception {
		// An absent record reads as all true. A saved true is stored as 0.
		assertArrayEquals(new boolean[] { true, true, true }, (boolean[]) call("loadFlags", LOAD, 1, 3));
		call("saveFlags", FLAGS, new boolean[] { true, false, true }, 1);
		assertArrayEquals(new byte[] { 0, 1, 0 }, record("BooleanStorage", 1));
		assertArrayEquals(new boolean[] { true, false, true }, (boolean[]) call("loadFlags", LOAD, 1, 3));
		call("saveFlags", FLAGS, new boolean[] { false }, 1);
		// A one-byte record is shorter than the three flags asked for, so it is ignored as a
		// whole, not just padded.
		assertArrayEquals(new boolean[] { true, true, true }, (boolean[]) call("loadFlags", LOAD, 1, 3));
	}

	@Test
	public void recordsAreFilledUpToTheirIdAndAWrongLengthReadsZeros() throws Exception {
		byte[] data = { 0, 2, 0, 3, 0, 66 };
		call("saveRecord", SAVE, data, 2);
		assertArrayEquals(data, (byte[]) call("loadRecord", LOAD, 2, 6));
		// Saving id 2 into an empty store first adds a one-byte record 1, so the ids line up.
		// Loading 1 with the wrong length, or loading the absent id 3, gives six zeros.
		assertEquals(1, record("ByteStorage", 1).length);
		assertArrayEquals(new byte[6], (byte[]) call("loadRecord", LOAD, 1, 6));
		assertArrayEquals(new byte[6], (byte[]) call("loadRecord", LOAD, 3, 6));
	}

	@Test
	public void newBestNeedsAGoalAndAHigherRateOrMoreShots() throws Exception {
		toMenu();
		select(0);
		waitState(1);
		key(SOFT_LEFT);
		kick(true);
		assertEquals(0, get("goals"));
		// A kick without a goal sets no best and stores nothing.
		assertEquals(false, get("newBest"));
		assertEquals(0, get("bestShots"));

		key('0');
		waitState(2);
		set("goals", 1);
		set("shots", 1);
		set("bestGoals", 1);
		set("bestShots", 1);
		set("bestPercent", 100);
		kick(true);
		assertEquals(2, get("goals"));
		// With the best already 1 of 1 at 100%, a result of 2 of 2 has the same rate but more
		// shots, so it counts as a new best.
		assertEquals(true, get("newBest"));
		assertArrayEquals(new byte[] { 0, 2, 0, 2, 0, 100 }, record("ByteStorage", 1));

		key('0');
		kick(true);
		assertEquals(3, get("shots"));
		// 2 × 100 / 3 truncates to 66, below 100, so the record stays.
		assertEquals(66, get("percent"));
		assertEquals(false, get("newBest"));
		assertArrayEquals(new byte[] { 0, 2, 0, 2, 0, 100 }, record("ByteStorage", 1));
	}

	@Test
	public void tenthKickDecidesTheWinnerByTheLead() throws Exception {
		twoPlayerKick('1');
		set("shots", 9);
		set("leftWins", 4);
		set("rightWins", 4);
		// The tenth kick scores and makes the count 5 to 4, and winner becomes 1 in state 106.
		// Soft-left then passes through state 104 and back to 106, and '1' leads to state 109.
		key('3');
		waitState(106);
		assertEquals(1, get("winner"));
		key(SOFT_LEFT);
		waitState(104);
		waitState(106);
		key('1');
		waitState(109);
	}

	@Test
	public void eleventhKickClearsTheHistoryAndATieHasNoWinner() throws Exception {
		twoPlayerKick('1');
		int[][] history = (int[][]) get("shotHistory");
		history[0][2] = 1;
		history[1][4] = 1;
		set("shots", 10);
		set("leftWins", 5);
		set("rightWins", 5);
		// The eleventh kick raises shots to 11 and clears both history rows. With the count level
		// at 5 to 5, winner stays 0.
		key('4');
		waitState(107);
		assertEquals(11, get("shots"));
		assertEquals(0, get("winner"));
		assertArrayEquals(new int[5], history[0]);
		assertArrayEquals(new int[5], history[1]);
	}

	@Test
	public void frameSequenceStepsThroughItsEntriesToTheLast() {
		// FrameSequence reads sprites through Penalty.getSprite, so sprites 1 to 3 must be loaded
		// first.
		for (int id = 1; id <= 3; id++)
			Penalty.loadSprite(id);
		FrameSequence keeper = new FrameSequence();
		int[] ballPosition = new int[2];
		assertEquals(1, keeper.findBall(3, ballPosition));
		assertArrayEquals(new int[] { 47, 4 }, ballPosition);
		assertEquals(-1, keeper.findBall(9, ballPosition));
		keeper.setGroup(0);
		keeper.start(3, 65536, 0);
		int updates = 0;
		while (!keeper.isFinished() && updates < 1000) {
			keeper.update();
			updates++;
		}
		// Group 0 finishes after 21 × 4 = 84 updates, then reports the ball at -128 and leaves
		// sprite 2 visible at (38, 13) on frame 5.
		assertEquals(21 * 4, updates);
		assertEquals(-128, keeper.getBallX());
		assertEquals(-128, keeper.getBallY());
		ClippedSprite last = Penalty.getSprite(2);
		assertTrue(last.visible);
		assertFalse(Penalty.getSprite(1).visible);
		assertEquals(38, last.x);
		assertEquals(13, last.y);
		assertEquals(5, last.frameIndex);
	}

	@Test
	public void shakeAnimationVibratesAtStepThreeAndStopsOnTheLastStep() {
		Penalty.loadSprite(7);
		ClippedSprite kicker = Penalty.getSprite(7);
		ShakeAnimation shake = new ShakeAnimation();
		shake.setSequence(0);
		shake.start(65536);
		int updates = 0;
		while (!shake.isVibrated()) {
			assertTrue(kicker.frameIndex < 3);
			shake.update();
			updates++;
		}
		// The kicker stays below frame 3 until the vibration fires at update 53. After that it
		// returns to (31, 36) on frame 0, and further updates leave it there.
		assertEquals(21 + 21 + 11, updates);
		assertEquals(27, kicker.x);
		assertEquals(3, kicker.frameIndex);
		for (int i = 0; i < 200; i++)
			shake.update();
		assertEquals(31, kicker.x);
		assertEquals(36, kicker.y);
		assertEquals(0, kicker.frameIndex);
		shake.update();
		assertEquals(36, kicker.y);
	}

	@Test
	public void ballFliesToItsEndAndBouncesToRestWhenLooping() {
		Penalty.loadSprite(0);
		ClippedSprite ball = Penalty.getSprite(0);
		BounceAnimation flight = new BounceAnimation();
		// The move is 30 across and 30 up, and 42 is its straight-line length of about 42.4 cut to
		// an integer.
		assertEquals(42, flight.distance(45, 56, 75, 26));
		flight.launch(45, 56, 75, 26, 5, 0, false);
		for (int i = 0; i < 8; i++) {
			assertTrue(flight.isFlying());
			flight.update();
		}
		flight.update();
		assertFalse(flight.isFlying());
		// Without looping, the ball stops after nine updates, within 2 pixels of the target.
		assertEquals(75, ball.x, 2);
		assertEquals(26, ball.y, 2);

		flight.launch(45, 56, 75, 26, 5, 0, true);
		for (int i = 0; i < 9; i++)
			flight.update();
		int landing = ball.y, bounced = 0;
		for (int i = 0; i < 30; i++) {
			flight.update();
			bounced += Math.abs(ball.y - landing);
		}
		assertTrue(bounced > 0);
		int rest = ball.y;
		for (int i = 0; i < 20; i++) {
			flight.update();
			assertEquals(rest, ball.y);
		}
	}

	@Test
	public void spriteFramesWrapAndOnlyTheFrameIsDrawn() {
		Image frames = Image.createImage(1, 30);
		Graphics g = frames.getGraphics();
		g.setColor(0x00ff00);
		g.fillRect(0, 10, 1, 10);
		// The image is 30 pixels high, so each of the 3 frames is 10 pixels high. Frame 4 wraps to
		// frame 1, the green band in rows 10 to 19.
		ClippedSprite sprite = new ClippedSprite(frames, 3);
		sprite.setFrame(4);
		sprite.setPosition(5, 5);
		sprite.setVisible(true);
		Image screen = Image.createImage(96, 65);
		g = screen.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 96, 65);
		sprite.paint(g);
		int[] pixels = new int[3];
		// The sprite is painted at y 5, so screen rows 5 to 14 turn green while rows 4 and 15 stay
		// blue.
		screen.getRGB(pixels, 0, 1, 5, 4, 1, 3);
		assertEquals(0x0000ff, pixels[0] & 0xffffff);
		assertEquals(0x00ff00, pixels[1] & 0xffffff);
		screen.getRGB(pixels, 0, 1, 5, 14, 1, 3);
		assertEquals(0x00ff00, pixels[0] & 0xffffff);
		assertEquals(0x0000ff, pixels[1] & 0xffffff);
	}
}
