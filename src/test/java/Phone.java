import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Test helper: runs SabrinaMIDlet in MicroEmulator's headless mode and acts as its user, with key
 * presses and commands handed to the game on the phone's event thread. Record stores are files
 * under a temporary home folder, so they outlive a restart of the MIDlet.
 */
class Phone {
	SabrinaMIDlet midlet;
	MainCanvas canvas;

	static {
		try {
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Starts the game on a phone with empty record stores. */
	Phone() throws Exception {
		Path stores = Config.getConfigPath().toPath();
		if (Files.exists(stores))
			Files.walk(stores).filter(file -> file.toString().endsWith(".rs")).forEach(file -> file.toFile().delete());
		start();
	}

	/** Quits the running MIDlet and starts it again on the same record stores. */
	void restart() throws Exception {
		midlet.notifyDestroyed();
		start();
	}

	private void start() throws Exception {
		final Object old = MIDletBridge.getCurrentMIDlet();
		new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "SabrinaMIDlet" })).start();
		await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet() instanceof SabrinaMIDlet
				&& ((SabrinaMIDlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof MainCanvas);
		midlet = (SabrinaMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (MainCanvas) midlet.display.getCurrent();
	}

	/** Skips the splash with a key and waits for the Main Menu. */
	List toMainMenu() {
		key('1');
		await("the Main Menu", () -> current() == canvas.mainMenu);
		return canvas.mainMenu;
	}

	Displayable current() {
		return midlet.display.getCurrent();
	}

	/** Waits until the phone shows the given screen. */
	void shows(Displayable screen) {
		await("the screen " + screen, () -> current() == screen);
	}

	void key(int keyCode) {
		onEventThread(() -> canvas.keyPressed(keyCode));
	}

	/** Gives a command on a screen, as its soft key does. */
	void command(Command command, Displayable screen) {
		onEventThread(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen));
	}

	/** Chooses an item of a list screen, as the select key does. */
	void select(List list, int index) {
		onEventThread(() -> list.setSelectedIndex(index, true));
		command(List.SELECT_COMMAND, list);
	}

	/** New Game from the Main Menu, then waits until the first jar has caught the player. */
	void newGameCaught() {
		select(toMainMenu(), 0);
		awaitCaught(0);
	}

	/** Waits until the jar at the given index or a later one holds the player and has turned. */
	void awaitCaught(int index) {
		await("the player caught by jar " + index, () -> canvas.state == MainCanvas.STATE_PLAY_BYTE
				&& canvas.player.state == 1 && canvas.selectedIndex >= index);
	}

	/**
	 * Plays on until the stage ends (cleared, the last stage done, or a life lost) and returns the
	 * state it ends in. Key 5 goes when the jar holding the player points at its target and, if it
	 * moves, has stopped or stands at the far end of its run; with hasty set, at once.
	 */
	byte play(boolean hasty) {
		await("the stage to end", () -> {
			onEventThread(() -> {
				if (canvas.state == MainCanvas.STATE_PLAY_BYTE && canvas.player.state == 1 && (hasty || aimed()))
					canvas.keyPressed('5');
			});
			return canvas.state >= MainCanvas.STATE_LIFE_LOST_BYTE && canvas.state <= MainCanvas.STATE_END_BYTE;
		});
		return canvas.state;
	}

	private boolean aimed() {
		RotatingSprite jar = (RotatingSprite) canvas.objects.elementAt(canvas.selectedIndex);
		int p = jar.movePattern;
		boolean backAndForth = (p >= 1 && p <= 4) || (p >= 17 && p <= 20);
		return jar.frame == jar.targetFrame && (p == 0 || !canvas.player.pathPending
				&& (backAndForth ? jar.stepCount == 4 && jar.ticks % 2 == 1 : jar.moveMode == 0));
	}

	/** Presses a key until the screen leaves the given state, as one does on a countdown. */
	void keyUntilNot(byte state) {
		await("a key to leave state " + state, () -> {
			key('1');
			return canvas.state != state || current() != canvas;
		});
	}

	void onEventThread(Runnable action) {
		AtomicBoolean done = new AtomicBoolean();
		midlet.display.callSerially(() -> {
			action.run();
			done.set(true);
		});
		await("the event thread", done::get);
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
