/*
 * Runs the online ranking flow against a RankServer started once per class on a free localhost
 * port; its accounts table shows what arrived. Each test makes its own Phone, sets the
 * MBE-Ranking-URL attribute, plays the first start and opens the registration form (state 26).
 * Fields are filled by multi-tap digits, and answer() steps frames while a request is pending.
 * saveWriter's status and message are then compared with text-bank entries.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

// Online ranking: registration, log-in and upload through BrainGameCanvas's states, ReportSender
// and sendRequest, answered by the stand-in stubs/RankServer.java on a free port of localhost.
public class RankingTest {

	static final int DOWN = -2, FIRE = -5, BACK = -7;
	static String url;
	Phone phone;
	BrainGameCanvas game;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port = freePort();
		RankServer.main(new String[] {String.valueOf(port)});
		url = "http://localhost:" + port + "/rank";
	}

	/**
	 * Binding port 0 lets the system pick an unused port. The socket is closed so the number can
	 * go to the server, or be left with nothing listening.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	// Options > Online ranking, for a profile with no player name: the registration form
	void toForm(String rankingUrl) {
		phone = new Phone();
		phone.attributes.put("MBE-Ranking-URL", rankingUrl);
		game = phone.firstStart();
		phone.choose(207);
		phone.choose(1202);
		assertEquals(26, BrainGameCanvas.currentState);
	}

	void fill(String name, String password, String again) {
		phone.type(name);
		phone.press(DOWN);
		phone.type(password);
		phone.press(DOWN);
		phone.type(again);
		phone.press(FIRE);
	}

	// steps the game in 100 ms frames while it waits for the answer, 16 s of game time at most
	int answer(int waiting) throws InterruptedException {
		assertEquals(waiting, BrainGameCanvas.currentState);
		// The loop ends when the state leaves the waiting one or after 160 frames; the 20 ms sleep
		// gives the request and the server real time to run.
		for (int time = 0; time < 16000 && BrainGameCanvas.currentState == waiting; time += 100) {
			Thread.sleep(20);
			phone.frame(100, new int[0]);
		}
		return BrainGameCanvas.currentState;
	}

	void register(String name, String password) throws InterruptedException {
		toForm(url);
		fill(name, password, password);
		assertEquals(29, answer(28));
		assertTrue(game.saveWriter.isOk());
	}

	@Test
	public void register() throws Exception {
		// Digits 2, 3, 4, one press each, give the name ADG, and 23456 gives the password ADGJM.
		register("234", "23456");
		assertEquals(game.getText(465), game.saveWriter.statusMessage());
		assertEquals("ADG", game.playerName);
		assertEquals("ADGJM", RankServer.accounts.get("ADG")[0]);
		phone.press(FIRE);
		assertEquals(30, BrainGameCanvas.currentState);
	}

	@Test
	public void registerTwiceRefused() throws Exception {
		register("345", "34567");
		// the same name from a profile that has none yet
		game.setState((byte) 26);
		fill("345", "34567", "34567");
		assertEquals(29, answer(28));
		// The server's refusal comes back as status 102, shown with text 459.
		assertEquals(102, game.saveWriter.status);
		assertEquals(game.getText(459), game.saveWriter.statusMessage());
		phone.press(BACK);
		assertEquals(26, BrainGameCanvas.currentState);
	}

	@Test
	public void shortNameOrPassword() {
		toForm(url);
		// The name AD is too short, and the password 2345 gives only four letters; either one
		// keeps the error state 27, and no account AD is made.
		fill("23", "23456", "23456");
		assertEquals(27, BrainGameCanvas.currentState);
		phone.press(BACK);
		fill("234", "2345", "2345");
		assertEquals(27, BrainGameCanvas.currentState);
		assertNull(RankServer.accounts.get("AD"));
	}

	@Test
	public void differingPasswords() {
		toForm(url);
		fill("234", "23456", "23457");
		assertEquals(42, BrainGameCanvas.currentState);
		phone.press(BACK);
		assertEquals(26, BrainGameCanvas.currentState);
	}

	@Test
	public void wrongThenRightLogIn() throws Exception {
		register("456", "45678");
		// FIRE on the registration result leads to log-in; 45679 differs from the password in its
		// last letter, so log-in fails with status 109.
		phone.press(FIRE);
		phone.type("45679");
		phone.press(FIRE);
		assertEquals(32, answer(31));
		assertEquals(109, game.saveWriter.status);
		assertEquals(game.getText(462), game.saveWriter.statusMessage());
		phone.press(BACK);
		phone.type("45678");
		phone.press(FIRE);
		assertEquals(32, answer(31));
		assertTrue(game.saveWriter.isOk());
	}

	@Test
	public void uploadStored() throws Exception {
		register("567", "56789");
		phone.press(FIRE);
		phone.type("56789");
		phone.press(FIRE);
		assertEquals(32, answer(31));
		phone.press(FIRE);
		assertEquals(33, BrainGameCanvas.currentState);
		phone.press(FIRE);
		assertEquals(35, answer(34));
		assertTrue(game.saveWriter.isOk());
		// The name 567 became JMP; the upload is stored as that account's second field.
		assertTrue(RankServer.accounts.get("JMP")[1].startsWith("average="));
		phone.press(FIRE);
		assertEquals(9, BrainGameCanvas.currentState);
	}

	@Test
	public void standInStopped() throws Exception {
		// a stopped process: the connection is taken but never answered; the game gives up after 15 s
		ServerSocket stopped = new ServerSocket(0);
		toForm("http://localhost:" + stopped.getLocalPort() + "/rank");
		fill("678", "67892", "67892");
		assertEquals(29, answer(28));
		assertEquals(game.getText(466), game.saveWriter.statusMessage());
		// Closed only after the answer, so the port stays bound and the connection keeps hanging.
		stopped.close();
	}

	@Test
	public void noServer() throws Exception {
		// Nothing listens on the port from freePort, so the connection is refused, and text 467 is
		// shown instead of 466.
		toForm("http://localhost:" + freePort() + "/rank");
		fill("678", "67892", "67892");
		assertEquals(29, answer(28));
		assertEquals(game.getText(467), game.saveWriter.statusMessage());
	}

	@Test
	public void parseStatus() {
		ReportSender sender = new ReportSender(new Phone().start());
		// An answer is a three-digit status, then a four-digit body length, then the body;
		// 0030004data gives length 4 for data, while 0035000data claims 5000 and gives 113.
		assertEquals(3, status(sender, "0030000"));
		assertEquals(105, status(sender, "1050000"));
		assertEquals(3, status(sender, "0030004data"));
		// short
		assertEquals(103, status(sender, "003000"));
		// out of range: the code, then the length
		assertEquals(103, status(sender, "2010000"));
		assertEquals(103, status(sender, "-020000"));
		assertEquals(113, status(sender, "0035000data"));
	}

	static int status(ReportSender sender, String answer) {
		// The one sender is reset before each answer is parsed.
		sender.reset();
		sender.parseStatus(answer.getBytes());
		return sender.status;
	}
}
