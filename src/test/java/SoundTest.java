import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

// job 3: music and sound effects
public class SoundTest {
	// whether the midi player of a sound is playing
	static boolean running(Phone phone, int index) {
		Object wrapper = ((Object[])Phone.get(phone.sound(), "players"))[index];
		// The entry is null until the sound is loaded.
		if (wrapper==null) return false;
		Sequencer sequencer = (Sequencer)Phone.get(Phone.get(wrapper, "player"), "sequencer");
		return sequencer!=null && sequencer.isRunning();
	}

	// players 0 to 2 come from the midi resources; the music loops; sound off plays nothing, sound on plays the music again
	@Test
	public void musicAndSoundSetting() throws Exception {
		Phone phone = new Phone();
		Phone.waitFor("music", () -> running(phone, 1));
		Object players[] = (Object[])Phone.get(phone.sound(), "players");
		for (int i=0; i<3; i++) {
			Player player = (Player)Phone.get(players[i], "player");
			assertEquals("audio/midi", player.getContentType());
			assertTrue(player.getState()>=Player.REALIZED);
		}
		// A loop count of -1 means the music loops without end.
		assertEquals(-1, Phone.get(Phone.get(players[1], "player"), "iLoopCount"));
		// sound off: the music stops and requests play nothing
		phone.choose("Sound on");
		Phone.waitFor("sound off", () -> phone.menu().startsWith("|Sound off|"));
		Phone.waitFor("music stops", () -> !running(phone, 1));
		Phone.call(phone.engine(), "playSound", 0);
		Thread.sleep(300);
		// With the sound off, a play request plays nothing.
		assertEquals(-1, Phone.get(phone.sound(), "playingIndex"));
		// sound on: the music again
		phone.press(Canvas.FIRE, true);
		Phone.waitFor("music again", () -> running(phone, 1));
	}

	// a sound whose player can't be made falls back to the nokia tone of its data entry
	@Test
	public void nokiaToneFallback() throws Exception {
		Phone phone = new Phone();
		Object sound = phone.sound();
		Phone.waitFor("loaded", () -> ((Object[])Phone.get(sound, "players"))[2]!=null);
		((Object[])Phone.get(sound, "players"))[2] = null;
		((String[])Phone.get(sound, "resourcePaths"))[2] = "/missing";
		Phone.call(sound, "loadSound", 2);
		assertTrue(((boolean[])Phone.get(sound, "loadFailed"))[2]);
		Object tone = ((Object[])Phone.get(sound, "sounds"))[2];
		DataInputStream entries = new DataInputStream(new FileInputStream("src/main/resources/0"));
		byte entry[] = null;
		// Entry 2 is read the same way readByteArrayEntry reads it.
		for (int i=0; i<=2; i++) { entry = new byte[entries.readShort()]; entries.readFully(entry); }
		assertArrayEquals(entry, (byte[])Phone.get(tone, "data"));
		Phone.call(phone.engine(), "playSound", 2);
		Phone.waitFor("tone plays", () -> (Boolean)Phone.get(tone, "playing"));
		assertEquals(191, Phone.get(tone, "gain"));
		// The tone replaces the music.
		assertFalse(running(phone, 1));
	}

	// an equal priority sound switches at once; a lower one waits for the switch delay
	@Test
	public void priorityAndSwitchDelay() throws Exception {
		Phone phone = new Phone();
		Object sound = phone.sound();
		Phone.waitFor("music", () -> running(phone, 1));
		// This waits past the switch delay after the music starts, so sound 0 is not held back.
		Thread.sleep(1100);
		Phone.call(phone.engine(), "playSound", 0);
		Phone.waitFor("sound 0", () -> (Integer)Phone.get(sound, "playingIndex")==0);
		Phone.call(phone.engine(), "playSound", 2);
		Phone.waitFor("sound 2 at once", () -> (Integer)Phone.get(sound, "playingIndex")==2);
		Phone.call(phone.engine(), "playSound", 5);
		Thread.sleep(300);
		// Sound 5 is lower priority and comes within the delay, so it is dropped.
		assertEquals(2, Phone.get(sound, "playingIndex"));
		Thread.sleep(1000);
		// The earlier request was not kept, so sound 5 must be requested again.
		Phone.call(phone.engine(), "playSound", 5);
		Phone.waitFor("sound 5 after the delay", () -> (Integer)Phone.get(sound, "playingIndex")==5);
		// sound 5 is the nokia tone of its data entry
		assertTrue((Boolean)Phone.get(((Object[])Phone.get(sound, "sounds"))[5], "playing"));
	}
}
