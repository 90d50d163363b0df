import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// job 4: two phones, each in its own jvm, linked through BlueCove's emulated bluetooth
public class BluetoothTest {
	@Test
	public void twoPhonesLinkAndLoseTheLink() throws Exception {
		// These are set before the phone starts, so the emulator stack is used. This JVM runs the
		// emulator's registry, and the second phone reaches it through localhost.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		Phone phone = new Phone();
		phone.choose("Host game");
		Object engine = phone.engine(), bluetooth = Phone.get(engine, "bluetooth");
		Phone.waitFor("waiting for a player", () -> (Integer)Phone.get(engine, "screen")==1);
		// a key cancels the wait: its worker has ended by the time the menu shows; then host again
		Thread worker = (Thread)Phone.get(bluetooth, "worker");
		phone.press(Canvas.FIRE, true);
		Phone.waitFor("menu", () -> (Integer)Phone.get(engine, "screen")==0);
		assertFalse(worker.isAlive());
		phone.choose("Host game");
		Phone.waitFor("waiting again", () -> (Integer)Phone.get(engine, "screen")==1);
		// the second phone joins, holds RIGHT and prints frame, random value and the first player's keys
		Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
			"-Dbluecove.emu.rmiRegistryHost=localhost", "Phone").redirectErrorStream(true).start();
		// Vector is used because the reader thread adds lines while the test thread reads them.
		Vector<String> shown = new Vector<String>();
		new Thread(() -> {
			try {
				BufferedReader lines = new BufferedReader(new InputStreamReader(second.getInputStream()));
				for (String line; (line = lines.readLine())!=null; ) if (line.startsWith("PHONE ")) shown.add(line.substring(6));
			} catch (Exception e) { }
		}).start();
		try {
			Phone.waitFor("link", () -> (Integer)Phone.get(engine, "screen")==3);
			// The host takes slot 0.
			assertEquals(0, Phone.get(bluetooth, "slot"));
			// The key is not released, so LEFT stays held in this phone's keys.
			phone.press(Canvas.LEFT, false);
			// both phones show the same frames and random values, and each other's keys
			Set<String> here = new HashSet<String>();
			long end = System.currentTimeMillis()+2000;
			while (System.currentTimeMillis()<end) { here.add(Phone.get(engine, "frame") + " " + Phone.get(engine, "randomValue")); Thread.sleep(10); }
			int same = 0;
			// The last field (keys) is dropped, leaving "frame random". Repeated lines for one
			// frame each count.
			for (String line : shown.toArray(new String[0])) if (here.contains(line.substring(0, line.lastIndexOf(' ')))) same++;
			assertTrue(same + " of " + shown.size(), same>20);
			// The joining phone holds only RIGHT.
			assertEquals(1<<Canvas.RIGHT, ((int[])Phone.get(bluetooth, "playerFlagsLow"))[1]);
			String last = shown.lastElement();
			assertEquals(1<<Canvas.LEFT, Integer.parseInt(last.substring(last.lastIndexOf(' ')+1)));
			// this phone leaves: the other one loses the link
			phone.press(Canvas.FIRE, true);
			Phone.waitFor("menu", () -> (Integer)Phone.get(engine, "screen")==0);
			// The second phone prints "failed true" once its screen leaves 3.
			Phone.waitFor("link lost on the other phone", () -> shown.contains("failed true"));
		} finally {
			// This keeps the second JVM from outliving the test.
			second.destroy();
		}
	}
}
