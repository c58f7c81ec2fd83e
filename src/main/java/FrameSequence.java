/*
 * Plays one of nine preset entry lists over a group of three sprites, showing just one sprite of
 * the group per entry. start selects the list and shows entry 0; each update counts the timer down
 * by speed and, on underflow, shows the next entry, until the list ends and finished is set.
 * setGroup picks which of the two sprite-id triples entries refer to. Each entry also carries the
 * x and y of the ball held by the keeper, read for the current entry through the getters or looked
 * up ahead of time with findBall.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Frame sequence animation over a group of sprites
 */
public class FrameSequence {
	// Frame sequences: x, y, spriteIndex, frameIndex, ballX, ballY per entry
	private static final int[][] sequences = new int[][] {
		new int[] {
			37,9,0,0,0,0,
			34,9,0,1,0,0,
			22,3,0,2,21,5,
			13,9,0,3,15,20,
			8,11,0,4,9,25
		},
		new int[] {
			37,9,0,0,0,0,
			34,9,0,1,0,0,
			20,10,0,9,22,11,
			19,11,0,10,21,12,
			8,11,0,8,14,23
		},
		new int[] {
			37,9,0,0,0,0,
			36,10,0,5,0,0,
			29,12,0,6,0,0,
			21,13,0,7,21,24,
			9,12,0,8,14,24
		},
		new int[] {
			37,9,0,0,0,0,
			38,3,1,3,47,4,
			38,5,1,4,50,7,
			38,13,1,5,-128,-128
		},
		new int[] {
			37,9,0,0,0,0,
			37,9,1,0,46,17,
			37,15,1,1,-128,-128
		},
		new int[] {
			37,9,0,0,0,0,
			38,12,1,2,47,26,
			37,15,1,1,-128,-128
		},
		new int[] {
			37,9,0,0,0,0,
			40,9,2,0,0,0,
			52,3,2,1,74,5,
			61,9,2,2,80,20,
			66,11,2,3,87,25
		},
		new int[] {
			37,9,0,0,0,0,
			40,9,2,0,0,0,
			54,10,2,8,0,0,
			55,11,2,9,74,13,
			66,11,2,7,82,23
		},
		new int[] {
			37,9,0,0,0,0,
			38,10,2,4,0,0,
			45,12,2,5,0,0,
			53,13,2,6,74,24,
			65,12,2,7,81,24
		}
	};

	// Sprite IDs for the two sprite groups
	private static final int[][] spriteIds = new int[][] {
		new int[] { 1,2,3 },
		new int[] { 4,5,6 }
	};

	private int group;
	private int sequenceIndex;
	private int frame;
	private int speed;
	private int timer;
	private boolean finished;

	public void paint( Graphics g ) {
		for (int i=0; i<spriteIds[group].length; ++i) {
			ClippedSprite sprite = Penalty.getSprite(spriteIds[group][i]);
			if (sprite!=null)
				sprite.paint(g);
		}
	}

	public void update() {
		tick();
	}

	/**
	 * @return true if finished
	 */
	public boolean isFinished() {
		return finished;
	}

	public int getBallX() {
		// Entries are six ints wide: sequence 0, frame 2 reads index 16, giving ball x 21.
		return sequences[sequenceIndex][frame*6+4];
	}

	public int getBallY() {
		// Same entry, index 17, gives ball y 5.
		return sequences[sequenceIndex][frame*6+5];
	}

	/**
	 * Set sprite group (0 or 1)
	 */
	public void setGroup(int group) {
		this.group = group;
	}

	/**
	 * Find first frame that holds the ball
	 * @return frame index or -1
	 */
	public int findBall(int sequenceIndex, int[] ballPosition) {
		if (sequenceIndex>=sequences.length)
			return -1;
		// Returns the first entry with a non-zero ball x and writes x and y into ballPosition[0] and
		// ballPosition[1]; sequence 3 returns 1 with 47 and 4.
		for (int frame=0; frame<sequences[sequenceIndex].length; ++frame) {
			int ballX = sequences[sequenceIndex][frame*6+4];
			if (ballX!=0) {
				ballPosition[0] = ballX;
				ballPosition[1] = sequences[sequenceIndex][frame*6+5];
				return frame;
			}
		}
		return -1;
	}

	/**
	 * Display frame.
	 */
	private void showFrame(int sequenceIndex, int frame) {
		// An out-of-range sequence or frame leaves every sprite as it was.
		if (sequenceIndex>=sequences.length || frame>=sequences[sequenceIndex].length/6)
			return;

		// All three sprites are hidden first so only the entry's sprite stays visible.
		for (int i=0; i<spriteIds[group].length; ++i) {
			Penalty.getSprite(spriteIds[group][i]).setVisible(false);
		}

		int i = frame*6;
		// The id indexes the group triple: group 1 with id 2 selects sprite 6.
		int id = sequences[sequenceIndex][i+2];
		Penalty.getSprite(spriteIds[group][id]).setPosition(sequences[sequenceIndex][i+0],sequences[sequenceIndex][i+1]);
		Penalty.getSprite(spriteIds[group][id]).setFrame(sequences[sequenceIndex][i+3]);
		Penalty.getSprite(spriteIds[group][id]).setVisible(true);
	}

	/**
	 * Start animation.
	 */
	public void start(int sequenceIndex, int speed, int delay) {
		this.sequenceIndex = sequenceIndex;
		this.speed = speed;

		frame = 0;
		// delay lengthens only the wait before the first advance.
		timer = delay+(20<<16);
		finished = false;

		showFrame(sequenceIndex,frame);
	}

	/**
	 * Tick frame animation.
	 */
	private void tick() {
		if (finished)
			return;

		timer -= speed;
		if (timer < 0) {
			++frame;
			if (frame < sequences[sequenceIndex].length/6) {
				showFrame(sequenceIndex,frame);
				// Later entries wait 20<<16 = 1310720, so at speed 65536 each shows for 21
				// updates.
				timer = 20<<16;
			} else {
				// frame stays on the last entry so the ball getters still read it after
				// finishing, for example -128 and -128 for sequence 3.
				--frame;
				finished = true;
			}
		}
	}
}
