/*
 * Drives the game's MIDlet end to end under MicroEmulator's headless launcher. Each test starts it
 * and fills the New Game form, then presses commands and game-action keys through the display,
 * waiting on the event queue or the canvas phase before checking state. The board, the cursor and
 * other private fields are read by reflection. setBoard rewrites the live board so a test can
 * start from a chosen position. Squares use a 9-wide index, row * 9 + column, with a1 as 10 and h8
 * as 80, which square, name and symmetric convert; Screen repaints the canvas into a recording
 * Graphics so drawn text and images can be checked.
 */
package alroren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet in-process as MicroEmulator's headless mode does, and plays it as a user does:
 * the game-action keys on the board and the commands of the screen shown.
 */
public class BRevMIDPTest {
    /**
     * Indices into the form's first ChoiceGroup, which newGame selects; Black moves first.
     */
    static final int BLACK = 0, WHITE = 1;  // the side choice
    /** The lines of /jskm.bin, in the orientation it stores them. */
    static final String[] BOOK = {"f5 d6 c3 d3 c4 f4 f6 f3 e6 e7", "f5 d6 c5 f4 e3 f6 g5 f3",
            "f5 f6 e6 f4 e3 c5 c4 e7", "f5 f4 e3 f6 d3 c5 e6 d6"};

    /**
     * Every test begins from a fresh launch with an in-memory record store, so options and games
     * don't carry over from other tests.
     */
    @Before
    public void launch() throws Exception {
        launch("memory");
    }

    @Test
    public void launchShowsTheNewGameFormWithoutCancel() {
        NewGameForm form = BRevMIDP.newGameForm;
        assertEquals("New Game", form.getTitle());
        assertEquals("[Black - 1st, White - 2nd]", labels((ChoiceGroup) form.get(0)));
        assertEquals("[Net ranking, Sound]", labels((ChoiceGroup) form.get(1)));
        assertNotNull(command("OK"));
        assertNull(command("Cancel"));
    }

    @Test
    public void okStartsWithThePlayerOrTheComputerMovingFirst() throws Exception {
        newGame(BLACK, false, false);
        assertSame(BRevMIDP.canvas, display().getCurrent());
        // With Black chosen the player moves first, so the four starting discs stand and turn 1 is
        // Black's.
        assertEquals(4, board().discs);
        assertEquals(1, board().turn);
        // A second launch resets everything for the White case, where the computer opens before
        // the player gets the turn.
        launch("memory");
        newGame(WHITE, false, false);
        assertEquals(5, board().discs);
        assertEquals(1, board().cells[51]);  // f5, the book's opening
        assertEquals(2, board().turn);
    }

    @Test
    public void okSavesTheOptionsAndTheNextLaunchReadsThemBack() throws Exception {
        launch("file");  // kept in files under user.home, which the build points into target/
        // Flipping the ranking choice from what the last run saved makes the stored record differ
        // on every run, so a stale record can't pass.
        boolean ranking = !((ChoiceGroup) BRevMIDP.newGameForm.get(1)).isSelected(0);  // unlike the last run
        newGame(BLACK, ranking, !ranking);
        RecordStore store = RecordStore.openRecordStore("options", false);
        assertEquals(1, store.getNumRecords());
        // One byte per option in form order, 1 when checked, then a third byte that is 0 here.
        assertArrayEquals(new byte[] {(byte) (ranking ? 1 : 0), (byte) (ranking ? 0 : 1), 0}, store.getRecord(1));
        store.closeRecordStore();
        // Relaunching with the file store reads the record back into the form's check boxes.
        launch("file");
        ChoiceGroup options = (ChoiceGroup) BRevMIDP.newGameForm.get(1);
        assertEquals(ranking, options.isSelected(0));
        assertEquals(!ranking, options.isSelected(1));
    }

    @Test
    public void arrowsWrapTheCursorAndFirePlacesOnlyOnALegalSquare() throws Exception {
        newGame(BLACK, false, false);
        // From the starting cursor f5 (51), four UPs reach f1 (51 - 4 * 9 = 15) and the fifth
        // wraps to row 8.
        for (int i = 0; i < 5; i++) {
            key(Canvas.UP);
        }
        assertEquals(78, field(BRevMIDP.canvas, "cursor"));  // f5 up past the top to f8
        key(Canvas.DOWN);
        assertEquals(15, field(BRevMIDP.canvas, "cursor"));  // f1
        // From column f, moveTo presses RIGHT (1 - 6 + 8) % 8 = 3 times, wrapping past h to a.
        moveTo(10);  // a1, reached with RIGHT past the edge
        key(Canvas.FIRE);  // empty, but flanks nothing
        moveTo(40);
        key(Canvas.FIRE);  // d4, taken
        // Neither FIRE changed the board: four discs remain and the drawn count stays 2:2.
        assertEquals(4, board().discs);
        assertEquals("2:2", new Screen().text.get(0));
        moveTo(51);
        key(Canvas.FIRE);
        // Black's f5 flips e5, making 4:1, before the computer's reply.
        waitForPlayer();
        assertEquals(1, board().cells[51]);
        assertEquals("3:3", new Screen().text.get(0));  // f5 took e5, the computer's reply took one back
    }

    @Test
    public void computerRepliesFromTheBookInEachSymmetricForm() throws Exception {
        // Each pass opens with the book's first move in one of the four forms symmetric gives: f5,
        // c4, e6 or d3.
        for (int start = 0; start < 4; start++) {
            launch("memory");
            newGame(BLACK, false, false);
            int form = start;  // how the board stands to the book: a position may stand in two forms
            String line = "";  // the game so far, as the book stores it
            // moves counts the plies on the board after each player move and computer reply: 2, 4,
            // 6, 8.
            for (int moves = 2; moves <= 8; moves += 2) {
                String next = null;
                // Scanning backward leaves next set from the lowest-index line that continues the
                // game; with line empty every line matches and BOOK[0] gives f5.
                for (int i = BOOK.length - 1; i >= 0; i--) {
                    if (BOOK[i].startsWith(line)) {
                        // line ends in a space, so the next two characters are the following move:
                        // after "f5 d6 " they are c3.
                        next = BOOK[i].substring(line.length(), line.length() + 2);
                    }
                }
                // The player's move is played in the form the board currently stands in.
                moveTo(symmetric(form, square(next)));
                key(Canvas.FIRE);
                waitForPlayer();
                // The game is rebuilt from the board: the first moves plies of every line are
                // replayed in every form, and the last match sets both line and form for the next
                // move.
                line = null;
                for (String bookLine : BOOK) {
                    for (int symmetry = 0; symmetry < 4; symmetry++) {
                        Board book = new Board();
                        for (int i = 0; i < moves; i++) {
                            // substring(i * 3) starts at the i-th move; square reads only its
                            // first two characters.
                            book.place(symmetric(symmetry, square(bookLine.substring(i * 3))));
                        }
                        if (Arrays.equals(book.cells, board().cells)) {
                            // moves * 3 - 1 characters hold the moves without a trailing space,
                            // which is put back: 2 plies give "f5 d6 ".
                            line = bookLine.substring(0, moves * 3 - 1) + " ";
                            form = symmetry;
                        }
                    }
                }
                // A null line means the computer's reply left the book in every form.
                assertNotNull("form " + start + ", after " + next, line);
            }
        }
    }

    @Test
    public void computerSearchesOutOfTheBookExactlyNearTheEnd() throws Exception {
        newGame(BLACK, false, false);
        // White to move, nine squares empty: of its eight moves only h8 wins by the most, where the
        // evaluating search of two plies would play f1.
        setBoard(2, "OOOOO.X." + "OOOXXXXX" + "XXOOXXX." + ".XOOOXX." + "XXXXOOX." + "XXOXOOXO" + "XXXOOOX." + "XXO.OOX.");
        // Called directly because setBoard changed the position without any event that would start
        // the computer's turn.
        BRevMIDP.canvas.computerMove();
        waitForPlayer();
        // Unlike the forced replies of the next test, this reply ran a search, and White took h8
        // (80).
        assertNotNull(BRevMIDP.canvas.searchThread);
        assertEquals(2, board().cells[80]);
    }

    @Test
    public void computerPlaysItsOnlyMoveOrPassesWithoutASearch() throws Exception {
        newGame(BLACK, false, false);
        // "OX" puts White on a1 and Black on b1, so c1 (12) is White's only move.
        setBoard(2, "OX");  // White's one move is c1
        BRevMIDP.canvas.computerMove();
        assertEquals(2, board().cells[12]);
        // "XO" leaves White no move; the computer passes, and the canvas returns to phase 1 with
        // Black to move.
        setBoard(2, "XO");  // White has none, Black c1
        BRevMIDP.canvas.computerMove();
        assertEquals(1, BRevMIDP.canvas.phase);
        assertEquals(1, board().turn);
        // No search thread was made: the forced move and the pass skip it, and with Black chosen
        // there was no earlier computer move.
        assertNull(BRevMIDP.canvas.searchThread);
    }

    @Test
    public void playerWithoutAMovePassesByCommandOrFireAndTheComputerMovesAgain() throws Exception {
        // Once with the Pass command, once with FIRE, each from a fresh launch.
        for (int fire = 0; fire < 2; fire++) {
            launch("memory");
            newGame(BLACK, false, false);
            setBoard(1, "OX");  // Black has no move, White c1
            // setState(1) makes the canvas take up the rewritten position as the player's turn,
            // which here offers Pass.
            BRevMIDP.canvas.setState(1);
            if (fire == 0) {
                press("Pass");
            } else {
                key(Canvas.FIRE);
            }
            waitForPlayer();
            // White's c1 flips b1 and leaves Black no disc, so the game ends and Pass is gone.
            assertEquals(2, board().cells[12]);
            assertNull(command("Pass"));
        }
    }

    @Test
    public void finishedGameShowsTheWinnerOrADrawAndNoTurnMarker() throws Exception {
        newGame(BLACK, false, false);
        // images[10] is drawn during play; it and images[11] are the turn markers the finished
        // positions must not show.
        Image[] images = (Image[]) field(BRevMIDP.canvas, "images");
        assertTrue(new Screen().images.contains(images[10]));
        // Each row gives the side to move, the discs from a1 and the expected message; in each
        // position neither side can flank anything, so the game is over.
        String[][] games = {{"1", "X......O", "Draw"}, {"1", "XX.....O", "Black Win"}, {"2", "XX.....O", "Black Win"},
                {"2", "X.....OO", "White Win"}};
        for (String[] game : games) {
            setBoard(Integer.parseInt(game[0]), game[1]);
            BRevMIDP.canvas.setState(1);
            Screen screen = new Screen();
            // The second drawn string is the message, after the Black:White count.
            assertEquals(game[2], screen.text.get(1));
            assertFalse(screen.images.contains(images[10]) || screen.images.contains(images[11]));
        }
    }

    @Test
    public void soundPlaysTheClickOnFlips() throws Exception {
        // Sound is on; f5 flips e5.
        newGame(BLACK, false, true);
        moveTo(51);
        key(Canvas.FIRE);
        Object click = field(BRevMIDP.canvas, "clickSound");
        assertNotNull(click);
        assertNotNull(field(click, "player"));
        // The bundled MIDI resource parses with javax.sound.midi and is 24 ticks long.
        assertEquals(24, MidiSystem.getSequence(e.class.getResourceAsStream("/click.mid")).getTickLength());
    }

    @Test
    public void newStopsTheSearchAndCancelReturnsToTheGameAsItWas() throws Exception {
        newGame(WHITE, false, false);
        // The search thread the computer's opening left on the canvas, kept for after New.
        MoveSearchThread search = BRevMIDP.canvas.searchThread;
        press("New");
        // New sets that thread's stop flag and shows the form, which now offers Cancel.
        assertTrue((Boolean) field(search, "stopRequested"));
        assertSame(BRevMIDP.newGameForm, display().getCurrent());
        // Cancel brings back the canvas with the five-disc position and the player's turn (phase
        // 1).
        press("Cancel");
        assertSame(BRevMIDP.canvas, display().getCurrent());
        assertEquals(5, board().discs);
        assertEquals(1, BRevMIDP.canvas.phase);
        press("New");
        newGame(BLACK, false, false);
        assertEquals(4, board().discs);
        // A stop asked for before the search thread runs is kept.
        search = new MoveSearchThread(BRevMIDP.canvas, board().copy(), 1);
        search.requestStop();
        search.run();
        assertTrue((Boolean) field(search, "stopRequested"));
    }

    @Test
    public void exitStopsTheSearch() throws Exception {
        newGame(WHITE, false, false);
        // Destroying the MIDlet through the bridge sets the stop flag of the computer's search
        // thread.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertTrue((Boolean) field(BRevMIDP.canvas.searchThread, "stopRequested"));
    }

    @Test
    public void gameEndWithNetRankingShowsTheServersReply() throws Exception {
        // Port 0 lets the system pick a free port for the local HTTP server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> queries = new ArrayList<String>();
        final CountDownLatch answer = new CountDownLatch(1);  // the reply waits until New is seen gone
        server.createContext("/cgi-bin/brevrank.pl", exchange -> {
            // Each query is recorded so the last assertion sees exactly one request and its
            // parameters.
            queries.add(exchange.getRequestURI().getQuery());
            try {
                // Holding the reply up to 10 s lets the test check that New stays hidden while the
                // request is open.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            }
            byte[] reply = "Rank 2/5".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // The game's HTTP request goes through this port as its proxy, so the handler gets it
            // whatever host it names.
            useProxy(server.getAddress().getPort());
            newGame(BLACK, true, false);
            while (BRevMIDP.canvas.phase != 4) {
                if (command("Pass") != null) {
                    press("Pass");
                } else {
                    // The player takes the first empty square from a1 (10) upward that flips
                    // something.
                    int move = 10;
                    while (board().cells[move] != 0 || board().countFlips(move) == 0) {
                        move++;
                    }
                    moveTo(move);
                    key(Canvas.FIRE);
                }
                waitForPlayer();
                assertTrue(BRevMIDP.canvas.phase == 4 || board().turn == 1);  // the computer moved legally
            }
            // New is withheld until the ranking reply arrives.
            assertNull(command("New"));
            answer.countDown();
            waitFor(() -> command("New") != null);
            assertEquals("Rank 2/5", new Screen().text.get(1));
            int score = 0;
            // Black minus White, counting only cells holding 1 or 2.
            for (int i = 10; i <= 80; i++) {
                score += board().cells[i] == 1 ? 1 : board().cells[i] == 2 ? -1 : 0;
            }
            // A wipeout before the board fills, such as 20 Black discs and no White, makes the
            // score equal the disc count and is sent as 63 or -63.
            if (board().discs < 64 && Math.abs(score) == board().discs) {
                score = score > 0 ? 63 : -63;
            }
            assertEquals("[f=1&s=" + score + "&l=1]", queries.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rankingFailureShowsTheErrorAndBringsNewBack() throws Exception {
        // Binding port 0 finds a free port; closing the socket leaves it refusing connections.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        useProxy(socket.getLocalPort());
        socket.close();  // nothing listens there now
        newGame(BLACK, true, false);
        // Black to move with no move; White's only move is c1.
        setBoard(1, "OX");
        BRevMIDP.canvas.setState(1);
        key(Canvas.FIRE);  // Black passes, White takes c1 and ends the game
        waitFor(() -> command("New") != null);
        // The connection error takes the message's place and New comes back.
        assertEquals("Connection refused", new Screen().text.get(1));
    }

    /** What paint draws: the strings, the Black:White count and then the message, and the images. */
    static final class Screen extends Graphics {
        /**
         * Strings in paint order: index 0 is the count such as 2:2, index 1 the message.
         */
        final List<String> text = new ArrayList<String>();
        final List<Image> images = new ArrayList<Image>();

        Screen() {
            // Painting once at construction makes each Screen a snapshot of the canvas.
            BRevMIDP.canvas.paint(this);
        }

        /**
         * Calls whose effect no test checks are accepted and ignored.
         */
        public void translate(int x, int y) {
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public Font getFont() {
            // The default font is returned rather than null.
            return Font.getDefaultFont();
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.add(s);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images.add(image);
        }
    }

    static void launch(String rms) throws Exception {
        // Starts the named MIDlet with the system class loader and the given record-store kind,
        // "memory" or "file".
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "alroren.BRevMIDP"});
        waitFor(() -> display().getCurrent() == BRevMIDP.newGameForm);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the events sent so far are handled. */
    static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued ahead of it, so the latch opening means a key
        // or command sent earlier has been handled; 10 s bounds the wait.
        BRevMIDP.display.callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 600 tries, about 30 s, then asserts the condition.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void waitForPlayer() throws InterruptedException {
        // Returns once the canvas is in phase 1, the player's turn, or 4, the finished game.
        waitFor(() -> BRevMIDP.canvas.phase == 1 || BRevMIDP.canvas.phase == 4);
    }

    static Command command(String label) {
        // Only the current screen's commands are searched; a label absent there gives null.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return ((CommandUI) ui).getCommand();
            }
        }
        return null;
    }

    static void press(String label) throws InterruptedException {
        Command command = command(label);
        assertNotNull(label, command);
        // Delivered to the current displayable as a soft-key press would be; sync then waits for
        // it.
        display().commandAction(command, display().getCurrent());
        sync();
    }

    static void key(int gameAction) throws InterruptedException {
        // The canvas maps the game action to its own key code, so the test needs no device key
        // layout.
        display().keyPressed(BRevMIDP.canvas.getKeyCode(gameAction));
        sync();
    }

    /** Moves the cursor with RIGHT and DOWN, which wrap round the edges. */
    static void moveTo(int square) throws Exception {
        int cursor = (Integer) field(BRevMIDP.canvas, "cursor");
        // The + 8 keeps the count non-negative for differences down to -7: column 6 to column 1 is
        // (1 - 6 + 8) % 8 = 3 presses.
        for (int i = (square % 9 - cursor % 9 + 8) % 8; i > 0; i--) {
            key(Canvas.RIGHT);
        }
        // Rows likewise, with DOWN wrapping from row 8 to row 1.
        for (int i = (square / 9 - cursor / 9 + 8) % 8; i > 0; i--) {
            key(Canvas.DOWN);
        }
        assertEquals(square, field(BRevMIDP.canvas, "cursor"));
    }

    static void newGame(int side, boolean ranking, boolean sound) throws InterruptedException {
        ((ChoiceGroup) BRevMIDP.newGameForm.get(0)).setSelectedIndex(side, true);
        ChoiceGroup options = (ChoiceGroup) BRevMIDP.newGameForm.get(1);
        options.setSelectedIndex(0, ranking);
        options.setSelectedIndex(1, sound);
        press("OK");
        waitForPlayer();
    }

    static void useProxy(int port) {
        // System-wide proxy properties, read by Java's HTTP URL connections.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static Board board() throws Exception {
        return (Board) field(BRevMIDP.canvas, "board");
    }

    /**
     * Lays out the discs row by row from a1 ('X' Black, 'O' White, '.' or nothing empty) with turn
     * to move.
     */
    static void setBoard(int turn, String rows) throws Exception {
        Board board = board();
        int black = 0;
        int white = 0;
        for (int i = 0; i < 64; i++) {
            // Strings shorter than 64 are padded with empty squares.
            char c = i < rows.length() ? rows.charAt(i) : '.';
            // Row i / 8 + 1 and column i % 8 + 1 of the 9-wide grid: i = 0 lands on a1 (10), i =
            // 63 on h8 (80).
            board.cells[(i / 8 + 1) * 9 + i % 8 + 1] = (byte) (c == 'X' ? 1 : c == 'O' ? 2 : 0);
            black += c == 'X' ? 1 : 0;
            white += c == 'O' ? 1 : 0;
        }
        board.discs = black + white;
        // score is kept from the side to move: 3 Black and 1 White give 2 with Black to move, -2
        // with White.
        board.score = turn == 1 ? black - white : white - black;
        board.turn = turn;
    }

    /** The square in one of the forms the book is found in: as stored, turned, or mirrored on a diagonal. */
    static int symmetric(int symmetry, int square) {
        if (symmetry >= 2) {
            // Forms 2 and 3 swap row and column, mirroring on the a1-h8 diagonal: f5 (51) becomes
            // e6 (59).
            square = square % 9 * 9 + square / 9;
        }
        // Odd forms turn the board half round as 90 - square: f5 (51) becomes c4 (39).
        return symmetry % 2 == 1 ? 90 - square : square;
    }

    static int square(String name) {
        // "f5" gives 5 * 9 + 6 = 51.
        return (name.charAt(1) - '0') * 9 + name.charAt(0) - 'a' + 1;
    }

    static String name(int square) {
        // The inverse of square: 51 gives column 51 % 9 = 6, so 'f', and row 51 / 9 = 5.
        return "" + (char) ('a' + square % 9 - 1) + square / 9;
    }

    static String labels(ChoiceGroup choice) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < choice.size(); i++) {
            labels.add(choice.getString(i));
        }
        return labels.toString();
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones; setAccessible opens private ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
