/*
 * Plays through to a saved high score and then uses the upload form. The score server runs as a
 * separate java process that the game reaches as its HTTP proxy, set by system properties. The
 * server's printed lines are collected so tests can check what reached it. Each test builds a
 * fresh Phone through highScoreSaved, which seeds a table of zeros and the last stage so that
 * three jumps end the game on the name form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Uploads a saved high score to the stand-in score server, which the game reaches as its proxy. */
public class UploadTest {
	static Process server;
	static final List<String> printed = new CopyOnWriteArrayList<>();
	Phone phone;
	MainCanvas game;

	@BeforeClass
	public static void startScoreServer() throws Exception {
		int port;
		// Binding port 0 picks a free port number to hand to the server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("java", "stubs/ScoreServer.java", Integer.toString(port)).redirectErrorStream(true).start();
		// A daemon thread copies the server's output lines into printed, for the checks on what it
		// received.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(printed::add));
		reader.setDaemon(true);
		reader.start();
		// The first printed line, the listening message, marks the server as ready.
		Phone.await("the score server", () -> !printed.isEmpty());
		// These properties send the game's HTTP requests to the server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@AfterClass
	public static void stopScoreServer() {
		server.destroy();
	}

	/** Ends a game on a table of zeros: three lives lost to stage 15's first bomb, then a name. */
	private javax.microedition.lcdui.List highScoreSaved() throws Exception {
		phone = new Phone();
		SaveManager setup = new SaveManager();
		// A table of zeros lets the score of 0 enter it, so the name form follows the last lost
		// life.
		setup.scores = new int[10];
		setup.saveScores();
		setup.level = GameResources.levelData.length - 1;
		setup.saveLevel();
		phone.restart();
		game = phone.canvas;
		phone.select(phone.toMainMenu(), 1);
		phone.select(game.loadMenu, setup.level);
		// Each pass waits for the first jar to hold the player, jumps into the bomb, waits for the
		// loss and keys through the countdown.
		for (int life = 0; life < 3; life++) {
			phone.awaitCaught(0);
			phone.key('5');
			Phone.await("a life lost", () -> game.state == MainCanvas.STATE_LIFE_LOST_BYTE);
			phone.keyUntilNot(MainCanvas.STATE_LIFE_LOST_BYTE);
		}
		phone.shows(game.nameForm);
		phone.onEventThread(() -> game.nameField.setString("Ann"));
		phone.command(game.okCommand, game.nameForm);
		phone.shows(game.submitMenu);
		javax.microedition.lcdui.List submit = game.submitMenu;
		// Submit menu index 0 uploads the score; index 1 goes to the Main Menu.
		assertEquals("Upload Score", submit.getString(0));
		assertEquals("To Main Menu", submit.getString(1));
		phone.select(submit, 0);
		phone.shows(game.uploadForm);
		return submit;
	}

	private void send(String username, String password) {
		phone.onEventThread(() -> {
			game.usernameField.setString(username);
			game.passwordField.setString(password);
		});
		phone.command(game.sendCommand, game.uploadForm);
	}

	@Test
	public void theScoreIsSentAndTheServersReplyShownBeforeTheMainMenu() throws Exception {
		highScoreSaved();
		send("ann_1", "123456");
		Phone.await("the reply", () -> phone.current() instanceof Alert);
		// The alert shows the message line of the server's reply, and the server printed the
		// matching record.
		assertEquals("Score 0 of ann_1 is record 1", game.alert.getString());
		assertTrue(printed.contains("took score 0 from ann_1 as record 1"));
		phone.command(Alert.DISMISS_COMMAND, game.alert);
		phone.shows(game.mainMenu);
	}

	@Test
	public void aUsernameOutsideTheRuleIsRefusedAndNothingSent() throws Exception {
		highScoreSaved();
		int lines = printed.size();
		// The space breaks the username rule, so the game refuses before sending and clears the
		// field.
		send("ann 1", "123456");
		phone.shows(game.alert);
		assertTrue(game.alert.getString().startsWith("use only alphanumeric"));
		phone.command(Alert.DISMISS_COMMAND, game.alert);
		phone.shows(game.uploadForm);
		assertEquals("", game.usernameField.getString());
		// Half a second with no new printed lines shows that nothing reached the server.
		Thread.sleep(500);
		assertEquals(lines, printed.size());
	}

	@Test
	public void theGameStaysFreeWhileTheServerWaitsAndAReplyItCannotReadIsAConnectionError() throws Exception {
		highScoreSaved();
		// The proxy port is pointed at a plain socket that the test answers by hand, and it is set
		// back in finally for later tests.
		String stub = System.getProperty("http.proxyPort");
		try (ServerSocket slow = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(slow.getLocalPort()));
			slow.setSoTimeout(90000);
			send("ann_2", "123456");
			try (Socket request = slow.accept()) {
				// An empty action finishing while the request waits shows that the event thread is
				// not blocked, and the form still shows.
				phone.onEventThread(() -> {});
				phone.shows(game.uploadForm);
				BufferedReader headers = new BufferedReader(new InputStreamReader(request.getInputStream()));
				// Reads the request headers up to the blank line before replying.
				while (!headers.readLine().isEmpty())
					;
				OutputStream reply = request.getOutputStream();
				// A 200 reply whose body is busy is not a reply the game can read, so it must show
				// Connection Error.
				reply.write("HTTP/1.0 200 OK\r\n\r\nbusy".getBytes());
			}
		} finally {
			System.setProperty("http.proxyPort", stub);
		}
		Phone.await("the reply", () -> phone.current() instanceof Alert);
		assertEquals("Connection Error!", game.alert.getString());
		phone.command(Alert.DISMISS_COMMAND, game.alert);
		phone.shows(game.uploadForm);
		// Back on the upload form leads to the Main Menu.
		phone.command(game.backCommand, game.uploadForm);
		phone.shows(game.mainMenu);
	}
}
