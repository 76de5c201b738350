/*
 * Plays whole stages with Phone.play, which presses key 5 on an autopilot until the stage ends,
 * and checks what follows: the bonus, Save Game and Load Game, lost lives, a bomb, and the last
 * stage's end with name entry. A chosen stage or a high-score table is set up by writing records
 * with SaveManager and then restarting, so the new MIDlet reads them from the shared record-store
 * files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	@Test
	public void clearingAStageAddsTheBonusAndSaveGameKeepsTheNextForLoadGame() throws Exception {
		Phone phone = new Phone();
		MainCanvas game = phone.canvas;
		phone.select(phone.toMainMenu(), 0);
		assertEquals(MainCanvas.STATE_BONUS_BYTE, phone.play(false));
		assertEquals(0, game.stageIndex);
		// Expected bonus: 5 for each tick left of the time limit and 10 for each coin. For
		// example, 40 ticks left and 3 coins add 200 + 30 = 230 to the score read when play ends.
		int expected = game.score + (game.timeLimit - game.elapsedTicks) * 5 + game.coinCount * 10;
		assertTrue(game.timeLimit > game.elapsedTicks);
		// The key is pressed only once endCounter has risen above zero; the asserts then expect
		// the next stage in play with the whole bonus in score.
		Phone.await("the bonus tally", () -> game.endCounter > 0);
		phone.key('1');
		assertEquals(1, game.stageIndex);
		assertEquals(expected, game.score);
		assertEquals(MainCanvas.STATE_PLAY_BYTE, game.state);

		phone.awaitCaught(0);
		phone.command(phone.midlet.menuCommand, game);
		// In-game menu index 1 is Save Game.
		phone.select(game.inGameMenu, 1);
		phone.shows(game);
		// A separate SaveManager reads the level record that Save Game wrote; 1 is the stage index
		// just reached.
		SaveManager store = new SaveManager();
		store.loadLevel();
		assertEquals(1, store.level);

		phone.restart();
		phone.select(phone.toMainMenu(), 1);
		phone.shows(phone.canvas.loadMenu);
		// After the restart, the load list offers every stage up to the saved one, here Stage 1
		// and Stage 2.
		assertEquals(2, phone.canvas.loadMenu.size());
		assertEquals("Stage 2", phone.canvas.loadMenu.getString(1));
		phone.select(phone.canvas.loadMenu, 1);
		phone.shows(phone.canvas);
		assertEquals(1, phone.canvas.stageIndex);
		// Loading a stage gives three lives again.
		assertEquals(3, phone.canvas.player.lives);
		phone.awaitCaught(0);
	}

	@Test
	public void aLostLifeCountsDownAndReplaysUntilNoneAreLeft() throws Exception {
		Phone phone = new Phone();
		MainCanvas game = phone.canvas;
		phone.select(phone.toMainMenu(), 0);
		// Hasty play presses key 5 as soon as the player is held, which in these runs loses a
		// life. The loop checks the losses that leave 2 and then 1 life.
		for (int lives = 2; lives > 0; lives--) {
			assertEquals(MainCanvas.STATE_LIFE_LOST_BYTE, phone.play(true));
			assertEquals(lives, game.player.lives);
			// A key right after the loss must not be taken, because the countdown runs first;
			// keyUntilNot then keeps pressing until the state changes.
			phone.key('1');
			assertEquals("the countdown runs before a key is taken", MainCanvas.STATE_LIFE_LOST_BYTE, game.state);
			phone.keyUntilNot(MainCanvas.STATE_LIFE_LOST_BYTE);
			assertEquals(MainCanvas.STATE_PLAY_BYTE, game.state);
			assertEquals(0, game.stageIndex);
			assertEquals(-1, game.selectedIndex);
			assertTrue(game.introPlaying);
		}
		// The third loss leaves no lives, and leaving that state shows the Main Menu instead of
		// replaying the stage.
		assertEquals(MainCanvas.STATE_LIFE_LOST_BYTE, phone.play(true));
		assertEquals(0, game.player.lives);
		phone.keyUntilNot(MainCanvas.STATE_LIFE_LOST_BYTE);
		phone.shows(game.mainMenu);
	}

	@Test
	public void aBombOnTheWayCostsALife() throws Exception {
		Phone phone = new Phone();
		SaveManager saved = new SaveManager();
		// The last stage is saved so the load list can offer it; its first jump is expected to hit
		// a bomb at object index 1.
		saved.level = GameResources.levelData.length - 1;
		saved.saveLevel();
		phone.restart();
		MainCanvas game = phone.canvas;
		phone.select(phone.toMainMenu(), 1);
		phone.select(game.loadMenu, saved.level);
		phone.awaitCaught(0);
		phone.key('5');
		// flashTicks above zero marks the bomb's flash.
		Phone.await("the bomb's flash", () -> game.flashTicks > 0);
		assertEquals(1, ((Sprite) game.objects.elementAt(1)).collected);
		Phone.await("the life lost", () -> game.state == MainCanvas.STATE_LIFE_LOST_BYTE);
		assertEquals(2, game.player.lives);
	}

	@Test
	public void clearingTheLastStageShowsTheEndThenTheNameEntry() throws Exception {
		Phone phone = new Phone();
		SaveManager low = new SaveManager();
		// Scores 10 down to 1 let any positive score take the first row. The old 10 then moves to
		// row 2 and the 1 drops off, leaving 2 last.
		for (int i = 0; i < low.scores.length; i++)
			low.scores[i] = 10 - i;
		low.saveScores();
		phone.restart();
		MainCanvas game = phone.canvas;
		phone.select(phone.toMainMenu(), 0);
		// Stage 1's layout stands in for stage 15's, whose swinging bombs the test's autopilot
		// cannot dodge: the game only asks whether the stage is the last one.
		phone.onEventThread(() -> game.stageIndex = GameResources.levelData.length - 1);
		assertEquals(MainCanvas.STATE_END_BYTE, phone.play(false));
		int score = game.score;
		assertTrue(score > 0);
		phone.key('1');
		// After the last stage ends, a key leads to the name entry.
		phone.shows(game.nameForm);

		// OK with an empty name keeps the form, and counterBuffer[0] still holding 10 shows that
		// nothing was entered in the table.
		phone.command(game.okCommand, game.nameForm);
		phone.shows(game.nameForm);
		assertEquals("an empty name is refused", 10, GameResources.counterBuffer[0]);

		phone.onEventThread(() -> game.nameField.setString("Bo"));
		phone.command(game.okCommand, game.nameForm);
		phone.shows(game.submitMenu);
		SaveManager saved = new SaveManager();
		saved.loadScores();
		assertEquals(score, saved.scores[0]);
		// Stored names are padded, so trim is needed before comparing.
		assertEquals("Bo", saved.names[0].trim());
		assertEquals(10, saved.scores[1]);
		assertEquals(2, saved.scores[9]);
	}
}
