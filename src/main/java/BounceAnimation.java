/*
 * Moves sprite 0 along a launched flight path and then, optionally, through a series of bounces,
 * driven by a three-state machine (0 idle, 1 flying, 2 bouncing). launch stores the displacement
 * and its length, then enters flight. Each update runs flyStep until phase reaches that length,
 * then switches to bouncing if looping was requested, otherwise to idle. Entering state 2 runs
 * initBounce, which derives bounce height and horizontal drift from where the flight ended. All
 * curve maths multiplies by Penalty.fixedSin and shifts right by 16.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Ball bounce/flight animation
 */
public class BounceAnimation {
	private int state;
	private int startX,startY,x,y,dx,dy,distance,phase,speed,wobble;
	private boolean looping;
	private int bounceOffset,amplitude,bounceCount,bounceIndex;
	private boolean rising;
	private int pushX;
	private int phaseLength,phaseStep;
	private int frameBase;
	private int frameAccum,frameStep;

	public void paint( Graphics g ) {
		ClippedSprite sprite = Penalty.getSprite(0);
		if (sprite!=null)
			sprite.paint(g);
	}

	/**
	 * Update animation state
	 */
	public void update() {
		updateState();
	}

	/**
	 * Switch to a new state (0 idle, 1 flying, 2 bouncing)
	 */
	private void setState( int state ) {
		// exitState runs before the field changes so it still sees the state being left.
		exitState();
		this.state = state;
		enterState();
	}

	private void enterState() {
		switch (this.state) {
			case 1: Penalty.getSprite(0).setVisible(true); break;
			case 2: initBounce(); break;
		}
	}

	private void exitState() {
		switch (this.state) {
			case 1:
			break;
		}
	}

	private void updateState() {
		switch (this.state) {
			case 1:
				if (!flyStep()) {
					if (looping)
						setState( 2 );
					else
						setState( 0 );
				}
				break;

			case 2:
				if (!bounceStep())
					setState( 0 );
				break;
		}
	}

	/**
	 * Check if ball is in flight
	 */
	public boolean isFlying() {
		return state==1;
	}

	/**
	 * Calculate distance between two points
	 *
	 * @return Distance
	 */
	public int distance( int x1, int y1, int x2, int y2 ) {
		int dx = x2-x1;
		int dy = y2-y1;
		return Penalty.isqrt(dx*dx+dy*dy);
	}

	/**
	 * Launch ball in flight arc
	 *
	 * @param startX Start X
	 * @param startY Start Y
	 * @param endX End X
	 * @param endY End Y
	 * @param speed Flight speed
	 * @param wobble Wobble amount
	 * @param looping If true, transitions to bounce after flight
	 */
	public void launch( int startX, int startY, int endX, int endY, int speed, int wobble, boolean looping ) {
		this.startX = startX;
		this.startY = startY;
		this.speed = speed;
		this.wobble = wobble;
		this.looping = looping;
		dx = endX-startX;
		dy = endY-startY;
		// phase climbs from 0 to this length in steps of speed; dx=30, dy=40 gives 50, so speed 5
		// ends the flight after 10 updates.
		distance = Penalty.isqrt(dx*dx+dy*dy);
		this.phase = 0;

		frameAccum = 0;
		frameStep = speed;
		if (frameStep > 8)
			frameStep = 8;
		// Speed is capped at 8, then turned into fixed point and quartered: speed 4 gives 65536,
		// one animation frame per update, and speed 8 or more gives two.
		frameStep = (frameStep<<16)/4;

		setState( 1 );
	}

	/**
	 * Advance the flight by one step
	 *
	 * @return false when the flight is over
	 */
	private boolean flyStep() {
		// The angle argument (102943/distance)*phase grows linearly from 0 to about 102943 as
		// phase reaches distance.
		x = startX+(dx*Penalty.fixedSin(((102943/distance)*phase))>>16);
		y = startY+(dy*Penalty.fixedSin(((102943/distance)*phase))>>16);
		// The sideways wobble uses roughly twice the angle rate of the main path, scaled by
		// wobble.
		x += ((wobble*Penalty.fixedSin((205887/distance)*phase))>>16);
		Penalty.getSprite(0).setPosition(x,y);
		// (196608/distance)*phase>>16 steps 0, 1, 2 across the flight, so after multiplying by 3
		// the frame group base is 0, 3 or 6.
		frameBase = (196608/distance)*phase>>16;
		frameBase = frameBase*3;
		// Within the current group the frame cycles 0, 1, 2 as frameAccum grows.
		int frame = (frameAccum>>16)%3;
		Penalty.getSprite(0).setFrame(frameBase+frame);
		frameAccum += frameStep;

		phase += speed;

		if (phase >= distance)
			return false;

		return true;
	}

	private void initBounce() {
		// Derives bounce height from the landing y: for y=9, (10922*12)>>16 is 1, so bounceOffset
		// is 19-10 = 9.
		bounceOffset = 19-(y+((10922 *(21-y)>>16)));
		bounceCount = 4;
		bounceIndex = 0;
		rising = false;

		// distance is reused as the length of one half-bounce, 4*3 = 12 phase units.
		distance = bounceCount*3;
		phase = 0;
		amplitude = (bounceOffset*Penalty.fixedSin(102943+(102943/bounceCount)*bounceIndex))>>16;

		// Capping speed at 8 makes each half-bounce last at least two updates.
		if (speed > 8)
			speed = 8;

		if (dx < 0) {
			// Drift is limited by speed and by the gap to x=19 or x=75, and its sign depends on
			// wobble: dx>0, x=70, speed 8, wobble>0 gives -min(8,5) = -5.
			pushX = -Math.min(speed,x-19);
			if (wobble<0)
				pushX = -pushX;
		} else if (dx == 0)
			pushX = 0;
		else {
			pushX = Math.min(speed,75-x);
			if (wobble>0)
				pushX = -pushX;
		}

		phaseLength = distance*bounceCount;
		phaseStep = 0;

	}

	private boolean bounceStep() {
		// Adding 32768 before the shift rounds to the nearest pixel; the drift is measured from
		// the stored landing x, which is not updated.
		int newX = x+((pushX*Penalty.fixedSin((102943 / phaseLength) * phaseStep)+32768)>>16);
		phaseStep++;

		int newY;
		if (rising)
			newY = y+bounceOffset-((amplitude*Penalty.fixedSin((102943 / distance) * phase))>>16);
		else
			newY = y+bounceOffset-((amplitude*Penalty.fixedSin((102943/distance)*(distance-phase)))>>16);

		Penalty.getSprite(0).setPosition(newX,newY);
		int frame = (frameAccum>>16)%3;
		Penalty.getSprite(0).setFrame(frameBase+frame);
		frameAccum += frameStep;

		phase += speed;

		// Direction flips at the end of each half-bounce; starting with a fall at bounceIndex 0,
		// the fifth switch to rising pushes bounceIndex to 5, above bounceCount, so nine
		// half-bounces run before idle.
		if (phase > distance) {
			phase = 0;
			rising = !rising;
			if (rising) {
				if (++bounceIndex>bounceCount)
					return false;

				amplitude = (bounceOffset*Penalty.fixedSin(102943+(102943/bounceCount)*bounceIndex))>>16;
			}
		}

		return true;
	}

	/**
	 * Set ball position
	 */
	public void setPosition( int x, int y ) {
		Penalty.getSprite(0).setPosition(x, y);
	}
}
