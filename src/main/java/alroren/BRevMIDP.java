/*
 * Creates the shared display, board canvas and new-game form, shows the form until a game has
 * started, and stops any running search on exit.
 */
package alroren;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BRevMIDP extends MIDlet {
    static Display display;
    static BoardCanvas canvas;
    static NewGameForm newGameForm;

    public BRevMIDP() {
	display = Display.getDisplay(this);
	canvas = new BoardCanvas();
	// Must follow the canvas, because the form's constructor reads canvas.options.
	newGameForm = new NewGameForm();
    }

    public void startApp() {
	if (canvas.phase == 0) {
	    display.setCurrent(newGameForm);
	}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
	if (canvas.searchThread != null) {
	    canvas.searchThread.requestStop();
	}
    }
}
