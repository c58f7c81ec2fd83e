/*
 * Plays the game's four sounds as single tones through the MIDP media API: 0 title, 1 kick,
 * 2 success and 3 failure.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class SoundPlayer {
	// Note, duration in ms and volume for each sound id
	private static final int[] tones = new int[] {
		72,400,80,
		55,80,100,
		84,300,80,
		43,500,80
	};

	public void play( int id ) throws MediaException {
		Manager.playTone(tones[id*3],tones[id*3+1],tones[id*3+2]);
	}
}
