/*
 * Drives the game's menus through the Phone helper. Each test starts a fresh MIDlet with empty
 * record stores and acts on its screens from the phone's event thread. A test reaches play either
 * through the Main Menu or through newGameCaught, then gives commands or picks list items and uses
 * shows to wait until the expected screen is current. State bytes and counters can be asserted
 * straight after a command because Phone.command and select return only once the action has run on
 * the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {

	@Test
	public void pauseCommandFreezesPlayAndAgainResumes() throws Exception {
		Phone phone = new Phone();
		phone.newGameCaught();
		// The same pauseCommand toggles: the first call pauses play and the second call on the
		// canvas resumes it.
		phone.command(phone.midlet.pauseCommand, phone.canvas);
		assertEquals(MainCanvas.STATE_PAUSED_BYTE, phone.canvas.state);
		// frameCounter is read only after the pause has run on the event thread, so half a second
		// with an unchanged counter is taken to mean no play frames ran.
		int frames = phone.canvas.frameCounter;
		Thread.sleep(500);
		assertEquals("no play while paused", frames, phone.canvas.frameCounter);
		phone.command(phone.midlet.pauseCommand, phone.canvas);
		assertEquals(MainCanvas.STATE_PLAY_BYTE, phone.canvas.state);
		// Resuming is checked by waiting for the counter to move past its paused value, not by a
		// fixed sleep, so a slow emulator only delays the test, up to Phone.await's 90-second
		// limit.
		Phone.await("play to go on", () -> phone.canvas.frameCounter > frames);
	}

	@Test
	public void menuCommandInAJarShowsInGameMenuAndResumes() throws Exception {
		Phone phone = new Phone();
		phone.newGameCaught();
		phone.command(phone.midlet.menuCommand, phone.canvas);
		List menu = phone.canvas.inGameMenu;
		phone.shows(menu);
		// This order is what the other tests' select indexes rest on: 1 is Save Game, 2 Load Game,
		// 3 Settings, 4 Help, 5 To Main Menu and 6 Quit Game.
		String[] items = { "Resume Game", "Save Game", "Load Game", "Settings", "Help", "To Main Menu", "Quit Game" };
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], menu.getString(i));
		// Index 0, Resume Game, must bring the canvas back in the play state.
		phone.select(menu, 0);
		phone.shows(phone.canvas);
		assertEquals(MainCanvas.STATE_PLAY_BYTE, phone.canvas.state);
	}

	@Test
	public void inGameMenuSubScreensReturnToItAndToMainMenuLeavesPlay() throws Exception {
		Phone phone = new Phone();
		phone.newGameCaught();
		phone.command(phone.midlet.menuCommand, phone.canvas);
		List menu = phone.canvas.inGameMenu;
		// Settings and Help are the same List objects the Main Menu opens, so their Back command
		// must lead to whichever menu opened them, here the in-game menu.
		phone.select(menu, 3);
		phone.shows(phone.canvas.settingMenu);
		phone.command(phone.canvas.backCommand, phone.canvas.settingMenu);
		phone.shows(menu);
		phone.select(menu, 4);
		phone.shows(phone.canvas.helpMenu);
		phone.command(phone.canvas.backCommand, phone.canvas.helpMenu);
		phone.shows(menu);
		phone.select(menu, 5);
		phone.shows(phone.canvas.mainMenu);
	}

	@Test
	public void inGameLoadGameStartsTheChosenStageAfresh() throws Exception {
		Phone phone = new Phone();
		phone.newGameCaught();
		// Key 5 frees the player, and awaitCaught(1) waits for a later jar, so the stage is under
		// way before Load Game is chosen.
		phone.key('5');
		phone.awaitCaught(1);
		phone.command(phone.midlet.menuCommand, phone.canvas);
		phone.select(phone.canvas.inGameMenu, 2);
		phone.shows(phone.canvas.loadMenu);
		// Nothing has been saved on these fresh stores, so the load list offers only the first
		// stage.
		assertEquals(1, phone.canvas.loadMenu.size());
		assertEquals("Stage 1", phone.canvas.loadMenu.getString(0));
		phone.select(phone.canvas.loadMenu, 0);
		phone.shows(phone.canvas);
		// Loading starts the stage afresh: stage 0, no jar selected (-1) and the banner playing,
		// until the first jar catches the player again.
		assertEquals(0, phone.canvas.stageIndex);
		assertEquals(-1, phone.canvas.selectedIndex);
		assertTrue(phone.canvas.introPlaying);
		phone.awaitCaught(0);
		assertEquals(0, phone.canvas.selectedIndex);
	}

	@Test
	public void settingsTurnSoundOffAndOn() throws Exception {
		Phone phone = new Phone();
		// Main Menu index 2 is Settings.
		phone.select(phone.toMainMenu(), 2);
		List settings = phone.canvas.settingMenu;
		phone.shows(settings);
		// Item 0 turns sound on and item 1 turns it off.
		assertEquals("Sound    On", settings.getString(0));
		assertEquals("Sound    Off", settings.getString(1));
		// players is private, so reflection reads the array; entry 4 is the one both playSound(4)
		// calls below start.
		Field field = MainCanvas.class.getDeclaredField("players");
		field.setAccessible(true);
		Player stageClear = ((Player[]) field.get(phone.canvas))[4];

		// Choosing a setting returns to the Main Menu, which the next line waits for.
		phone.select(settings, 1);
		phone.shows(phone.canvas.mainMenu);
		// playSound runs on the event thread so it does not race the game; with sound off, the
		// player must not reach the started state.
		phone.onEventThread(() -> phone.canvas.playSound(4));
		assertNotSame(Player.STARTED, stageClear.getState());

		phone.select(phone.canvas.mainMenu, 2);
		phone.select(settings, 0);
		phone.onEventThread(() -> phone.canvas.playSound(4));
		assertEquals(Player.STARTED, stageClear.getState());
	}

	@Test
	public void helpShowsEachPageWithBack() throws Exception {
		Phone phone = new Phone();
		// Main Menu index 3 is Help.
		phone.select(phone.toMainMenu(), 3);
		List help = phone.canvas.helpMenu;
		phone.shows(help);
		String[] titles = { "Overview", "Instruction", "Controls" };
		for (int i = 0; i < titles.length; i++) {
			// The help list shows GameResources.helpTopics in order.
			assertEquals(GameResources.helpTopics[i], help.getString(i));
			phone.select(help, i);
			// Item 0 opens overviewForm, 1 instructionForm and 2 controlsForm.
			Form page = i == 0 ? phone.canvas.overviewForm : i == 1 ? phone.canvas.instructionForm : phone.canvas.controlsForm;
			phone.shows(page);
			assertEquals(titles[i], page.getTitle());
			// Only the Controls page, i == 2, has its text checked; for the other pages the
			// condition is true at once.
			assertTrue(i != 2 || text(page).contains("Key 5: jump"));
			phone.command(phone.canvas.backCommand, page);
			phone.shows(help);
		}
		// Back on the help list itself leads to the Main Menu.
		phone.command(phone.canvas.backCommand, help);
		phone.shows(phone.canvas.mainMenu);
	}

	/**
	 * Reads the first item of a form, which must be a StringItem or the cast throws
	 * ClassCastException.
	 */
	private static String text(Form form) {
		return ((StringItem) form.get(0)).getText();
	}

	@Test
	public void aboutShowsWithBack() throws Exception {
		Phone phone = new Phone();
		// Main Menu index 5 is About.
		phone.select(phone.toMainMenu(), 5);
		Form about = phone.canvas.aboutForm;
		phone.shows(about);
		assertEquals("About", about.getTitle());
		assertTrue(text(about).contains("Support & Information"));
		phone.command(phone.canvas.backCommand, about);
		phone.shows(phone.canvas.mainMenu);
	}

	@Test
	public void quitFromMainMenuDestroysTheMidlet() throws Exception {
		Phone phone = new Phone();
		// Main Menu index 6 is Quit Game.
		phone.select(phone.toMainMenu(), 6);
		// The bridge's current MIDlet changing away from this one is taken as a sign that the
		// MIDlet has been destroyed.
		Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void quitFromInGameMenuDestroysTheMidlet() throws Exception {
		Phone phone = new Phone();
		phone.newGameCaught();
		phone.command(phone.midlet.menuCommand, phone.canvas);
		// In-game menu index 6 is Quit Game.
		phone.select(phone.canvas.inGameMenu, 6);
		Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void highScoreTableOfTenOutlivesRestarts() throws Exception {
		Phone phone = new Phone();
		phone.toMainMenu();
		// Ann with 5000 is saved on the event thread while the Main Menu shows.
		phone.onEventThread(() -> {
			phone.canvas.score = 5000;
			phone.canvas.playerName = "Ann ";
			phone.canvas.saveScore();
		});
		// Two restarts start new MIDlets on the same record-store files, so the row must come back
		// from the stores.
		phone.restart();
		phone.restart();
		phone.select(phone.toMainMenu(), 4);
		List table = phone.canvas.scoreMenu;
		phone.shows(table);
		// The table keeps ten rows, each shown as its 1-based rank, the name and the score. Ann's
		// 5000 comes seventh among the entries already in the table, which run from bbmf with
		// 30000 to bbmf with 2000.
		assertEquals(10, table.size());
		assertEquals("1.bbmf  30000", table.getString(0));
		assertEquals("7.Ann   5000", table.getString(6));
		assertEquals("10.bbmf  2000", table.getString(9));
		phone.command(phone.canvas.backCommand, table);
		phone.shows(phone.canvas.mainMenu);
	}
}
