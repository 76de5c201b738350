/*
 * Covers the opening of the game. The splash shows in the title state and gives way to the Main
 * Menu without a key. A New Game is then played: the first jar catches the player, key 5 frees it,
 * and a later jar catches it, with the player still on three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartAndPlayTest {

	@Test
	public void startShowsSplashThenMainMenu() throws Exception {
		Phone phone = new Phone();
		// Read right after start, before the splash gives way.
		assertEquals(MainCanvas.STATE_TITLE_BYTE, phone.canvas.state);
		Phone.await("the Main Menu after the splash", () -> phone.current() == phone.canvas.mainMenu);
		List menu = phone.canvas.mainMenu;
		String[] items = { "New Game", "Load Game", "Settings", "Help", "High Score", "About", "Quit Game" };
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], menu.getString(i));
	}

	@Test
	public void newGameCatchesPlayerAndKey5JumpsToALaterJar() throws Exception {
		Phone phone = new Phone();
		phone.select(phone.toMainMenu(), 0);
		phone.shows(phone.canvas);
		assertEquals(0, phone.canvas.stageIndex);
		assertTrue("the Stage 1 banner plays first", phone.canvas.introPlaying);

		phone.awaitCaught(0);
		RotatingSprite jar = (RotatingSprite) phone.canvas.objects.elementAt(0);
		// A held player means the jar has turned to its target frame and is marked collected.
		assertEquals(0, phone.canvas.selectedIndex);
		assertEquals(jar.targetFrame, jar.frame);
		assertEquals(1, jar.collected);

		phone.key('5');
		assertEquals("key 5 frees the player", 0, phone.canvas.player.state);
		assertEquals(0, jar.collected);
		phone.awaitCaught(1);
		assertTrue(phone.canvas.selectedIndex > 0);
		assertEquals(3, phone.canvas.player.lives);
	}
}
