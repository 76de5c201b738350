/*
 * Checks single rules of the game by calling MainCanvas, Player2 and the sprite classes directly:
 * score-table order, the level record, collision reach, pickups, jar catching, the time limit,
 * movement runs and jar turning. One Phone serves the whole class, and clearTheField resets the
 * shared canvas and player before each test, so no test may rely on another's field. Sprites are
 * built at set coordinates and stepped by hand with update, so each expected number follows from
 * the steps counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own canvas while it stands at the Main Menu and
 * so is not painting.
 */
public class RulesTest {
	static Phone phone;
	MainCanvas game;
	Player2 player;

	@BeforeClass
	public static void startAtMainMenu() throws Exception {
		phone = new Phone();
		phone.toMainMenu();
	}

	@Before
	public void clearTheField() {
		game = phone.canvas;
		player = game.player;
		// Emptying objects makes the objects a test adds start at index 0, which the hit checks
		// and selectedIndex asserts rely on.
		game.objects.removeAllElements();
		game.selectedIndex = -1;
		game.firstVisible = 0;
		game.flashTicks = 0;
		game.score = 0;
		game.coinCount = 0;
		game.stageIndex = 0;
		player.reset();
	}

	@Test
	public void aScoreGoesAheadOfEqualOnesDropsTheLastAndIsSavedAndLoaded() {
		// A new 8000 goes ahead of the 8000 already at index 4, pushing bbmf's 8000 down to index
		// 5, while the tenth row still holds 2000.
		game.score = 8000;
		game.playerName = "Cy  ";
		game.saveScore();
		assertEquals("Cy  ", GameResources.textBuffer[4]);
		assertEquals(8000, GameResources.counterBuffer[4]);
		assertEquals("bbmf", GameResources.textBuffer[5]);
		assertEquals(8000, GameResources.counterBuffer[5]);
		assertEquals(2000, GameResources.counterBuffer[9]);

		// 500 is below the lowest row, so the table must stay as it was.
		game.score = 500;
		game.playerName = "Low ";
		game.saveScore();
		assertEquals("a score below the table is left out", 2000, GameResources.counterBuffer[9]);

		SaveManager saved = new SaveManager();
		saved.loadScores();
		assertEquals("Cy  ", saved.names[4]);
		assertEquals(8000, saved.scores[4]);
		assertEquals(2000, saved.scores[9]);
		// Spoiling the buffer before loadScores proves that the 8000 comes back from the store.
		GameResources.counterBuffer[4] = 1;
		game.loadScores();
		assertEquals(8000, GameResources.counterBuffer[4]);
	}

	@Test
	public void theReachedLevelIsOneRecordThatTheLastSaveSets() throws Exception {
		SaveManager levels = new SaveManager();
		// With no level saved, loadLevel gives 0. Two saves must then leave one record holding the
		// last value, 5.
		levels.loadLevel();
		assertEquals(0, levels.level);
		levels.level = 3;
		levels.saveLevel();
		levels.level = 5;
		levels.saveLevel();
		SaveManager loaded = new SaveManager();
		loaded.loadLevel();
		assertEquals(5, loaded.level);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("SabrinaDBLevel", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void thePlayerHitsAnObjectFromEachSideOnlyWithinReach() {
		// With the jar at (100,100), a player moving right hits from x 80 but not from 73, nor
		// from 100 past the middle. A player moving left hits from 105 but not from 108, and
		// vertically 80 and 105 hit while 73 and 107 miss. The direction of travel thus picks the
		// side that is checked.
		game.objects.addElement(jar(100, 100, 0));
		assertTrue(hits(80, 90, 2, 0));
		assertFalse("moving right past the middle", hits(100, 90, 2, 0));
		assertFalse("too far left", hits(73, 90, 2, 0));
		assertTrue(hits(105, 100, -2, 0));
		assertFalse("too far right", hits(108, 100, -2, 0));
		assertTrue(hits(90, 80, 0, 2));
		assertFalse("too high", hits(90, 73, 0, 2));
		assertTrue(hits(90, 105, 0, -2));
		assertFalse("too low", hits(90, 107, 0, -2));
	}

	/**
	 * Places the player with the given speed and asks about object 0, the only object added.
	 */
	private boolean hits(int x, int y, int dx, int dy) {
		player.x = x;
		player.y = y;
		player.dx = (byte) dx;
		player.dy = (byte) dy;
		return player.collidesWith(0);
	}

	@Test
	public void coinsAndGemsScoreAndOnlyCoinsCount() {
		// Coins and gems both add 10, but only the coin raises coinCount; collecting the coin also
		// moves firstVisible past it, to 1.
		Sprite coin = new PatrolSprite(game, 100, 100, 0, 0);
		flyInto(coin);
		assertEquals(10, game.score);
		assertEquals(1, game.coinCount);
		assertEquals(1, coin.collected);
		assertEquals(1, game.firstVisible);

		// Called by hand so the gem starts on an empty field with a score of 0.
		clearTheField();
		Sprite gem = new FlutteringSprite(game, 100, 100);
		flyInto(gem);
		assertEquals(10, game.score);
		assertEquals(0, game.coinCount);
		assertEquals(1, gem.collected);
	}

	@Test
	public void aJarOfDirectionZeroHoldsThePlayerAndOthersLetGo() {
		// A jar of direction 0 keeps the player: state 1, the jar marked collected, selectedIndex
		// 0 and the turn state.
		RotatingSprite holder = jar(100, 100, 0);
		flyInto(holder);
		assertEquals(1, player.state);
		assertEquals(1, holder.collected);
		assertEquals(0, game.selectedIndex);
		assertEquals(MainCanvas.STATE_TURN_BYTE, game.state);
		// The caught player is placed at x 95, five left of the jar at 100.
		assertEquals(95, player.x);

		clearTheField();
		RotatingSprite passer = jar(100, 100, 1);
		// Unlike jar(), this one is built with a movement pattern of 1, which the engaged assert
		// below counts on.
		RotatingSprite moving = new RotatingSprite(game, 300, 100, 0, 1, 0, 0, 1, 0, 0);
		flyInto(passer, moving);
		assertEquals(0, player.state);
		assertEquals(0, passer.collected);
		assertEquals(0, game.selectedIndex);
		assertEquals(MainCanvas.STATE_TURN_BYTE, game.state);
		assertTrue("a moving next jar brings gravity", player.engaged);
		// Two updates must raise dy by exactly one once the player is engaged.
		byte dy = player.dy;
		player.update();
		player.update();
		assertEquals(dy + 1, player.dy);
	}

	/**
	 * Builds a still jar of the given direction, with every other setting zero.
	 */
	private RotatingSprite jar(int x, int y, int direction) {
		return new RotatingSprite(game, x, y, direction, 0, 0, 0, 0, 0, 0);
	}

	/** Sends the player right into the object, with a still jar beyond it or the given one. */
	private void flyInto(Sprite object, Sprite... next) {
		// The object goes to index 0 and the next jar to index 1. The player starts 20 left and 5
		// above the object, moving right at 2, so one update brings it to x 82, within the reach
		// found by the hit test.
		game.objects.addElement(object);
		game.objects.addElement(next.length > 0 ? next[0] : jar(400, 100, 0));
		player.state = 0;
		player.x = object.x - 20;
		player.y = object.y - 5;
		player.dx = 2;
		player.dy = 0;
		player.engaged = false;
		player.update();
	}

	@Test
	public void runningOutOfTimeCostsALife() {
		// The jar gives drawGame a field to play on.
		game.objects.addElement(jar(100, 100, 0));
		game.introPlaying = false;
		game.slidingIn = false;
		game.player.lives = 3;
		// With one tick left before timeLimit, a single drawGame call on an off-screen 176 by 176
		// image is expected to use up the time, cost a life and empty the field.
		game.elapsedTicks = game.timeLimit - 1;
		game.frameCounter = 9;
		game.drawGame(javax.microedition.lcdui.Image.createImage(176, 176).getGraphics());
		assertEquals(MainCanvas.STATE_LIFE_LOST_BYTE, game.state);
		assertEquals(2, game.player.lives);
		assertEquals(0, game.objects.size());
	}

	@Test
	public void patrolsSwingsAndJarsTurnBackAtTheEndsOfTheirRuns() {
		// Patrol pattern 1 runs 6 steps of 10, swing pattern 1 runs 5 steps of 11, and jar pattern
		// 1 runs 4 steps of 21, each out and back.
		assertRun(new PatrolSprite(game, 100, 100, 0, 1), 6, 10);
		assertRun(new SwingingSprite(game, 100, 100, 1), 5, 11);
		assertRun(new RotatingSprite(game, 100, 100, 0, 1, 0, 0, 1, 0, 0), 4, 21);

		// Swing pattern 9 moves up and back on the spot: stepCount stays within 0 to 6, y drops
		// below 100, and after 12 moves it is back at (100,100).
		SwingingSprite swing = new SwingingSprite(game, 100, 100, 9);
		int lowest = 100;
		for (int move = 0; move < 12; move++) {
			swing.update();
			swing.update();
			assertTrue(swing.stepCount >= 0 && swing.stepCount <= 6);
			lowest = Math.min(lowest, swing.y);
		}
		assertTrue("it swung", lowest < 100);
		assertEquals(100, swing.x);
		assertEquals(100, swing.y);
	}

	/** Moves out the given number of steps of the given size, and back to the start. */
	private static void assertRun(Sprite sprite, int steps, int size) {
		int farthest = sprite.x;
		for (int move = 0; move < steps * 2; move++) {
			sprite.update();
			sprite.update();
			farthest = Math.max(farthest, sprite.x);
		}
		assertEquals(100 + steps * size, farthest);
		assertEquals(100, sprite.x);
	}

	@Test
	public void aStepAndStopJarHaltsAfterFourStepsAndResetBringsItsPatternBack() {
		// After 16 updates, the jar has gone 4 steps of 21, 84 along each axis to (184,184), and
		// its moveMode has dropped to 0; reset restores 7.
		RotatingSprite jar = new RotatingSprite(game, 100, 100, 0, 7, 0, 0, 7, 0, 0);
		for (int tick = 0; tick < 16; tick++)
			jar.update();
		assertEquals(184, jar.x);
		assertEquals(184, jar.y);
		assertEquals(0, jar.moveMode);
		jar.reset();
		assertEquals(7, jar.moveMode);
	}

	@Test
	public void jarsTurnTheirFramesByTurnMode() {
		// The frame changes every three updates: mode 1 swings 1, 2, 1, 0, 1, and mode 4 counts
		// down from 7 modulo 8.
		RotatingSprite swinging = new RotatingSprite(game, 100, 100, 0, 0, 1, 0, 0, 1, 0);
		RotatingSprite backward = new RotatingSprite(game, 100, 100, 0, 0, 4, 0, 0, 4, 0);
		int[] swings = { 1, 2, 1, 0, 1 };
		for (int i = 0; i < swings.length; i++) {
			for (int tick = 0; tick < 3; tick++) {
				swinging.update();
				backward.update();
			}
			assertEquals(swings[i], swinging.frame);
			assertEquals((8 - (i + 1)) % 8, backward.frame);
		}
	}

	@Test
	public void aJarTurnsForwardToTargetsUnderFiveFramesAheadElseBack() {
		assertEquals(1, turn(0, 0));
		assertEquals(1, turn(0, 4));
		assertEquals(-1, turn(0, 5));
		assertEquals(1, turn(6, 1));
		assertEquals(-1, turn(1, 0));
	}

	private int turn(int frame, int target) {
		return new RotatingSprite(game, 0, 0, 0, 0, 0, frame, 0, 0, target).getTurnDirection();
	}
}
