import com.nokia.mid.sound.Sound;

import javax.microedition.media.control.VolumeControl;

// manages sound playing + loading
final class SoundPlayer extends Thread {
	// sounds array (as mmapi players)
	MediaPlayerWrapper players[];
	// sounds array (as nokia sounds)
	Sound sounds[];
	// resource name relative to jar
	String resourcePaths[]= new String[] {
		"/31",
		"/18",
		"/23",
		"","","","","",
	};
	// mime types for every sound
	String mimeTypes[] = new String[] {
		"audio/amr",
		"audio/wav",
		"audio/midi",
	};
	/* sounds rendering configuration, three values per sound: first is the load type (mime type index for mmapi players,
		3 = nokia sound from a data entry, 4 = nokia wav sound from the resource), second is the loop flag (1 = loop),
		third is the priority (a lower or equal value may interrupt the playing sound) */
	int trackConfig[] = new int[] {
		/*0*/	2, 0, 0,
		/*1*/	2, 1, 0,
		/*2*/	2, 0, 0,
		/*3*/	-1, 0, 0,
		/*4*/	3, 0, 0,
		/*5*/	3, 0, 1,
		/*6*/	-1, 0, 1,
		/*7*/	3, 0, 1,
	};
	
	// reference to the soundplayer mainthread
	volatile SoundPlayer lock;
	// index of the current playing sound
	volatile int playingIndex;
	// previously stopped sound index
	volatile int previousIndex;
	// sound index to resume
	volatile int pendingIndex;
	// until this time only sounds of equal or higher priority may interrupt
	long nextSwitchTime;
	// load failed flags
	boolean loadFailed[];
	// set once the sound thread was started
	boolean ready=false;
	// constructor
	SoundPlayer() { 
		super();
		// The thread waits and is notified on itself; wake and run both synchronize on this same
		// object.
		this.lock = this;
	}
	// allocate and launch
	public final void init() {
		this.playingIndex = -1;
		this.previousIndex = this.playingIndex;
		this.nextSwitchTime = 0;
		this.players = new MediaPlayerWrapper[8];
		this.sounds = new Sound[8];
		this.loadFailed = new boolean[8];
		// Cleared before start so the thread does not act on an old request; ready is set after
		// start, so loadAll and wake do nothing before init.
		MainCanvas.instance.soundRequest = -1;
		// launch the sound thread
		this.lock.start();

		this.ready = true;
	}
	// load all sounds
	public final void loadAll() {
		if (this.ready==false) return;
		System.gc();
		for (int a=0; a<8; a++) { loadSound(a); }
	}
	// method to load a specified sound
	private void loadSound(int index) {
		if (this.players[index]!=null) return;
		if (this.sounds[index]!=null) return;
		
		// A track with an empty path loads only with type 3 (data entry), which skips tracks 3 and
		// 6.
		try {
			// skip unused sounds (empty resource and no data entry)
			if (this.resourcePaths[index]!="" || this.trackConfig[index*3]==3) {
			// load as nokia sound from a data entry
			if (this.trackConfig[index*3]==3 || this.loadFailed[index]) {
				// read the sound data entry
				byte indata[] = MainCanvas.instance.readByteArrayEntry(index);
				// if loaded create the sound
				if (indata!=null && indata.length>0) { this.sounds[index] = new Sound(indata,Sound.FORMAT_TONE); }
			// load as nokia wav sound
			} else if (this.trackConfig[index*3]==4) {
				// read the resource
				byte indata[] = MainCanvas.instance.readResource(this.resourcePaths[index]);
				this.sounds[index] = new Sound(indata,Sound.FORMAT_WAV);
			// load as player
			} else {
				this.players[index] = new MediaPlayerWrapper((new Object()).getClass().getResourceAsStream(this.resourcePaths[index]),this.mimeTypes[this.trackConfig[index*3]]);
				// on failure mark it and load it as nokia sound instead
				if (this.players[index]==null || this.players[index].player==null) { this.players[index] = null; this.loadFailed[index] = true; this.loadSound(index); }
				else {
				// realize the player
				this.players[index].realize();
				// loop forever if configured
				if (this.trackConfig[index*3+1]==1) { this.players[index].setLoopCount(-1); }
				// set volume
				try { ((VolumeControl)this.players[index].getControl("VolumeControl")).setLevel(75); } catch (Exception e) { }
				}
			}
			}
		} catch (Exception e) { }
		
        System.gc();
    }
    // method to stop sound
	private void stopPlaying() {
		// if any sound is playing
		if (this.playingIndex!=-1) {
			// if is a nokia sound
			if (this.trackConfig[this.playingIndex*3]==3 || this.trackConfig[this.playingIndex*3]==4 || this.loadFailed[this.playingIndex]) {
				// stop the nokia sound
				if (this.sounds[this.playingIndex]!=null) { try { this.sounds[this.playingIndex].stop(); } catch (Exception e) { } }
			// mmapi player that is kept loaded
			} else if (this.trackConfig[this.playingIndex*3]==0 || this.trackConfig[this.playingIndex*3]==1) {
				// stop
				try { this.players[this.playingIndex].stopPlayer(); } catch (Exception e) { }
				// rewind
				try { this.players[this.playingIndex].seekTo(-1); } catch (Exception e) { }
			// uses mmapi as transitory
			} else {
				// close player			
				try { this.players[this.playingIndex].closePlayer(); } catch (Exception e) { }
				// unreference it
				this.players[this.playingIndex] = null;
				// A type 2 player is closed and dropped on every stop, so callers reload
				// previousIndex; types 0 and 1 stay loaded and are only stopped and rewound.
				System.gc();
			}
			// set parameters
			this.previousIndex = this.playingIndex;
			this.playingIndex = -1;
			// pendingIndex is cleared too; a pause that wants to resume sets it again afterwards.
			this.pendingIndex = this.playingIndex;
		}
	}
	// plays a sound (mode 3 switches to it)
	private void playTrack(int index,int mode) {
		try {
		// load track before starting
		this.loadSound(index);
		
		// switch track
		if (mode==3) {
			// stop another playing sound
			if (this.playingIndex!=index) {
				this.stopPlaying();
				// reload it if it was just unloaded
				if (index==this.previousIndex) { this.loadSound(index); }
			}
			// start sound
			if (this.trackConfig[index*3]==3 || this.trackConfig[index*3]==4 || this.loadFailed[index]) { 
				if (this.sounds[index]!=null) {
				// Replaying the sound already playing stops it first so it starts over.
				try { if (this.playingIndex==index) this.sounds[index].stop(); } catch (Exception e) { }
				this.sounds[index].play(1);
				// try to set the gain
				try { this.sounds[index].setGain(191); } catch (Exception e) { }
				}
			} else {
				// start the player
				this.players[index].startPlayer();
			}
			// reload the previously stopped sound
			if (this.previousIndex!=-1) { this.loadSound(this.previousIndex); }
			// set parameters
			this.playingIndex = index;
			this.pendingIndex = -1;
		}
		} catch (Exception e) { }
	}

	// wake the sound thread if a state is pending
	public final void wake() {
		// The yield after notify gives the sound thread a chance to take the request at once.
		if (this.ready==false) return;
		// if a state is pending
		if (MainCanvas.instance.soundRequest!=-1) {
			// notify lock
			try { synchronized(this) { this.lock.notify(); } } catch (Exception e) { }
			// asap
			Thread.yield();
		}
	}
	
    /**
     * Takes one request per wake from soundRequest and clears it: 3 plays requestedSound, 2
     * resumes a pending looping sound, 4 stops and remembers for resume, 5 stops and reloads.
     * Plays happen only when not paused, not hidden and saveData[4] is 1; a refused request is
     * dropped, not retried.
     */
    public final void run() {
		// local variables
		int request;
		
		// main thread loop
		while (true) {
			// get current sound state
			request = MainCanvas.instance.soundRequest;
			// reset sound state
			MainCanvas.instance.soundRequest = -1;
			// play only if not paused, not hidden and sound enabled
			if (MainCanvas.instance.paused==false && MainCanvas.instance.hidden==false)
			if (MainCanvas.instance.saveData[4]==1) {
				// play the requested sound if the switch delay passed, nothing is playing or it has equal or higher priority
				if (request==3 && MainCanvas.instance.requestedSound!=-1) if ((this.nextSwitchTime<System.currentTimeMillis()) || (this.playingIndex==-1) || (this.trackConfig[MainCanvas.instance.requestedSound*3+2]<=this.trackConfig[this.playingIndex*3+2])) {
					// A lower or equal priority number may interrupt. Example: while track 1
					// (priority 0) plays, track 4 (priority 0) takes over at once, but track 5
					// (priority 1) must wait until the 1000 ms pass.
					this.playTrack(MainCanvas.instance.requestedSound,3);
					// lower priority sounds wait at least a second
					this.nextSwitchTime = System.currentTimeMillis()+1000;
				}
				// resume a pending looping sound
				if (request==2 && this.pendingIndex!=-1 && this.trackConfig[this.pendingIndex*3+1]!=0) {
					this.playTrack(this.pendingIndex,3);
				}

			}
			// stop the playing sound and reload it
			if (request==5) {
				this.stopPlaying();
				// Not reloaded while hidden or paused.
				if (this.previousIndex!=-1 && !MainCanvas.instance.hidden && !MainCanvas.instance.paused) { this.loadSound(this.previousIndex); }
			}
			// on pause stop the playing sound and remember it for resuming
			if (request==4 && this.playingIndex!=-1) {
				this.stopPlaying();
				// stopPlaying cleared pendingIndex and set previousIndex to the track just
				// stopped, so this must come after it.
				this.pendingIndex = this.previousIndex;
			}
			// wait for the next state
			if (MainCanvas.instance.soundRequest==-1) try { synchronized(this) { this.lock.wait(); } } catch (final Exception e) { }
		}
    }
}
