import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// job 1: start, pause and resume, exit; and the menu without bluetooth
public class GameTest {
	@Test
	public void startPauseResumeAndExit() throws Exception {
		Phone phone = new Phone();
		Object engine = phone.engine();
		// the engine runs its frames and shows the menu; the music plays
		Phone.waitFor("frames", () -> (Integer)Phone.get(engine, "frame")>5);
		// The jad supplies at least the first more games URL.
		assertTrue(phone.menu(), phone.menu().startsWith("|Sound on|More games 1|"));
		assertTrue(phone.menu().endsWith("|Exit|"));
		Phone.waitFor("music", () -> SoundTest.running(phone, 1));
		// pause: the frames stop and the sound stops
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertTrue((Boolean)Phone.get(engine, "paused"));
		Phone.waitFor("sound stops", () -> (Integer)Phone.get(phone.sound(), "playingIndex")==-1 && !SoundTest.running(phone, 1));
		int frame = (Integer)Phone.get(engine, "frame");
		// 300 ms is about six frame periods; an unchanged counter shows that no frame ran.
		Thread.sleep(300);
		assertEquals(frame, Phone.get(engine, "frame"));
		// resume: the pause screen waits for a key, then the frames and the music go on
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		Thread.sleep(300);
		// startApp alone does not resume: the pause screen still waits for a key.
		assertEquals(frame, Phone.get(engine, "frame"));
		phone.press(Canvas.FIRE, true);
		Phone.waitFor("frames again", () -> (Integer)Phone.get(engine, "frame")>frame);
		Phone.waitFor("music again", () -> SoundTest.running(phone, 1));
		// exit: run ends and the midlet is destroyed
		phone.exit();
		// After exit, CTmidlet's static engine field is null.
		assertNull(Phone.get(phone.type("CTmidlet"), "engine"));
	}

	// without a usable bluetooth stack the probe fails and the menu offers no two-phone game
	@Test
	public void bluetoothProbeFails() {
		Phone phone = new Phone();
		Phone.waitFor("menu", () -> phone.menu().endsWith("|Exit|"));
		assertFalse((Boolean)Phone.call(Phone.get(phone.engine(), "bluetooth"), "isUsable"));
		// Four more games entries and no host or join entries.
		assertEquals("|Sound on|More games 1|More games 2|More games 3|More games 4|Exit|", phone.menu());
	}
}
