import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// game engine: runs the frames, the menu, the sound requests and the two-phone link
final class MainCanvas extends Canvas {
	// the running engine
	static MainCanvas instance;
	// exit, pause and hidden flags
	volatile boolean exitRequested, paused, hidden;
	// sound thread requests (3 plays requestedSound, 2 resumes, 4 pauses, 5 stops) and the sound to play
	volatile int soundRequest, requestedSound = -1;
	// saved settings, entry 4 is the sound setting (1 = on)
	byte saveData[] = new byte[] { 0, 0, 0, 0, 1 };
	// frame counter
	int frame;
	// game random generator
	Random random = new Random();
	// two-phone link
	BluetoothSync bluetooth;
	// flags shared with the other phone
	int sharedFlagsLow, sharedFlagsHigh;
	// sound thread
	SoundPlayer soundPlayer;
	// screen shown: 0 menu, 1 waiting for a player, 2 searching, 3 linked, 4 connection failed, 5 connection lost
	int screen;
	// texts of the link screens
	String screenTexts[] = new String[] { null, "Waiting for a player", "Searching", null, "Connection failed", "Connection lost" };
	// menu entries, what each one does (0-3 a more games url, 4 sound, 5 host, 6 join, 7 exit), selected entry
	String menuItems[] = new String[8];
	int menuActions[] = new int[8];
	int menuCount, menuIndex;
	// last pressed game action (-1 none) and the game keys held, one bit a game action
	volatile int pressedAction = -1, heldKeys;
	// number drawn from the game random generator each frame
	int randomValue;

	// constructor: makes this canvas current
	MainCanvas(CTmidlet midlet) {
		// Phone.engine reads this static field through reflection to reach the running engine.
		instance = this;
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	// engine thread: loads, then runs the frames until exit
	public final void run() {
		// sound thread and sounds
		this.soundPlayer = new SoundPlayer();
		this.soundPlayer.init();
		this.soundPlayer.loadAll();
		// two-phone link, the same service on every phone
		this.bluetooth = new BluetoothSync(2, 0x2007, 1);
		CTmidlet.midlet.loadMoreGamesUrls();
		// looping music
		if (this.saveData[4]==1) this.playSound(1);
		while (!this.exitRequested) {
			// While paused, no frame runs, so frame, random and link state stay frozen until a key
			// resumes.
			if (this.paused) {
				// a key leaves the pause screen and resumes the looping sound
				if (!this.hidden && this.pressedAction!=-1) {
					this.pressedAction = -1;
					this.paused = false;
					this.soundRequest = 2;
					this.soundPlayer.wake();
				}
			} else {
				// frame start: link handshake, synced frame and random seed, held keys
				this.bluetooth.handshake();
				this.bluetooth.syncFrame();
				// The held keys are copied before each syncValues, so the other phone gets this
				// frame's keys.
				this.sharedFlagsLow = this.heldKeys;
				this.bluetooth.syncValues();
				// There is exactly one draw per unpaused frame, which keeps the generator's
				// sequence in step with the frame counter.
				this.randomValue = this.random.nextInt(1000);
				this.handleScreen();
				this.frame++;
				// frame end
				this.sharedFlagsLow = this.heldKeys;
				this.bluetooth.syncValues();
			}
			this.repaint();
			// With the 50 ms sleep, frames run at most about 20 a second.
			try { Thread.sleep(50); } catch (Exception e) { }
		}
		// stop the sound and close the link
		this.soundRequest = 5;
		this.soundPlayer.wake();
		this.bluetooth.reset();
	}

	// handles the pressed key and the link state for the screen shown
	private void handleScreen() {
		// The key is read and cleared once, so it acts on only one frame.
		int action = this.pressedAction;
		this.pressedAction = -1;
		switch (this.screen) {
		// menu
		case 0:
			// The menu is rebuilt every frame, so the sound label and the host and join entries
			// always follow the current state.
			this.buildMenu();
			// Adding menuCount-1 keeps the remainder non-negative. With 6 entries, UP from 0 gives
			// (0+5)%6 = 5, the last entry.
			if (action==UP) this.menuIndex = (this.menuIndex+this.menuCount-1)%this.menuCount;
			if (action==DOWN) this.menuIndex = (this.menuIndex+1)%this.menuCount;
			if (action==FIRE) this.choose(this.menuActions[this.menuIndex]);
			break;
		// waiting for a player or searching: linked, failed, or a key cancels
		case 1:
		case 2:
			if (this.bluetooth.isReady()) { this.screen = 3; this.playSound(2); }
			else if (this.bluetooth.isFailed()) this.screen = 4;
			else if (action!=-1) { this.bluetooth.reset(); this.screen = 0; }
			break;
		// linked: lost, or fire leaves
		case 3:
			if (this.bluetooth.isFailed()) this.screen = 5;
			else if (action==FIRE) { this.bluetooth.reset(); this.screen = 0; }
			break;
		// connection failed or lost: a key goes back to the menu
		default:
			if (action!=-1) { this.bluetooth.reset(); this.screen = 0; }
		}
	}

	// builds the menu entries
	private void buildMenu() {
		int count = 0;
		this.menuItems[count] = (this.saveData[4]==1) ? "Sound on" : "Sound off";
		this.menuActions[count++] = 4;
		// Only URLs that are present get an entry. At most 1+4+2+1 = 8 entries fit the 8-slot
		// arrays.
		for (int i=0; i<4; i++) if (CTmidlet.moreGamesUrls[i]!=null) { this.menuItems[count] = "More games "+(i+1); this.menuActions[count++] = i; }
		// two-phone game when bluetooth is usable
		if (this.bluetooth.isUsable()) {
			this.menuItems[count] = "Host game";
			this.menuActions[count++] = 5;
			this.menuItems[count] = "Join game";
			this.menuActions[count++] = 6;
		}
		this.menuItems[count] = "Exit";
		this.menuActions[count++] = 7;
		this.menuCount = count;
	}

	// carries out a menu entry
	private void choose(int action) {
		// sound setting: on plays the music, off stops the sound
		if (action==4) {
			// This toggles between 0 and 1: 1-1 = 0 and 1-0 = 1.
			this.saveData[4] = (byte)(1-this.saveData[4]);
			if (this.saveData[4]==1) this.playSound(1);
			else { this.soundRequest = 5; this.soundPlayer.wake(); }
			return;
		}
		// Every entry except the sound setting plays sound 0 first.
		this.playSound(0);
		// more games: the phone opens the url as the game ends
		if (action<4) { CTmidlet.pendingUrl = CTmidlet.moreGamesUrls[action]; this.exitRequested = true; }
		// host (mode 1) or join (mode 2) a two-phone game
		if (action==5 || action==6) { this.bluetooth.start_mode(action-4); this.screen = action-4; }
		if (action==7) this.exitRequested = true;
	}

	// asks the sound thread to play a sound
	final void playSound(int index) {
		// requestedSound is written before soundRequest, so the sound thread sees the index once
		// it sees request 3. A later call before the thread reads replaces it.
		this.requestedSound = index;
		this.soundRequest = 3;
		this.soundPlayer.wake();
	}

	// reads a whole resource
	final byte[] readResource(String name) {
		try {
			// A missing resource, or any read error, ends in the catch and returns null.
			InputStream in = this.getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read())!=-1) out.write(b);
			in.close();
			return out.toByteArray();
		} catch (Exception e) { }
		return null;
	}

	// reads entry n of the packed data resource /0, each entry a two-byte length and then its bytes
	final byte[] readByteArrayEntry(int n) {
		byte data[] = null;
		try {
			// The whole resource is read again on each call. Entries 0 to n are read in turn; n =
			// 2 returns the third. A missing resource or a length above 32767, which reads as
			// negative, gives null.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.readResource("/0")));
			for (int i=0; i<=n; i++) {
				data = new byte[in.readShort()];
				in.readFully(data);
			}
		} catch (Exception e) { data = null; }
		return data;
	}

	// hidden: pause the game and its sound
	protected final void hideNotify() {
		this.hidden = true;
		this.paused = true;
		// Request 4 pauses the sound rather than stopping it, so request 2 can resume it later.
		this.soundRequest = 4;
		this.soundPlayer.wake();
	}

	// shown again: the pause screen waits for a key
	protected final void showNotify() {
		// paused stays set, so the game only resumes after a key.
		this.hidden = false;
	}

	// keeps the pressed key for the next frame and the held game keys
	protected final void keyPressed(int keyCode) {
		// A key with no game action gives 0. It sets bit 0 and still counts as a press, so any key
		// leaves the pause screen.
		int action = this.getGameAction(keyCode);
		this.heldKeys |= 1<<action;
		this.pressedAction = action;
	}

	protected final void keyReleased(int keyCode) {
		this.heldKeys &= ~(1<<this.getGameAction(keyCode));
	}

	// draws the screen as plain text
	protected final void paint(Graphics g) {
		String lines[];
		// The pause screen takes precedence over every other screen.
		if (this.paused) lines = new String[] { "Paused", "Press a key" };
		else if (this.screen==0) {
			lines = new String[this.menuCount+1];
			lines[0] = "Moto Unlimited 2007";
			for (int i=0; i<this.menuCount; i++) lines[i+1] = ((i==this.menuIndex) ? "> " : "  ")+this.menuItems[i];
		} else if (this.screen==3) {
			// For example, RIGHT held shows keys "20" (1<<5 in hex).
			lines = new String[] { "Player "+(this.bluetooth.slot+1), "Frame "+this.frame, "Random "+this.randomValue,
				"Player 1 keys "+Integer.toHexString(this.bluetooth.playerFlagsLow[0]), "Player 2 keys "+Integer.toHexString(this.bluetooth.playerFlagsLow[1]), "Fire leaves" };
		} else lines = new String[] { this.screenTexts[this.screen], "Press a key" };
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0xffffff);
		for (int i=0; i<lines.length; i++) g.drawString(lines[i], 4, 4+i*g.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
	}
}
