/*
 * Runs a box-pushing puzzle as a MIDP MIDlet. The MIDlet builds a menu, a level form, a help form
 * and a canvas, and sends every command from them through commandAction. loadLevel reads a level
 * from GameRecordStore into the shared static grid, rotating it on landscape screens, and sizes
 * the cells to fit. Pusher then edits grid in place for each step and records each step as a digit
 * in moveHistory, while Board paints grid and turns key presses into Pusher moves. The busy,
 * loadingSavedMoves and solved flags decide which input is accepted and when checkSolved runs, and
 * loadLevel must run before any move because it creates the Pusher.
 */
package com.ixbenix.yyh;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.ixbenix.records.GameRecordStore;

public class Box extends MIDlet implements CommandListener {
	private String levelData = "";
	private int ballColor = 0x73BA9C;
	private GameRecordStore store = new GameRecordStore();
	/**
	 * True while replayMoves runs; commandAction and keyPressed return at once while it is set.
	 */
	private boolean busy = false;
	/**
	 * Set by the Load command so that moves replayed from a saved game still run checkSolved;
	 * cleared at the end of replayMoves.
	 */
	private boolean loadingSavedMoves = false;
	/**
	 * Set by checkSolved when no empty target remains; while true, paint shows the win image, most
	 * commands are ignored and the next key press advances the level.
	 */
	private boolean solved = false;
	private Form levelForm;
	private Form menuForm;
	private Form helpForm;
	private StringItem helpText;
	private TextField levelField;
	private Command goToLevelCommand = new Command("Go to level...",
			Command.SCREEN, 1);
	private Command levelOkCommand = new Command("OK", Command.OK, 1);
	private Command cancelCommand = new Command("Cancel", Command.OK, 1);
	private Command startCommand = new Command("Start", Command.OK, 1);

	private Command exitCommand = new Command("Exit Game", Command.SCREEN, 0);
	private Command howToPlayCommand = new Command("How to play",
			Command.SCREEN, 1);

	private Command helpOkCommand = new Command("OK", Command.SCREEN, 1);
	private Command restartCommand = new Command("Restart level", Command.SCREEN,
			1);
	private Command undoCommand = new Command("Undo", Command.SCREEN, 1);
	private Command saveCommand = new Command("Save", Command.SCREEN, 1);
	private Command loadCommand = new Command("Load", Command.SCREEN, 1);
	private Command loadAnswerCommand = new Command("Load Answer",
			Command.SCREEN, 1);
	private Command endLevelCommand = new Command("End Level ", Command.SCREEN,
			1);
	/**
	 * True when loadLevel rotated the level to fit a landscape screen; Save and replayMoves use it
	 * to map moves between the stored and the shown orientation.
	 */
	private boolean transposed = false;
	/**
	 * 1 asks paint to clear the whole screen first; paint then raises it to 2, and to 3 at the
	 * first pusher cell, so the full clear happens once per level load.
	 */
	private int paintStage = 1;
	private boolean pending = false;

	/**
	 * The current level.
	 */
	private int levelNumber = 1;

	/**
	 * One digit per step: 1 to 4 are plain steps left, right, up and down, and 5 to 8 the same
	 * directions with a push, so a push code is its step code plus 4.
	 */
	private String moveHistory = "";
	private int maxCellSize;
	/**
	 * Side of one cell in pixels, at most 18; it also picks which pusher image size is loaded.
	 */
	private int cellSize;
	private int spare;
	private int rowCount = 0;
	private int columnCount = 0;
	/**
	 * Cell codes: 0 floor, 1 pusher, 2 wall, 3 box, 4 empty target, 5 box on target, 6 pusher on
	 * target. paint uses the first index for x and the second for y.
	 */
	private static int[][] grid = null;
	/**
	 * Margins that center the board; each is set to 0 when below 3 pixels.
	 */
	private int boardOffsetX = 0;
	private int boardOffsetY = 0;
	private int screenWidth;
	private int screenHeight;
	private Image manImage = null;
	private Image boxImage = null;
	private Image boxOnTargetImage = null;
	private Image spareImage = null;
	private Image wallImage = null;

	private Board board;
	private Display display;
	private Pusher pusher;
	/**
	 * Level count from the store, kept as text and parsed wherever it is compared.
	 */
	private String maxLevel = null;

	/**
	 * Handles the commands of all four screens; each check is independent, and everything is
	 * ignored while a replay runs.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (busy) {
			return;
		}
		if (command == saveCommand && moveHistory != null
				&& !moveHistory.trim().equals("")) {
			String moves = "";

			// Moves are saved in the level's stored orientation: on a rotated board left and up
			// swap, as do right and down, so 1↔3, 2↔4, 5↔7 and 6↔8. For example, a shown history
			// of 15 is saved as 37, and replayMoves maps it back.
			if (transposed) {

				for (int i = 0; i < moveHistory.length(); i++) {
					String move = moveHistory.substring(i, i + 1);
					if (move.equals("1")) {
						moves = moves.concat("3");
					}
					if (move.equals("5")) {
						moves = moves.concat("7");
					}
					if (move.equals("2")) {
						moves = moves.concat("4");
					}
					if (move.equals("6")) {
						moves = moves.concat("8");
					}
					if (move.equals("3")) {
						moves = moves.concat("1");
					}
					if (move.equals("4")) {
						moves = moves.concat("2");
					}
					if (move.equals("7")) {
						moves = moves.concat("5");
					}
					if (move.equals("8")) {
						moves = moves.concat("6");
					}
				}
			} else {
				moves = moveHistory;
			}

			if (store.setGameExtra(levelNumber, moves) == 0) {
			}
		}

		if (command == exitCommand) {
			destroyApp(true);
		}

		// Plays the stored answer visibly from a fresh level, then reloads the level so the board
		// ends at its start. loadingSavedMoves stays false, so no solved check fires during this
		// replay.
		if (command == loadAnswerCommand) {
			if (solved == false) {
				loadLevel();
				String moves = store.getGameData(levelNumber);

				if (moves.trim().equals("")) {
					// Nothing stored for this level.
				} else {
					replayMoves(moves);
				}

				loadLevel();
			}
		}

		// Restarts the level and replays the saved moves as recorded steps, so they land in
		// moveHistory again and can be undone or saved; a replay that covers every target solves
		// the level.
		if (command == loadCommand) {
			if (solved == false) {
				loadLevel();
				String moves = store.getGameExtra(levelNumber);
				if (moves.trim().equals("")) {
					// Nothing stored for this level.
				} else {
					loadingSavedMoves = true;
					replayMoves(moves);
				}
			}
		}

		// Reverses the last step with a silent move in the opposite direction. Silent skips
		// canMove and records nothing, and pull is true for push codes 5 to 8 so the box is
		// dragged back; a last digit 5 (push left) becomes moveRight(true, true).
		if (command == undoCommand && moveHistory.length() > 0 && solved == false) {
			String move = moveHistory.substring(moveHistory.length() - 1);
			moveHistory = moveHistory
					.substring(0, (moveHistory.length() - 1));

			if (move.equals("1")) {
				pusher.moveRight(true, false);
			}
			if (move.equals("5")) {
				pusher.moveRight(true, true);
			}
			if (move.equals("2")) {
				pusher.moveLeft(true, false);
			}
			if (move.equals("6")) {
				pusher.moveLeft(true, true);
			}
			if (move.equals("3")) {
				pusher.moveDown(true, false);
			}
			if (move.equals("7")) {
				pusher.moveDown(true, true);
			}
			if (move.equals("4")) {
				pusher.moveUp(true, false);
			}
			if (move.equals("8")) {
				pusher.moveUp(true, true);
			}
		}

		if (command == goToLevelCommand) {
			display.setCurrent(levelForm);
		}
		// Both return to the menu, except while the win image is showing.
		if (command == cancelCommand || command == helpOkCommand) {
			if (solved == false) {
				display.setCurrent(menuForm);
			}
		}
		// Stores the level number that startApp reads back; paintStage 1 makes the next board
		// paint clear the whole screen.
		if (command == endLevelCommand && solved == false) {
			paintStage = 1;
			store.setCurrentGame(String.valueOf(levelNumber));
			display.setCurrent(menuForm);
		}
		if (command == howToPlayCommand) {
			display.setCurrent(helpForm);
		}
		// Start and Restart both reload the current level from the store, which discards all
		// moves.
		if (command == startCommand || command == restartCommand)
			if (solved == false) {
				loadLevel();
			}

		if (command == levelOkCommand) {

			// Both checks guard the parse. The field is NUMERIC, but an empty entry would still
			// make parseInt throw. An entry that is no number, such as a lone minus sign, counts
			// as 0.
			if (levelField.getString() == null
					|| levelField.getString().trim().equals(""))
				return;

			int parsed;
			try {
				parsed = Integer.parseInt(levelField.getString());
			} catch (NumberFormatException e) {
				parsed = 0;
			}

			// With 60 levels: 0, 61 or text that is no number only beep, while 12 loads level 12.
			if ((parsed <= 0) || (parsed > Integer.parseInt(maxLevel))) {
				AlertType.ERROR.playSound(display);
			}
			else {
				levelField.setString("");
				levelNumber = parsed;
				loadLevel();
			}
		}
	}

	/**
	 * Resets the move state, parses the level text into grid, finds the pusher, sizes and centers
	 * the board, loads the pusher image for that size and shows the board. Every move and paint
	 * depends on the values set here.
	 */
	private void loadLevel() {
		transposed = false;
		busy = false;
		paintStage = 1;
		moveHistory = "";
		levelData = store.getGameName(levelNumber);
		// Level text is a row count, a '.', then one digit per cell; text without a '.' makes
		// substring throw.
		int separator = levelData.indexOf(".");
		String rowText = levelData.substring(0, separator);
		String cellText = levelData.substring(separator + 1);

		rowCount = Integer.parseInt(rowText);
		// Example: a text of 5, '.' and 20 digits gives rowCount 5 and columnCount 4; any
		// remainder of the division is dropped.
		columnCount = cellText.length() / rowCount;

		// On a landscape screen a level that is not square is rotated: the counts swap here and
		// the second fill loop below reads the text transposed.
		if ((screenWidth > screenHeight) && (rowCount != columnCount)) {
			int tmp = columnCount;
			columnCount = rowCount;
			rowCount = tmp;
		}

		grid = null;
		grid = new int[rowCount][columnCount]; // rowCount * columnCount

		// Direct fill: cell (row, column) is character row * columnCount + column. The last 1 or 6
		// found becomes the Pusher's position.
		if ((screenWidth <= screenHeight)
				|| ((screenWidth > screenHeight) && (rowCount == columnCount))) {
			for (int row = 0; row < rowCount; row++) {
				for (int column = 0; column < columnCount; column++) {
					grid[row][column] = Integer.parseInt(cellText.substring(
							row * columnCount + column, row * columnCount
									+ column + 1));
					// 1 = pusher, 6 = pusher on the target position.
					if (grid[row][column] == 1 || grid[row][column] == 6)
						pusher = new Pusher(row, column);
				}
			}
		}

		if ((screenWidth > screenHeight) && (rowCount != columnCount)) {
			transposed = true;
			// Rotate and Load board
			for (int column = 0; column < columnCount; column++) {
				for (int row = 0; row < rowCount; row++) {
					// Transposed fill: with the 5 by 4 example swapped to rowCount 4 and
					// columnCount 5, grid[r][c] reads character c * 4 + r, the stored cell (c, r).
					grid[row][column] = Integer.parseInt(cellText.substring(column * rowCount + row, column
						* rowCount + row + 1));
					if (grid[row][column] == 1 || grid[row][column] == 6)
						pusher = new Pusher(row, column);
				}
			}
		}

		// Adjust rectangle and round cell size
		maxCellSize = Math.min(screenWidth / rowCount, screenHeight / columnCount);

		if (maxCellSize > 18) {
			cellSize = 18;
		} else {
			cellSize = maxCellSize;
		}

		// Example on a 176 by 208 canvas with 10 by 12 cells: maxCellSize is min(17, 17) = 17,
		// offsets are (176 - 170) / 2 = 3 and (208 - 204) / 2 = 2, and the 2 is zeroed below.
		boardOffsetX = (screenWidth - (rowCount * cellSize)) / 2;
		boardOffsetY = (screenHeight - (columnCount * cellSize)) / 2;

		//Adjust rectangle and round offset
		if (boardOffsetX < 3) {
			boardOffsetX = 0;
		}
		if (boardOffsetY < 3) {
			boardOffsetY = 0;
		}

		// Rounds cellSize down to a multiple of 3 within 3 to 18 to pick an image size; 17 gives
		// 15 and 2 gives 3.
		String sizeText = Integer.toString(Math.min(
				Math.max(((cellSize / 3) * 3), 3), 18));

		try {
			//Size: 3,6,9,12,15,18
			manImage = Image.createImage("/pic/man" + sizeText + ".png");
		} catch (IOException e) {
			showError(e.toString());
			e.printStackTrace();
		}

		// Forcing a synchronous paint makes the paintStage 1 full clear happen before any move.
		display.setCurrent(board);
		board.repaint();
		board.serviceRepaints();
	}

	/**
	 * Builds every screen and attaches its commands with this MIDlet as listener. The fixed images
	 * are loaded once here, and a failed load shows an error alert instead of stopping the MIDlet.
	 */
	public Box() {
		display = Display.getDisplay(this);
		helpForm = new Form("--HELP-- ");

		helpText = new StringItem(
				"   ",
				"You can move the pusher  to push  the boxes to the destinations . Boxes can only be pushed but not pulled.When all the boxes are pushed on destinations , the level is completed .");
		helpForm.append(helpText);
		helpForm.addCommand(helpOkCommand);
		helpForm.setCommandListener(this);

		menuForm = new Form("Acme Games");
		try {
			ImageItem item = new ImageItem("",
					Image.createImage("/pic/splash.png"), Item.LAYOUT_LEFT,
					"AtomSOKO"); // Splash Image
			menuForm.append(item);
		} catch (Exception e) {
			showError(e.toString());
		}
		menuForm.addCommand(startCommand);
		menuForm.addCommand(goToLevelCommand);
		menuForm.addCommand(howToPlayCommand);
		menuForm.addCommand(exitCommand);

		menuForm.setCommandListener(this);
		// Load Menu Level levelForm
		maxLevel = store.getGameCount();

		// Numeric entry of at most 4 characters; the label shows the level range taken from the
		// store.
		levelField = new TextField("Go to level (1 - " + maxLevel + ")" + "\uff1a",
				"", 4, TextField.NUMERIC);
		levelForm = new Form("--LEVEL--");
		levelForm.append(levelField);
		levelForm.addCommand(levelOkCommand);
		levelForm.addCommand(cancelCommand);
		levelForm.setCommandListener(this);
		board = new Board(this);
		board.addCommand(undoCommand);
		board.addCommand(restartCommand);
		board.addCommand(endLevelCommand);
		board.addCommand(saveCommand);
		board.addCommand(loadCommand);
		board.addCommand(loadAnswerCommand);
		board.setCommandListener(this);
		// loadLevel relies on these to choose the orientation and the cell size.
		screenWidth = board.getWidth();
		screenHeight = board.getHeight();

		try {
			boxImage = Image.createImage("/pic/box0.png");
			boxOnTargetImage = Image.createImage("/pic/box1.png");
			wallImage = Image.createImage("/pic/wall.png");

		} catch (IOException e) {
			showError(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Saves the current level number so startApp can restore it, then closes the store before
	 * notifying the platform.
	 */
	public void destroyApp(boolean unconditional) {
		store.setCurrentGame(String.valueOf(levelNumber));
		store.closeStore();
		display.setCurrent(null);
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	/**
	 * On a first start it shows the menu and restores the last stored level number.
	 */
	public void startApp() {
		// Resumed after a pause mid-level: the board and the level number stay as they were.
		if (display.getCurrent() == board) {
			return;
		}
		display.setCurrent(menuForm);
		levelNumber = Integer.parseInt(store.getCurrentGame());
	}

	/**
	 * Called after a box lands on an empty target. It clears the flag, and the level counts as
	 * solved only when no cell of code 4 remains; it then repaints at once so the win image shows.
	 */
	private void checkSolved() {
		pusher.pushedOntoTarget = false;
		// No more targets.
		for (int row = 0; row < rowCount; row++) {
			for (int column = 0; column < columnCount; column++) {
				if (grid[row][column] == 4) {
					return;
				}
			}
		}

		solved = true;
		// Show the solved sign until there is an input
		board.repaint();
		board.serviceRepaints();
	}

	/**
	 * Holds the pusher's grid position and makes single steps on the shared grid. Each move takes
	 * silent, which skips canMove and recording for undo, and pull, which with silent drags the
	 * box behind the pusher along.
	 */
	private class Pusher {

		/**
		 * Set when a push moves a plain box onto an empty target; cleared only by checkSolved or
		 * by the new Pusher that loadLevel creates.
		 */
		boolean pushedOntoTarget = false;
		private int row;
		private int column;

		public Pusher(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * Checks whether the pusher may enter (r, c) going in direction d (1 left, 2 right, 3 up,
		 * 4 down). Floor and empty targets are open; a box is open only if the next cell in that
		 * direction exists and is 0 or 4; walls and everything else block.
		 */
		private boolean canMove(int r, int c, int d) {
			if (d == 1 && r < 0)
				return false;
			if (d == 2 && r > rowCount - 1)
				return false;
			if (d == 3 && c < 0)
				return false;
			if (d == 4 && c > columnCount - 1)
				return false;
			if (grid[r][c] == 0 || grid[r][c] == 4) {
				return true;
			}
			// Example: moving left into a box at row 2 needs row 1 to be 0 or 4, and a box at row
			// 0 can't be pushed left.
			if (grid[r][c] == 3 || grid[r][c] == 5) {
				// Left
				if (d == 1 && (r - 1) >= 0
						&& (grid[r - 1][c] == 0 || grid[r - 1][c] == 4))
					return true;
				// Right
				if (d == 2 && (r + 1) < rowCount
						&& (grid[r + 1][c] == 0 || grid[r + 1][c] == 4))
					return true;
				// Up
				if (d == 3 && (c - 1) >= 0
						&& (grid[r][c - 1] == 0 || grid[r][c - 1] == 4))
					return true;
				// Down
				if (d == 4 && (c + 1) < columnCount
						&& (grid[r][c + 1] == 0 || grid[r][c + 1] == 4))
					return true;
			}
			return false;
		}

		/**
		 * Moves one cell toward a lower first index, drawn further left. The old cell goes back to
		 * target or floor, a box ahead goes one cell further, the new cell becomes 1 or 6, and
		 * five cells around the new position are repainted.
		 */
		public void moveLeft(boolean silent, boolean pull) {
			if (silent || canMove(row - 1, column, 1)) {
				// Set cleared or set the original
				if (grid[row][column] == 6) {
					grid[row][column] = 4;
				} else {
					grid[row][column] = 0;
				}
				// Pushing a box onto a target sets pushedOntoTarget. Pushing a box that was already on
				// a target leaves a 4 behind and does not trigger the solved check.
				if (grid[row - 1][column] == 3) {
					if (!silent)

						moveHistory = moveHistory.concat("5");

					if (grid[row - 2][column] == 4) {
						grid[row - 2][column] = 5;
						pushedOntoTarget = true;
					} else {
						grid[row - 2][column] = 3;
					}
				} else if (grid[row - 1][column] == 5) {
					if (!silent) {
						moveHistory = moveHistory.concat("5");
					}
					if (grid[row - 2][column] == 4) {
						grid[row - 2][column] = 5;
					} else {
						grid[row - 2][column] = 3;
					}
					// The box left a target, so its old cell becomes an empty target again.
					grid[row - 1][column] = 4;
				} else {
					if (!silent) {
						moveHistory = moveHistory.concat("1");
					}
				}
				row--;
				if (grid[row][column] == 4) {
					grid[row][column] = 6;
				} else {
					grid[row][column] = 1;
				}

				// Undo of a right push: the box beside the old position is dragged into it. Pusher
				// going back from row 4 to 3 moves the box at row 5 to row 4.
				if (silent && pull == true) {
					if (grid[row + 2][column] == 3) {
						grid[row + 2][column] = 0;

						if (grid[row + 1][column] == 4) {
							grid[row + 1][column] = 5;
						} else {
							grid[row + 1][column] = 3;
						}
					}
					if (grid[row + 2][column] == 5) {
						grid[row + 2][column] = 4;

						if (grid[row + 1][column] == 4) {
							grid[row + 1][column] = 5;
						} else {
							grid[row + 1][column] = 3;
						}
					}
				}
				// Covers rows row - 2 to row + 2: the old position, the pushed box and a pulled
				// box.
				board.repaintCell(row - 2, column, 5, 1);
				board.serviceRepaints();
			} else {
				return;
			}
			if (pushedOntoTarget) {
				// During a plain replay (busy true, loadingSavedMoves false), the solved check is
				// skipped. This is why loading a stored answer does not end the level.
				if (busy == false || loadingSavedMoves == true) {
					checkSolved();
				}
			}
		}

		/**
		 * Mirror of moveLeft toward a higher first index; pushes record 6 and plain steps 2.
		 */
		public void moveRight(boolean silent, boolean pull) {
			if (silent || canMove(row + 1, column, 2)) {
				// Set cleared or set the original
				if (grid[row][column] == 6) {
					grid[row][column] = 4;
				} else {
					grid[row][column] = 0;
				}
				if (grid[row + 1][column] == 3) {
					if (!silent) {
						moveHistory = moveHistory.concat("6");
					}
					if (grid[row + 2][column] == 4) {
						grid[row + 2][column] = 5;
						pushedOntoTarget = true;
					} else {
						grid[row + 2][column] = 3;
					}
				} else if (grid[row + 1][column] == 5) {
					if (!silent) {
						moveHistory = moveHistory.concat("6");
					}
					if (grid[row + 2][column] == 4) {
						grid[row + 2][column] = 5;
					} else {
						grid[row + 2][column] = 3;
					}
					grid[row + 1][column] = 4;
				} else {
					if (!silent) {
						moveHistory = moveHistory.concat("2");
					}
				}
				row++;
				if (grid[row][column] == 4) {
					grid[row][column] = 6;
				} else {
					grid[row][column] = 1;
				}

				// Undo of a left push: the box at row - 2 is dragged to row - 1, the pusher's old
				// cell.
				if (silent && pull == true) {
					if (grid[row - 2][column] == 3) {
						grid[row - 2][column] = 0;

						if (grid[row - 1][column] == 4) {
							grid[row - 1][column] = 5;
						} else {
							grid[row - 1][column] = 3;
						}
					}

					if (grid[row - 2][column] == 5) {
						grid[row - 2][column] = 4;

						if (grid[row - 1][column] == 4) {
							grid[row - 1][column] = 5;
						} else {
							grid[row - 1][column] = 3;
						}
					}
				}

				board.repaintCell(row - 2, column, 5, 1);
				board.serviceRepaints();
			} else {
				return;
			}
			if (pushedOntoTarget) {
				if (busy == false || loadingSavedMoves == true) {
					checkSolved();
				}
			}

		}

		/**
		 * Same steps along the second index toward lower values, drawn upward; pushes record 7 and
		 * plain steps 3.
		 */
		public void moveUp(boolean silent, boolean pull) {
			if (silent || canMove(row, column - 1, 3)) {
				// Set cleared or set the original
				if (grid[row][column] == 6) {
					grid[row][column] = 4;
				} else {
					grid[row][column] = 0;
				}
				if (grid[row][column - 1] == 3) {
					if (!silent) {
						moveHistory = moveHistory.concat("7");
					}
					if (grid[row][column - 2] == 4) {
						grid[row][column - 2] = 5;
						pushedOntoTarget = true;
					} else {
						grid[row][column - 2] = 3;
					}
				} else if (grid[row][column - 1] == 5) {
					if (!silent) {
						moveHistory = moveHistory.concat("7");
					}
					if (grid[row][column - 2] == 4) {
						grid[row][column - 2] = 5;
					} else {
						grid[row][column - 2] = 3;
					}
					grid[row][column - 1] = 4;
				} else {
					if (!silent) {
						moveHistory = moveHistory.concat("3");
					}
				}
				column--;
				if (grid[row][column] == 4) {
					grid[row][column] = 6;
				} else {
					grid[row][column] = 1;
				}

				if (silent && pull == true) {
					if (grid[row][column + 2] == 3) {
						grid[row][column + 2] = 0;

						if (grid[row][column + 1] == 4) {
							grid[row][column + 1] = 5;
						} else {
							grid[row][column + 1] = 3;
						}
					}
					if (grid[row][column + 2] == 5) {
						grid[row][column + 2] = 4;

						if (grid[row][column + 1] == 4) {
							grid[row][column + 1] = 5;
						} else {
							grid[row][column + 1] = 3;
						}
					}

				}

				// Repaints a vertical strip of five cells, from column - 2 to column + 2.
				board.repaintCell(row, column - 2, 1, 5);
				board.serviceRepaints();

			} else {
				return;
			}
			if (pushedOntoTarget) {
				if (busy == false || loadingSavedMoves == true) {
					checkSolved();

				}
			}
		}

		/**
		 * Same steps toward a higher second index, drawn downward; pushes record 8 and plain steps
		 * 4.
		 */
		public void moveDown(boolean silent, boolean pull) {
			if (silent || canMove(row, column + 1, 4)) {
				// Set cleared or set the original
				if (grid[row][column] == 6) {
					grid[row][column] = 4;
				} else {
					grid[row][column] = 0;
				}
				if (grid[row][column + 1] == 3) {
					if (!silent) {
						moveHistory = moveHistory.concat("8");
					}
					if (grid[row][column + 2] == 4) {
						grid[row][column + 2] = 5;
						pushedOntoTarget = true;
					} else {
						grid[row][column + 2] = 3;
					}
				} else if (grid[row][column + 1] == 5) {
					if (!silent) {
						moveHistory = moveHistory.concat("8");
					}
					if (grid[row][column + 2] == 4) {
						grid[row][column + 2] = 5;
					} else {
						grid[row][column + 2] = 3;
					}
					grid[row][column + 1] = 4;
				} else {
					if (!silent) {
						moveHistory = moveHistory.concat("4");
					}
				}
				column++;
				if (grid[row][column] == 4) {
					grid[row][column] = 6;
				} else {
					grid[row][column] = 1;
				}

				if (silent && pull == true) {
					if (grid[row][column - 2] == 3) {
						grid[row][column - 2] = 0;

						if (grid[row][column - 1] == 4) {
							grid[row][column - 1] = 5;
						} else {
							grid[row][column - 1] = 3;
						}
					}
					if (grid[row][column - 2] == 5) {
						grid[row][column - 2] = 4;

						if (grid[row][column - 1] == 4) {
							grid[row][column - 1] = 5;
						} else {
							grid[row][column - 1] = 3;
						}
					}
				}

				board.repaintCell(row, column - 2, 1, 5);
				board.serviceRepaints();
			} else {
				return;
			}
			if (pushedOntoTarget) {
				if (busy == false || loadingSavedMoves == true) {
					checkSolved();
				}
			}
		}
	}

	/**
	 * Replays a digit string as normal, checked and recorded steps; a step code and its push code
	 * run the same move, since the move finds any box itself. On a rotated board stored left and
	 * right become up and down. A step canMove rejects is skipped, and other characters are
	 * ignored.
	 */
	private void replayMoves(String moves) {
		// Input is ignored while the moves are replayed
		busy = true;

		for (int i = 0; i < moves.length(); i++) {
			String move = moves.substring(i, i + 1);
			if (move.equals("1") || move.equals("5")) {
				if (transposed) {
					pusher.moveUp(false, false);
				} else {
					pusher.moveLeft(false, false);
				}
			}
			if (move.equals("2") || move.equals("6")) {
				if (transposed) {
					pusher.moveDown(false, false);
				} else {
					pusher.moveRight(false, false);
				}
			}
			if (move.equals("3") || move.equals("7")) {
				if (transposed) {
					pusher.moveLeft(false, false);
				} else {
					pusher.moveUp(false, false);
				}
			}
			if (move.equals("4") || move.equals("8")) {
				if (transposed) {
					pusher.moveRight(false, false);
				} else {
					pusher.moveDown(false, false);
				}
			}
		}
		busy = false;
		loadingSavedMoves = false;
	}

	/**
	 * Canvas that draws grid from the Box fields and sends direction keys to the pusher.
	 */
	private static class Board extends Canvas {
		public static final int WHITE = 0xffffff;
		public static final int BLACK = 0x000000;
		private final Box box;

		private Board(Box box) {
			this.box = box;
		}

		/**
		 * Ignored during replays. Once solved, any key advances the level; otherwise only the four
		 * direction game actions move the pusher.
		 */
		@Override
		public void keyPressed(int keyCode) {
			if (box.busy) {
				return;
			}
			if (box.solved) {
				advanceLevel();
			} else {
				switch (getGameAction(keyCode)) {
				case UP:
					box.pusher.moveUp(false, false);
					break;
				case DOWN:
					box.pusher.moveDown(false, false);
					break;
				case LEFT:
					box.pusher.moveLeft(false, false);
					break;
				case RIGHT:
					box.pusher.moveRight(false, false);
					break;
				}
			}
		}

		/**
		 * Clears solved before loading so the new level accepts moves; with 50 levels, level 7
		 * goes to 8 and level 50 to 1.
		 */
		private void advanceLevel() {
			box.solved = false;
			// After the last level comes level 1.
			box.levelNumber = box.levelNumber % Integer.parseInt(box.maxLevel) + 1;

			box.loadLevel();
		}

		private void drawWin(Graphics g) {
			 try {
			 // Loads the image on each call and centers it as if it were 78 by 52 pixels.
			 g.drawImage(Image.createImage("/pic/win.png"), (box.screenWidth -
			 78) / 2,
			 (box.screenHeight - 52) / 2, Graphics.LEFT|
			 Graphics.TOP);
			 } catch (IOException e) {
			 box.showError(e.toString());
			 e.printStackTrace();
			 }
		}

		/**
		 * Draws every cell each time, and repaintCell's partial repaints limit the actual drawing
		 * through the clip. While solved, only the win image is drawn.
		 */
		@Override
		public void paint(Graphics g) {

			synchronized (g)

			{
			if (!box.solved) {

				// Attempts to redraw the background only once
				if (box.paintStage == 1) {

					g.setColor(WHITE);
					g.fillRect(0, 0, getWidth(), getHeight());
					box.paintStage = box.paintStage + 1;
				}

				// Paint grid and repaint when moving
				for (int row = 0; row < box.rowCount; row++)
					for (int column = 0; column < box.columnCount; column++) {
						// x follows the first index and y the second.
						int x = (row * box.cellSize) + box.boardOffsetX;
						int y = (column * box.cellSize) + box.boardOffsetY;

						// On stage 2 the first pusher cell raises paintStage to 3; the pusher
						// branch below draws over this same cell.
						if (box.paintStage == 2
								&& (box.grid[row][column] == 1 || box.grid[row][column] == 6)) {
							box.paintStage = box.paintStage + 1;
							//Paints black when load a new level  2
							try {
								g.setColor(BLACK);
								g.fillRect(x, y, box.cellSize, box.cellSize);
								g.setColor(WHITE);
							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}

						if (box.grid[row][column] == 0) {
							try {
								//Paints floor 0
								g.setColor(BLACK);
								g.fillRect(x, y, box.cellSize, box.cellSize);
								g.setColor(WHITE);
							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}

						if (box.grid[row][column] == 1 || box.grid[row][column] == 6) {
							try {
								//Paints pusher 1 or 6

								g.setColor(BLACK);
								g.fillRect(x, y, box.cellSize, box.cellSize);
								g.setColor(WHITE);
								g.drawImage(box.manImage, x, y, Graphics.LEFT
										| Graphics.TOP);

							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}
						if (box.grid[row][column] == 2) {

							try {
								//Paints wall 2
								g.drawImage(box.wallImage, x, y, Graphics.LEFT
										| Graphics.TOP);

							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}
						if (box.grid[row][column] == 3) {
							try {
								// Paints box  3
								g.drawImage(box.boxImage, x, y,
										Graphics.LEFT | Graphics.TOP);
								g.setColor(0xEBEB00);
								g.drawRect(x, y, box.cellSize, box.cellSize);
								g.drawRect(x + 2, y + 2, box.cellSize - 4, box.cellSize - 4);

							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}
						if (box.grid[row][column] == 4) {
							try {
								//Paints ball 4
								g.setColor(BLACK);
								g.fillRect(x, y, box.cellSize, box.cellSize);
								g.setColor(box.ballColor);
								// Cells over 14 pixels get a circle inset by 3 pixels; smaller
								// ones get a circle filling the cell.
								if (box.cellSize > 14) {
									g.fillArc(x + 3, y + 3, box.cellSize - 6,
											box.cellSize - 6, 0, 360);
								} else {
									g.fillArc(x, y, box.cellSize, box.cellSize,
											0, 360);
								}

							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}
						if (box.grid[row][column] == 5) {
							try {
								//Paints crate 5
								g.drawImage(box.boxOnTargetImage, x, y, Graphics.LEFT
										| Graphics.TOP);
								g.setColor(0xC30000);
								g.drawRect(x + 3, y + 3, box.cellSize - 6, box.cellSize - 6);
								g.drawRect(x, y, box.cellSize, box.cellSize);
							} catch (Exception e) {
								box.showError(e.toString());
								e.printStackTrace();
							}
						}
					}
				// Paints the bounds when load a new level
				if (box.paintStage != 1) {

					// Clears the left and top margins and strips 18 - cellSize wide to the right
					// of and below the board; with cellSize 15 the strips are 3 pixels wide, with
					// 18 they are empty.
					g.setColor(WHITE);
					g.fillRect(0, 0, box.boardOffsetX, getHeight());
					g.fillRect(box.boardOffsetX + box.rowCount * box.cellSize, 0,
							18 - box.cellSize, getHeight());

					g.fillRect(0, 0, getWidth(), box.boardOffsetY);

					g.fillRect(0, box.boardOffsetY + box.columnCount * box.cellSize,
							getWidth(), 18 - box.cellSize);

				}

			} else {
				drawWin(g);
			}
		} // sync ends
		}

		/**
		 * Repaints an area of <code>width</code> by <code>height</code>
		 * cells starting at the cell <code>(row, column)</code>.
		 */
		public void repaintCell(int row, int column, int width, int height) {
			
			// Turns cells into pixels as paint does: with cellSize 15 and offsets 3 and 0, cell
			// (2, 4) sized 5 by 1 gives the rectangle at (33, 60), 75 by 15.
			repaint(box.boardOffsetX + (row * box.cellSize), box.boardOffsetY
					+ (column * box.cellSize), width * box.cellSize, height * box.cellSize);
			box.board.serviceRepaints();
		}
	}
	/**
	 * Shows an error alert that stays until dismissed, in place of the current screen.
	 */
	protected void showError(String message) {
		final Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}
}
