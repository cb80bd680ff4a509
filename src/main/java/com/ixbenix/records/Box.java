package com.ixbenix.records;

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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Box extends MIDlet implements CommandListener {
    private String levelString = "";
    private int goalColor = 0x73BA9C; // colour of the goal markers

    private GameRecordStore levelStore = new GameRecordStore(); // level data, saved moves and current level
    private boolean replaying = false;  // for replaying saved moves
    private boolean solved = false;

    /**
     * Board rows are laid out along the screen's x axis and columns along its y axis, so the board
     * is drawn rotated relative to the stored level text.
     */
    private Form  levelForm;
    private Form  menuForm;
    private Form  helpForm;
    private StringItem helpText;
    private TextField levelInput;
    private Command cmdGoToLevel = new Command("Go to level...", Command.SCREEN, 1);
    private Command cmdLevelOk   = new Command("OK",             Command.OK,     1);
    private Command cmdCancel    = new Command("Cancel",         Command.OK,     1);
    private Command cmdStart     = new Command("Start",          Command.OK,     1);
    private Command cmdHelp      = new Command("How to play",    Command.SCREEN, 1);
    private Command cmdHelpOk    = new Command("OK",             Command.SCREEN, 1);
    private Command cmdRestart   = new Command("Restart level",  Command.SCREEN, 1); 
    private Command cmdUndo      = new Command("Undo",           Command.SCREEN, 1); 
    private Command cmdSave      = new Command("Save",           Command.SCREEN, 1); 
    private Command cmdLoad      = new Command("Load",           Command.SCREEN, 1); 
    private Command cmdLoadAnswer= new Command("Load Answer",    Command.SCREEN, 1); 
    private Command cmdEndLevel  = new Command("End Level ", Command.SCREEN, 1); 

    private boolean transposed = false;	   // board stored with rows and columns swapped (landscape screens)
	private int     paintPhase = 1;        // painting step: 1 clears the whole screen first
	private boolean pushedAGoal = false;
	private int     levelNumber = 1;
	private String  moveLog = "";

	private int fitScale;                   // screensize / # of squares (depends on screen dimensions)
	private int cellSize;                   // cell size in pixels, at most 18 (depends on fitScale)
	private int unusedInt;
	private int rows = 0;                   // number of cells along the screen's x axis
	private int cols = 0;                   // number of cells along the screen's y axis
	/**
	 * Shared through the static field so that BoardCanvas, a static nested class, reads the same
	 * grid that Pusher changes.
	 */
	private static int[][] board = null;    // game data (0=spot, 1=pusher, 2=wall, 3=box, 4=goal, 5=box on goal, 6=pusher on goal)
	private int offsetX = 0;                // starting x in screen units after centering and scaling
	private int offsetY = 0;                // starting y in screen units after centering and scaling
	private int screenWidth;
	private int screenHeight;
	
    private Image manImage = null;          // see pic directory
	private Image boxImage = null;
	private Image boxOnGoalImage = null;
	private Image floorImage = null;
	private Image wallImage = null;
	
	private BoardCanvas gameCanvas;
	private Display display;
	private Pusher pusher;
	private String maxLevel = null;
	
    /**
     * Handler for the main navigation commands (commandAction)
     */
	public void commandAction(Command command, Displayable displayable) {
		// While saved moves are replaying, every command is ignored so the board cannot change
		// halfway through a replay.
		if (this.replaying) return;
		
    	if (command == cmdSave && this.moveLog != null && !this.moveLog.trim().equals("") ) {
    		// save the current move log, on a transposed board mapped back to the level's own
    		// orientation (1<->3, 2<->4, 5<->7, 6<->8), as replayMoves reads it
    		String moves = this.moveLog;
    		if (transposed) {
    			moves = "";
    			for (int i=0;i<this.moveLog.length();i++) moves = moves + "34127856".charAt(this.moveLog.charAt(i) - '1');
    		}
    		if (levelStore.setGameExtra(levelNumber,moves ) == 0) {
    		}
    	} 
    	// The board is reset, the stored answer is played through on screen, and then the level is
    	// reset again, so the player sees the solution and is left at the start.
    	if (command == cmdLoadAnswer && !this.solved){
    		// replay the stored answer, then restart the level
    		loadLevel();
    		String moves = levelStore.getGameData(this.levelNumber);
    		if (!moves.trim().equals("") ) {
    			this.replayMoves(moves);
    		}
    		loadLevel();
    	}
    	// The board is reset before replaying so the saved moves apply from the start position.
    	// Replaying rebuilds moveLog, because loadLevel clears it and each replayed move appends
    	// its own code.
    	if (command == cmdLoad && !this.solved){
    		// replay the saved moves
    		loadLevel();
    		String moves = levelStore.getGameExtra(this.levelNumber);
    		if (!moves.trim().equals("") ) {
    			this.replayMoves(moves);
    			checkSolved(); // the replay skipped it: saved moves that solve the level end on the win screen
    		}
    	} 
    	// Move codes are 1 to 4 for plain steps up, down, left and right, and 5 to 8 for the same
    	// steps with a box pushed. Undo drops the last code and moves the opposite way. For a push
    	// code, withSlide also pulls the box back one cell.
    	if (command == cmdUndo && this.moveLog.length() > 0 && !this.solved){
    		String lastmove  = this.moveLog.substring(this.moveLog.length()-1);
    		this.moveLog  = this.moveLog.substring(0,this.moveLog.length()-1);
    		// Undo moves skip canMove and write nothing to moveLog.
    		if (lastmove.equals("1")) { pusher.moveDown(true,false); }
    		if (lastmove.equals("5")) { pusher.moveDown(true,true); }
    		if (lastmove.equals("2")) { pusher.moveUp(true,false); }
    		if (lastmove.equals("6")) { pusher.moveUp(true,true); }
    		if (lastmove.equals("3")) { pusher.moveRight(true,false); }
    		if (lastmove.equals("7")) { pusher.moveRight(true,true); }
    		if (lastmove.equals("4")) { pusher.moveLeft(true,false); }
    		if (lastmove.equals("8")) { pusher.moveLeft(true,true); }
    	}
    	if (command == cmdGoToLevel) {
	    	display.setCurrent(levelForm); 
        }
         
    	if (command == cmdCancel || command == cmdHelpOk) {
    		if (this.solved) {
    		} else {
    			display.setCurrent(menuForm); 
    		}
        }
    	 
    	if (command == cmdEndLevel) {
    		// end game and set the level to which to return from the menu
    		if (this.solved) {
    		} else { 
    			this.paintPhase = 1;
    			levelStore.setCurrentGame(String.valueOf(this.levelNumber));
    			display.setCurrent(menuForm); 
    		}
    	}
        if (command == cmdHelp) display.setCurrent(helpForm); 
        if ((command == cmdStart || command == cmdRestart )&& !this.solved) loadLevel();
        if (command == cmdLevelOk ) {
            // The field is NUMERIC with at most 4 characters. An entry that is no number, such as a
            // lone minus sign, counts as level 0.
            if (levelInput.getString() == null ||
            		levelInput.getString().trim().equals("")) return;
            int level;
            try { level = Integer.parseInt(levelInput.getString()); } catch (NumberFormatException e) { level = 0; }
            // Only levels from 1 to maxLevel are accepted. Anything else plays the error sound and
            // stays on the level form.
            if (level > 0 && level <= Integer.parseInt(this.maxLevel)) { 
                levelInput.setString("");
                levelNumber = level; 
                loadLevel();
            } else {
            	AlertType.ERROR.playSound(display);
            	return;
            }
        }
	}
	
	/**
	 * Loads the current level into the board data structure,
	 * sets up orientation, scaling and centering, and shows the game canvas.
	 */
	private void loadLevel() {
		// start of level cleanups
		this.replaying = false;
		this.transposed = false;
		// Phase 1 makes the next paint clear the whole screen, which wipes the previous level or
		// the win image.
		this.paintPhase = 1;
		this.moveLog = "";
		
		// format of level string: rows + "." + board cells as digits
		this.levelString = levelStore.getGameName(levelNumber);
		// Level text is the row count, a dot, then one digit per cell. For example "2.012345"
		// gives rows 2, six cells and cols 3.
		int idx = this.levelString.indexOf(".");
		String rowText =  this.levelString.substring(0,idx);  
		String cellText =  this.levelString.substring(idx+1);
		// variables for originally-stored rows/columns order
		this.rows    = Integer.parseInt(rowText);
		// Integer division, so the cell string is expected to be an exact multiple of the row
		// count.
		this.cols    = cellText.length()/this.rows; 
		
		// on a wide screen with a non-square level, swap rows and columns
		if (this.screenWidth > this.screenHeight && rows != cols) {
			int tmp = this.cols;
			this.cols = this.rows;
			this.rows = tmp;
		}
		
		this.board = null;  //clear data 
		this.board = new int[this.rows][this.cols];

		// if not landscape store data (rows and columns conventions same as stored data) 
		if (this.screenWidth <= this.screenHeight || this.screenWidth > this.screenHeight && this.rows == this.cols) { 
			for (int r=0;r< this.rows ;r++) {
				for (int c=0;c< this.cols;c++) {
					this.board[r][c] = Integer.parseInt(cellText.substring(r*this.cols+c,r*this.cols+c+1));	  //for non-transposed storage	
					if (this.board[r][c] == 1 || this.board[r][c] == 6) {
						pusher = new Pusher(r,c);
					}
				}
			}
		}
		// if landscape, store data as if rows and columns are switched for non-square levels 
		if (this.screenWidth > this.screenHeight && rows != cols) {
			this.transposed = true;
			for (int c=0;c< this.cols;c++) {
				for (int r=0;r< this.rows ;r++) {
					this.board[r][c] = Integer.parseInt(cellText.substring(c*this.rows+r,c*this.rows+r+1));	  //for transposed storage	
					if (this.board[r][c] == 1 || this.board[r][c] == 6) {
						pusher = new Pusher(r,c);
					}
				}
			}
		}

		// center the grid section on the screen, with squares sized up or down as is fit on the screen
		this.fitScale = Math.min(this.screenWidth/this.rows,this.screenHeight/this.cols);
		if (this.fitScale > 18) this.cellSize = 18; else this.cellSize = this.fitScale;
		
		// Centering with the capped size: in that example offsetX = (176-144)/2 = 16 and offsetY =
		// (208-180)/2 = 14.
		this.offsetX  = (this.screenWidth - this.rows*this.cellSize)/2;
		this.offsetY  = (this.screenHeight - this.cols*this.cellSize)/2;
		
		// Margins under 3 pixels are dropped and the grid is drawn flush with the edge.
		if (this.offsetX < 3 ) this.offsetX = 0;
		if (this.offsetY < 3 ) this.offsetY = 0;

		// load the man image matching the cell size (3 to 18 in steps of 3)
		String imageSize  =  Integer.toString(  Math.min( Math.max( (this.cellSize / 3) * 3 , 3 ) ,18) );
		try { manImage  = Image.createImage("/pic/man" + imageSize + ".png"); }
        catch (IOException e) { showError(e.toString()); e.printStackTrace(); }  
	
        // The canvas is shown and painted at once, so the first paint runs with paintPhase 1.
        display.setCurrent(this.gameCanvas);
        this.gameCanvas.repaint();
        this.gameCanvas.serviceRepaints();
	}

	public Box () {	
    	// initialize forms
        display = Display.getDisplay(this);
        helpForm = new Form("--HELP-- ");
        helpText = new StringItem("   " ,
        "You can move the pusher  to push  the boxes to the destinations . Boxes can only be pushed but not pulled.When all the boxes are pushed on destinations , the level is completed .");
        helpForm.append(helpText);
        helpForm.addCommand(cmdHelpOk);
        helpForm.setCommandListener(this);

        //menu form
        menuForm = new Form("Crate Works");
		ImageItem imageItem;
		try {
			Image image = Image.createImage("/pic/splash.png");
			imageItem = new ImageItem("", image, ImageItem.LAYOUT_LEFT, "AtomSOKO");
			menuForm.append(imageItem);
        } catch (Exception e) { showError(e.toString()); }
		menuForm.addCommand(cmdStart);
		menuForm.addCommand(cmdGoToLevel);
        menuForm.addCommand(cmdHelp);
        menuForm.setCommandListener(this);

        //level form
        this.maxLevel = levelStore.getGameCount();
        levelInput = new TextField("Go to level (1 - "+maxLevel+")" + "\uff1a", "", 4, TextField.NUMERIC);
        levelForm = new Form("--LEVEL--");
        levelForm.append(levelInput);
        levelForm.addCommand(cmdLevelOk);
        levelForm.addCommand(cmdCancel);
        levelForm.setCommandListener(this);
        
        this.gameCanvas = new BoardCanvas(this);
        gameCanvas.addCommand(cmdUndo);
        gameCanvas.addCommand(cmdRestart);
        gameCanvas.addCommand(cmdEndLevel);
        gameCanvas.addCommand(cmdSave);
        gameCanvas.addCommand(cmdLoad);
        gameCanvas.addCommand(cmdLoadAnswer);
        gameCanvas.setCommandListener(this);
        // Screen size is read once, here, and orientation decisions in loadLevel depend on it.
        this.screenWidth = gameCanvas.getWidth();
        this.screenHeight = gameCanvas.getHeight();
        
        //load images for drawing the maze
        try {
        	this.boxImage = Image.createImage("/pic/box0.png");
        	this.boxOnGoalImage = Image.createImage("/pic/box1.png");
        	this.wallImage = Image.createImage("/pic/wall.png");
        }
        catch (IOException e) { showError(e.toString()); e.printStackTrace(); }
    }

	public void destroyApp(boolean unconditional) { 
		// remember the current level for the next start
		levelStore.setCurrentGame(String.valueOf(levelNumber));
		levelStore.closeStore();
	}

	public void pauseApp() { }

	public void startApp() {
		if (this.display.getCurrent() == this.gameCanvas) return; // resumed mid-level: the board and level stay
		this.display.setCurrent(menuForm);
		// The saved current level becomes levelNumber before the menu's Start command loads it.
		levelNumber = Integer.parseInt(levelStore.getCurrentGame());
	}
   
	private void checkSolved() {
		// The flag is cleared before the scan, so a later move must push a box onto a goal again
		// to trigger another check.
		this.pusher.pushedOntoGoal = false;
		// if no empty goal is left, the puzzle is solved
		for (int r=0;r<this.rows;r++) {
			for (int c=0;c<this.cols;c++) {
				// An empty goal (code 4) means the puzzle is unsolved. A goal under the pusher
				// (code 6) does not block a win.
				if (board[r][c] == 4) { return; }
			}
		}
		this.solved = true;
		this.gameCanvas.repaint(); //force repaint for win screen
        this.gameCanvas.serviceRepaints();
	}
	
	private void replayMoves(String moves) {
		// With replaying set, moves do not call checkSolved and the key and command handlers
		// ignore input.
		this.replaying = true;
		for (int i=0;i<moves.length();i++) {
			String dir = moves.substring(i,i+1);
			// Push codes 5 to 8 replay as plain moves, because the move methods detect and push
			// the box themselves.
			if (dir.equals("1") || dir.equals("5")) { 
				// On a transposed board, stored directions map to the swapped axis, so the same
				// move string replays in either orientation.
				if (transposed) { pusher.moveLeft(false,false); } else { pusher.moveUp(false,false); }
			} 
			if (dir.equals("2") || dir.equals("6")) {
				if (transposed) { pusher.moveRight(false,false); } else { pusher.moveDown(false,false); }
			}
			if (dir.equals("3") || dir.equals("7")) { 
				if (transposed) { pusher.moveUp(false,false); } else { pusher.moveLeft(false,false); } 
			}
			if (dir.equals("4") || dir.equals("8")) { 
				if (transposed) { pusher.moveDown(false,false); } else { pusher.moveRight(false,false); }
			}
		}
		this.replaying = false;
	}
	
	protected void showError(String text) {
		Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

    private class Pusher  {
    	// set when a box was pushed onto a goal
    	boolean pushedOntoGoal = false;
        private int row;
        private int col;
        
        public Pusher(int r, int c) { this.row = r;  this.col = c; }
        
        /**
         * Check whether you can move the pusher.
         */
        private boolean canMove(int r,int c, int dir) {
            if (dir == 1 && r < 0) return false;
            if (dir == 2 && r > (rows-1)) return false;
            if (dir == 3 && c < 0) return false;
            if (dir == 4 && c > (cols-1)) return false;
            
            // Only empty floor (0) and an empty goal (4) can be entered directly. A box (3 or 5)
            // can be entered only when the cell beyond it in the same direction is inside the
            // board and free.
            if (board[r][c] != 0 && board[r][c] != 4)    {
                // a box (on a goal or not) can be pushed if the space beyond it is free
                if (board[r][c] == 3 || board[r][c] == 5 ) {
                // up
                if (dir == 1 && r-1 >= 0 && ( board[r-1][c] == 0 || board[r-1][c] == 4) ) return true;
                // down
                if (dir == 2 && r+1 < rows && ( board[r+1][c] == 0 || board[r+1][c] == 4) ) return true;
                // left
                if (dir == 3 && c-1 >= 0 && ( board[r][c-1] == 0 || board[r][c-1] == 4) ) return true;
                // right
                if (dir == 4 && c+1 < cols && ( board[r][c+1] == 0 || board[r][c+1] == 4) ) return true;
                } 
                return false;
           }
            
            return true;
        }
        
        
        /**
         * Move the pusher up!
         */
        public void moveUp(boolean undo, boolean withSlide) {
        	//simple pusher move 
            if (!(undo || canMove(row - 1, col,1))) return;            
            // The pusher's old cell is restored to goal or floor before it leaves.
            if (board[row][col] == 6) board[row][col] = 4; else board[row][col] = 0;
            
            // A box ahead is moved two cells on, onto a goal (5) or floor (3). canMove has already
            // confirmed that cell is free.
            if (board[row -1 ][col] == 3) {
           		if (!undo) moveLog = moveLog.concat("5"); //sliding marker
            	if (board[row -2 ][col] == 4) { 
            		board[row -2][col] = 5; 
            		this.pushedOntoGoal = true; 
            	} else { board[row-2][col] = 3; }
            } else
            if (board[row -1 ][col] == 5) { //pushing box from goal
           		if (!undo) moveLog = moveLog.concat("5"); //sliding marker
           		if (board[row -2][col] == 4) { board[row -2][col] = 5; } else { board[row-2][col] = 3; }
            	// The cell the box leaves keeps its goal underneath.
            	board[row -1 ][col] = 4; //goal
            } else {
             	if (!undo)  moveLog = moveLog.concat("1");
            }
            
            row--;   
            // Code 6 marks the pusher standing on a goal, so the goal is restored when the pusher
            // leaves.
            if (board[row][col] == 4) board[row][col] = 6; else board[row][col] = 1;       

            // When undoing a push, the box now two cells behind the pusher is pulled back into the
            // cell next to it, keeping any goal under either cell.
            if (undo && withSlide) {
            	if (board[row+2][col] == 3) {
            	       board[row+2][col] = 0;
            		   if (board[row+1][col] == 4) { board[row+1][col] = 5; } else { board[row+1][col] = 3; }
            	}
            	if (board[row+2][col] == 5) {
            		 board[row+2][col] = 4;
             		 if (board[row+1][col] == 4) { board[row+1][col] = 5; } else { board[row+1][col] = 3; }
            	}
                //pull the pushed box back when undoing a push
            }
            // Arguments are board row then column, and rows map to x. A 5x1 block from row-2
            // covers the old cell, the new cell and the box on either side.
            gameCanvas.repaintCells(row-2,col,5,1); //repaint the cells around the move
            gameCanvas.serviceRepaints();
            if (this.pushedOntoGoal && !replaying) checkSolved();
        }
                
        /**
         * Move the pusher down!
         */
        public void moveDown(boolean undo, boolean withSlide) {
            // Mirror of moveUp along increasing rows. Plain steps log "2" and pushes log "6".
            if (!(undo || canMove(row +1, col,2))) return;            
            if (board[row][col] == 6) board[row][col] = 4; else board[row][col] = 0;
            
            if (board[row +1][col] == 3) {
                if (!undo) moveLog = moveLog.concat("6"); //sliding marker
                if (board[row +2][col] == 4) { 
                	board [row+2][col] = 5; 
                	this.pushedOntoGoal = true;
                } else { board[row+2][col] = 3; }
            } else
            if (board[row +1][col] == 5) { //pushing box from goal
           		if (!undo) moveLog = moveLog.concat("6"); //sliding marker
           		if (board[row +2][col] == 4)  { board[row+2][col] = 5; } else { board[row+2][col] = 3;}
           		board[row +1][col] = 4; //goal            		
            } else {
            	if (!undo)  moveLog = moveLog.concat("2");
            }
            
            row++;   
            if (board[row][col] == 4) board[row][col] = 6; else board[row][col] = 1;           

            if (undo && withSlide) {
            	if (board[row-2][col] == 3) {
            	       board[row-2][col] = 0;
            		   if (board[row-1][col] == 4) { board[row-1][col] = 5; } else { board[row-1][col] = 3; }
            	}
            	if (board[row-2][col] == 5) {
            		 board[row-2][col] = 4;
             		 if (board[row-1][col] == 4) { board[row-1][col] = 5; } else { board[row-1][col] = 3; }
            	}
                //pull the pushed box back when undoing a push
            }
            gameCanvas.repaintCells(row-2,col,5,1); //repaint the cells around the move
            gameCanvas.serviceRepaints();
            if (this.pushedOntoGoal && !replaying) checkSolved();
        }
        
        /**
         * Move the pusher left!
         */
        public void moveLeft(boolean undo, boolean withSlide) {
            // Mirror of moveUp along the column axis toward lower indices. Plain steps log "3" and
            // pushes log "7".
            if (!(undo || canMove(row, col-1,3))) return;            
            if ( board[row][col] == 6) board[row][col] = 4; else  board[row][col] = 0;
            
            if ( board[row][col -1] == 3) { 
           		if (!undo) moveLog = moveLog.concat("7"); //sliding marker
            	if (board[row][col -2] == 4) { 
            		board[row][col -2] = 5; 
            		this.pushedOntoGoal = true; 
            	} else { board[row][col-2] = 3; }
            } else
            if ( board[row][col -1] == 5) {  //pushing box from goal
           		if (!undo) moveLog = moveLog.concat("7"); //sliding marker
           		if ( board[row][col -2] == 4) { board[row][col -2] = 5; } else { board[row][col-2] = 3; }
               	board[row][col -1] = 4; //goal 
            } else {
            	if (!undo)  moveLog = moveLog.concat("3");
            }
            col--;    
           if ( board[row][col] == 4) board[row][col] = 6; else board[row][col] = 1;            

            if (undo && withSlide) {
            	if ( board[row][col +2] == 3) {
            		 board[row][col +2] = 0;
            		 if ( board[row][col +1] == 4) { board[row][col +1] = 5; } else { board[row][col +1] = 3; }
            	}            	
            	if ( board[row][col +2] == 5) {
            		 board[row][col +2] = 4;
             		 if ( board[row][col +1] == 4) { board[row][col +1] = 5; } else { board[row][col +1] = 3; }
            	}
                //pull the pushed box back when undoing a push
            }            
            // A 1x5 block from col-2 covers the cells touched by the move along the column axis.
            gameCanvas.repaintCells(row,col-2,1,5); //repaint the cells around the move
            gameCanvas.serviceRepaints();
            if (this.pushedOntoGoal && !replaying) checkSolved();
        }
        
        /**
         * Move the pusher right!
         */
        public void moveRight(boolean undo, boolean withSlide) {
            // Mirror of moveLeft toward higher column indices. Plain steps log "4" and pushes log
            // "8".
            if (!(undo || canMove(row, col+1,4))) return;            
             if ( board[row][col] == 6) board[row][col] = 4; else  board[row][col] = 0;
             if ( board[row][col +1] == 3) {
             	if (!undo) moveLog = moveLog.concat("8"); //sliding marker
            	if (board[row][col +2] == 4) { 
             		board[row][col +2] = 5;  
                    this.pushedOntoGoal = true; 
             	} else { board[row][col +2] = 3;}
             } else
            if ( board[row][col +1] == 5) { //pushing box from goal
           		if (!undo) moveLog = moveLog.concat("8"); //sliding marker
           		if (board[row][col +2] == 4) { board[row][col+2] = 5; } else { board[row][col +2] = 3; }
           		board[row][col +1] = 4; //goal   
             } else {
              	if (!undo)  moveLog = moveLog.concat("4");
             }
             col++;
             if (board[row][col] == 4) board[row][col] = 6; else  board[row][col] = 1;           
             if (undo && withSlide) {
            	if (board[row][col -2] == 3) {
            		 board[row][col -2] = 0;
                	 if (board[row][col -1] == 4) { board[row][col -1] = 5; } else { board[row][col -1] = 3; }
            	}
            	if (board[row][col -2] == 5) {
            		 board[row][col -2] = 4;
             		 if (board[row][col -1] == 4) { board[row][col -1] = 5; } else { board[row][col -1] = 3; }
            	}
               //pull the pushed box back when undoing a push
             }         
             gameCanvas.repaintCells(row,col-2,1,5); //repaint the cells around the move
             gameCanvas.serviceRepaints();
             if (this.pushedOntoGoal && !replaying) checkSolved();
        }       
  }
    

   private static class BoardCanvas extends Canvas {
        public static final int WHITE = 0xffffff;
        public static final int BLACK = 0x000000;

        private final Box box;

        private BoardCanvas(Box aBox) { box = aBox; }

        public void keyPressed(int key) {
        	if (this.box.replaying) return;
        	// Any key on the win screen moves to the next level.
        	if (this.box.solved) { 
            	this.nextLevel();
        	} else {
        		// board rows run along the screen's x axis, columns along its y axis
        		switch (getGameAction(key)) {
        		// Rows run along the screen's x axis, so screen left and right change the row and
        		// screen up and down change the column.
        		case BoardCanvas.LEFT:
        			box.pusher.moveUp(false,false);
        			break;
        		case BoardCanvas.RIGHT:
        			box.pusher.moveDown(false,false);
        			break;
        		case BoardCanvas.UP:
        			box.pusher.moveLeft(false,false);
        			break;
        		case BoardCanvas.DOWN:
                 	box.pusher.moveRight(false,false);
                    break;
        		}
        	}
        }
                
        /**
         * Clears the win state before loading the next level, so the new level is not drawn as a
         * win screen. After the last level comes level 1.
         */
        private void nextLevel() {
        	this.box.solved = false;
        	this.box.levelNumber = this.box.levelNumber % Integer.parseInt(this.box.maxLevel) + 1;
        	this.box.loadLevel();
        }        
        
        private void drawWinScreen(Graphics g) {
        	Image winImage;
       		try {
    			winImage = Image.createImage("/pic/win.png");  // 78 x 52
    			// The image is 78x52 pixels and is drawn centred on the screen.
    			g.drawImage(winImage, (this.box.screenWidth-78)/2,  (this.box.screenHeight-52)/2, Graphics.TOP | Graphics.LEFT);
    	   	}
            catch (IOException e) { box.showError(e.toString()); e.printStackTrace(); }        	
        }
        
        public void paint(Graphics g) {
        	synchronized(g) {
               	if (this.box.solved) {
            		this.drawWinScreen(g);
               	} else {
                	int c = 0;
                	int r = 0;
               		// Phase 1 clears the whole canvas once and then moves to phase 2. Later
               		// repaints draw over the existing image and clear nothing.
               		if (this.box.paintPhase == 1) {
                    	g.setColor(WHITE);
                    	g.fillRect(0, 0, this.getWidth(), this.getHeight());
               			this.box.paintPhase += 1;
                	}
            		for (r=0;r<this.box.rows;r++) {
                		for (c=0;c<this.box.cols;c++) {               			
                            int x = r * this.box.cellSize + this.box.offsetX;
                            int y = c * this.box.cellSize + this.box.offsetY;
                            // Phase 2 advances to phase 3 at the first pusher cell found, so the
                            // extra black fill of the pusher cell runs only once per level load.
                            if (this.box.paintPhase == 2
	                            	&&  (this.box.board[r][c] == 1 || this.box.board[r][c] == 6)) {
                            		this.box.paintPhase += 1;
               		                try { 
               		                	//fill the cell with black before painting the pusher
               		                	g.setColor(BLACK);
               		                	g.fillRect(x, y, this.box.cellSize, this.box.cellSize);
               		                	g.setColor(WHITE);               		                	
               		                   } catch (Exception e) { this.box.showError(e.toString()); e.printStackTrace(); }
               		                }              
                            // if spot
                            if (this.box.board[r][c] == 0)  {
                     			try { 
                            		g.setColor(BLACK);
                            		g.fillRect(x, y, this.box.cellSize, this.box.cellSize);
                            		g.setColor(WHITE);               		                	
               		                   } catch (Exception e) { this.box.showError(e.toString()); e.printStackTrace(); }
                            }
                            
                            // if pusher or pusher on goal
                            if (this.box.board[r][c] == 1 || this.box.board[r][c] == 6) {
                     			try { 
                            		g.setColor(BLACK);
                            		g.fillRect(x, y, this.box.cellSize, this.box.cellSize);
                            		g.setColor(WHITE);               		                	
                    		    	g.drawImage(this.box.manImage,x,y, Graphics.TOP | Graphics.LEFT);
                    		} catch (Exception e) { box.showError(e.toString()); e.printStackTrace(); }
                            }
                        
                            // if wall: draw with png icon
                            if (this.box.board[r][c] == 2) {
                     			try { g.drawImage(this.box.wallImage,x,y,Graphics.TOP | Graphics.LEFT); //upper left box
                     			} catch (Exception e) { this.box.showError(e.toString()); e.printStackTrace(); }
                            }
                            
                            // if box: draw with png icon and frame
                            if (this.box.board[r][c] == 3 ) {
                     			try { g.drawImage(this.box.boxImage,x,y,Graphics.TOP | Graphics.LEFT); //upper left box
                     				g.setColor(0xEBEB00); 
                     				g.drawRect(x, y, this.box.cellSize, this.box.cellSize);
                     				g.drawRect(x+2, y+2, this.box.cellSize-4, this.box.cellSize-4);
                     			} catch (Exception e) { this.box.showError(e.toString()); e.printStackTrace(); }
                            }
                            
                            // if goal: draw a filled circle
                            if (this.box.board[r][c] == 4) {
                            	try { 
                            		g.setColor(BLACK);
                            		g.fillRect(x, y, this.box.cellSize, this.box.cellSize);
                    		    	g.setColor(this.box.goalColor);
                    		    	// A goal is drawn as a circle inset by 3 pixels on cells
                    		    	// larger than 14, and fills the whole cell on smaller cells.
                    		    	if (this.box.cellSize > 14) {
                    		    		g.fillArc(x+3,y+3,this.box.cellSize-6,this.box.cellSize-6,0,360);
                    		    	} else {
                        		    	g.fillArc(x,y,this.box.cellSize,this.box.cellSize,0,360);
                    		    	}
                            	} catch (Exception e) { this.box.showError(e.toString()); e.printStackTrace(); }
                            }
                            
                            // if box on goal: draw with png icon and frame
                            if (this.box.board[r][c] == 5) {
                            	try { 
                        			g.drawImage(this.box.boxOnGoalImage,x,y,Graphics.TOP | Graphics.LEFT); //upper left box
                        			g.setColor(0xC30000);
                        			g.drawRect(x+3, y+3, this.box.cellSize-6, this.box.cellSize-6);
                        			g.drawRect(x, y, this.box.cellSize, this.box.cellSize);                            		
                            	} catch (Exception e) { this.box.showError(e.toString()); e.printStackTrace(); }
                            }
                			
                		}
            		}
               		if (this.box.paintPhase == 1) {
               			return; 
               		} else {
            		// erase excess overlaps by making white rectangle
    	            g.setColor(WHITE);
    	            // The margins are blanked in white because images drawn at their own size can
    	            // spill beyond a smaller cell. The bands on the right and bottom are
    	            // 18-cellSize wide, which covers the difference between an 18-pixel image and
    	            // the cell.
    	            g.fillRect(0,0,this.box.offsetX, this.getHeight());  //left block
    	            g.fillRect(
    	            		this.box.offsetX + this.box.rows*this.box.cellSize,0,18-this.box.cellSize, this.getHeight());  //right block
    	            g.fillRect(0,0,this.getWidth(), this.box.offsetY); // top block
    	            g.fillRect(0, 
    	            		this.box.offsetY +this.box.cols*this.box.cellSize,             //bottom block
    	            		this.getWidth(), 
    	            		18-this.box.cellSize);
               	}
               	}
        	}
        }
        
        /**
         * Repaints only a block of w x h cells starting at the given grid position,
         * so that unchanged cells are not redrawn.
         */
        public void repaintCells(int row, int col, int w, int h) {
            // Converts grid cells to a pixel rectangle and requests a repaint of only that area.
            // The first argument sets x and the second sets y.
            this.repaint(
            this.box.offsetX + row*box.cellSize ,
            this.box.offsetY + col*box.cellSize ,
            w*(box.cellSize),
            h*(box.cellSize));
            box.gameCanvas.serviceRepaints();
        }
   }
}
