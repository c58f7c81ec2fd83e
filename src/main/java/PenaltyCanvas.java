/*
 * Full-screen canvas that shows the MIDlet's painting and hands its keys on. With a delay it fires
 * the command once after that many milliseconds while it is shown (the splash screens); without
 * one it ticks the game at a steady frame period while it is shown and the MIDlet is not paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PenaltyCanvas extends Canvas implements Runnable {
	private static final int FRAME_PERIOD = 50;

	private Penalty midlet;
	private int delay;
	private int command;
	private volatile Thread thread;

	public PenaltyCanvas( Penalty midlet, int delay, int command ) {
		this.midlet = midlet;
		this.delay = delay;
		this.command = command;
		setFullScreenMode(true);
	}

	protected void showNotify() {
		thread = new Thread(this);
		thread.start();
	}

	protected void hideNotify() {
		thread = null;
	}

	public void run() {
		Thread current = Thread.currentThread();
		try {
			if (delay > 0) {
				Thread.sleep(delay);
				if (thread == current)
					midlet.handleCommand(command,false);
				return;
			}
			while (thread == current) {
				if (!midlet.suspended) {
					midlet.tick();
					repaint();
				}
				Thread.sleep(FRAME_PERIOD);
			}
		} catch (InterruptedException e) {}
	}

	protected void paint( Graphics g ) {
		g.setColor(0x000000);
		g.fillRect(0,0,getWidth(),getHeight());
		midlet.paintScreen(g);
	}

	protected void keyPressed( int keyCode ) {
		midlet.setKey(keyCode);
	}

	protected void keyReleased( int keyCode ) {
		midlet.keyReleased(keyCode);
	}
}
