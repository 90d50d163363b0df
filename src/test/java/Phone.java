import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// a phone for the tests: the built suite run by MicroEmulator headless, through its own class loader, with the
// jad's properties; the game's classes come from that loader, so the tests read them by name
final class Phone {
	final MIDlet midlet;
	// the phone started last: MicroEmulator runs one game at a time
	static Phone last;

	// starts the game on a new phone, once the last one has exited
	Phone() {
		// MicroEmulator runs one game at a time, so the previous game must be destroyed before the
		// next starts.
		if (last!=null) last.exit();
		last = this;
		Headless.main(new String[] { "--appclasspath", "target/classes", "--propertiesjad", "MotoUnlimited2007.jad", "CTmidlet" });
		this.midlet = MIDletBridge.getCurrentMIDlet();
		// Waiting for the first frame means that run has finished its setup and the engine fields
		// exist.
		waitFor("first frame", () -> (Integer)get(this.engine(), "frame")>0);
	}

	// asks the game to exit through its destroyApp and waits until it is destroyed
	void exit() {
		call(this.midlet, "destroyApp", true);
		waitFor("destroyed", () -> (Boolean)get(this.midlet, "destroyed"));
	}

	// the engine and the sound thread
	Object engine() {
		// The class has to come from the game's loader, because the test classpath's MainCanvas
		// would be a separate class with its own static field.
		return get(this.type("MainCanvas"), "instance");
	}

	Object sound() {
		return get(this.engine(), "soundPlayer");
	}

	Class<?> type(String name) {
		try { return this.midlet.getClass().getClassLoader().loadClass(name); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
	}

	// a field of an object, or a static one of a class
	static Object get(Object target, String name) {
		// A Class target means a static field, so there is no receiver.
		try { return field(target, name).get(target instanceof Class ? null : target); } catch (Exception e) { throw new AssertionError(e); }
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass(); ; c = c.getSuperclass()) {
			// The search walks up the superclasses and fails only at the top of the chain.
			try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { if (c.getSuperclass()==null) throw e; }
		}
	}

	// calls a declared method by name and number of arguments
	static Object call(Object target, String name, Object... args) {
		try {
			for (Class<?> c = target.getClass(); c!=null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) {
				// The first method with a matching name and argument count is taken. Boxed
				// arguments are unboxed by invoke, as in call(engine, "playSound", 0).
				if (m.getName().equals(name) && m.getParameterCount()==args.length) { m.setAccessible(true); return m.invoke(target, args); }
			}
		} catch (Exception e) { throw new AssertionError(e); }
		throw new AssertionError("no method " + name);
	}

	// presses (and releases) the key of a game action, as the phone's keypad does
	void press(int gameAction, boolean release) {
		int keyCode = ((Canvas)this.engine()).getKeyCode(gameAction);
		MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(keyCode);
		// Without the release, the game action's bit stays set in heldKeys.
		if (release) MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyReleased(keyCode);
	}

	// selects a menu entry and fires it
	void choose(String entry) {
		waitFor("menu entry " + entry, () -> this.menu().indexOf("|" + entry + "|")>=0);
		while (!entry.equals(((String[])get(this.engine(), "menuItems"))[(Integer)get(this.engine(), "menuIndex")])) {
			int index = (Integer)get(this.engine(), "menuIndex");
			this.press(Canvas.DOWN, true);
			// Each move waits for a frame, since the engine keeps only one pending key; a second
			// press in the same frame would replace the first.
			waitFor("menu moves", () -> (Integer)get(this.engine(), "menuIndex")!=index);
		}
		this.press(Canvas.FIRE, true);
	}

	// the menu entries shown, as |a|b|c|
	String menu() {
		String items[] = (String[])get(this.engine(), "menuItems");
		StringBuilder menu = new StringBuilder("|");
		// Slots past menuCount can hold stale entries from a longer menu.
		for (int i=0; i<(Integer)get(this.engine(), "menuCount"); i++) menu.append(items[i]).append('|');
		return menu.toString();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis()>end) throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	// the second phone of the bluetooth test, in its own jvm: joins, holds RIGHT, prints what it shows until the link is lost
	public static void main(String args[]) throws Exception {
		Phone phone = new Phone();
		phone.choose("Join game");
		waitFor("link", () -> (Integer)get(phone.engine(), "screen")==3);
		phone.press(Canvas.RIGHT, false);
		Object engine = phone.engine(), bluetooth = get(engine, "bluetooth");
		while ((Integer)get(engine, "screen")==3) {
			// Each line prints frame, random value and the first player's keys, in that order.
			System.out.println("PHONE " + get(engine, "frame") + " " + get(engine, "randomValue") + " " + ((int[])get(bluetooth, "playerFlagsLow"))[0]);
			Thread.sleep(10);
		}
		System.out.println("PHONE failed " + call(bluetooth, "isFailed"));
		// Ends this JVM, including the emulator's threads.
		System.exit(0);
	}
}
