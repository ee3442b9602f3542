/*
 * Draws the board and handles the human player's keys and commands, driving play through phase.
 * setState() recomputes legal moves, detects game over and sets the message; computerMove() either
 * starts a MoveSearchThread on a board copy or plays a forced move at once; makeMove() applies a
 * move and returns control to the player. lastBoard keeps the colours last shown, and
 * animateFlips() steps animStep from 6 to 1 so paint() redraws only the changed squares. Options
 * load from a record store and the opening book from a resource at construction.
 */
package alroren;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class BoardCanvas extends Canvas implements CommandListener {
    private final Board board = new Board();
    private final byte[] lastBoard = new byte[92];
    /**
     * Indexes 1-7 are flip frames, 8-9 faint cursor hints for black and white, and 10-11 half-size
     * turn markers.
     */
    private final Image[] images = new Image[12];  // black stone = 1, white stone = 7
    MoveSearchThread searchThread = null;
    private RankingFetcher fetchThread;
    private e clickSound = null;
    /**
     * 0: net ranking, 1: sound, 2: search level; persisted as record 1 of the "options" store.
     */
    byte[] options = new byte[3];

    // Drawing
    private int originX, originY, cellSize, pieceSize;
    private int animStep = 0;  // 0: no animation, 1-6: animation
    private String message = "";

    // Game play
    int phase = 0;  // game phase: 0=not started, 1=player's move, 3=computer's move, 4=game over
    private int cursor;  // cursor position: 10-17, 19-26, ..., 73-80
    private int player;  // player's color: 1=black disc, 2=white disc
    private int moveCount;
    /**
     * Set by countLegalMoves() to the last legal square found, or 0 if there is none.
     */
    private int lastLegal;

    // UI
    private Command newCommand;
    private Command passCommand;

    BoardCanvas() {
	// Set drawing info
	cellSize = getWidth() * 4 / 35;
	int lines = Font.getDefaultFont().getHeight() * 2 + 4;
	int limit = (getHeight() - lines) / 8;
	if (cellSize > limit) {
	    cellSize = limit;
	}
	// Sizes from 24 to 49 drop to 23, giving 20-pixel pieces, the size that loads PNG resources
	// below.
	if (cellSize > 23 && cellSize < 50) {
	    cellSize = 23;
	}
	pieceSize = cellSize - 3;
	originX = (getWidth() - cellSize * 8) / 2;
	// With less than a cell of margin, shift left by half a cell to leave room for the turn marker
	// drawn at 8.5 cells.
	if (originX < cellSize) {
	    originX -= cellSize / 2;
	    if (originX < 0) {
		originX = 0;
	    }
	}
	originY = (getHeight() - cellSize * 8 - lines) / 2;
	if (originY < 0) {
	    originY = 0;
	}

	// Slots 8 and 9 are only allocated here and drawn as hidden tiles below.
	for (int i = 1; i <= 9; i++) {
	    images[i] = Image.createImage(pieceSize, pieceSize);
	    if (i <= 7) {
		drawTile(images[i], i, false, false);
	    }
	}
	drawTile(images[8], 1, false, true);
	drawTile(images[9], 7, false, true);
	int paletteSize = (pieceSize + 1) / 2;
	images[10] = Image.createImage(paletteSize, paletteSize);
	drawTile(images[10], 1, true, false);
	images[11] = Image.createImage(paletteSize, paletteSize);
	drawTile(images[11], 7, true, false);
	// A missing PNG keeps the drawn tile; slot 4 always stays drawn.
	if (pieceSize == 20) {
	    for (int i = 1; i <= 11; i++) {
		if (i == 4) continue;
		try {
		    images[i] = Image.createImage("/P" + i + ".png");
		} catch (IOException ex) {
		}
	    }
	}

	try {
	    MoveSearchThread.openingBook = new byte[10000];
	    InputStream in = getClass().getResourceAsStream("/jskm.bin");
	    int offset = 0;
	    // Reads until read() returns -1.
	    do {
		int length = in.read(MoveSearchThread.openingBook, offset, MoveSearchThread.openingBook.length - offset);
		offset += length;
		if (length < 0) break;
	    } while (true);
	    in.close();
	} catch (IOException ex) {
	    MoveSearchThread.openingBook = null;
	}

	try {
	    RecordStore store = RecordStore.openRecordStore("options", false);
	    try {
		// Only a 3-byte record is accepted; any failure, including a missing store, keeps the
		// defaults with every option off.
		if (store.getRecordSize(1) == 3) {
		    options = store.getRecord(1);
		}
	    } finally {
		store.closeRecordStore();
	    }
	} catch (Exception ex) {
	}

	newCommand = new Command("New", Command.SCREEN, 1);
	addCommand(newCommand);
	// Added only while the player has no legal move; see setState().
	passCommand = new Command("Pass", Command.OK, 2);
	setCommandListener(this);
    }

    protected final void paint(Graphics g) {
	g.translate(originX, originY);

	// Clear board and background
	if (animStep == 0) {
	    g.setColor(0xe0ffff);
	    int right = cellSize * 8 + 1;
	    g.fillRect(-originX, -originY, getWidth(), originY);
	    g.fillRect(-originX, 0, originX, right);
	    g.fillRect(right, 0, getWidth() - originX - right, right);
	    g.fillRect(-originX, right, getWidth(), getHeight() - originY - right);
	    g.setColor(0x404040);
	    for (int i = 0; i <= 8; i++) {
		g.fillRect(cellSize * i, 0, 1, right);
		g.fillRect(0, cellSize * i, right, 1);
	    }
	    g.setColor(0x000000);
	    g.fillRect(cellSize * 2, cellSize * 2, 1, 1);
	    g.fillRect(cellSize * 6, cellSize * 2, 1, 1);
	    g.fillRect(cellSize * 2, cellSize * 6, 1, 1);
	    g.fillRect(cellSize * 6, cellSize * 6, 1, 1);
	    // score is from the side to move's view, so it is turned into Black's before splitting
	    // discs: 5 discs with Black ahead by 3 shows 4:1.
	    g.drawString(((board.discs + (board.turn == 1 ? board.score : -board.score)) / 2) + ":" +
			 ((board.discs - (board.turn == 1 ? board.score : -board.score)) / 2),
			 cellSize * 4, cellSize * 8 + 2, Graphics.TOP | Graphics.HCENTER);
	    g.drawString(message, cellSize * 4, cellSize * 8 + g.getFont().getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
	    Image image = images[10 + player - 1];
	    // Turn marker: top right while the computer thinks, bottom right on the player's turn,
	    // hidden after game over.
	    if (phase != 4) {
		int y = 0;
		if (phase != 3) {
		    y = cellSize * 8 - image.getHeight();
		}
		g.drawImage(image, cellSize * 17 / 2, y, Graphics.TOP | Graphics.HCENTER);
	    }
	}
	
	// Draw pieces
	for (int i = 10; i <= 80; i++) {
	    byte d;
	    if ((d = board.cells[i]) == -1) continue;
	    byte o = lastBoard[i];
	    if (animStep == 0 || o != d) {
		int x = (i % 9 - 1) * cellSize;
		int y = (i / 9 - 1) * cellSize;
		if (animStep == 0) {
		    g.setColor(0xa0e0e0);
		    g.fillRect(x + 1, y + 1, cellSize - 1, cellSize - 1);
		    if (phase == 1 && i == cursor) {
			g.setColor(0xff0000);
			g.drawRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
		    }
		}
		int a;
		// The frame comes from the old colour: a white-to-black flip runs images 6..1,
		// black-to-white 2..7, and a still disc uses 7, or 1 if black.
		if (o > 0) {
		    a = animStep;
		    if (a == 0) a = 7;
		    if (o == 1) {
			a = 8 - a;
		    }
		} else if (i == cursor && board.countFlips(i) > 0) {
		    a = 8 + player - 1;
		} else {
		    continue;
		}
		g.drawImage(images[a], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
	    }
	}

	g.translate(-originX, -originY);
    }

    /**
     * Types 1-3 are solid black discs and 5-7 outlined white ones, squashed by r; 4 is a disc seen
     * edge-on. Example: size 17, type 3 gives r = 2, an ellipse 6 pixels tall starting at y 5.
     */
    private static void drawTile(Image image, int type, boolean palette, boolean hidden) {
	int size = image.getWidth();
	Graphics g = image.getGraphics();
	int bgColor = 0xa0e0e0;
	int fgColor = 0x000000;
	int lightColor = 0xffffff;
	if (palette) {
	    bgColor = 0xe0ffff;
	}
	if (hidden) {
	    fgColor = 0x507070;
	    lightColor = 0xd0f0f0;
	}
	g.setColor(bgColor);
	g.fillRect(0, 0, size, size);
	if (type > 0) {
	    if (type == 4) {
		int dt = size / 10;
		if (dt < 1) dt = 1;
		g.setColor(fgColor);
		g.fillRect(0, size / 2 - dt, size, dt);
		g.setColor(lightColor);
		g.fillRect(0, size / 2, size, dt);
		return;
	    }
	    int r;
	    if (type < 4) {
		r = type - 1;
		lightColor = fgColor;
	    } else {
		r = 7 - type;
	    }
	    int dy = r * size / 6;
	    int h = size - r * size / 3;
	    g.setColor(fgColor);
	    g.fillArc(0, dy, size, h, 0, 360);
	    g.setColor(lightColor);
	    g.fillArc(1, dy + 1, size - 2, h - 2, 0, 360);
	}
    }

    /**
     * Squares that changed between two disc colours keep their old colour in lastBoard, so the
     * first repaint shows the new disc with the flips not yet turned; six 50 ms frames then turn
     * them and lastBoard catches up. Blocks the calling thread for about 300 ms.
     */
    private void animateFlips() {
	int flips = 0;
	for (int i = 10; i <= 80; i++) {
	    byte d = board.cells[i];
	    byte o = lastBoard[i];
	    if (d == -1) continue;
	    if (d != o && d != 0 && o != 0) {
		flips = 1;
	    } else {
		lastBoard[i] = d;
	    }
	}
	repaint();
	serviceRepaints();
	if (flips != 0) {
	    if (options[1] != 0 /* sound */) {
		try {
		    if (clickSound == null) {
			// Loaded by name on first use; any exception, such as missing media support, leaves
			// the click silent.
			clickSound = (e) Class.forName("alroren.e").newInstance();
		    }
		    clickSound.play();
		} catch (Exception ex) {
		}
	    }
	    for (int i = 6; i >= 1; i--) {
		try {
		    Thread.sleep(50);
		} catch (Exception ex) {
		}
		animStep = i;
		repaint();
		serviceRepaints();
	    }
	    System.arraycopy(board.cells, 0, lastBoard, 0, lastBoard.length);
	    animStep = 0;
	}
    }

    /**
     * A move of 0 passes without animation; control then returns to the player.
     */
    public final void makeMove(int move) {
	board.place(move);
	if (move != 0) {
	    cursor = move;
	    animateFlips();
	}
	setState(1);
    }

    final void computerMove() {
	setState(3);
	if (phase == 4) return;
	// With one or no legal move there is nothing to search: lastLegal is that move, or 0, which
	// passes.
	if (moveCount > 1) {
	    searchThread = new MoveSearchThread(this, board.copy(), options[2] + 1);
	    searchThread.start();
	} else {
	    makeMove(lastLegal);
	}
    }

    private int countLegalMoves() {
	lastLegal = 0;
	int count = 0;
	for (int i = 10; i <= 80; i++) {
	    if (board.cells[i] == 0 && board.countFlips(i) > 0) {
		count++;
		lastLegal = i;
	    }
	}
	return count;
    }

    /**
     * player takes board.turn, so place() must already have handed the turn to the side named by
     * nextPhase: 1 the human, 3 the computer.
     */
    final void setState(int nextPhase) {
	phase = nextPhase;
	player = board.turn;
	// Briefly switches sides to count the opponent's moves; if both counts are zero the game ends.
	board.turn = 3 - player;
	int otherPlayerMoveCount = countLegalMoves();
	board.turn = player;
	message = "";
	moveCount = countLegalMoves();
	if (moveCount == 0 && otherPlayerMoveCount == 0) {
	    phase = 4;
	    int score = board.score;
	    // A wipe-out before the board is full is recorded as plus or minus 63 instead of the disc
	    // count.
	    if (board.discs < 64) {
		if (score == board.discs) {
		    score = 63;
		} else if (-score == board.discs) {
		    score = -63;
		}
	    }
	    if (score == 0) {
		message = "Draw";
	    } else if ((player == 1) == (score > 0)) {
		message = "Black Win";
	    } else {
		message = "White Win";
	    }
	    // When the computer is to move, the score is negated so the submitted value is from the
	    // human's view.
	    if (nextPhase == 3) {
		score = -score;
	    }
	    if (options[0] != 0) {
		// New stays removed until showMessage() re-adds it when the fetch reports.
		removeCommand(newCommand);
		fetchThread = new RankingFetcher(this, "http://www.ranking.example/cgi-bin/brevrank.pl?f=1&s=" + score + "&l=" + (options[2] + 1));
		fetchThread.start();
	    }
	}
	// With at most one move the cursor jumps to it, or to 0 when the player must pass.
	if (phase == 1 && moveCount <= 1) {
	    cursor = lastLegal;
	}
	if (phase == 1 && moveCount == 0) {
	    addCommand(passCommand);
	} else {
	    removeCommand(passCommand);
	}
	repaint();
    }

    final void resetBoard() {
	board.reset();
	MoveSearchThread.randomizeBias();
	System.arraycopy(board.cells, 0, lastBoard, 0, lastBoard.length);
	// Square 51 is column 6, row 5.
	cursor = 51;
    }

    public final void showMessage(String s) {
	int h = Font.getDefaultFont().getHeight();
	message = s;
	// Repaints only the second text line below the board.
	repaint(0, originY + cellSize * 8 + h + 2, getWidth(), h + 2);
	addCommand(newCommand);
    }

    public final void showError(String s) {
	showMessage(s);
    }

    protected final void keyRepeated(int keyCode) {
	// Repeats of FIRE are ignored, so holding the key cannot place twice.
	if (keyCode == 0 || getGameAction(keyCode) == FIRE) return;
	keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
	if (phase != 1 || keyCode == 0) return;
	int dy = 0;
	int dx = 0;
	switch (getGameAction(keyCode)) {
	case UP:
	    // Adding 7 modulo 8 steps back one, so the cursor wraps: row 0 up goes to row 7.
	    dy = 7;
	    break;
	case DOWN:
	    dy = 1;
	    break;
	case LEFT:
	    dx = 7;
	    break;
	case RIGHT:
	    dx = 1;
	    break;
	case FIRE:
	    // With no legal move, FIRE passes.
	    if (moveCount == 0) {
		board.place(0);
	    } else {
		// An occupied or non-flipping square is ignored and the player keeps the turn.
		if (board.cells[cursor] != 0 || board.place(cursor) <= 0) return;
		animateFlips();
	    }
	    computerMove();
	    return;
	default:
	    return;
	}
	if (moveCount == 0) return;

	int oldX = cursor % 9 - 1;
	int oldY = cursor / 9 - 1;
	int newX = (oldX + dx) % 8;
	int newY = (oldY + dy) % 8;
	cursor = (newX + 1) + (newY + 1) * 9;
	// Repaints the rectangle spanning the old and new cursor squares.
	repaint(originX + Math.min(oldX, newX) * cellSize + 1, originY + Math.min(oldY, newY) * cellSize + 1,
		(Math.abs(oldX - newX) + 1) * cellSize - 1, (Math.abs(oldY - newY) + 1) * cellSize - 1);
    }

    public final void commandAction(Command c, Displayable d) {
	if (c == newCommand) {
	    if (searchThread != null) {
		searchThread.requestStop();
	    }
	    // Cancel is offered only from here; the first form shows OK alone.
	    BRevMIDP.newGameForm.addCommand(BRevMIDP.newGameForm.cancelCommand);
	    BRevMIDP.display.setCurrent(BRevMIDP.newGameForm);
	} else if (c == passCommand) {
	    board.place(0);
	    computerMove();
	}
    }
}
