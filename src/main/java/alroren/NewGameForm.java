/*
 * Lets the player choose a colour and options, saves the options to the "options" record store,
 * then resets the canvas and starts play with either the human or the computer moving first. Any
 * command returns to the canvas, but only OK changes anything.
 */
package alroren;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

final class NewGameForm extends Form implements CommandListener {
    private final ChoiceGroup sideChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
    private final ChoiceGroup optionsChoice;
    private final Command okCommand;
    final Command cancelCommand;
    private Class soundClass;

    NewGameForm() {
	super("New Game");
	sideChoice.append("Black - 1st", null);
	sideChoice.append("White - 2nd", null);
	append(sideChoice);

	optionsChoice = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE);
	optionsChoice.append("Net ranking", null);
	// Reads the canvas's loaded options, so the canvas must exist before this form.
	optionsChoice.setSelectedIndex(0, BRevMIDP.canvas.options[0] != 0);
	try {
	    // Sound is offered only when the media Manager class exists, and is then the last option.
	    soundClass = Class.forName("javax.microedition.media.Manager");
	    optionsChoice.append("Sound", null);
	    optionsChoice.setSelectedIndex(optionsChoice.size() - 1, BRevMIDP.canvas.options[1] != 0);
	} catch (Exception ex) {
	    soundClass = null;
	}
	if (optionsChoice.size() > 0) {
	    append(optionsChoice);
	}

	okCommand = new Command("OK", Command.OK, 0);
	addCommand(okCommand);
	cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
	BoardCanvas canvas = BRevMIDP.canvas;
	BRevMIDP.display.setCurrent(canvas);
	if (command == okCommand) {
	    canvas.options[0] = (byte) (optionsChoice.isSelected(0) ? 1 : 0);
	    if (soundClass != null) {
		canvas.options[1] = (byte) (optionsChoice.isSelected(optionsChoice.size() - 1) ? 1 : 0);
	    }
	    // Always 0, so the search runs at level 1 and rankings report l=1.
	    canvas.options[2] = 0;  // search level
	    try {
		RecordStore store = RecordStore.openRecordStore("options", true);
		try {
		    // Creates record 1 on the first save and overwrites it afterwards.
		    if (store.getNumRecords() == 0) {
			store.addRecord(canvas.options, 0, 3);
		    } else {
			store.setRecord(1, canvas.options, 0, 3);
		    }
		} finally {
		    store.closeRecordStore();
		}
	    } catch (Exception ex) {
	    }
	    canvas.resetBoard();
	    // A human playing White hands the first move to the computer.
	    if (sideChoice.isSelected(0)) {
		// Black (1st)
		canvas.setState(1);
	    } else {
		// White (2nd)
		canvas.computerMove();
	    }
	}
    }
}
