/*
 * A text box that always stays its own command listener. It shows the shared back command only
 * while a back screen is set, and answers that command by showing the back screen. Any other
 * command goes first to the listener set from outside, then to the overridable onCommand hook.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class ActionTextBox extends TextBox implements CommandListener {
	public Displayable backScreen;
	public Displayable nextScreen;
	private CommandListener listener;
	
	private Command backCommand;

	public ActionTextBox(String caption, String text, int maxSize,
			int constraints) {
		super(caption, text, maxSize, constraints);
		setCommandListener(this);
	}
	
	public final void setBackScreen(Displayable backScreen) {
		this.backScreen = backScreen;
		
		// The shared back command is added or removed with the target, so it appears only when
		// goBack has a screen to show.
		if (backScreen != null) {
			addCommand(MainController.backCommand);
		} else if (backScreen == null) {
			removeCommand(MainController.backCommand);
		}
	}

	// Keeps this box as the real listener and forwards other commands.
	public void setCommandListener(CommandListener l) {
		// The constructor passes this, so the outside listener stays null until another listener
		// is set.
		if (l != this) {
			listener = l;
		}
		
		super.setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable d) {
		if (cmd == MainController.backCommand && backScreen != null) {
			goBack();
		} else if (cmd == backCommand && nextScreen != null) {
			MainController.getDisplay().setCurrent(nextScreen);
		} else {
			// The outside listener runs before the subclass hook for the same command.
			if (listener != null) {
				listener.commandAction(cmd, d);
			}
			
			onCommand(cmd);
		}
	}
	
	public void onCommand(Command cmd) {
		// Do nothing by default.
	}

	public void goBack() {
		MainController.showScreen(backScreen);
	}
	
	public String getString() {
		return super.getString();
	}
	
	public void setString(String str) {
		// MicroEmulator's TextBox throws on null, which MIDP takes as empty
		super.setString(str == null ? "" : str);
	}
	
	public void addCommand(Command cmd) {
		super.addCommand(cmd);
	}
}
