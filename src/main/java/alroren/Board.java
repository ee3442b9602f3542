/*
 * Holds a Reversi position on a 9-wide grid whose border squares hold -1, so a scan stops on them.
 * place() plays a move or pass, flipping discs and logging each change in moveHistory; undo() pops
 * that log, so undo calls must mirror place calls in reverse order. score is the disc difference
 * from the side to move's view and is negated at each turn change.
 */
package alroren;

final class Board {
    // Entries 0-70: for each square 10-80, the start index of its zero-terminated
    // list of neighbour offsets stored further on in this table.
    static final byte[] directionTable = {
	104, 104, 80, 80, 80, 80, 108, 108, 0,
	104, 104, 80, 80, 80, 80, 108, 108, 0,
	86, 86, 71, 71, 71, 71, 92, 92, 0,
	86, 86, 71, 71, 71, 71, 92, 92, 0,
	86, 86, 71, 71, 71, 71, 92, 92, 0,
	86, 86, 71, 71, 71, 71, 92, 92, 0,
	112, 112, 98, 98, 98, 98, 116, 116, 0,
	112, 112, 98, 98, 98, 98, 116, 116,
	-10, -9, -8, -1, 1, 8, 9, 10, 0,
	-1, 1, 8, 9, 10, 0,
	-9, -8, 1, 9, 10, 0,
	-10, -9, -1, 8, 9, 0,
	-10, -9, -8, -1, 1, 0,
	1, 9, 10, 0,
	-1, 8, 9, 0,
	-9, -8, 1, 0,
	-10, -9, -1, 0
    };
    /**
     * Index y*9+x for x and y in 1..8; 0 empty, 1 black, 2 white, -1 border.
     */
    final byte[] cells = new byte[92];
    /**
     * The search's linked list of empty squares; here it is only copied by copy().
     */
    final byte[] moveList = new byte[92];
    /**
     * Per move: the flipped squares, the placed square, then the flip count; a pass logs just 0.
     */
    final byte[] moveHistory = new byte[500];
    int	discs;
    int	score;
    int turn;  // 1 = Black, 2 = White;
    int historyCount;

    Board() {
	reset();
    }

    protected final Board copy() {
	Board board = new Board();
	board.discs = discs;
	board.score = score;
	board.turn = turn;
	board.historyCount = historyCount;
	System.arraycopy(cells, 0, board.cells, 0, cells.length);
	System.arraycopy(moveList, 0, board.moveList, 0, moveList.length);
	System.arraycopy(moveHistory, 0, board.moveHistory, 0, moveHistory.length);
	return board;
    }

    final void reset() {
	for (int i = 0; i < 92; i++) {
	    cells[i] = -1;
	}
	for (int y = 1; y <= 8; y++) {
	    for (int x = 1; x <= 8; x++) {
		cells[y * 9 + x] = 0;
	    }
	}
	cells[49] = 1;
	cells[41] = 1;
	cells[50] = 2;
	cells[40] = 2;
	discs = 4;
	score = 0;
	turn = 1;
	historyCount = 0;
    }

    final boolean equalsCells(byte cells2[]) {
	for (int i = 10; i <= 80; i++) {
	    if (cells[i] != cells2[i]) {
	        return false;
	    }
	}
	return true;
    }

    /**
     * Returns the flip count. A square with no flips returns 0 and changes nothing, not even the
     * turn; location 0 passes. Example: Black flipping one disc from score 0 gives 3, then -3 for
     * White.
     */
    final int place(int location) {
	int pos;
	int count;
	int total = 0;
	int opponent = 3 - turn;
	if (location != 0) {
	    int dirId = directionTable[location - 10];
	    byte direction = directionTable[dirId];
	    do {
		if (cells[pos = location + direction] == opponent) {
		    count = 0;
		    do {
			count++;
			pos += direction;
		    } while (cells[pos] == opponent);
		    // Only a run ended by the mover's own disc flips; the walk back stops at location.
		    if (cells[pos] == turn) {
		        total += count;
			do {
			    cells[pos -= direction] = (byte) turn;
			    moveHistory[historyCount++] = (byte) pos;
			} while (--count != 0);
		    }
		}
	    } while ((direction = directionTable[++dirId]) != 0);
	    if (total == 0) return total;
	    cells[location] = (byte) turn;
	    moveHistory[historyCount++] = (byte) location;
	    score += total + total + 1;
	    discs++;
	}
	moveHistory[historyCount++] = (byte) total;
	score = -score;
	turn = opponent;
	return total;
    }

    final void undo() {
	score = -score;
	int flips;
	if ((flips = moveHistory[--historyCount]) != 0) {
	    score -= flips + flips + 1;
	    discs--;
	    cells[moveHistory[--historyCount]] = 0;
	    do {
		// The current turn is the side that owned the flipped discs before the move.
		cells[moveHistory[--historyCount]] = (byte) turn;
	    } while (--flips != 0);
	}
	turn = 3 - turn;
    }

    final int countFlips(int location) {
	int pos;
	int count;
	int total = 0;
	int opponent = 3 - turn;
	int dirId = directionTable[location - 10];
	byte direction = directionTable[dirId];
	do {
	    if (cells[pos = location + direction] == opponent) {
		count = 0;
		do {
		    count++;
		    pos += direction;
		} while (cells[pos] == opponent);
		// After an opponent run, any disc here must be the mover's.
		if (cells[pos] > 0) {
		    total += count;
		}
	    }
	} while ((direction = directionTable[++dirId]) != 0);
	return total;
    }
}
