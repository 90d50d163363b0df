import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * player stays null if createPlayer fails, and every method then throws NullPointerException, so
 * callers check player first.
 */
final class MediaPlayerWrapper {
	/* variables */
	
	public Player player;
	
	/* basic methods */
	
	// constructor
    public MediaPlayerWrapper(InputStream value,String mime) {
		// create player object
		try { this.player = Manager.createPlayer(value, mime); } catch (Exception e) { this.player = null; return; }
    }
	
	/* real methods */
	
	// realize player
	public final void realize() throws MediaException {
		this.player.realize();
	}
	// start player
	public final void startPlayer() throws MediaException {
		this.player.start();
	}
	// stop player
	public final void stopPlayer() throws MediaException {
		this.player.stop();
	}
	// close player
	public final void closePlayer() {
		this.player.close();
	}
	// set media time
	public final long seekTo(long position) throws MediaException {
		// MMAPI clips a negative time to zero, so seekTo(-1) rewinds.
		return this.player.setMediaTime(position);
	}
	// set loop setup
	public final void setLoopCount(int times) {
		// -1 loops without end.
		this.player.setLoopCount(times);
	}
	// get a control by type
	public final Control getControl(String controlType) { 
		return this.player.getControl(controlType);
	}
}
