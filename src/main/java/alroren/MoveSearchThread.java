/*
 * Picks the computer's move on a background thread. run first looks for the current position in
 * openingBook under four board symmetries; failing that, it runs a negamax alpha-beta search whose
 * result lands in bestMove, then hands the square to the listener's makeMove. The search places
 * and undoes moves on the shared Board and walks the empty squares through a linked list in
 * board.moveList. Each leaf is scored by evaluatePosition, which swaps colours so the side to move
 * is colour 1, then runs markPatterns, accumulateScores, eval for each corner and computeFrontier
 * in that order, since each reads what the ones before it wrote. requestStop can end the book
 * probe or the search early from another thread.
 */
package alroren;

import java.util.Random;

// Computer Opponent Thread

final class MoveSearchThread extends Thread {
    // Scan lines: a step, then a direction flag and the start squares of its lines, zero-terminated.
    // A zero step ends the table.
    static final byte[] patternTable = {9, 4, 10, 17, 0, 1, 1, 10, 19, 28, 37, 46, 55, 64, 73, 0, 9, 4, 11, 12, 13,
            14, 15, 16, 0, 10, 2, 15, 14, 13, 12, 11, 10, 19, 28, 37, 46, 55, 0, 8, 8, 12, 13, 14, 15, 16, 17, 26, 35,
            44, 53, 62, 0, 0};
    // Corner squares.
    static final short[] cornerSquares = {10, 10, 17, 17, 80, 80, 73, 73};
    /**
     * Entry k is the step pointing away from corner cornerSquares[k] along one edge; eval passes k
     * and k + 1, so each corner is scanned along both of its edges.
     */
    static final short[] directionSteps = {1, 9, 9, -1, -1, -9, -9, 1};
    /**
     * Step along the other edge of the same corner, so that cornerSquares[k] + directionSteps[k] +
     * secondaryDirections[k] is the diagonal neighbour of the corner.
     */
    static final short[] secondaryDirections = {9, 1, -1, 9, -9, -1, 1, -9};
    /**
     * Indexed like directionSteps: the cellFlags direction bit of the diagonal through corner
     * cornerSquares[k] (2 for the step-10 lines, 8 for the step-8 lines, as patternTable assigns
     * them), tested on a side square when a run has length 3.
     */
    static final short[] flankMaskThree;
    /**
     * Indexed like directionSteps: the cellFlags direction bit of the line crossing edge k at
     * right angles, so k = 0 (step 1 along the first row) uses 4, the bit patternTable gives the
     * step-9 columns; tested when a run has length 4.
     */
    static final short[] flankMaskFour;
    // Position scores per square.
    static final byte[] squareScores;
    // Five entries per pattern: score, then bonuses for the neighbours at offsets 8, 9, 10 and 1.
    static final byte[] patternScores;
    // Weight by capped threat count.
    static final short[] threatWeights;
    // Move ordering used for the search.
    static final byte[] moveOrder;
    /**
     * Receives the chosen square once run finishes, whether it came from the book, a full search
     * or a stopped one.
     */
    private final BoardCanvas listener;
    /**
     * Shared position: the search places and undoes moves on it, and evaluatePosition swaps its
     * colours for the length of one evaluation, so its cells change while this thread runs.
     */
    private final Board board;
    /**
     * Per-square bits filled by markPatterns: the sign bit (values -128 and -112) marks a disc
     * inside a scanned run, 0x40 and 0x20 mark run ends, 0x10 an edge run, and the low bits the
     * line direction; the low bits also index patternScores.
     */
    private final byte[] cellFlags = new byte[92];
    // Per-square counters fed by opponent discs.
    private final byte[] opponentThreats = new byte[92];
    // Per-square counters fed by own discs.
    private final byte[] ownThreats = new byte[92];
    // Scratch table, used for the mirrored board when probing the opening book.
    private final byte[] mirroredCells = new byte[92];
    /**
     * Read by probeOpeningBook from offset 4. Each entry has a header whose low six bits give the
     * entry length and whose top two bits give a choice weight, then a byte holding the disc count
     * minus 4 at which it branches, then its moves from offset 4 within the entry. A negative
     * branch byte ends the book, and null means no book.
     */
    static byte[] openingBook;
    /**
     * Square passed to the listener; 0 when neither the book nor the root search produced a move.
     */
    int bestMove;
    /**
     * Half the normal search depth in plies: searchRoot doubles it.
     */
    int searchDepth;
    /**
     * Volatile because requestStop sets it from another thread while alphaBeta and
     * probeOpeningBook poll it.
     */
    private volatile boolean stopRequested;
    /**
     * Current ply in alphaBeta; only the call that finishes at level 0 writes bestMove.
     */
    private int recursionLevel;
    /**
     * Ply limit set by searchRoot; 64 in endgame mode so the search runs to the last move.
     */
    private int maxDepth;
    /**
     * When set, leaves return board.score instead of evaluateBoard, and positions with 63 or more
     * discs are scored directly.
     */
    private boolean endgameMode;
    /**
     * One generator shared by all instances, used for randomBias and for picking among book
     * continuations.
     */
    private static Random random;
    /**
     * A value from -8 to 7 added to each weighted square in computeFrontier; being static, every
     * search uses the latest value set by randomizeBias.
     */
    private static int randomBias;
    /**
     * Colour 1 minus colour 2, counted over discs that markPatterns left without the sign bit,
     * after the colour swap in evaluatePosition.
     */
    private int pieceBalance;
    /**
     * Set to 3000 by accumulateScores when an empty square's cellFlags matches its target, then
     * increased by eval for each of the four corners.
     */
    private int edgeBonus;
    /**
     * weightCount of the weights that computeFrontier sums from opponentThreats on empty squares.
     */
    private int frontierScoreMine;
    /**
     * weightCount of the weights that computeFrontier sums from ownThreats on empty squares.
     */
    private int frontierScoreTheirs;
    /**
     * squareScores plus pattern score, summed over marked colour-1 discs.
     */
    private int ownPatternScore;
    /**
     * squareScores plus pattern score, summed over marked colour-2 discs.
     */
    private int opponentPatternScore;
    /**
     * Either a 0/1 flag set by evaluateDiagonalFlip, or a score (200 plus 100 per disc) left by
     * evaluateRunThreatReverse that eval returns early with; eval clears it before each use.
     */
    private int extraFlag;

    static {
        flankMaskThree = new short[]{2, 2, 8, 8, 2, 2, 8, 8};
        flankMaskFour = new short[]{4, 1, 1, 4, 4, 1, 1, 4};
        // Indexed by square minus 10, so square 10 reads entry 0.
        squareScores = new byte[]{0, 75, 75, 105, 105, 75, 75, 0, 0, 75, 96, 45, 108, 108, 45, 96, 75, 0, 75, 45, 45,
                54, 54, 45, 45, 75, 0, 105, 108, 54, 39, 39, 54, 108, 105, 0, 105, 108, 54, 39, 39, 54, 108, 105, 0, 75,
                45, 45, 54, 54, 45, 45, 75, 0, 75, 96, 45, 108, 108, 45, 96, 75, 0, 0, 75, 75, 105, 105, 75, 75, 0, 0};
        // Read five bytes at a time from pattern * 5; colour-1 patterns reach index 63 through six
        // flag bits, and colour-2 patterns reach index 31 through five.
        patternScores = new byte[]{0, 0, 0, 0, 0, 69, 0, 0, 0, 1, 57, 0, 0, 1, 0, 93, 0, 0, 4, 3, 69, 0, 1, 0, 0, 96, 0,
                3, 0, 3, 93, 0, 3, 4, 0, 120, 0, 5, 6, 5, 57, 1, 0, 0, 0, 93, 4, 0, 0, 3, 84, 4, 0, 4, 0, 105, 6, 0, 6,
                5, 93, 4, 3, 0, 0, 120, 6, 5, 0, 5, 105, 6, 5, 6, 0, 123, 7, 6, 7, 6, 30, 0, 0, 0, 0, 81, 0, 0, 0, 3,
                63, 0, 0, 3, 0, 102, 0, 0, 5, 4, 81, 0, 3, 0, 0, 108, 0, 4, 0, 4, 102, 0, 4, 5, 0, 120, 0, 6, 7, 6, 63,
                3, 0, 0, 0, 102, 5, 0, 0, 4, 93, 5, 0, 5, 0, 108, 7, 0, 7, 6, 102, 5, 4, 0, 0, 120, 7, 6, 0, 6, 108, 7,
                6, 7, 0, 123, 7, 6, 7, 6, 0, 0, 0, 0, 0, 69, 0, 0, 0, 6, 57, 0, 0, 1, 0, 93, 0, 0, 4, 3, 69, 0, 6, 0,
                0, 96, 0, 3, 0, 3, 93, 0, 3, 4, 0, 120, 0, 5, 6, 5, 57, 1, 0, 0, 0, 93, 4, 0, 0, 3, 84, 4, 0, 4, 0, 105,
                6, 0, 6, 5, 93, 4, 3, 0, 0, 120, 6, 5, 0, 5, 105, 6, 5, 6, 0, 123, 7, 6, 7, 6, 30, 0, 0, 0, 0, 81, 0, 0,
                0, 3, 63, 0, 0, 3, 0, 102, 0, 0, 5, 4, 81, 0, 3, 0, 0, 108, 0, 4, 0, 4, 102, 0, 4, 5, 0, 120, 0, 6, 7,
                6, 63, 3, 0, 0, 0, 102, 5, 0, 0, 4, 93, 5, 0, 5, 0, 108, 7, 0, 7, 6, 102, 5, 4, 0, 0, 120, 7, 6, 0, 6,
                108, 7, 6, 7, 0, 123, 7, 6, 7, 6};
        // Indexed by a threat counter: counters of 1 to 15 pick their own entry, and larger ones
        // below 50 are capped to entry 15 in computeFrontier.
        threatWeights = new short[]{0, 172, 60, 118, 94, 76, 60, 48, 38, 30, 24, 20, 16, 14, 12, 10};
        // Order in which buildMoveList links empty squares: the four corners come first and the
        // corners' diagonal neighbours (20, 25, 65, 70) come last, so alpha-beta tries corner
        // moves first and those squares last.
        moveOrder = new byte[]{10, 17, 73, 80, 40, 41, 49, 50, 31, 32, 39, 48, 42, 51, 58, 59, 30, 33, 57, 60, 22,
                23, 38, 47, 43, 52, 67, 68, 12, 15, 28, 55, 35, 62, 75, 78, 13, 14, 37, 46, 44, 53, 76, 77, 21, 24, 29,
                56, 34, 61, 66, 69, 11, 16, 19, 64, 26, 71, 74, 79, 20, 25, 65, 70};
        // With no book, probeOpeningBook returns 0 at once and run falls back to searchRoot.
        openingBook = null;
        random = new Random();
    }

    /**
     * Nothing is computed until run starts; the board reference is kept and used in place.
     */
    MoveSearchThread(BoardCanvas listener, Board board, int searchDepth) {
        this.listener = listener;
        this.board = board;
        this.searchDepth = searchDepth;
    }

    /**
     * (nextInt() & 0xf) gives 0 to 15, so the bias lands in -8..7; for example, 3 gives -5.
     */
    static void randomizeBias() {
        randomBias = (random.nextInt() & 0xf) - 8;
    }

    /**
     * Piecewise-linear stretch whose pieces meet at the breakpoints: 200 gives 800 on both sides
     * and 500 gives 1400. For example, 300 maps to 1000 and 600 maps to 1500.
     */
    private static int weightCount(int x) {
        if (x <= 200) {
            return x << 2;
        }
        if (x <= 500) {
            return x + x + 400;
        }
        return x + 900;
    }

    /**
     * Scans every line listed in patternTable and marks runs of discs in cellFlags by how they lie
     * between empty squares and the border; it also sets opponentThreats to 50 where a run of colour
     * 2 has a length equal to target.
     */
    private void markPatterns() {
        // Shifts after adding, so 20 discs and score 4 give 12; this value is compared with filled
        // counts and run lengths below.
        final int target = board.discs + board.score >> 1;
        // index walks patternTable in one pass: a step, a direction flag, start squares, a zero,
        // and again until a zero step.
        int index = 0;
        int prevRunStart = 0;
        byte step = patternTable[index++];
        do {
            // OR-ed into cellFlags at run starts and ends, so later readers can tell which line
            // direction marked a disc.
            short lineFlag = patternTable[index++];
            int square = patternTable[index++];
            do {
                // segments is 1 when a disc run begins right after empties or the line start, and
                // it grows when a run ends against a different value. emptyBefore counts the
                // empties before the current run and is set to 1 or 2 after a gap.
                short segments = 1;
                short emptyBefore = 0;
                // Leading empties are skipped; if they reach the border, continue jumps to the
                // do-while condition, which loads the next start square.
                if (board.cells[square] == 0) {
                    short cell;
                    do {
                        emptyBefore++;
                        square += step;
                    } while ((cell = board.cells[square]) == 0);
                    if (cell < 0) {
                        continue;
                    }
                }
                // Each pass measures one run of equal cells from square, empty runs included;
                // square ends on the first cell with another value.
                while (true) {
                    int runStart = square;
                    short runLength = 0;
                    short runColor = board.cells[square];
                    do {
                        runLength++;
                        square += step;
                    } while (board.cells[square] == runColor);
                    // The border stops the line. Marks are set only for a first run after empties
                    // that is longer than one disc and whose last disc already carries the sign
                    // bit. Its first disc takes -112 (sign bit plus the 0x10 edge bit), and the
                    // discs before runEnd take the sign bit alone.
                    if (board.cells[square] < 0) {
                        // run reaches the border
                        if (segments == 1 && emptyBefore > 0 && runLength > 1) {
                            int runEnd = square - step;
                            if (cellFlags[runEnd] < 0) {
                                int mark = -112;
                                do {
                                    cellFlags[runStart] |= mark;
                                    mark = -128;
                                } while ((runStart += step) != runEnd);
                            }
                        }
                        break;
                    }
                    int mark;
                    if (board.cells[square] == 0) {
                        short prevEmpty = emptyBefore;
                        emptyBefore = 1;
                        // Two empties in a row. With three or more runs behind them, every square
                        // from prevRunStart up to this run gets the sign bit and is counted. If
                        // the run at runStart is colour 2 and the count equals target, the empty
                        // gets 50, which computeFrontier leaves out since it weights only counters
                        // below 50.
                        if (board.cells[square + step] == 0) {
                            if (segments > 2) {
                                short filled = 0;
                                do {
                                    cellFlags[prevRunStart] |= -128;
                                    filled++;
                                } while ((prevRunStart += step) != runStart);
                                if (board.cells[runStart] == 2 && filled == target) {
                                    opponentThreats[square] = 50;
                                }
                            }
                            emptyBefore = 2;
                        }
                        // A run that followed another run. Its last disc takes the line flag, and
                        // both ends also take 0x20 when the earlier run's start already carries
                        // this direction. A colour-2 run adds its length to the empty square after
                        // it, and -64 marks the run with the sign bit plus 0x40.
                        if (segments > 1) {
                            segments = 0;
                            short endFlags = lineFlag;
                            if ((cellFlags[prevRunStart] & lineFlag) != 0) {
                                cellFlags[prevRunStart] |= 0x20;
                                endFlags |= 0x20;
                            }
                            cellFlags[square - step] |= endFlags;
                            if (board.cells[runStart] == 2) {
                                cellFlags[square] += runLength;
                            }
                            mark = -64;
                        } else {
                            // A lone run between empties gets 0x10 on both ends. A run that began
                            // at the line start is marked only when its first disc was already
                            // marked and it has two or more discs; it is then marked from its
                            // second disc on, with 0x10 on its last.
                            segments = 0;
                            if (prevEmpty > 0) {
                                cellFlags[runStart] |= 0x10;
                                cellFlags[square - step] |= 0x10;
                                mark = -128;
                            } else {
                                if (cellFlags[runStart] >= 0 || runLength <= 1) {
                                    continue;
                                }
                                runStart += step;
                                cellFlags[square - step] |= 0x10;
                                mark = -128;
                            }
                        }
                    } else if (++segments == 3 && emptyBefore > 1) {
                        if (board.cells[prevRunStart] == 2 && runLength == target) {
                            opponentThreats[prevRunStart - step] = 50;
                        }
                        prevRunStart = runStart;
                        mark = -128;
                    } else {
                        // Only the second run after empties is marked here: the line flag goes at
                        // its start and, for colour 2, its length is added to the empty before it.
                        prevRunStart = runStart;
                        if (segments != 2 || emptyBefore <= 0) {
                            continue;
                        }
                        cellFlags[runStart] |= lineFlag;
                        if (board.cells[runStart] == 2) {
                            cellFlags[runStart - step] += runLength;
                        }
                        mark = -64;
                    }
                    // fill markers
                    do {
                        cellFlags[runStart] |= mark;
                    } while ((runStart += step) != square);
                }
            } while ((square = patternTable[index++]) != 0);
        } while ((step = patternTable[index++]) != 0);
    }

    /**
     * Scores every marked disc: colour 1 adds to ownPatternScore and feeds ownThreats, and colour 2 adds
     * to opponentPatternScore and feeds opponentThreats. Unmarked discs change only pieceBalance.
     */
    private void accumulateScores() { // measure scores for a position
        // Subtracts before shifting: 20 discs and score 4 give 8, where markPatterns computes 12
        // for the same position.
        final int target = board.discs - board.score >> 1;

        for (int p = 10; p <= 80; p++) {
            switch (board.cells[p]) {
                case 0:
                    // An empty square's cellFlags holds what markPatterns added or OR-ed there,
                    // including colour-2 run lengths; a match sets edgeBonus to 3000 outright
                    // rather than adding to it.
                    if (cellFlags[p] == target) {
                        edgeBonus = 3000;
                    }
                    break;
                case 1: {
                    short flags;
                    // A disc without the sign bit lies in no marked run and only shifts
                    // pieceBalance.
                    if ((flags = cellFlags[p]) >= 0) {
                        pieceBalance++;
                        break;
                    }
                    short pattern;
                    // Colour 1 uses six flag bits as the pattern index and colour 2 only five, so
                    // the 0x20 end bit selects other rows of patternScores only for colour 1.
                    if ((pattern = (short) (flags & 0x3f)) != 0) {
                        // Five bytes per pattern: pattern 3 reads patternScores[15..19].
                        int s = pattern * 5;
                        ownPatternScore += squareScores[p - 10] + patternScores[s++];
                        short bonus8 = patternScores[s++];
                        // Offsets 8, 9, 10 and 1 are the four line steps of the 9-wide board, so
                        // each pair feeds both neighbours along one line. Writes that land on
                        // occupied squares are ignored by computeFrontier, which reads only empty
                        // ones.
                        ownThreats[p - 8] += bonus8;
                        ownThreats[p + 8] += bonus8;
                        short bonus9 = patternScores[s++];
                        ownThreats[p - 9] += bonus9;
                        ownThreats[p + 9] += bonus9;
                        short bonus10 = patternScores[s++];
                        ownThreats[p - 10] += bonus10;
                        ownThreats[p + 10] += bonus10;
                        short bonus1 = patternScores[s];
                        ownThreats[p - 1] += bonus1;
                        ownThreats[p + 1] += bonus1;
                    }
                    break;
                }
                case 2: {
                    short flags;
                    if ((flags = cellFlags[p]) >= 0) {
                        pieceBalance--;
                        break;
                    }
                    short pattern;
                    // Same as colour 1 but with five flag bits, and the bonuses go to
                    // opponentThreats.
                    if ((pattern = (short) (flags & 0x1f)) != 0) {
                        int s = pattern * 5;
                        opponentPatternScore += squareScores[p - 10] + patternScores[s++];
                        short bonus8 = patternScores[s++];
                        opponentThreats[p - 8] += bonus8;
                        opponentThreats[p + 8] += bonus8;
                        short bonus9 = patternScores[s++];
                        opponentThreats[p - 9] += bonus9;
                        opponentThreats[p + 9] += bonus9;
                        short bonus10 = patternScores[s++];
                        opponentThreats[p - 10] += bonus10;
                        opponentThreats[p + 10] += bonus10;
                        short bonus1 = patternScores[s];
                        opponentThreats[p - 1] += bonus1;
                        opponentThreats[p + 1] += bonus1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds 30 for each square passed while the line holds empties or marked discs, stopping at an
     * unmarked disc or the border (a negative cell). For example, two empties followed by an
     * unmarked disc turn s = 100 into 160.
     */
    private int skipEmptyCells(int p, int n, int s) {
        short q;
        while (((q = board.cells[p]) == 0) || (q > 0 && (cellFlags[p]) < 0)) {
            p += n;
            s += 30;
        }

        return s;
    }

    /**
     * Walks on past the corner line, losing 50 per square and keeping in r the running value at
     * the last colour-2 disc. An unmarked cell ends the walk with r.
     */
    private int evaluateOpenEnd(int p, int n, int s) {
        s -= 50;
        int r = s;
        while (true) {
            s -= 50;
            if (board.cells[p] == 2) {
                r = s;
            }
            if (cellFlags[p] >= 0) {
                return r;
            }
            p += n;
            if (board.cells[p] <= 0) {
                byte q = opponentThreats[p];
                // Exactly -290 with no threat on the gap costs another 200; for example, an input
                // of 10 is at -290 when a gap follows the fifth disc walked without jumps.
                if (s == -290 && q == 0 && ownThreats[p] == 0) {
                    return s - 200;
                }
                p += n;
                // Crosses one empty gap at an extra cost of 50 when a colour-1 disc without 0x20
                // lies beyond it; r follows only if the gap carries no colour-2 threat.
                if (board.cells[p] == 1 && (cellFlags[p] & 0x20) == 0) {
                    s -= 50;
                    if (q == 0) {
                        r = s;
                    }
                    continue;
                }
                return skipEmptyCells(p, n, r);
            }
        }
    }

    /**
     * Scores one edge from a colour-1 corner. Own discs are skipped and a run of marked colour-2
     * discs counts 100 each; a colour-2 run closed by a colour-1 disc returns minus half that, so
     * two such discs give -100.
     */
    private int evaluateLine(int p, int n) {
        int s = 0;
        while (board.cells[p += n] == 1) {
            // skip own discs
        }
        if (board.cells[p] > 1) {
            if (cellFlags[p] >= 0) {
                return 0;
            }
            do {
                s += 100;
            } while (board.cells[p += n] > 1);
            if (board.cells[p] == 1) {
                return -(s >> 1);
            }
            // Steps past the empty or border square that ended the colour-2 run.
            p += n;
        }
        if (board.cells[p] < 0) {
            return 0;
        }
        int next;
        // Continues into evaluateOpenEnd only when colour 1 threatens the empty square and colour
        // 2 does not (or colour-2 discs were counted), and a colour-1 disc without 0x20 lies
        // beyond it.
        if (board.cells[p] == 0 && ownThreats[p] != 0 && (opponentThreats[p] == 0 || s != 0)) {
            next = p + n;
            if (board.cells[next] == 1 && (cellFlags[next] & 0x20) == 0) {
                return evaluateOpenEnd(next, n, s);
            }
        } else {
            next = p + n;
        }
        return skipEmptyCells(next, n, s);
    }

    /**
     * Mirror of evaluateOpenEnd with colours and threat tables exchanged: q keeps the value at the
     * last colour-1 disc, and the gap test reads ownThreats.
     */
    private int evaluateOpenEndReverse(int p, int n, int s) {
        s -= 50;
        int q = s;
        while (true) {
            s -= 50;
            if (board.cells[p] == 1) {
                q = s;
            }
            if (cellFlags[p] >= 0) {
                return q;
            }
            p += n;
            if (board.cells[p] <= 0) {
                byte r = ownThreats[p];
                if (s == -290 && r == 0 && opponentThreats[p] == 0) {
                    return s - 200;
                }
                p += n;
                if (board.cells[p] == 2 && (cellFlags[p] & 0x20) == 0) {
                    s -= 50;
                    if (r == 0) {
                        q = s;
                    }
                    continue;
                }
                return skipEmptyCells(p, n, q);
            }
        }
    }

    /**
     * Scores one edge from a colour-2 corner, and eval negates the result. Colour-2 discs are
     * skipped, marked colour-1 discs count 50 each, and a colour-1 run closed by colour 2 returns
     * minus that count.
     */
    private int evaluateLineReverse(int p, int n) {
        int s = 0;
        int t = 0;
        while (board.cells[p += n] == 2) {
            // skip opponent discs
        }
        if (board.cells[p] < 0) {
            return 0;
        }
        if (board.cells[p] != 0) {
            if (cellFlags[p] >= 0) {
                return 0;
            }
            do {
                s += 50;
            } while (board.cells[p += n] == 1);
            if (board.cells[p] > 1) {
                return -s;
            }
            // After the colour-1 run and one empty, a border ends the scan with 0. A second empty
            // doubles the count into t and moves p onto it, so a run of three gives t = 300.
            switch (board.cells[p + n]) {
                case -1:
                    return 0;
                case 0:
                    t = s * 2;
                    s = 0;
                    p += n;
                    break;
                default:
                    break;
            }
        }
        short threat = opponentThreats[p];
        int next = p + n;
        if (threat != 0) {
            switch (board.cells[next]) {
                case 1:
                    // >= -64 holds for unmarked discs and for marked discs that carry 0x40, since
                    // -64 is the sign bit plus 0x40 and any signed byte below it lacks 0x40.
                    if (cellFlags[next] >= -64) {
                        return evaluateOpenEndReverse(next, n, t - s);
                    }
                    break;
                case 2:
                    if ((cellFlags[next] & 0x20) == 0) {
                        return evaluateOpenEndReverse(next, n, t - s);
                    }
                    break;
                default:
                    break;
            }
        }
        // One of t and s is always zero here, so a counted colour-1 run contributes double either
        // way, e.g. three discs give 300.
        return skipEmptyCells(next, n, t + s * 2);
    }

    /**
     * Scores an empty corner that colour 2 threatens (opponentThreats nonzero), looking along one
     * edge.
     */
    private int evaluateDiagonal(int p, int k) {
        // s collects 100 per disc for a colour-2 run starting with a 0x40 end and for the colour-1
        // run after it; t collects 50 per disc of a following colour-2 run. An unmarked run ends
        // the scan early with s.
        int s = 0;
        short n = directionSteps[k];
        int q = p + n;
        if (board.cells[q] == 2 && (cellFlags[q] & 0x40) != 0) {
            do {
                s += 100;
            } while (board.cells[q += n] == 2);
        }
        if (board.cells[q] == 1) {
            if (cellFlags[q] >= 0) {
                return s;
            }
            do {
                s += 100;
            } while (board.cells[q += n] == 1);
        }
        int t = 0;
        if (board.cells[q] == 2) {
            if (cellFlags[q] >= 0) {
                return s;
            }
            do {
                t += 50;
            } while (board.cells[q += n] == 2);
        }
        // r is colour 1's threat at the square after the runs; when nothing was counted, a
        // colour-2 disc two squares inward from it also counts as a threat.
        short r = ownThreats[q];
        if (s + t == 0 && board.cells[q + secondaryDirections[k] * 2] == 2) {
            r = 1; // minimum threat
        }
        int next = q + n;
        // With a threat present, the border ends the scan at s. evaluateOpenEnd starts from s - t
        // + 10 when the next disc is colour 1 without 0x20 or colour 2 with cellFlags >= -64.
        if (r != 0) {
            switch (board.cells[next]) {
                case -1:
                    return s;
                case 1:
                    if ((cellFlags[next] & 0x20) == 0) {
                        return evaluateOpenEnd(next, n, s - t + 10);
                    }
                    break;
                case 2:
                    if (cellFlags[next] >= -64) {
                        return evaluateOpenEnd(next, n, s - t + 10);
                    }
                    break;
                default:
                    break;
            }
        }
        return skipEmptyCells(next, n, s + t * 2);
    }

    /**
     * Counterpart of evaluateDiagonal for an empty corner that colour 1 threatens: it reads colour
     * 1 where that method reads colour 2 and finishes through evaluateOpenEndReverse. Along the
     * way it sets extraFlag to 1 in the cases that make eval return the negated score.
     */
    private int evaluateDiagonalFlip(int p, int k) {
        int s = 0;
        short n = directionSteps[k];
        int q = p + n;
        if (board.cells[q] == 1 && (cellFlags[q] & 0x40) != 0) {
            do {
                s += 100;
            } while (board.cells[q += n] == 1);
            if (cellFlags[q] >= 0) {
                extraFlag = 1;
                return s;
            }
            do {
                s += 100;
            } while (board.cells[q += n] == 2);
            if (board.cells[q] == 1) {
                extraFlag = 1;
            } else {
                // A count of exactly 500 or 400 checks a side square for the flankMaskFour or
                // flankMaskThree bit, and colour 2 holding that bit sets extraFlag.
                if (s == 500) {
                    int t = q + secondaryDirections[k];
                    if (board.cells[t] == 2 && (cellFlags[t] & flankMaskFour[k]) != 0) {
                        extraFlag = 1;
                    }
                } else if (s == 400) {
                    int t = q + n + secondaryDirections[k];
                    if (board.cells[t] == 2 && (cellFlags[t] & flankMaskThree[k]) != 0) {
                        extraFlag = 1;
                    }
                }
                // The square after the counted discs sets extraFlag when it is colour 1 with 0x40,
                // or colour 2 without it.
                int t = q + n;
                switch (board.cells[t]) {
                    case 1:
                        if ((cellFlags[t] & 0x40) != 0) {
                            extraFlag = 1;
                        }
                        break;
                    case 2:
                        if ((cellFlags[t] & 0x40) == 0) {
                            extraFlag = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (board.cells[q] == 2) {
            if (cellFlags[q] >= 0) {
                return 0;
            }
            do {
                s += 100;
            } while (board.cells[q += n] == 2);
        }
        int t = 0;
        if (board.cells[q] == 1) {
            if (cellFlags[q] >= 0) {
                return s;
            }
            do {
                t += 50;
            } while (board.cells[q += n] == 1);
        }
        short r = opponentThreats[q];
        if (s + t == 0 && board.cells[q + secondaryDirections[k] * 2] == 1) {
            r = 1; // minimum threat
        }
        int next = q + n;
        if (r != 0) {
            switch (board.cells[next]) {
                case -1:
                    return s;
                case 1:
                    if (cellFlags[next] >= -64) {
                        return evaluateOpenEndReverse(next, n, s - t + 10);
                    }
                    break;
                case 2:
                    if ((cellFlags[next] & 0x20) == 0) {
                        return evaluateOpenEndReverse(next, n, s - t + 10);
                    }
                    break;
                default:
                    break;
            }
        }
        return skipEmptyCells(next, n, s + t * 2);
    }

    /**
     * True when a colour-2 disc with the matching direction bit sits beside a run of length 3 or
     * 4. For 3 that square is p + secondaryDirections[k] with flankMaskThree[k]. For 4 it is one
     * step back and one step inward with flankMaskFour[k], and p must also be empty without a
     * colour-2 threat. Any other length gives false.
     */
    private boolean isFlankable(int p, int k, int l) {
        final int q;
        final short s;

        if (l == 4) {
            if (board.cells[p] != 0 || opponentThreats[p] != 0) {
                return false;
            }
            q = p - directionSteps[k] + secondaryDirections[k];
            s = flankMaskFour[k];
        } else {
            if (l != 3) {
                return false;
            }
            q = p + secondaryDirections[k];
            s = flankMaskThree[k];
        }
        if (board.cells[q] == 2 && (cellFlags[q] & s) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rates the run starting at p, the colour-1 edge square next to an empty corner, and eval
     * subtracts the result. Unmarked runs give 0 and runs over five give -50. Otherwise the result
     * is 200, 300, 400, or 200 plus 100 per counted square, so length 3 gives 500.
     */
    private int evaluateRunThreat(int p, int k) {
        short s;
        if ((s = cellFlags[p]) >= 0) {
            return 0;
        }
        short n = directionSteps[k];
        int l = 0;
        // l counts discs of either colour up to the first empty or border. When the first disc has
        // 0x40, the count also takes in one empty gap and the run after it, so 2 discs, a gap and
        // 2 discs give l = 5.
        do {
            l++;
        } while (board.cells[p += n] > 0);
        int q = p;
        if ((s & 0x40) != 0) {
            q += n;
            if (board.cells[q] > 0) {
                l++;
                do {
                    l++;
                } while (board.cells[q += n] > 0);
                p = q;
            }
        }
        if (l > 5) {
            return -50;
        }
        // A run of exactly five whose stop square colour 2 threatens scores -50, unless colour 2
        // holds the side square with the flankMaskFour bit.
        if (l == 5 && opponentThreats[p] != 0) {
            int side = p + secondaryDirections[k];
            if (board.cells[side] != 2 || (cellFlags[side] & flankMaskFour[k]) == 0) {
                return -50;
            }
        }
        int next = q + n;
        switch (board.cells[next]) { // now test end flank
            case 1:
                if (opponentThreats[q] == 0 && ((cellFlags[next] & 0x40) != 0 ? (cellFlags[next] & 0x20) == 0 : ownThreats[q] != 0)) {
                    break;
                }
                return 300;
            case 2: {
                if (ownThreats[q] == 0) {
                    return 200;
                }
                short flags;
                if ((flags = cellFlags[next]) >= 0) {
                    break;
                }
                // Below -64 means a marked disc without 0x40: the colour-2 run is added to l, and
                // the square past it decides between the long-run score and 300.
                if (flags < -64) {
                    do {
                        l++;
                    } while (board.cells[next += n] == 2);
                    int beyond = next + n;
                    if (isFlankable(beyond, k, l) || board.cells[beyond] == 2) {
                        break;
                    }
                }
                return 300;
            }
            default: {
                int beyond = next + n;
                // An empty square two beyond a short run (l of 1 or 2) gives 400.
                if (board.cells[beyond] == 0 && l <= 2) {
                    return 400;
                }
                if (ownThreats[q] == 0) {
                    return 200;
                }
                if (isFlankable(beyond, k, l) || board.cells[beyond] == 2 && opponentThreats[q] == 0 && (cellFlags[beyond] & 0x40) == 0) {
                    break;
                }
                return 300;
            }
        }
        return 200 + l * 100;
    }

    /**
     * Mirror of isFlankable that looks for a colour-1 disc; for length 4 it only needs p to be
     * empty, with no threat test.
     */
    private boolean isFlankableReverse(int p, int k, int l) {
        final int q;
        final short s;

        if (l == 4) {
            if (board.cells[p] != 0) {
                return false;
            }
            q = p - directionSteps[k] + secondaryDirections[k];
            s = flankMaskFour[k];
        } else {
            if (l != 3) {
                return false;
            }
            q = p + secondaryDirections[k];
            s = flankMaskThree[k];
        }
        if (board.cells[q] == 1 && (cellFlags[q] & s) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of evaluateRunThreat for a colour-2 run, without gap bridging. The long-run scores
     * are also stored in extraFlag, which eval checks to return early.
     */
    private int evaluateRunThreatReverse(int p, int k) {
        if (cellFlags[p] >= 0) {
            return 0;
        }
        short n = directionSteps[k];
        int l = 0;
        do {
            l++;
        } while (board.cells[p += n] == 2);

        if (l > 5) {
            return -50;
        }
        // For a five-run with an empty or border after it and a colour-1 threat at its end, the
        // side square decides. An empty side without a colour-2 threat gives -50, and so does a
        // colour-2 disc or a disc without the flankMaskFour bit.
        if (l == 5 && board.cells[p + n] <= 0 && ownThreats[p] != 0) {
            int q = p + secondaryDirections[k];
            if (board.cells[q] <= 0) {
                if (opponentThreats[q] == 0) {
                    return -50;
                }
            } else if (board.cells[q] == 2 || (cellFlags[q] & flankMaskFour[k]) == 0) {
                return -50;
            }
        }

        short r = opponentThreats[p];
        int next = p + n;
        switch (board.cells[next]) {
            case 1:
                if (r == 0) {
                    return 200;
                }
                if (cellFlags[next] < -64) {
                    do {
                        l++;
                    } while (board.cells[next += n] == 1);
                    int beyond = next + n;
                    if (isFlankableReverse(beyond, k, l) || board.cells[beyond] == 1) {
                        break;
                    }
                    return 300;
                }
                break;
            case 2:
                // A colour-2 disc after the run passes when it is a run end (0x40) without 0x20,
                // or otherwise when colour 2 threatens the stop square; every other case scores
                // 300.
                if ((cellFlags[next] & 0x40) != 0 ? (cellFlags[next] & 0x20) == 0 : r != 0) {
                    break;
                }
                return 300;
            default: {
                if (l <= 2 && board.cells[next + n] == 0) {
                    return 400;
                }
                if (r == 0) {
                    return 200;
                }
                int beyond = next + n;
                if (isFlankableReverse(beyond, k, l)) {
                    break;
                }
                switch (board.cells[beyond]) {
                    case 1:
                        if ((cellFlags[beyond] & 0x40) != 0) {
                            return 300;
                        }
                        return extraFlag = 200 + l * 100;
                    case 2:
                        if ((cellFlags[beyond] & 0x40) == 0) {
                            return 200;
                        }
                        return extraFlag = 200 + l * 100;
                    default:
                        return 300;
                }
            }
        }
        return extraFlag = 200 + l * 100;
    }

    /**
     * Raises only counters at p that are already nonzero, so no square becomes a candidate here.
     * It adds +6 or +3 from the next square along edge k, and +5 when the side square holds the
     * flankMaskFour bit. In both calls from eval, side is the corner's diagonal neighbour. For
     * example, a colour-2 counter of 4 with an empty next square becomes 7.
     */
    private void updateCandidates(int p, int k) {
        final int q = p + directionSteps[k];
        byte flags = cellFlags[q];

        byte s;
        if ((s = opponentThreats[p]) != 0) {
            switch (board.cells[q]) {
                case 1:
                    if ((flags & 0x40) != 0) {
                        s += 6;
                    }
                    break;
                case 2:
                    if ((flags & 0x20) == 0) {
                        s += 6;
                    }
                    break;
                default:
                    s += 3;
                    break;
            }
            int side = p + secondaryDirections[k];
            if (board.cells[side] == 2 && (cellFlags[side] & flankMaskFour[k]) != 0) {
                s += 5;
            }
            opponentThreats[p] = s;
        }

        byte t;
        if ((t = ownThreats[p]) != 0) {
            switch (board.cells[q]) {
                case 1:
                    if ((flags & 0x20) == 0) {
                        t += 6;
                    }
                    break;
                case 2:
                    if ((flags & 0x40) != 0) {
                        t += 6;
                    }
                    break;
                default:
                    t += 3;
                    break;
            }
            int side = p + secondaryDirections[k];
            if (board.cells[side] == 1 && (cellFlags[side] & flankMaskFour[k]) != 0) {
                t += 5;
            }
            ownThreats[p] = t;
        }
    }

    /**
     * Value of the corner at cornerSquares[k] and its two edges, seen by colour 1. k must be even
     * so that k + 1 names the other edge of the same corner.
     */
    private int eval(int k) { // value of one corner region
        // p is the corner, n runs along edge k and n1 along edge k + 1, since
        // secondaryDirections[k] equals directionSteps[k + 1] for every even k.
        short p = cornerSquares[k];
        short n = directionSteps[k];
        short n1 = secondaryDirections[k];

        switch (board.cells[p]) {
            case 1:
                // An owned corner is worth 300 plus both edge scores; a colour-2 corner is scored
                // the same way from its side and negated.
                return evaluateLine(p, n) + evaluateLine(p, n1) + 300;
            case 2:
                return -(evaluateLineReverse(p, n) + evaluateLineReverse(p, n1) + 300);
            default: {
                // A colour-2 threat on the empty corner gives both evaluateDiagonal edges plus
                // 400, never less than 200.
                if (opponentThreats[p] != 0) {
                    int diagScore;
                    if ((diagScore = evaluateDiagonal(p, k) + evaluateDiagonal(p, k + 1) + 100 + 300) < 200) {
                        diagScore = 200;
                    }
                    return diagScore;
                }
                int x = p + n + n1; // diagonal neighbour of the corner
                // A colour-1 threat: a colour-1 diagonal neighbour or any extraFlag case returns
                // minus the floored score. Otherwise that score is dropped and the checks below
                // run.
                if (ownThreats[p] != 0) {
                    extraFlag = 0;
                    if (board.cells[x] == 1) {
                        extraFlag = 1;
                    }
                    int flipScore;
                    if ((flipScore = evaluateDiagonalFlip(p, k) + evaluateDiagonalFlip(p, k + 1) + 100 + 300) < 200) {
                        flipScore = 200;
                    }
                    if (extraFlag != 0) {
                        return -flipScore;
                    }
                }
                int s = 0;
                // A colour-1 diagonal neighbour costs 200. A colour-2 neighbour looks at up to
                // four more diagonal squares (30, 40, 50, 60 from corner 10), and any with 0x40
                // scores the corner as threatened. An empty neighbour raises both nonzero counters
                // by 6.
                switch (board.cells[x]) {
                    case 1:
                        s = -200;
                        break;
                    case 2:
                        for (; s < 4; s++) {
                            x += n + n1;
                            if ((cellFlags[x] & 0x40) != 0) {
                                int diagScore;
                                if ((diagScore = evaluateDiagonal(p, k) + evaluateDiagonal(p, k + 1) + 100 + 300) < 200) {
                                    diagScore = 200;
                                }
                                return diagScore;
                            }
                        }
                        s = 200;
                        break;
                    default:
                        if (opponentThreats[x] != 0) {
                            opponentThreats[x] += 6;
                        }
                        if (ownThreats[x] != 0) {
                            ownThreats[x] += 6;
                        }
                        break;
                }
                // Must be reset here: evaluateRunThreatReverse sets extraFlag only on some paths, and
                // a stale value would return early.
                extraFlag = 0;
                byte side;
                // updateCandidates runs on the empty first square of edge k + 1 before the edge-k
                // switch, and side keeps that square's value for the second switch.
                if ((side = board.cells[p + n1]) == 0) {
                    updateCandidates(p + n1, k + 1);
                }
                int q;
                // A colour-1 disc next to the corner lowers s by its run rating, and a colour-2
                // disc raises it. A long colour-2 run returns at once with its rating plus the
                // other edge's evaluateDiagonal from the corner.
                switch (board.cells[q = p + n]) {
                    case 1:
                        s -= evaluateRunThreat(q, k);
                        break;
                    case 2:
                        s += evaluateRunThreatReverse(q, k);
                        if (extraFlag != 0) {
                            return extraFlag + evaluateDiagonal(q - n, k + 1);
                        }
                        break;
                    default:
                        updateCandidates(q, k);
                        break;
                }
                // r equals p + n1, the first square of edge k + 1.
                int r = q - n + n1;
                switch (side) {
                    case 1:
                        s -= evaluateRunThreat(r, k + 1);
                        break;
                    case 2:
                        s += evaluateRunThreatReverse(r, k + 1);
                        if (extraFlag != 0) {
                            return extraFlag + evaluateDiagonal(r - n1, k);
                        }
                        break;
                    default:
                        break;
                }
                return s;
            }
        }
    }

    private void computeFrontier() {
        // Only empty squares count, and counters of 50 or more are left out. When both colours
        // threaten a square, the colour-2 counter gets +2 and the colour-1 counter +3. For
        // example, 4 and 2 become 6 and 5, adding 60 and 76 plus randomBias.
        int t = 0;
        int s = 0;
        for (int p = 10; p <= 80; p++) {
            if (board.cells[p] == 0) { // only for empty squares
                short own = ownThreats[p];
                int q;
                if ((q = opponentThreats[p]) != 0) {
                    if (own != 0) {
                        q += 2;
                        own += 3;
                    }
                    if (q < 50) {
                        if (q > 15) {
                            q = 15;
                        }
                        s += threatWeights[q] + randomBias;
                    }
                }
                short r = own;
                if (own != 0 && r < 50) {
                    if (r > 15) {
                        r = 15;
                    }
                    t += threatWeights[r] + randomBias;
                }
            }
        }
        frontierScoreMine = weightCount(s);
        frontierScoreTheirs = weightCount(t);
    }

    private void evaluatePosition() {
        // swap keeps the original cells so the colour exchange can be undone; it is filled only
        // when colours are swapped.
        final byte[] swap = new byte[92];
        // always evaluate from own perspective, swap colours if needed
        if (board.turn != 1) {
            for (int p = 10; p <= 80; p++) {
                byte cell;
                swap[p] = cell = board.cells[p];
                if (cell >= 1) {
                    // 3 - cell exchanges 1 and 2, and empty and border cells keep their values.
                    board.cells[p] = (byte) (3 - cell);
                }
            }
        }

        for (int p = 10; p <= 80; p++) {
            // All three tables must start at zero: markPatterns and accumulateScores OR and add
            // into them, and probeOpeningBook leaves board copies in the threat tables.
            ownThreats[p] = opponentThreats[p] = cellFlags[p] = 0;
        }

        opponentPatternScore = ownPatternScore = edgeBonus = pieceBalance = 0;

        // Order matters: accumulateScores reads these marks, eval reads and raises the threat
        // counters, and computeFrontier reads their final values.
        markPatterns();

        accumulateScores();

        edgeBonus += eval(0);
        edgeBonus += eval(2);
        edgeBonus += eval(4);
        edgeBonus += eval(6);

        computeFrontier();

        // restore board
        if (board.turn != 1) {
            // 71 cells cover squares 10 to 80, every square the swap loop touched.
            System.arraycopy(swap, 10, board.cells, 10, 71);
        }
    }

    /**
     * Combines the evaluation terms when any empty square was weighted in computeFrontier; with
     * none, it falls back to board.score.
     */
    private int evaluateBoard() {
        evaluatePosition();

        if ((frontierScoreMine + frontierScoreTheirs) != 0) {
            return pieceBalance * 100 + edgeBonus
                    + frontierScoreMine - frontierScoreTheirs
                    - ownPatternScore + opponentPatternScore;
        }

        if (board.score > 0) {
            // Score equal to discs means one colour holds every disc, and fewer discs score higher
            // (20 discs give 9944); otherwise each point is worth 100 on top of 3000.
            if (board.score == board.discs) {
                return 9964 - board.discs;
            }
            return 3000 + board.score * 100;
        }

        if (board.score < 0) {
            if (-board.score == board.discs) {
                return -9964 + board.discs;
            }
            return -3000 + board.score * 100;
        }

        return 0;
    }

    /**
     * Negamax alpha-beta over the linked move list in board.moveList: entry 81 is the head, each
     * entry holds the next empty square, and 81 ends the list.
     */
    private int alphaBeta(int alpha, int beta) {
        int score;
        byte bestCell = 0;

        // With 63 discs only the head of the move list is empty. A move there flipping r discs
        // adds 2r + 1, so 3 flips add 7; if only the other side can play it, the same amount is
        // subtracted. At 64 discs board.score is returned as is.
        if (endgameMode && board.discs >= 63) {
            score = board.score;
            if (board.discs == 63) {
                bestCell = board.moveList[81];
                int r = board.countFlips(bestCell);
                if (r != 0) {
                    score += (r + r + 1);
                } else { // can't move, try the other player
                    // The turn is flipped only to count the other side's flips and is restored
                    // right away.
                    board.turn = 3 - board.turn;
                    r = board.countFlips(bestCell);
                    board.turn = 3 - board.turn;
                    if (r != 0) {
                        score -= (r + r + 1);
                    }
                    bestCell = 0;
                }
            }

        } else if (recursionLevel < maxDepth) { // explore further
            byte p;
            int v;

            // Starts below any evaluation, so the first legal move with a finite score replaces
            // it.
            score = -Integer.MAX_VALUE;
            recursionLevel++;
            // q trails p so that p can be unlinked from its predecessor.
            int q = 81;
            p = board.moveList[q];

            while (p != 81) {
                // Beta cutoff: once a reply reaches beta, the remaining moves are skipped.
                if (score >= beta) {
                    break;
                }
                // place returns 0 for an illegal square, which is skipped but stays linked.
                if (board.place(p) != 0) {
                    board.moveList[q] = board.moveList[p]; // unlink the move while searching

                    v = -alphaBeta(-beta, -alpha);
                    // Relinks before undo so the list matches the board again for the next
                    // sibling.
                    board.moveList[q] = p;
                    board.undo();

                    if (v > score) {
                        score = v;
                        bestCell = p;
                        if (score > alpha) {
                            alpha = score;
                        }
                    }

                    // On a stop request the best move so far stands; each level above breaks the
                    // same way, so the root still sets bestMove.
                    if (stopRequested) {
                        break;
                    }
                }
                q = p;
                p = board.moveList[p];
            }

            // No legal move: place(0) passes the turn and the same position is searched for the
            // other side one ply deeper.
            if (bestCell == 0) { // can't move, pass
                board.place(0);

                score = -alphaBeta(-beta, -alpha);

                board.undo();
            }

            recursionLevel--;

        } else {
            // At the ply limit, endgame leaves use the exact board.score and other leaves the
            // heuristic.
            score = endgameMode ? board.score : evaluateBoard();
        }

        if (recursionLevel == 0) {
            bestMove = bestCell;
        }

        return score;
    }

    // Create starting move list.
    private void buildMoveList() {
        byte p;
        // q starts at the head slot 81 and ends on the last linked square, whose link closes the
        // list with 81; with no empty squares, the head points straight to 81.
        byte q = 81;
        for (int i = 0; i < moveOrder.length; i++) {
            if (board.cells[(p = moveOrder[i])] == 0) {
                board.moveList[q] = p;
                q = p;
            }
        }
        board.moveList[q] = 81;
    }

    /**
     * Sets the search limits and runs alphaBeta from ply 0 with the full window, leaving the
     * result in bestMove.
     */
    private void searchRoot() {
        int r;

        board.historyCount = 0;
        buildMoveList();
        // Plies are twice searchDepth, two fewer early on: searchDepth 3 gives 6, cut to 4 while
        // fewer than 44 discs are down.
        maxDepth = searchDepth + searchDepth;

        if (board.discs < (50 - maxDepth)) {
            maxDepth -= 2;
        }
        if (maxDepth < 1) {
            maxDepth = 1;
        }

        endgameMode = false;
        r = Integer.MAX_VALUE;

        // Near the end the search plays exactly to the last move; with searchDepth 3 this happens
        // from 51 discs.
        if ((board.discs + searchDepth + searchDepth) >= 57) {
            endgameMode = true;
            maxDepth = 64;
        }
        recursionLevel = 0;
        alphaBeta(-r, r);
    }

    /**
     * Returns the book's reply for the current position under any of four symmetries, or 0 for no
     * book, no match or a stop request.
     */
    private int probeOpeningBook() {
        final Board bookBoard = new Board();
        if (openingBook == null) {
            return 0;
        }
        int r = 0;
        for (int v = 10; v <= 80; ++v) {
            // -1 fills every slot from 10 to 80, so the border-column slots the copy loop never
            // writes read as border.
            ownThreats[v] = opponentThreats[v] = mirroredCells[v] = -1;
        }

        // opponentThreats, ownThreats and mirroredCells hold rotated and mirrored copies of the board here
        for (int m = 8; m > 0; --m) {
            for (int n = 8; n > 0; --n) {
                int square = m * 9 + n;
                byte z = board.cells[square];
                // 90 - square turns the board half a turn, n * 9 + m swaps rows with columns, and
                // the third copy does both; for example, square 21 goes to 69, 29 and 61.
                opponentThreats[90 - square] = z;
                int mirrored = n * 9 + m;
                ownThreats[mirrored] = z;
                mirroredCells[90 - mirrored] = z;
            }
        }
        bookBoard.reset();
        int s = 4;
        byte entryDiscs;
        // Entries are scanned in order, and s moves to the next header before any test, so each
        // continue skips exactly one entry.
        while (!stopRequested && (entryDiscs = openingBook[s + 1]) >= 0) {
            int t = s + 4;
            s += openingBook[s] & 0x3f;
            // Entries that branch after the current disc count cannot lead to this position.
            if (board.discs - 4 < entryDiscs) {
                continue;
            }
            // Undoes only back to the branch point, keeping the moves this entry shares with the
            // earlier ones.
            while (bookBoard.discs - 4 > entryDiscs) {
                bookBoard.undo();
            }
            // Replays this entry up to the current disc count, always leaving at least one move at
            // t for the reply.
            while (bookBoard.discs < board.discs && t + 1 < s) {
                bookBoard.place(openingBook[t++]);
                // Stops replaying when the rest of this entry cannot reach the live disc count and
                // the next entry branches no later than the book board's current depth.
                if (bookBoard.discs + s - t < board.discs && bookBoard.discs - 4 >= openingBook[s + 1]) {
                    break;
                }
            }
            // Discs and score act as a quick filter before the four cell comparisons.
            if (bookBoard.discs == board.discs && bookBoard.score == board.score) {
                int symmetry;
                if (bookBoard.equalsCells(board.cells)) {
                    symmetry = 1;
                } else if (bookBoard.equalsCells(opponentThreats)) {
                    symmetry = 2;
                } else if (bookBoard.equalsCells(ownThreats)) {
                    symmetry = 3;
                } else {
                    if (!bookBoard.equalsCells(mirroredCells)) {
                        continue;
                    }
                    symmetry = 4;
                }
                // pick one of the continuations at random
                while (true) {
                    int discs;
                    // Deeper branches are skipped, and an earlier branch ends the search for
                    // siblings. A sibling branching here replaces the reply when a random 0..255
                    // plus 32 falls below the header's top bits: weights 0x40, 0x80 and 0xc0
                    // switch with chances of 32, 96 and 160 in 256, and 0 never switches.
                    if ((discs = openingBook[s + 1] + 4) > board.discs) {
                        s += openingBook[s] & 0x3f;
                        continue;
                    }
                    if (discs < board.discs) {
                        break;
                    }
                    byte header = openingBook[s];
                    if ((random.nextInt() & 0xff) + 32 >= (header & 0xc0)) {
                        break;
                    }
                    t = s + 4;
                    s += header & 0x3f;
                }
                // t points at the next move of the matched line or at the first move of the chosen
                // sibling.
                r = openingBook[t];
                // Maps the book square back through the matching symmetry: 3 and 4 swap row and
                // column, and 2 and 4 turn half a turn. For example, with symmetry 3 the book move
                // 29 becomes 21.
                if (symmetry >= 3) {
                    r = r % 9 * 9 + r / 9;
                }
                if ((symmetry & 1) == 0) {
                    r = 90 - r;
                }
                return r;
            }
        }
        return r;
    }

    /**
     * Can be called from another thread, since the flag is volatile; the thread still ends by
     * calling makeMove with the best move found so far.
     */
    final void requestStop() {
        stopRequested = true;
    }

    /**
     * Book first; a 0 reply falls back to the search, and either way the listener gets bestMove
     * once.
     */
    @Override
    public final void run() {
        bestMove = probeOpeningBook();
        if (bestMove == 0) {
            searchRoot();
        }
        listener.makeMove(bestMove);
    }
}
