import javax.microedition.midlet.MIDlet;

// midlet entry point, runs the game engine in its own thread
public class CTmidlet extends MIDlet implements Runnable {
	// game engine
	static MainCanvas engine;	
	// the midlet object
	static CTmidlet midlet;
	// url to open on exit
	static String pendingUrl;
	// more games urls
	static String[] moreGamesUrls;
	
    /**
     * Only the first instance sets the statics; the engine thread starts only if MainCanvas set
     * its instance.
     */
    public CTmidlet() {
    	// avoid double init
		if (midlet!=null) return;
		// store in static variable
		midlet = this;
		pendingUrl = null;
		
		// more games urls
		moreGamesUrls = new String[4];
		
		// creates the engine
		engine = new MainCanvas(midlet);
		
		// launches the engine thread
		if (engine!= null && MainCanvas.instance!=null) new Thread(midlet).start();
    }

    public final void startApp() {
    	if (engine==null) return;
		MainCanvas.instance.showNotify();
    }

    public final void pauseApp() {
		if (engine==null) return;
		MainCanvas.instance.hideNotify();
    }

    /**
     * Only sets the flag; the actual exit happens in run once engine.run returns.
     */
    public final void destroyApp(boolean unconditional) {
		if (engine==null) return;
		// order engine threads to quit
		MainCanvas.instance.exitRequested = true;
    }

	/**
	 * After the engine loop ends, a pending URL goes to platformRequest, with 500 ms pauses around
	 * it, before notifyDestroyed ends the MIDlet.
	 */
	public final void run() {
		engine.run();
		engine = null;
		System.gc();
		midlet = null;
		System.gc();
		// open a pending url, if any
		if (pendingUrl!=null) { try { Thread.sleep(500); platformRequest(pendingUrl); Thread.sleep(500); } catch (Exception e) { } }
		notifyDestroyed();
	}
		
	/**
	 * Trimmed and case-insensitive: "static" gives 1, "wap" 2, and anything else or a missing
	 * property gives 0.
	 */
	final int getMoreGamesMode() {
        String property;
        int mode = 0; // NONE
        property = this.getAppProperty("MoreGames");
        if (property==null || property.length()<=0) return mode;
        property = property.trim();
        property = property.toLowerCase();
        if (property.compareTo("static")==0) mode = 1;
        if (property.compareTo("wap")==0) mode = 2;
		return mode;
	}
	
	final void loadMoreGamesUrls() {
		String property;
		for (int i=0; i<4; i++) {
			property = "MoreGames_URLT";
			if (i<3) property = "MoreGames_URL"+Integer.toString(i+1);
			property = this.getAppProperty(property);
			moreGamesUrls[i] = null;
			if (property==null || property.length()<=0) continue;
			if (getMoreGamesMode()!=2) continue;
			moreGamesUrls[i] = "http://"+property.trim();
		}
	}
}
