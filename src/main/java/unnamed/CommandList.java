/*
 * list screen that always stays its own command listener and routes each command in a fixed order.
 * A back command returns to returnScreen when one is set, and nothing else runs. Otherwise the
 * select command passes the selected index to onItemSelected, then any outside listener is called,
 * and last the handleCommand hook. Subclasses override the two empty hooks rather than replacing
 * the listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class CommandList extends List implements CommandListener {
    public static Command defaultCommand;
    private CommandListener userListener;
    public Displayable returnScreen;
    /**
     * taken from the static field, which the static block has already set to List's select command
     * before any instance exists.
     */
    private Command selectCommand = defaultCommand;

    static {
        defaultCommand = CommandList.SELECT_COMMAND;
    }

    public CommandList(final String title, final int listType) {
        super(title, listType);
        this.setCommandListener(this);
    }

    public CommandList(final String title, final String[] items, final Image[] images) {
        this(title, IMPLICIT, items, images);
    }

    public CommandList(final String title, final int listType, final String[] items, final Image[] images) {
        super(title, listType, items, images);
        this.setCommandListener(this);
    }

    /**
     * an outside listener is kept for chaining while the list itself stays registered; the
     * constructors pass this, which leaves userListener unchanged.
     */
    public void setCommandListener(final CommandListener userListener) {
        if (userListener != this) {
            this.userListener = userListener;
        }
        super.setCommandListener(this);
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // without a returnScreen the back command falls through to the outside listener and the
        // hook like any other command.
        if (command == MainController.backCommand && this.returnScreen != null) {
            this.showReturnScreen();
            return;
        }
        if (command == this.selectCommand) {
            this.onItemSelected(this.getSelectedIndex());
        }
        if (this.userListener != null) {
            this.userListener.commandAction(command, displayable);
        }
        this.handleCommand(command);
    }

    public void handleCommand(final Command command) {
    }

    public void onItemSelected(final int n) {
    }

    public void setSelectCommand(final Command command) {
        this.selectCommand = command;
        super.setSelectCommand(command);
    }

    private void showReturnScreen() {
        MainController.getDisplay().setCurrent(this.returnScreen);
    }

    /**
     * replaces the entry at n by deleting and reinserting it, then restores the old selection
     * index; with item 2 selected, replacing item 0 leaves item 2 selected.
     */
    public void set(final int n, final String s, final Image image) {
        final int selectedIndex = this.getSelectedIndex();
        this.delete(n);
        this.insert(n, s, image);
        this.setSelectedIndex(selectedIndex, true);
    }
}
