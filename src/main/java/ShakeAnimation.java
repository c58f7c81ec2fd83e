/*
 * Plays a fixed six-step timeline for one of two sprites, moving it and changing its frame each
 * time a 16.16 fixed-point countdown runs out. start resets all state and shows step 0; each
 * update subtracts speed from the timer and, on underflow, advances one step, vibrating once at
 * step 3 when Penalty.settings[1] is set. setSequence chooses which sprite id both paint and
 * showStep use.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

/**
 * Step animation of a single sprite, vibrating the device when step 3 is reached
 */
public class ShakeAnimation {
	// Timeline: x, y, frame, delay for each segment
	private static final int[] timeline = new int[] {
		31,32,0,20,
		29,30,1,20,
		31,28,2,10,
		27,25,3,20,
		29,27,2,0,
		31,36,0,0
	};
	
	// Sprite ids, selected by sequence
	private static final int[] spriteIds = new int[] { 7,8 };
	
	private int sequence;
	private int step;
	private int speed;
	private int timer;
	private boolean finished;
	private boolean vibrated;

	public void paint( Graphics g ) {
		ClippedSprite sprite = Penalty.getSprite(spriteIds[sequence]);
		if (sprite!=null)
			sprite.paint(g);
	}

	/**
	 * Update animation state
	 */
	public void update() {
		tick();
	}

	public void setSequence( int sequence ) {
		this.sequence = sequence;
	}

	/**
	 * Check if the vibration step has been reached
	 */
	public boolean isVibrated() {
		return vibrated;
	}

	private void showStep( int step ) {
		// Each timeline row holds four ints, so step 2 reads indices 8 to 11: position (31,28) and
		// frame 2.
		int i = step*4;
		Penalty.getSprite(spriteIds[sequence]).setPosition(timeline[i+0],timeline[i+1]);
		Penalty.getSprite(spriteIds[sequence]).setFrame(timeline[i+2]);
		Penalty.getSprite(spriteIds[sequence]).setVisible(true);
	}

	/**
	 * Start shake animation
	 *
	 * @param speed Amount subtracted from the timer each tick
	 */
	public void start( int speed ) {
		this.speed = speed;
		this.step = 0;
		// timeline[3] is 20, so the first countdown starts at 20<<16 = 1310720; with speed 65536
		// it goes negative on the 21st tick.
		this.timer = timeline[3]<<16;
		this.finished = false;
		this.vibrated = false;

		showStep(step);
	}

	private void tick() {
		if (finished)
			return;

		timer -= speed;
		if (timer < 0) {
			++step;
			if (step < timeline.length/4) {
				if (step==3) {
					// The vibrated flag limits vibration to once per start, and any exception from
					// the vibration call is ignored.
					if (!vibrated && Penalty.settings[1]) {
						try {
							DeviceControl.startVibra(50, 50L);
						} catch (Exception ex){}
					}
					vibrated = true;
				}
				showStep(step);
				timer = timeline[step*4+3]<<16;
			} else {
				// Step is pulled back to the last row (5), and finished makes later ticks return
				// at once.
				--step;
				finished = true;
			}
		}
	}
}
