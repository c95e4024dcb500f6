/*
 * Shows the records of one ListFactory folder, chosen by storeId, as a list screen, and passes
 * record operations through to that folder. The folder is looked up by id on every call instead of
 * being kept. Command handling always goes through this list: setCommandListener keeps any outside
 * listener aside, and commandAction calls it before handling Refresh.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MessageList extends CommandList implements CommandListener {
    private static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 5);
    private int storeId;
    private CommandListener userListener;

    public MessageList(String title, int listType, int storeId) {
        // The folder is passed in directly because storeId is assigned only after the private
        // constructor has run.
        this(title, listType, ListFactory.getFolder(storeId));
        this.storeId = storeId;
    }

    private MessageList(String title, int listType, ListFactory store) {
        super(title, listType, store.loadNames(), store.getImages());
        // The folder keeps every list built on it in its views vector.
        store.views.addElement(this);
    }

    public final boolean deleteSelected() {
        try {
            ListFactory store = getStore();
            // An ArrayIndexOutOfBoundsException from the folder is reported as false; other
            // exceptions still propagate.
            store.deleteAt(getSelectedIndex());
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    public final boolean deleteSelectedSilently() {
        try {
            ListFactory store = getStore();
            store.deleteAtSilently(getSelectedIndex());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void clearItems() {
        // Deletes the selected entry until deleteAtSilently throws, then clears the store.
        while (deleteSelectedSilently()) {
        }
        getStore().clearAll();
    }

    public final StoredRecord getSelectedItem() {
        return itemAt(getSelectedIndex());
    }

    /**
     * Adds the record and returns what addRecord returns.
     */
    public final int addRecord(StoredRecord item) {
        ListFactory store = getStore();
        return store.addRecord(item);
    }

    public final void updateRecord(StoredRecord item) {
        ListFactory store = getStore();
        store.updateRecord(item);
    }

    public final void removeItem(StoredRecord item) {
        try {
            getStore().removeItem(item);
        } catch (Exception ignored) {
        }
    }

    private StoredRecord itemAt(int index) {
        // -1 is what getSelectedIndex returns with nothing selected; both it and any exception
        // from the folder yield null.
        if (index == -1)
            return null;
        try {
            ListFactory store = getStore();
            return store.recordAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final void cleanUp() {
        ListFactory store = getStore();
        store.cleanUp();
    }

    public final ListFactory getStore() {
        return ListFactory.getFolder(this.storeId);
    }

    public void setCommandListener(CommandListener listener) {
        // Passing this list itself keeps the stored outside listener, so commandAction never
        // forwards to itself.
        if (listener != this) {
            this.userListener = listener;
        }
        // The platform listener is always this list, so handleCommand runs after the outside
        // listener for every command.
        super.setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (this.userListener != null) {
            this.userListener.commandAction(cmd, d);
        }
        handleCommand(cmd);
    }

    public void handleCommand(Command cmd) {
        if (cmd == refreshCommand) {
            refresh();
        }
    }

    public final void refresh() {
        getStore().refreshLabels();
    }
}
