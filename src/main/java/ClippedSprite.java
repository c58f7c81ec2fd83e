/*
 * Draws one frame from an image whose frames are stacked vertically, clipping to a single
 * frame-sized rectangle and shifting the image up by the frame offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite with frame clipping
 */
public class ClippedSprite {
	protected int x, y;
	protected boolean visible, offscreen;
	protected int frameIndex, frameHeight, frameWidth;
	private int frameCount;
	Image image;

	/**
	 * Constructor
	 */
	ClippedSprite(Image image, int frameCount) {
		this.frameCount = frameCount;
		// Integer division: a 90-pixel-high image with 3 frames gives 30-pixel frames.
		frameHeight = image.getHeight() / frameCount;
		frameWidth = image.getWidth();
		this.image = image;
	}

	/**
	 * Set current frame
	 */
	void setFrame(int frame) {
		// Frames wrap by modulo: frame 4 of 3 gives 1.
		frameIndex = (frame % frameCount);
	}

	/**
	 * Set sprite position
	 */
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;

		if (y > 65 || y + frameHeight < 0)
			offscreen = true;
		else
			offscreen = false;
		offscreen = false;

	}

	/**
	 * Set visibility
	 */
	void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * Paint the current frame clipped to the sprite bounds
	 */
	void paint(Graphics g) {
		if (visible && !offscreen) {
			g.setClip(x, y, frameWidth, frameHeight);
			// Frame 2 with 30-pixel frames draws the image at y-60, so rows 60 to 89 fall inside
			// the clip.
			g.drawImage(image, x, y - (frameIndex * frameHeight), Graphics.LEFT | Graphics.TOP);
			// restore full-screen clip
			g.setClip(0, 0, 96, 65);
		}
	}
}
