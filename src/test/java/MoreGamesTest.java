/*
 * Tests the jad's more games links. One test picks a menu entry, then checks that the emulator
 * reports a platform request for that link and that the midlet is destroyed. The other rewrites
 * the MoreGames jad property and checks the mode the midlet reports and whether a first link
 * loads.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.jar.Attributes;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

// job 2: the more games links of the jad, opened by the phone as the game exits
public class MoreGamesTest {
	@Test
	public void chosenLinkOpensOnExit() {
		Vector<String> requests = new Vector<String>();
		// The listener keeps the text of each emulator message, so the url request made as the
		// game exits can be matched by its exact wording.
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		Phone phone = new Phone();
		Phone.waitFor("menu", () -> phone.menu().endsWith("|Exit|"));
		String urls[] = (String[])Phone.get(phone.type("CTmidlet"), "moreGamesUrls");
		assertArrayEquals(new String[] { "http://example.com/games/racing", "http://example.com/games/puzzle", "http://example.com/games/sports", "http://example.com/games/top" }, urls);
		// This presses DOWN until the entry is selected, then FIRE; the engine stores the second
		// url and asks to exit.
		phone.choose("More games 2");
		Phone.waitFor("platform request", () -> requests.contains("MIDlet requests that the device handle the following URL: http://example.com/games/puzzle"));
		Phone.waitFor("destroyed", () -> (Boolean)Phone.get(phone.midlet, "destroyed"));
	}

	// the MoreGames property: none, static or wap; only wap gives links
	@Test
	public void moreGamesModes() {
		Phone phone = new Phone();
		Attributes jad = ((java.util.jar.Manifest)Phone.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
		String modes[] = new String[] { null, "", " Static ", "WAP" };
		int expected[] = new int[] { 0, 0, 1, 2 };
		// For each mode the property is set on the live jad, then both methods run again; for
		// example " Static " expects mode 1 and no first link, while "WAP" expects mode 2 and a
		// link.
		for (int i=0; i<modes.length; i++) {
			// Removing the property first makes the null case an absent property rather than a
			// leftover value from the previous round.
			jad.remove(new Attributes.Name("MoreGames"));
			if (modes[i]!=null) jad.putValue("MoreGames", modes[i]);
			assertEquals(modes[i], expected[i], Phone.call(phone.midlet, "getMoreGamesMode"));
			Phone.call(phone.midlet, "loadMoreGamesUrls");
			assertEquals(modes[i], expected[i]==2, ((String[])Phone.get(phone.type("CTmidlet"), "moreGamesUrls"))[0]!=null);
		}
	}
}
