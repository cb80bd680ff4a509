/*
 * Runs every test twice, once for each MIDlet class from midlets(), each time starting the MIDlet
 * in MicroEmulator's Headless host with file record stores under target/home. launch must come
 * first: it ends the MIDlet the previous test left in the static m, can wipe the stores, and puts
 * the new MIDlet in m, which every helper reads. Commands and key presses go through onHost, which
 * runs them on the display's event thread and waits for the screen changes they queue. The checks
 * then read the MIDlet's private fields by reflection: the board, move log, level and record
 * store.
 */
package com.ixbenix;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ixbenix.records.GameRecordStore;

/** Drives each MIDlet as MicroEmulator's host does: its screens' own commands and the canvas's keys. */
@RunWith(Parameterized.class)
public class BoxTest {
	static final File HOME = new File("target/home").getAbsoluteFile();
	static final String ANSWER = "14411367224531824523323311888"; // level 1's stored answer
	static final String SOLVE_10 = "4144523318581442771774661466744277741136"; // solves level 10, the last
	static {
		System.setProperty("user.home", HOME.getPath()); // the file record stores go here
	}

	/**
	 * The MIDlet class name becomes each run's name, so a failure shows which of the two MIDlets
	 * broke.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> midlets() {
		return Arrays.asList(new Object[][] { { "com.ixbenix.records.Box" }, { "com.ixbenix.yyh.Box" } });
	}

	private final String midletClass;
	private static MIDlet m; // the running MIDlet, ended by the next launch

	public BoxTest(String midletClass) {
		this.midletClass = midletClass;
	}

	/**
	 * True for the yyh MIDlet; tests use it for the cases where the two differ: the menu title,
	 * the extra Exit Game command, and Load ending on the win screen.
	 */
	private boolean acme() {
		return midletClass.endsWith("yyh.Box");
	}

	private void launch(boolean fresh) throws Exception {
		launch(fresh, "org/microemu/device/default/device.xml"); // its canvas is 176x176
	}

	/** Starts the MIDlet in Headless on the device; fresh deletes the record stores first. */
	private void launch(boolean fresh, String device) throws Exception {
		// A null context means the MIDlet already ended itself, for example through Exit Game, so
		// destroyApp is only sent to one still running.
		if (m != null && MIDletBridge.getMIDletContext(m) != null) {
			MIDletBridge.getMIDletAccess(m).destroyApp(true); // the host ends the last one
		}
		if (fresh) delete(HOME);
		// The system class loader loads the MIDlet with the test's own classes, so the casts to
		// GameRecordStore and Command work on the objects read from it.
		String[] args = { "--rms", "file", "--appclassloader", "system", "--device", device, midletClass };
		Thread host = new Thread(() -> Headless.main(args)); // returns once startApp has
		host.start();
		// The join waits at most 10 seconds; a host that hangs is caught by the class-name check
		// below rather than blocking the run.
		host.join(10000);
		m = MIDletBridge.getCurrentMIDlet();
		assertEquals(midletClass, m.getClass().getName());
		// The empty action waits until the screen changes queued by startApp have run, so the
		// first screen() call sees the menu.
		onHost(() -> {});
	}

	/**
	 * listFiles gives null for a plain file or a missing path, which ends the recursion; children
	 * go first because a directory can only be deleted once it is empty.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}

	private Displayable screen() {
		return Display.getDisplay(m).getCurrent();
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action on the host's event thread and waits for the screen changes it queued. */
	private void onHost(Action action) throws Exception {
		Display display = Display.getDisplay(m);
		CountDownLatch done = new CountDownLatch(1);
		// The array lets the lambda hand an exception back to the test thread.
		Exception[] failure = new Exception[1];
		display.callSerially(() -> {
			try {
				action.run();
			} catch (Exception e) {
				failure[0] = e;
			}
			if (MIDletBridge.getMIDletContext(m) == null) done.countDown(); // the MIDlet ended
			else display.callSerially(done::countDown);
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The action's exception is rethrown on the test thread so JUnit reports it rather than
		// the event thread swallowing it.
		if (failure[0] != null) throw failure[0];
	}

	private Vector<?> commands() throws Exception {
		// getCommands is not public API, so it is reached by reflection; it gives the commands
		// added to the current screen.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector<?>) commands.invoke(screen());
	}

	private void cmd(String label) throws Exception {
		// The screen is taken before the command runs, because commandAction is passed the screen
		// the command was on even if the action switches to another.
		Displayable screen = screen();
		for (Object c : commands()) {
			if (((Command) c).getLabel().equals(label)) {
				// The MIDlet itself has to be the CommandListener; commands are dispatched
				// straight to it, as the host would on a press.
				onHost(() -> ((CommandListener) m).commandAction((Command) c, screen));
				return;
			}
		}
		fail("no command " + label + " on " + screen.getTitle());
	}

	private void goToLevel(String text) throws Exception {
		((TextField) ((Form) screen()).get(0)).setString(text);
		cmd("OK");
	}

	/** Presses the arrow keys for move digits: 1 left, 2 right, 3 up, 4 down, 5-8 the same. */
	private void keys(String moves) throws Exception {
		Canvas canvas = (Canvas) screen();
		// getMethod finds only public methods, and Canvas declares keyPressed protected, so this
		// needs the MIDlet's canvas to override it as public.
		Method press = canvas.getClass().getMethod("keyPressed", int.class);
		press.setAccessible(true);
		for (char d : moves.toCharArray()) {
			// Digits wrap every four: '6' gives (54 − 49) % 4 = 1, RIGHT, the same key as '2'.
			int action = new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN }[(d - '1') % 4];
			// getKeyCode turns the game action into the device's key code, so the canvas gets the
			// same code a real arrow press would send.
			onHost(() -> press.invoke(canvas, canvas.getKeyCode(action)));
		}
	}

	/** The MIDlet's private field of one of the names, or of the given type. */
	private Object get(Object nameOrType, String... names) throws Exception {
		for (Field f : m.getClass().getDeclaredFields()) {
			// Only the MIDlet class's own fields are searched, and the first one matching by type,
			// by name or by an extra name wins; the extra names cover a field that the two MIDlets
			// name differently.
			if (f.getType() == nameOrType || f.getName().equals(nameOrType) || Arrays.asList(names).contains(f.getName())) {
				f.setAccessible(true);
				return f.get(m);
			}
		}
		throw new NoSuchFieldException(nameOrType.toString());
	}

	private int[][] board() throws Exception {
		// The MIDlet's first int[][] field is taken as the board.
		return (int[][]) get(int[][].class);
	}

	private String log() throws Exception {
		return (String) get("moveLog", "moveHistory");
	}

	private int level() throws Exception {
		return (Integer) get("levelNumber");
	}

	private boolean solved() throws Exception {
		return (Boolean) get("solved");
	}

	private GameRecordStore store() throws Exception {
		return (GameRecordStore) get(GameRecordStore.class);
	}

	/**
	 * Takes triples of row, column and expected value: assertCells(3, 2, 1) checks board()[3][2]
	 * == 1.
	 */
	private void assertCells(int... rowColValue) throws Exception {
		for (int i = 0; i < rowColValue.length; i += 3)
			assertEquals("cell " + rowColValue[i] + "," + rowColValue[i + 1], rowColValue[i + 2],
					board()[rowColValue[i]][rowColValue[i + 1]]);
	}

	@Test
	public void launchShowsTheMenu() throws Exception {
		launch(true);
		Form menu = (Form) screen();
		assertEquals(acme() ? "Acme Games" : "Crate Works", menu.getTitle());
		assertNotNull(((ImageItem) menu.get(0)).getImage());
		Set<String> labels = new HashSet<>(Arrays.asList("Start", "Go to level...", "How to play"));
		if (acme()) labels.add("Exit Game");
		// Each label has to be removed from the set, so an unexpected or repeated command fails;
		// the empty check then proves none is missing.
		for (Object c : commands()) assertTrue(labels.remove(((Command) c).getLabel()));
		assertTrue(labels.isEmpty());
		assertEquals(1, level());
		cmd("Go to level...");
		goToLevel("3");
		onHost(() -> { // a pause mid-level, then the host resumes the MIDlet
			MIDletBridge.getMIDletAccess(m).pauseApp();
			MIDletBridge.getMIDletAccess(m).startApp();
		});
		assertTrue(screen() instanceof Canvas);
		assertEquals(3, level());
	}

	@Test
	public void startLaysOutLevelOneAndRestartResetsIt() throws Exception {
		launch(true);
		cmd("Start");
		assertEquals(4, board().length);
		assertEquals(5, board()[0].length);
		// In later tests LEFT moves the 1 at [3][2] to [2][2], so the first index runs across the
		// screen.
		assertCells(3, 2, 1, 1, 2, 3, 1, 4, 4, 0, 2, 2);
		assertEquals(18, get("cellSize"));
		// On the 176x176 canvas both offsets centre the board: (176 − 4 × 18) / 2 = 52 across and
		// (176 − 5 × 18) / 2 = 43 down.
		assertEquals(52, get("offsetX", "boardOffsetX"));
		assertEquals(43, get("offsetY", "boardOffsetY"));
		assertEquals(18, ((Image) get("manImage")).getWidth());
		keys("1");
		cmd("Restart level");
		assertCells(3, 2, 1, 2, 2, 0);
		assertEquals("", log());
	}

	@Test
	public void movesStepPushAndStopAtWallsAndEdges() throws Exception {
		launch(true);
		cmd("Start");
		keys("1");
		assertCells(3, 2, 0, 2, 2, 1);
		keys("3"); // a wall
		assertCells(2, 2, 1, 2, 1, 2);
		keys("4411"); // onto a goal
		assertCells(0, 4, 6);
		keys("1"); // the board's edge
		assertCells(0, 4, 6);
		keys("3");
		assertCells(0, 4, 4, 0, 3, 1);
		keys("6");
		assertCells(0, 3, 0, 1, 3, 1, 2, 3, 3);
		// Nine presses, seven logged: the blocked 3 at the wall and the blocked 1 at the edge add
		// nothing.
		assertEquals("1441136", log());
	}

	@Test
	public void boxesStopAtWallsAndOtherBoxes() throws Exception {
		launch(true);
		cmd("Start");
		keys("11");
		assertCells(2, 2, 1, 1, 2, 3, 0, 2, 2);
		cmd("Restart level");
		keys("331144");
		assertCells(1, 1, 1, 1, 2, 3, 1, 3, 3);
		// Six presses give five logged moves; the last 4 is blocked because the box would hit
		// another box.
		assertEquals("33114", log());
	}

	@Test
	public void solvingShowsTheWinScreenAndAnyKeyGoesOn() throws Exception {
		launch(true);
		cmd("Start");
		keys(ANSWER.substring(0, ANSWER.length() - 1));
		assertFalse(solved());
		keys("8");
		assertTrue(solved());
		keys("3");
		assertFalse(solved());
		assertEquals(2, level());
		assertEquals(5, board().length);
		assertCells(0, 2, 1);
		// The label has a trailing space, and cmd matches labels exactly.
		cmd("End Level ");
		cmd("Go to level...");
		goToLevel("10");
		keys(SOLVE_10);
		assertTrue(solved());
		keys("3"); // after the last level comes level 1
		assertEquals(1, level());
		assertCells(3, 2, 1);
	}

	@Test
	public void undoPullsThePushedBoxBack() throws Exception {
		launch(true);
		cmd("Start");
		keys("1441136");
		cmd("Undo");
		assertCells(0, 3, 1, 1, 3, 3, 2, 3, 0);
		assertEquals("144113", log());
	}

	@Test
	public void aBoxPushedOffAGoalLeavesItAndUndoRestoresIt() throws Exception {
		launch(true);
		cmd("Start");
		keys("144113672245318");
		assertCells(1, 4, 5);
		keys("146");
		assertCells(0, 4, 4, 1, 4, 6, 2, 4, 3);
		cmd("Undo");
		assertCells(0, 4, 6, 1, 4, 5, 2, 4, 0);
	}

	@Test
	public void saveWritesTheMoveLogButNotAnEmptyOne() throws Exception {
		launch(true);
		cmd("Start");
		store().setGameExtra(1, "3");
		cmd("Save");
		// The log is still empty, so Save leaves the extra that was planted beforehand.
		assertEquals("3", store().getGameExtra(1));
		keys("14");
		cmd("Save");
		assertEquals("14", store().getGameExtra(1));
	}

	@Test
	public void loadResetsAndReplaysTheSavedMoves() throws Exception {
		launch(true);
		cmd("Start");
		keys("14");
		cmd("Save");
		keys("2");
		cmd("Load");
		// The extra move 2 is gone and the board is back in its state after 14.
		assertCells(3, 2, 0, 2, 3, 1, 3, 3, 0);
		assertEquals("14", log());
		if (acme()) { // its Load sets off the win check: a saved solution ends on the win screen
			store().setGameExtra(1, ANSWER);
			cmd("Load");
			assertTrue(solved());
		}
	}

	@Test
	public void loadAnswerReplaysAndResets() throws Exception {
		launch(true);
		cmd("Start");
		keys("14");
		cmd("Load Answer");
		assertCells(3, 2, 1, 2, 3, 0, 1, 4, 4);
		assertEquals("", log());
		assertFalse(solved());
	}

	@Test
	public void endLevelStoresTheLevelAndShowsTheMenu() throws Exception {
		launch(true);
		cmd("Go to level...");
		goToLevel("3");
		cmd("End Level ");
		assertEquals("3", store().getCurrentGame());
		assertEquals(acme() ? "Acme Games" : "Crate Works", screen().getTitle());
	}

	@Test
	public void goToLevelTakesOnlyLevelsInRange() throws Exception {
		launch(true);
		cmd("Go to level...");
		goToLevel("99");
		goToLevel("0");
		goToLevel("");
		assertEquals("--LEVEL--", screen().getTitle());
		assertEquals(1, level());
		// Each rejected entry leaves the level form showing and the level at 1; Cancel then
		// returns to the menu form.
		cmd("Cancel");
		assertTrue(screen() instanceof Form);
		cmd("Go to level...");
		goToLevel("10");
		assertEquals(10, level());
		assertTrue(screen() instanceof Canvas);
	}

	@Test
	public void howToPlayShowsTheHelp() throws Exception {
		launch(true);
		cmd("How to play");
		assertTrue(((StringItem) ((Form) screen()).get(0)).getText().startsWith("You can move the pusher"));
		cmd("OK");
		assertEquals(acme() ? "Acme Games" : "Crate Works", screen().getTitle());
	}

	@Test
	public void exitStoresTheLevelAndTheNextLaunchResumesThere() throws Exception {
		launch(true);
		cmd("Go to level...");
		goToLevel("4");
		if (acme()) { // Exit Game on the menu ends the MIDlet; the host ends the other one on the board
			cmd("End Level ");
			cmd("Exit Game");
			assertNotSame(m, MIDletBridge.getCurrentMIDlet());
			// With m cleared, launch skips destroyApp for the MIDlet that already exited.
			m = null;
		}
		launch(false);
		assertEquals(4, level());
	}

	@Test
	public void theFirstRunFillsTheStore() throws Exception {
		launch(true);
		GameRecordStore store = store();
		assertEquals("1", store.getCurrentGame());
		assertEquals("10", store.getGameCount());
		assertEquals("4.00204003340200000102", store.getGameName(1));
		assertEquals(ANSWER, store.getGameData(1));
		for (int level = 1; level <= 10; level++) {
			// Only levels 1 to 4 come with stored data; 5 to 10 have empty records.
			assertEquals(level > 4, store.getGameData(level).isEmpty());
			assertEquals("", store.getGameExtra(level));
		}
		// An out-of-range level gives back a message string rather than throwing.
		assertEquals("no game of 11, the max game is 10", store.getGameData(11));
		Method description = GameRecordStore.class.getDeclaredMethod("getGameDescription", int.class);
		description.setAccessible(true);
		assertEquals("", description.invoke(store, 5)); // its record is empty
	}

	@Test
	public void aLandscapeScreenTurnsNonSquareLevelsOnly() throws Exception {
		launch(true, "landscape/device.xml");
		cmd("Start");
		assertEquals(5, board().length);
		assertCells(2, 3, 1);
		keys("1"); // moves are saved in the level's own frame
		cmd("Save");
		// The LEFT press is stored as 3 because the level is saved in its own frame, not the
		// turned one shown on screen.
		assertEquals("3", store().getGameExtra(1));
		cmd("Load");
		assertCells(1, 3, 1);
		cmd("End Level ");
		cmd("Go to level...");
		goToLevel("2");
		keys("4");
		cmd("Save");
		cmd("Load");
		assertCells(0, 2, 0, 0, 3, 1);
	}
}
