/*
 * Drives the whole user interface of a J2ME messaging MIDlet. It builds the menus, message
 * folders, contact list and option forms lazily, and routes every command back through one of its
 * two commandAction methods. The screen-level handler finds the source by comparing the
 * Displayable with its cached fields, then forwards to per-screen handlers. Those handlers call
 * SessionManager for network work, ListFactory folders for stored records and Settings for
 * preferences. The constructor must run first, since it fills the static display, midlet and
 * instance fields that the static helpers use; resumeApp is the only path into profile loading and
 * login. Longer work such as sending the outbox or switching to the idle screen is posted to
 * taskQueue and picked in run() by the runMode field, while screen changes go through showScreen
 * so that a showing Notifier alert keeps priority.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final public class MainController
  implements CommandListener, Runnable, ItemCommandListener, ItemStateListener
{
    /**
     * Handlers compare commands by identity (==), so these shared instances are the ones that must
     * be added to screens; a new Command with the same label would not be recognised. Type and
     * priority only decide where the platform places them.
     */
    public static final Command backCommand = new Command("Back", Command.BACK, 5);
    public static final Command yesCommand = new Command("Yes", Command.OK, 5);
    public static final Command noCommand = new Command("No", Command.BACK, 5);
    public static final Command sendAllCommand = new Command("Send all", Command.ITEM, 2);
    public static final Command answerCommand = new Command("Answer", Command.ITEM, 3);
    public static final Command deleteCommand = new Command("Delete", Command.ITEM, 4);
    public static final Command editCommand = new Command("Edit", Command.ITEM, 5);
    public static final Command chooseCommand = new Command("Choose", Command.OK, 1);
    public static final Command deleteAllCommand = new Command("Delete all", Command.ITEM, 7);
    public static final Command cleanUpCommand = new Command("Clean up", Command.ITEM, 8);
    /**
     * The only command here built with separate short and long labels.
     */
    public static final Command sendMessageCommand = new Command("Send Message", "Send Message", Command.ITEM, 3);
    public static final Command callCommand = new Command("Call", Command.ITEM, 6);
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 2);
    public static final Command continueCommand = new Command("Continue", Command.OK, 1);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    public static final Command minimizeCommand = new Command("Minimize", Command.SCREEN, 1);
    public static final Command sendCommand = new Command("Send", Command.OK, 2);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * Set when the user picks Minimize on the main menu, and cleared by resumeApp or by any later
     * main menu command.
     */
    public static boolean minimized = false;
    /**
     * Filled by the constructor from the MIDlet-Version property plus "-EN".
     */
    public static String appVersion;
    /**
     * Set by markExitPending; resumeApp then skips one startup and clears it again.
     */
    private boolean exitPending = false;
    /**
     * Receives the Runnable work posted through queueTask, including this controller itself for
     * outbox sending and the idle switch.
     */
    public static final TaskQueue taskQueue = new TaskQueue();

    /**
     * The screens below are built lazily by their getters and compared by identity in
     * commandAction; a field that is still null never matches there.
     */
    private MessageList draftsList;
    private MessageList inboxList;
    private MessageList outboxList;
    private MessageList sentList;
    private MessageList contactsList;
    private Alert deleteAlert;
    private Form aboutForm;
    private Form optionsForm;
    private Form composeForm;
    private Form signalForm;
    private Form settingsForm;
    private Form messageSignalForm;
    private BaseForm statusScreen;
    private ActionTextBox messageEditor;
    private CommandList connectionMenu;
    private CommandList contactsMenu;
    private CommandList infosMenu;
    private CommandList mainMenu;
    private CommandList messagesMenu;
    private CommandList optionsMenu;
    private CommandList newContactMenu;
    private CommandList sendToMenu;
    private CommandList userAccountMenu;
    /**
     * Nulled after a successful login, so the next getPasswordBox call builds a fresh, empty box.
     */
    private TextBox passwordBox;
    /**
     * Set by loadSettings so that settings are read only once per controller, even if login runs
     * again.
     */
    private boolean dataLoaded;
    /**
     * Maps the shared delete-all alert to the message list that raised it. The key is always that
     * same alert, so each put replaces the previous entry and only the newest list is remembered
     * for the Yes or No answer.
     */
    private Hashtable returnScreens = new Hashtable();
    /**
     * display, instance and midlet are assigned by the constructor; the static helpers below
     * dereference them and fail if no controller has been built yet.
     */
    public static Display display;
    public static MainController instance;
    /**
     * Progress alert for Send all; sendOutbox rewrites its text after each message, and
     * commandAction checks it for the Cancel command.
     */
    public Alert sendingAlert;
    public static MIDlet midlet;
    /**
     * offIcon marks the Connection entry when the main menu is first built.
     */
    public final Image offIcon = AppUtil.loadImage("/off.png");
    public final Image onIcon = AppUtil.loadImage("/on.png");
    public Profile currentAccount;
    /**
     * Set by the first Cancel on sendingAlert and polled by the sendOutbox loop between messages;
     * sendOutbox clears it on entry.
     */
    public boolean sendCancelled;
    /**
     * The gauge, item and command fields below belong to the message-signal form;
     * handleMessageSignalCommand nulls most of them so the form is rebuilt from Settings on its
     * next opening.
     */
    public Gauge volumeGauge;
    public Gauge alertGauge;
    public Gauge vibrationGauge;
    public StringItem soundFileItem;
    public StringItem saveItem;
    public StringItem backItem;
    public FilePicker filePicker;
    public Command vibrationCommand;
    public Command playCommand;
    public ChoiceGroup signalChoice;
    /**
     * Chooses what run() does: 1 sends the outbox, 0 runs the idle-screen switch. It is set to 1
     * just before queueing for Send all and put back to 0 once sendOutbox returns.
     */
    private int runMode = 0;

    /**
     * In MIDP, platformRequest returns true when the MIDlet has to exit before the platform can
     * handle the request; the one caller here ignores that result.
     */
    public static boolean openUrl(String url) throws ConnectionNotFoundException
    {
        return midlet.platformRequest(url);
    }
    
    /**
     * Fills the static fields before anything else, so static helpers such as showScreen and
     * getDisplay work afterwards. A version property of 1.2 gives "1.2-EN"; if the property is
     * missing, string concatenation yields "null-EN".
     */
    public MainController (MIDlet midlet)
    {
        MainController.midlet = midlet;
        MainController.instance = this;
        display = Display.getDisplay(midlet);
        appVersion = midlet.getAppProperty("MIDlet-Version") + "-" + "EN";
    }
    
    /**
     * Only reached from resumeApp, and needs the constructor to have set instance.
     */
    private static void startInstance()
    {
        instance.startup();
    }

    /**
     * Uses the first profile from Profile.loadAll, so that array must hold at least one entry. A
     * pending profile first asks for a password, and the box's Continue command calls login; any
     * other profile logs in at once, with getPasswordBox then supplying an empty password.
     */
    private void startup() {
        Profile accounts[] = Profile.loadAll();
        currentAccount = accounts[0];
        if (currentAccount.isPending())
        {
            showScreen(getPasswordBox());
            return;
        }
        login();
    }

    /**
     * Called from startup and from the password box's Continue. The unlock result decides whether
     * to proceed; on failure the password box is cleared and shown under an alert, and
     * currentAccount is reloaded from storage before the next attempt.
     */
    private void login() {
        Alert alert = new Alert("Info");
        alert.setString("Opening profile...");
        // The alert has no practical timeout and stays until another screen replaces it.
        alert.setTimeout(Integer.MAX_VALUE);
        showScreen(alert);

        // Read before unlock is tried, because the fallback below depends on whether the profile
        // needed a password at all.
        boolean locked = currentAccount.isPending();
        try {
            String password = getPasswordBox().getString();
            boolean valid;
            try {
                // If unlock throws, the result falls back to !locked: a profile without a pending
                // password still opens, while a pending one is refused.
                valid    = Profile.unlock(currentAccount, password);
            } catch (Throwable e) {
                valid    = !locked;
            }
            if(!valid)
            {
                Alert invalid = new Alert("Info");
                invalid.setString("Password invalid.");
                invalid.setTimeout(Alert.FOREVER);
                getPasswordBox().setString("");
                showAlertOver(invalid, getPasswordBox());
                
                // Reloads the profile from storage rather than reusing the object that unlock was
                // given.
                currentAccount = Profile.loadAll()[0];
                return;
            }
        } catch (Throwable e) { }

        // getPasswordBox builds a new, empty box if one is needed again.
        passwordBox = null;
        // The account name plus an underscore; a profile named "home" gives "home_". It is
        // assigned before loadSettings is called.
        Settings.storePrefix = (new StringBuffer()).append(currentAccount.name).append("_").toString();
        // Settings are read only the first time; if loading throws, the catch lets login continue
        // with whatever Settings already holds.
        if(!dataLoaded)
            try {
                loadSettings();
            }
            catch(Throwable e) { }
        
        // A loginMode above zero opens straight into the new-message form, and the
        // connect-on-startup setting is then not consulted.
        if(Settings.loginMode > 0)
        {
            showScreen(NewMessageForm.getInstance());
            return;
        } else
        {
            showScreen(getMainMenu());
            if(Settings.connectOnStartup)
                connect();
            return;
        }
    }

    final public static Display getDisplay()
    {
        return display;
    }

    /**
     * The notice lasts 1000 ms; callers show it before deleting and then switch screens again
     * themselves.
     */
    private static void showDeletingNotice()
    {
        Alert deleting = new Alert("Info", "Deleting message...", null, null);
        deleting.setTimeout(1000);
        showScreen(deleting);
    }
    
    /**
     * Handles commands from the inbox list, with Notifier.reset running first for every command.
     * The default (select) command branches on message.flags: 102 dispatches the attachment as a
     * packet, 119 opens a detail view with no extra commands, and any other value opens a detail
     * view with Answer, Delete and Edit.
     */
    private void handleInboxCommand(Command command)
    {
        Notifier.reset();
        if(command == CommandList.defaultCommand)
        {
            Message message = selectedMessage(inboxList);
            // A message with this flag and no attachment does nothing at all.
            if(message.flags == 102)
            {
                if(message.attachment != null)
                {
                    Packet reply = new Packet(message.attachment);
                    // The Packet is built from the attachment bytes and handed to the dispatcher
                    // together with the message.
                    Dispatcher.getInstance().start(reply, message);
                }
                return;
            }
            if(message.flags == 119)
            {
                MessageDetailForm details = new MessageDetailForm(message);
                details.setReturnScreen(inboxList);
                showScreen(details);
                return;
            }
            // Other messages get the full detail view, with this controller as its command
            // listener.
            MessageDetailForm details = new MessageDetailForm(message);
            details.setReturnScreen(inboxList);
            details.addCommand(answerCommand);
            details.addCommand(deleteCommand);
            details.addCommand(editCommand);
            details.setCommandListener(this);
            showScreen(details);
            // The unread flag is cleared on opening, and the list row is refreshed so it shows the
            // change.
            if(message.isUnread())
            {
                message.setUnread(false);
                inboxList.updateRecord(message);
            }
            return;
        }
        if(command == backCommand)
        {
            // With a null alert, showAlert simply switches to the messages menu.
            showAlert(null, getMessagesMenu());
            return;
        }
        if(command == answerCommand)
        {
            Message m = selectedMessage(inboxList);
            // ReplyForm.instance is shared, so its msg and back screen are overwritten on each
            // use.
            ReplyForm.instance.msg = m;
            ReplyForm.instance.setBackScreen(inboxList);
            showScreen(ReplyForm.instance);
            return;
        }
        if(command == deleteCommand)
        {
            // deleted from the detail view: show the next message there
            boolean replace = getCurrentScreen() != inboxList;
            // Must come after replace is computed: the notice becomes the current screen, so a
            // check made afterwards would never see the inbox.
            showDeletingNotice();
            inboxList.deleteSelected();
            // An emptied list is cleared and the user returns to the menu. Otherwise the list
            // comes back, or, when deleting from the detail view, the default command reopens the
            // details for whatever the list now selects.
            if(inboxList.size() == 0)
            {
                inboxList.clearItems();
                showScreen(getMessagesMenu());
            } else
            if(!replace)
                showScreen(inboxList);
            else
                handleInboxCommand(CommandList.defaultCommand);
        } else
        if(command == deleteAllCommand)
        {
            // Remembered so that the Yes and No answers on the shared alert lead back to this
            // list.
            returnScreens.put(getDeleteAlert(), inboxList);
            showScreen(getDeleteAlert());
            return;
        } else
        if(command == cleanUpCommand)
        {
            inboxList.cleanUp();
            return;
        } else
        if(command == editCommand)
        {
            Message m = selectedMessage(inboxList);
            getMessageEditor().setString(m.text);
            getMessageEditor().setBackScreen( inboxList);
            showScreen(getMessageEditor());
            return;
        }
    }
    
    /**
     * Follows the inbox pattern: select opens a detail view offering only Delete, Delete all goes
     * through the shared alert, and Send all starts sending through the task queue.
     */
    private void handleOutboxCommand(Command command)
    {
        if(command == CommandList.defaultCommand)
        {
            Message message = selectedMessage(outboxList);
            MessageDetailForm details = new MessageDetailForm(message);
            details.setReturnScreen(outboxList);
            details.addCommand(deleteCommand);
            details.setCommandListener(this);
            showScreen(details);
            return;
        }
        if(command == backCommand)
        {
            showAlert(null, getMessagesMenu());
            return;
        }
        if(command == cleanUpCommand)
        {
            outboxList.cleanUp();
            return;
        }
        if(command == deleteCommand)
        {
            // As in the inbox, captured before the deleting notice changes the current screen.
            boolean replace = getCurrentScreen() != outboxList;
            showDeletingNotice();
            outboxList.deleteSelected();
            if(outboxList.size() == 0)
            {
                outboxList.clearItems();
                showScreen(getMessagesMenu());
            } else
            if(!replace)
                showScreen(outboxList);
            else
                handleOutboxCommand(CommandList.defaultCommand);
            return;
        }
        if(command == deleteAllCommand)
        {
            returnScreens.put(getDeleteAlert(), outboxList);
            showScreen(getDeleteAlert());
            return;
        }
        if(command == sendAllCommand)
        {
            // Nothing happens for an empty outbox.
            int num = outboxList.size();
            if(num > 0)
            {
                sendingAlert = new Alert("Outbox");
                sendingAlert.setTimeout(Alert.FOREVER);
                // The counter starts at 0 of the current size; three queued messages give
                // "Sending... (0/3)".
                sendingAlert.setString((new StringBuffer()).append("Sending... (0/").append(num).append(")").toString());
                sendingAlert.addCommand(cancelCommand);
                sendingAlert.setCommandListener(this);
                // The alert is shown over the messages menu, which the display falls back to once
                // the alert is dismissed.
                showAlertOver(sendingAlert, instance.getMessagesMenu());
                // runMode must be set before queueing, because run() reads it to choose
                // sendOutbox.
                runMode = 1;
                queueTask(this);
            }
        }
    }

    /**
     * Runs from run() once taskQueue executes this controller. It keeps sending the last entry of
     * the outbox until the list is empty, the user cancels, a send returns an unexpected code or
     * the connection drops; each sent entry is deleted, so the list keeps what was not sent.
     */
    private void sendOutbox()
    {
        sendCancelled = false;
        // When disconnected, only an error message appears and the progress alert is left
        // unchanged.
        if(SessionManager.isDisconnected())
        {
            AppUtil.showMessage("Error", "Not connected.");
            return;
        }
        int sent = 0;
        int num  = outboxList.size();
        
        while (num > 0 && !sendCancelled)
        {
            // Selects the last entry on each pass, so messages go out from the end of the list
            // towards the start.
            outboxList.setSelectedIndex(outboxList.size() - 1, true);
            Message message = selectedMessage(outboxList);
            byte[] attachment = message.attachment;
            if(attachment == null)
            {
                // Reply codes 0 and 1 both count as delivered; any other code stops the loop and
                // leaves this message and the rest in the outbox.
                int replyCode = SessionManager.sendMessage(message);
                if (replyCode != 0 && replyCode != 1)
                    break;
                outboxList.deleteSelected();
            } else
            if(attachment != null && SessionManager.isConnected())
            {
                // A message with an attachment goes as a packet holding the contact's user id
                // followed by the attachment bytes, and the call waits for the reply.
                Packet p = new Packet(72);
                p.addText(message.getContact().userId);
                p.addItem(attachment);
                int replyCode = SessionManager.sendAndAwaitReply(p);
                // Any other code here returns at once, so the cancel check after the loop is
                // skipped.
                if(replyCode != 0 && replyCode != 1)
                    return;
                outboxList.deleteSelected();
            } else
                // not connected: the message and the rest stay queued, as in the plain branch
                break;
            
            // The total shown is sent plus remaining. With three queued, after the first send sent
            // is 1 and num is 2, giving "Sending... (1/3)".
            sent++;
            num = outboxList.size();
            sendingAlert.setString((new StringBuffer()).append("Sending... (").append(sent).append("/").append(num + sent).append(")").toString());
        }
        // After a cancel, the main menu replaces the progress alert.
        if(sendCancelled)
            showScreen(instance.getMainMenu());
    }

    /**
     * Handles commands from the drafts list. Selecting a draft that has a contact opens it in the
     * reply form with its text; a draft without a contact goes to the free editor through the Edit
     * branch.
     */
    private void handleDraftsCommand(Command command)
    {
        if(command == CommandList.defaultCommand)
        {
            Message message = selectedMessage(draftsList);
            if(message.getContact() == null)
            {
                // Reuses the Edit branch, so contact-less drafts are edited in WriteMessageScreen.
                handleDraftsCommand(editCommand);
                return;
            }
            ReplyForm.instance.setString(message.text);
            ReplyForm.instance.msg = message;
            ReplyForm.instance.setBackScreen(draftsList);
            showScreen(ReplyForm.instance);
            return;
        }
        if(command == deleteCommand)
        {
            // Drafts always return to the list after a delete and never to a detail view.
            showDeletingNotice();
            draftsList.deleteSelected();
            if(draftsList.size() == 0)
            {
                draftsList.clearItems();
                showScreen(getMessagesMenu());
            } else
            {
                showScreen(draftsList);
            }
            return;
        }
        if(command == backCommand)
        {
            showAlert(null, getMessagesMenu());
            return;
        }
        if(command == cleanUpCommand)
        {
            draftsList.cleanUp();
            return;
        }
        if(command == deleteAllCommand)
        {
            returnScreens.put(getDeleteAlert(), draftsList);
            showScreen(getDeleteAlert());
            return;
        }
        if(command == editCommand)
        {
            // The cast in the next step holds because getMessageEditor only ever creates a
            // WriteMessageScreen; the draft is handed to the editor before its text is set.
            Message m = selectedMessage(draftsList);
            ((WriteMessageScreen)getMessageEditor()).draft = m;
            getMessageEditor().setString(m.text);
            getMessageEditor().setBackScreen( draftsList);
            showScreen(getMessageEditor());
            return;
        }
    }

    /**
     * The cast assumes the list holds Message records and that an item is selected.
     */
    private static Message selectedMessage(MessageList list)
    {
        return (Message)list.getSelectedItem();
    }

    /**
     * The sent folder works like the inbox without the flag handling and the unread update: select
     * opens details with Answer, Delete and Edit.
     */
    private void handleSentCommand(Command command)
    {
        if(command == CommandList.defaultCommand)
        {
            Message message = selectedMessage(sentList);
            MessageDetailForm details = new MessageDetailForm(message);
            details.setReturnScreen(sentList);
            details.addCommand(answerCommand);
            details.addCommand(deleteCommand);
            details.addCommand(editCommand);
            details.setCommandListener(this);
            showScreen(details);
            return;
        }
        if(command == deleteCommand)
        {
            // Captured before the deleting notice changes the current screen, as in the inbox.
            boolean replace = getCurrentScreen() != sentList;
            showDeletingNotice();
            sentList.deleteSelected();
            if(sentList.size() == 0)
            {
                sentList.clearItems();
                showScreen(getMessagesMenu());
            } else
            if(!replace)
                showScreen(sentList);
            else
                handleSentCommand(CommandList.defaultCommand);
            return;
        }
        if(command == answerCommand)
        {
            Message m = selectedMessage(sentList);
            ReplyForm.instance.msg = m;
            ReplyForm.instance.setBackScreen(sentList);
            showScreen(ReplyForm.instance);
            return;
        }
        if(command == backCommand)
        {
            showAlert(null, getMessagesMenu());
            return;
        }
        if(command == cleanUpCommand)
        {
            // Clean up does not return but falls to the end of the method, where nothing else
            // runs.
            sentList.cleanUp();
        } else
        if(command == deleteAllCommand)
        {
            returnScreens.put(getDeleteAlert(), sentList);
            showScreen(getDeleteAlert());
            return;
        } else
        if(command == editCommand)
        {
            Message m = selectedMessage(sentList);
            getMessageEditor().setString(m.text);
            getMessageEditor().setBackScreen( sentList);
            showScreen(getMessageEditor());
            return;
        }
    }

    /**
     * A null alert means a plain screen switch; otherwise Display shows the alert first and
     * current once it is dismissed or times out.
     */
    private static void showAlert(Alert alert, Displayable current)
    {
        Display d = getDisplay();
        if(alert == null)
            d.setCurrent(current);
        else
            d.setCurrent(alert, current);
    }

    /**
     * Only 0 (main menu) and 1 (inbox) are handled; any other index does nothing.
     */
    final public static void showListByIndex(int index)
    {
        switch(index)
        {
            case 0:
                showScreen(instance.getMainMenu());
                break;

            case 1:
                showScreen(instance.getInboxList());
                break;
        }
    }

    /**
     * While Notifier's alert is showing, it keeps the display: it is put back if something
     * replaced it, and a non-Alert target is stored in Notifier.pendingScreen instead of being
     * shown, while an Alert asked for in that time is dropped. Otherwise a null screen reaches
     * setCurrent(null), which in MIDP asks for the application to move to the background.
     */
    final public static void showScreen(Displayable screen)
    {
        if(Notifier.alertShowing)
        {
            if(getDisplay().getCurrent() != Notifier.instance)
                getDisplay().setCurrent(Notifier.instance);
            if(!(screen instanceof Alert))
                Notifier.pendingScreen = screen;
            return;
        } else
        {
            showAlert(null, screen);
            return;
        }
    }

    /**
     * A plain wrapper over showAlert; unlike showScreen, it does not check Notifier's alert.
     */
    final public static void showAlertOver(Alert alert, Displayable current)
    {
        showAlert(alert, current);
    }

    /**
     * Screen-level dispatcher. It finds the source by comparing current with each cached screen
     * field in turn and acts on the first match; the message lists, contacts and the signal form
     * are passed to their own handlers, while menus and forms handle Back and select inline. A
     * command that matches no branch is ignored.
     */
    final public void commandAction(Command command, Displayable current)
    {
        if(current == filePicker)
        {
            if(command == backCommand)
            {
                // setCurrentItem brings back the form holding the sound file item with that item
                // focused, and the picker is dropped so that a new one is built next time.
                getDisplay().setCurrentItem(soundFileItem);
                filePicker = null;
                return;
            }
            if(command == CommandList.defaultCommand)
            {
                // The chosen file's URL replaces the item text; it only reaches Settings when the
                // signal form is saved.
                soundFileItem.setText(filePicker.getSelectedUrl());
                getDisplay().setCurrentItem(soundFileItem);
                filePicker = null;
                return;
            }
        } else
        if(current == aboutForm)
        {
            if(command == backCommand)
            {
                showAlert(null, getInfosMenu());
                // The About form is rebuilt on its next opening.
                aboutForm = null;
                return;
            }
        } else
        if(current == optionsForm)
        {
            if(command == backCommand)
            {
                showAlert(null, getOptionsMenu());
                return;
            }
        } else
        if(current == statusScreen)
        {
            if(command == backCommand)
            {
                showAlert(null, getConnectionMenu());
                return;
            }
        } else
        if(current == composeForm)
        {
            if(command == backCommand)
            {
                showAlert(null, getSendToMenu());
                return;
            }
            if(command == sendCommand)
            {
                showMessageEditor();
                return;
            }
        } else
        if(current == draftsList)
        {
            handleDraftsCommand(command);
            return;
        } else
        if(current == signalForm)
        {
            if(command == backCommand)
            {
                showAlert(null, getInfosMenu());
                return;
            }
        } else
        if(current == inboxList)
        {
            handleInboxCommand(command);
            return;
        } else
        if(current == deleteAlert)
        {
            // Yes goes to the list's returnScreen, set by each list getter to the menu above it,
            // and then clears every item of the list that raised the alert.
            if(command == yesCommand)
            {
                showScreen(((MessageList)returnScreens.get(deleteAlert)).returnScreen);
                ((MessageList)returnScreens.get(deleteAlert)).clearItems();
                return;
            }
            if(command == noCommand)
            {
                // No goes back to the list unchanged.
                showAlert(null, (MessageList)returnScreens.get(deleteAlert));
                return;
            }
        } else
        if(current == connectionMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleConnectionMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getMainMenu());
                return;
            }
        } else
        if(current == contactsMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleContactsMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getMainMenu());
                return;
            }
        } else
        if(current == infosMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleInfosMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getMainMenu());
                return;
            }
        } else
        if(current == mainMenu)
        {
            // Any main menu command counts as the user being back, so minimized is cleared.
            minimized = false;
            if(command == CommandList.defaultCommand)
            {
                handleMainMenu();
                return;
            }
            if(command == exitCommand)
            {
                exitApp();
                return;
            }
            if(command == minimizeCommand)
            {
                // Stores are closed, the display is handed back with setCurrent(null), and this
                // controller is queued again, where run() acts on the current runMode.
                minimized = true;
                closeResources();
                showScreen(null);
                queueTask(this);
                return;
            }
        } else
        if(current == messagesMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleMessagesMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getMainMenu());
                return;
            }
        } else
        if(current == optionsMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleOptionsMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getMainMenu());
                return;
            }
        } else
        if(current == settingsForm)
        {
            if(command == backCommand)
            {
                showAlert(null, getOptionsMenu());
                return;
            }
        } else
        if(current == messageSignalForm)
        {
            handleMessageSignalCommand(command);
            return;
        } else
        if(current == newContactMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleNewContactMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getContactsMenu());
                return;
            }
        } else
        if(current == outboxList)
        {
            handleOutboxCommand(command);
            return;
        } else
        if(current == passwordBox)
        {
            if(command == continueCommand)
            {
                login();
                return;
            }
            if(command == exitCommand)
            {
                exitApp();
                return;
            }
        } else
        if(current == sendToMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                // Selecting an entry in the Send to menu does nothing.
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getMessageEditor());
                return;
            }
        } else
        if(current == sentList)
        {
            handleSentCommand(command);
            return;
        } else
        if(current == userAccountMenu)
        {
            if(command == CommandList.defaultCommand)
            {
                handleUserAccountMenu();
                return;
            }
            if(command == backCommand)
            {
                showAlert(null, getInfosMenu());
                return;
            }
        } else
        if(current == contactsList)
        {
            handleContactsCommand(command);
            return;
        } else
        if(current == messageEditor)
        {
            if(command == backCommand)
            {
                showAlert(null, getMessagesMenu());
                return;
            }
            if(command == continueCommand)
            {
                // Continue moves on to choosing a recipient, but only when the shared chooser
                // lists at least one contact.
                ContactChooser chooser = ContactChooser.instance;
                if(chooser.size() <= 0)
                {
                    AppUtil.showAlert("Info", "No contacts available.", messageEditor);
                    return;
                }
                showScreen(chooser);
            }
        } else
        if(current == sendingAlert && command.getCommandType() == Command.CANCEL)
        {
            // Two-step cancel: the first press sets sendCancelled, so sendOutbox stops after the
            // message in progress, and a second press before that goes straight to the main menu.
            if(sendCancelled)
            {
                showScreen(instance.getMainMenu());
                return;
            }
            sendCancelled = true;
        }
    }
    
    /**
     * Built on first use. Entry indexes must stay in step with handleMainMenu: 0 Connection, 1
     * Messages, 2 Contacts, 3 Options, 4 Infos.
     */
    final public CommandList getMainMenu()
    {
        if(mainMenu == null)
        {
            mainMenu = new CommandList("mySend beta", CommandList.IMPLICIT);
            // handleConnectionMenu relabels this same entry 0 while a disconnect is in progress.
            mainMenu.append("Connection", offIcon);
            addMainMenuItems();
            mainMenu.addCommand(exitCommand);
            mainMenu.addCommand(minimizeCommand);
            mainMenu.setCommandListener(this);
        }
        return mainMenu;
    }

    private void addMainMenuItems()
    {
        mainMenu.append("Messages", null);
        mainMenu.append("Contacts", null);
        mainMenu.append("Options", null);
        mainMenu.append("Infos", null);
    }

    /**
     * Each index opens the submenu at that position, with a null alert so that it is a plain
     * switch.
     */
    private void handleMainMenu()
    {
        switch(getMainMenu().getSelectedIndex())
        {
            case 0:
                showAlert(null, getConnectionMenu());
                break;

            case 1:
                showAlert(null, getMessagesMenu());
                break;

            case 2:
                showAlert(null, getContactsMenu());
                break;

            case 3:
                showAlert(null, getOptionsMenu());
                break;

            case 4:
                showAlert(null, getInfosMenu());
                break;
        }
    }

    final public CommandList getConnectionMenu()
    {
        if(connectionMenu == null)
        {
            connectionMenu = new CommandList("Connection", CommandList.IMPLICIT);
            connectionMenu.append("Connect", null);
            connectionMenu.append("Disconnect", null);
            connectionMenu.append("Status", null);
            connectionMenu.addCommand(backCommand);
            connectionMenu.setCommandListener(this);
        }
        return connectionMenu;
    }
    
    /**
     * Entries are 0 Connect, 1 Disconnect and 2 Status, matching getConnectionMenu. Disconnect
     * only acts when connected or when a stop was already requested, and in either case the main
     * menu comes back.
     */
    private void handleConnectionMenu()
    {
        switch(connectionMenu.getSelectedIndex())
        {
            case 0:
                connect();
                break;

            case 1:
                if(SessionManager.isConnected() || SessionManager.stopRequested)
                {
                    // With a stop already requested, the pending reconnect is cancelled and the
                    // disconnected handling runs directly, instead of a new user disconnect.
                    if(SessionManager.stopRequested)
                    {
                        SessionManager.stopRequested = true;
                        SessionManager.cancelReconnect();
                        SessionManager.onDisconnected();
                    } else
                    {
                        // Entry 0 of the main menu shows the disconnect in progress until
                        // something relabels it.
                        getMainMenu().set(0, "Disconnecting...", null);
                        SessionManager.disconnectByUser();
                    }
                }
                showAlert(null, getMainMenu());
                break;

            case 2:
                showAlert(null, createConnectionForm());
                break;
        }
    }
    
    /**
     * Only a disconnected session is started, with retryCount reset to 0 first; in any other state
     * this just shows the main menu.
     */
    private void connect()
    {
        if(SessionManager.isDisconnected())
        {
            SessionManager.retryCount = 0;
            SessionManager.connect();
        }
        showAlert(null, getMainMenu());
    }

    /**
     * A new StatusScreen is built each time; keeping it in statusScreen lets commandAction
     * recognise its Back command.
     */
    private Form createConnectionForm()
    {
        statusScreen = new StatusScreen();
        statusScreen.setReturnScreen(getConnectionMenu());
        return statusScreen;
    }

    private CommandList getMessagesMenu()
    {
        if(messagesMenu == null)
        {
            messagesMenu = new CommandList("Messages", CommandList.IMPLICIT);
            messagesMenu.append("Write new", AppUtil.getImage(5));
            messagesMenu.append("Inbox", null);
            messagesMenu.append("Drafts", null);
            messagesMenu.append("Outbox", null);
            messagesMenu.append("Sent", null);
            messagesMenu.addCommand(backCommand);
            messagesMenu.setCommandListener(this);
        }
        return messagesMenu;
    }

    /**
     * Index 0 opens the editor with the messages menu as its back screen, and 1 to 4 open Inbox,
     * Drafts, Outbox and Sent. The opening notice appears only when that folder is being built for
     * the first time, and an empty folder gives an alert instead of the list.
     */
    private void handleMessagesMenu()
    {
        MessageList list = null;
        switch(getMessagesMenu().getSelectedIndex())
        {
            case 0:
                getMessageEditor().setBackScreen(messagesMenu);
                showAlert(null, getMessageEditor());
                return;

            case 1:
                if(inboxList == null)
                    AppUtil.showTimedMessage("Info", "Opening inbox...");
                list = getInboxList();
                // Opening the inbox also resets the notifier, as every inbox command does.
                Notifier.reset();
                break;

            case 2:
                if(draftsList == null)
                    AppUtil.showTimedMessage("Info", "Opening drafts...");
                list = getDraftsList();
                break;

            case 3:
                if(outboxList == null)
                    AppUtil.showTimedMessage("Info", "Opening outbox...");
                list = getOutboxList();
                break;

            case 4:
                if(sentList == null)
                    AppUtil.showTimedMessage("Info", "Opening sent messages...");
                list = getSentList();
                break;
        }
        if(list.size() > 0)
            showAlert(null, list);
        else
            AppUtil.showAlert("Info", "No messages available.", messagesMenu);
    }

    /**
     * One WriteMessageScreen, created on first use, is shared by Write new, the Edit commands and
     * contact-less drafts.
     */
    final public ActionTextBox getMessageEditor()
    {
        if(messageEditor == null)
            messageEditor = new WriteMessageScreen();
        return messageEditor;
    }

    private CommandList getSendToMenu()
    {
        if(sendToMenu == null)
        {
            sendToMenu = new CommandList("Send to", CommandList.IMPLICIT);
            sendToMenu.addCommand(backCommand);
            sendToMenu.setCommandListener(this);
        }
        return sendToMenu;
    }

    /**
     * These type numbers (0 inbox, 1 outbox, 2 drafts, 3 sent) differ from the ListFactory folder
     * numbers; any other value gives null.
     */
    public static MessageList getMessageList(int type)
    {
        switch(type)
        {
            default:
            break;

            case 0:
                return instance.getInboxList();

            case 1:
                return instance.getOutboxList();

            case 2:
                return instance.getDraftsList();

            case 3:
                return instance.getSentList();
        }
        return null;
    }

    private MessageList getInboxList()
    {
        if(inboxList == null)
        {
            // The ListFactory index picks the backing store: 1 drafts, 2 inbox, 3 outbox, 4 sent,
            // 5 contacts, 6 contact keys. storeContact, delete and export all use the same
            // numbers.
            inboxList = ListFactory.getFolder(2).createView("Inbox", 3);
            inboxList.addCommand(deleteCommand);
            inboxList.addCommand(cleanUpCommand);
            inboxList.addCommand(answerCommand);
            inboxList.addCommand(deleteAllCommand);
            inboxList.addCommand(editCommand);
            inboxList.addCommand(backCommand);
            inboxList.setCommandListener(this);
            // returnScreen is where Yes on the delete-all alert leads; all four message folders
            // point to the messages menu.
            inboxList.returnScreen = getMessagesMenu();
        }
        return inboxList;
    }

    private MessageList getDraftsList()
    {
        if(draftsList == null)
        {
            draftsList = ListFactory.getFolder(1).createView("Drafts", 3);
            draftsList.addCommand(cleanUpCommand);
            draftsList.addCommand(deleteAllCommand);
            draftsList.addCommand(deleteCommand);
            draftsList.addCommand(editCommand);
            draftsList.addCommand(backCommand);
            draftsList.setCommandListener(this);
            draftsList.returnScreen = getMessagesMenu();
        }
        return draftsList;
    }

    private MessageList getOutboxList()
    {
        if(outboxList == null)
        {
            // The outbox view offers Send all, and sendOutbox works through this same list.
            outboxList = ListFactory.getFolder(3).createView("Outbox", 3);
            outboxList.addCommand(deleteAllCommand);
            outboxList.addCommand(deleteCommand);
            outboxList.addCommand(sendAllCommand);
            outboxList.addCommand(backCommand);
            outboxList.setCommandListener(this);
            outboxList.returnScreen = getMessagesMenu();
        }
        return outboxList;
    }

    private MessageList getSentList()
    {
        if(sentList == null)
        {
            sentList  = ListFactory.getFolder(4).createView("Sent", 3);
            sentList.addCommand(cleanUpCommand);
            sentList.addCommand(answerCommand);
            sentList.addCommand(deleteAllCommand);
            sentList.addCommand(deleteCommand);
            sentList.addCommand(editCommand);
            sentList.addCommand(backCommand);
            sentList.setCommandListener(this);
            sentList.returnScreen = getMessagesMenu();
        }
        return sentList;
    }

    /**
     * Entry 0 shows the contact list and entry 1 the new-contact menu; handleContactsMenu uses the
     * same indexes.
     */
    final public CommandList getContactsMenu()
    {
        if(contactsMenu == null)
        {
            contactsMenu = new CommandList("Contacts", CommandList.IMPLICIT);
            contactsMenu.append("List", null);
            contactsMenu.append("New contact", null);
            contactsMenu.addCommand(backCommand);
            contactsMenu.setCommandListener(this);
        }
        return contactsMenu;
    }

    private void handleContactsMenu()
    {
        switch(getContactsMenu().getSelectedIndex())
        {
            case 0:
                // The list is built on first use; an empty one gives an alert over the contacts
                // menu instead.
                if(getContactsList().size() > 0)
                    showAlert(null, getContactsList());
                else
                    AppUtil.showAlert("Info", "No contacts available.", contactsMenu);
                break;

            case 1:
                showAlert(null, getNewContactMenu());
                break;
        }
    }

    /**
     * A view of folder 5 whose commands go to handleContactsCommand, with the contacts menu as its
     * returnScreen.
     */
    final public MessageList getContactsList()
    {
        if( contactsList == null)
        {
            contactsList  = ListFactory.getFolder(5).createView("Contacts", 3);
            contactsList.addCommand(deleteCommand);
            contactsList.addCommand(cleanUpCommand);
            contactsList.addCommand(callCommand);
            contactsList.addCommand(sendMessageCommand);
            contactsList.addCommand(saveCommand);
            contactsList.addCommand(backCommand);
            contactsList.setCommandListener(this);
            contactsList.returnScreen = getContactsMenu();
        }
        return contactsList;
    }

    /**
     * One line per contact, read straight from folder 5 by position: "index: userId;name;contactId
     * in hex;sessionIndex in hex;phone;" ended by CR LF. For example, contactId 255 and
     * sessionIndex 16 are written as ff and 10.
     */
    private String buildContactsExport()
    {
        StringBuffer sb = new StringBuffer();
        // The count comes from the list view while the records come from the folder, so both must
        // hold the same contacts in the same order.
        int num = getContactsList().size();
        for (int i = 0; i < num; i++)
        {
            Contact cm = (Contact)ListFactory.getFolder(5).recordAt(i);
            sb.append((new StringBuffer()).append(i).append(": ").toString()).append(cm.userId).append(";").append(cm.name).append(";").append(Integer.toHexString(cm.contactId)).append(";").append(Integer.toHexString(cm.sessionIndex)).append(";").append(cm.phone).append(";\r\n");
        }

        return sb.toString();
    }
    
    private void handleContactsCommand(Command command)
    {
        if(command == saveCommand)
        {
            String exported = buildContactsExport();
            // The third argument caps the text at the export's own length; 1048576 is
            // TextField.UNEDITABLE (0x100000), so the export is shown read-only.
            ActionTextBox export  = new ActionTextBox("", exported, exported.length(), 1048576);
            export.setBackScreen(contactsList);
            showScreen(export);
            return;
        }
        if(command == CommandList.defaultCommand)
        {
            Contact contact = (Contact)contactsList.getSelectedItem();
            showScreen(new ContactEditor(contact));
            return;
        }
        if(command == sendMessageCommand)
        {
            Message m = new Message();
            m.setContact((Contact)contactsList.getSelectedItem());
            ReplyForm.instance.msg = m;
            ReplyForm.instance.setBackScreen(contactsList);
            showScreen(ReplyForm.instance);
            return;
        }
        if(command == deleteCommand)
        {
            Contact contact = (Contact)contactsList.getSelectedItem();
            // The contact's key record in folder 6 is removed first, then the contact itself.
            ListFactory.getFolder(6).removeItem(contact.getKeyRecord());
            contactsList.removeItem(contact);
            // No selection left means the list is empty, so the user goes back to the contacts
            // menu.
            if(contactsList.getSelectedIndex() == -1)
                showScreen(getContactsMenu());
            return;
        }
        if(command == callCommand)
        {
            Contact contact = (Contact)contactsList.getSelectedItem();
            String phone = contact.phone;
            // An empty phone number gives an alert instead of a call.
            if(phone.equals(""))
            {
                AppUtil.showAlert("Info", "No phone number available.", contactsList);
                return;
            }
            try
            {
                // A tel: URL asks the platform to dial; any exception from the request is ignored.
                MainController.openUrl((new StringBuffer()).append("tel:").append(phone).toString());
            }
            catch(Exception e) { }
            return;
        }
        if(command == backCommand)
        {
            showAlert(null, getContactsMenu());
            return;
        }
        if(command == cleanUpCommand)
            contactsList.cleanUp();
    }

    final public CommandList getNewContactMenu()
    {
        if(newContactMenu == null)
        {
            newContactMenu = new CommandList("New contact", CommandList.IMPLICIT);
            newContactMenu.append("Online", null);
            newContactMenu.append("Bluetooth", null);
            newContactMenu.addCommand(backCommand);
            newContactMenu.setCommandListener(this);
        }
        return newContactMenu;
    }

    /**
     * 0 opens an online contact form and 1 a Bluetooth one, each built new.
     */
    private void handleNewContactMenu()
    {
        switch(getNewContactMenu().getSelectedIndex())
        {
            case 0:
                showAlert(null, new OnlineContactForm());
                break;

            case 1:
                showAlert(null, new BluetoothContactForm());
                break;
        }
    }

    final public CommandList getOptionsMenu()
    {
        if(optionsMenu == null)
        {
            optionsMenu = new CommandList("Options", CommandList.IMPLICIT);
            optionsMenu.append("Messages", null);
            optionsMenu.append("Connection", null);
            optionsMenu.append("Message signal", null);
            optionsMenu.append("Security", null);
            optionsMenu.addCommand(backCommand);
            optionsMenu.setCommandListener(this);
        }
        return optionsMenu;
    }

    /**
     * Indexes follow getOptionsMenu: 0 Messages, 1 Connection, 2 Message signal, 3 Security. Only
     * the signal form is cached; the others are created on each opening.
     */
    private void handleOptionsMenu()
    {
        switch(getOptionsMenu().getSelectedIndex())
        {
            case 0:
                showAlert(null, createMessagesOptionsForm());
                break;

            case 1:
                showAlert(null, createConnectionOptionsForm());
                break;

            case 2:
                showAlert(null, getMessageSignalForm());
                break;

            case 3:
                showAlert(null, createSecurityForm());
                break;
        }
    }

    private static Form createMessagesOptionsForm()
    {
        return new MessagesOptionsForm();
    }

    private static Form createConnectionOptionsForm()
    {
        return new SettingsScreen();
    }

    /**
     * Built from the current Settings on first use and discarded by handleMessageSignalCommand.
     * The gauges are scaled: volume is stored on a 0 to 100 scale and shown in tenths, so 75 shows
     * as 7 by integer division; vibration repeats range from 0 to 5, and the unlabelled gauge
     * shows vibrationLength from 0 to 30.
     */
    private Form getMessageSignalForm()
    {
        if(messageSignalForm == null)
        {
            signalChoice = new ChoiceGroup("Message signal", ChoiceGroup.EXCLUSIVE, new String[] {
                "Standard", "Choose"
            }, null);
            // "Choose" (index 1) is preselected when the standard signal is off; otherwise the
            // exclusive group keeps its first entry selected.
            if(!Settings.standardSignal)
                signalChoice.setSelectedIndex(1, true);
            messageSignalForm = new Form("Message signal");
            playCommand = new Command("Play", Command.OK, 5);
            vibrationCommand = new Command("Vibration", Command.OK, 5);
            volumeGauge = new Gauge("Volume", true, 10, Settings.volume / 10);
            // Item commands go to commandAction(Command, Item): OK on the volume gauge plays a
            // preview, and the vibration command previews the vibration pattern.
            volumeGauge.setDefaultCommand(playCommand);
            volumeGauge.setItemCommandListener(this);
            volumeGauge.addCommand(backCommand);
            vibrationGauge = new Gauge("Vibration", true, 5, Settings.vibrationRepeats);
            vibrationGauge.setDefaultCommand(vibrationCommand);
            vibrationGauge.addCommand(backCommand);
            vibrationGauge.setItemCommandListener(this);
            alertGauge = new Gauge(null, true, 30, Settings.vibrationLength);
            alertGauge.setDefaultCommand(vibrationCommand);
            alertGauge.addCommand(backCommand);
            alertGauge.setItemCommandListener(this);
            soundFileItem = new StringItem(null, Settings.signalFile, Item.PLAIN);
            soundFileItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
            soundFileItem.setDefaultCommand(chooseCommand);
            soundFileItem.addCommand(backCommand);
            soundFileItem.setItemCommandListener(this);
            messageSignalForm.append(signalChoice);
            messageSignalForm.append(soundFileItem);
            messageSignalForm.append(volumeGauge);
            messageSignalForm.append(vibrationGauge);
            messageSignalForm.append(alertGauge);
            // itemStateChanged relabels the volume gauge while it moves.
            messageSignalForm.setItemStateListener(this);
            // Save and Back are hyperlink items; their commands fall through
            // commandAction(Command, Item) to handleMessageSignalCommand.
            saveItem = new StringItem(null, "Save", Item.HYPERLINK);
            saveItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
            saveItem.setDefaultCommand(saveCommand);
            saveItem.setItemCommandListener(this);
            messageSignalForm.append(saveItem);
            backItem = new StringItem(null, "Back", Item.HYPERLINK);
            backItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
            backItem.setDefaultCommand(backCommand);
            backItem.setItemCommandListener(this);
            messageSignalForm.append(backItem);
        }
        return messageSignalForm;
    }

    /**
     * Back returns to the options menu; Save writes every form value into Settings, stores them,
     * stops a preview sound and returns there too. The volume is saved as the gauge value times
     * 10, so 7 becomes 70.
     */
    private void handleMessageSignalCommand(Command command)
    {
        if(command == backCommand)
            showAlert(null, getOptionsMenu());
        else
        if(command == saveCommand)
        {
            // The choice group has two entries, so a two-slot array holds every flag. Index 0
            // ("Standard") maps to standardSignal.
            boolean sel[] = new boolean[2];
            signalChoice.getSelectedFlags(sel);
            Settings.standardSignal = sel[0];
            Settings.volume = volumeGauge.getValue() * 10;
            Settings.signalFile = soundFileItem.getText();
            Settings.vibrationLength = alertGauge.getValue();
            Settings.vibrationRepeats = vibrationGauge.getValue();
            Settings.saveSettings();
            Notifier.stopSound();
            showAlert(null, getOptionsMenu());
        }
        messageSignalForm = null;
        volumeGauge = null;
        soundFileItem = null;
        alertGauge = null;
        vibrationGauge = null;
        signalChoice = null;
    }

    /**
     * Item-level dispatcher for the message-signal form. Previews write the unsaved form values
     * into the static Settings fields, call Notifier, whose methods take no arguments, and then
     * restore the saved values, so Settings only changes for good on Save. Commands it does not
     * handle go to the screen-level commandAction as if the form had issued them.
     */
    final public void commandAction(Command command, Item item)
    {
        if(item == soundFileItem && command.getCommandType() == Command.OK)
            try
            {
                // If creating the picker throws, the error text is shown over the signal form.
                filePicker = new FilePicker();
                filePicker.listener = this;
                getDisplay().setCurrent(filePicker);
            }
            catch(Exception e)
            {
                AppUtil.showAlert("Info", (new StringBuffer()).append("No support for choosing files: ").append(e.toString()).toString(), messageSignalForm);
            }
        else
        if(item == volumeGauge && command.getCommandType() == Command.OK)
        {
            // play with the unsaved form values, then restore the settings
            boolean standardSignalBackup = Settings.standardSignal;
            // The Standard or Choose selection is applied as well, for the duration of the preview
            // only.
            Settings.standardSignal = signalChoice.isSelected(0);
            int volumeBackup = Settings.volume;
            String signalFileBackup = Settings.signalFile;
            Settings.volume = ((Gauge)item).getValue() * 10;
            Notifier.stopSound();
            Settings.signalFile = soundFileItem.getText();
            // signalFile is swapped in after stopSound has closed the player, so playSound opens
            // the unsaved file.
            Notifier.playSound();
            Settings.volume = volumeBackup;
            Settings.signalFile = signalFileBackup;
            Settings.standardSignal = standardSignalBackup;
        } else
        if(command == vibrationCommand)
        {
            // Both vibration gauges are applied together, whichever item issued the command.
            int alertBackup = Settings.vibrationLength;
            int vibrationBackup = Settings.vibrationRepeats;
            Settings.vibrationLength = alertGauge.getValue();
            Settings.vibrationRepeats = vibrationGauge.getValue();
            Notifier.vibratePattern();
            Settings.vibrationLength = alertBackup;
            Settings.vibrationRepeats = vibrationBackup;
        } else
        if(item == alertGauge && command.getCommandType() == Command.OK)
        {
            int alertBackup = Settings.vibrationLength;
            Settings.vibrationLength = ((Gauge)item).getValue();
            Notifier.vibratePattern();
            Settings.vibrationLength = alertBackup;
        } else
        if(item == vibrationGauge && command.getCommandType() == Command.OK)
        {
            int vibrationBackup = Settings.vibrationRepeats;
            Settings.vibrationRepeats = ((Gauge)item).getValue();
            Notifier.vibratePattern();
            Settings.vibrationRepeats = vibrationBackup;
        } else
        {
            // Covers Back on any item and the Save and Back hyperlinks, which reach
            // handleMessageSignalCommand this way.
            commandAction(command, messageSignalForm);
        }
    }

    /**
     * The label shows value over maximum, such as "Volume (7/10)". If Notifier holds a volume
     * control, its level follows at once, scaled by 10.
     */
    final public void itemStateChanged(Item item)
    {
        if(item == volumeGauge)
        {
            volumeGauge.setLabel((new StringBuffer()).append("Volume (").append(volumeGauge.getValue()).append("/").append(volumeGauge.getMaxValue()).append(")").toString());
            if(Notifier.volume != null)
                Notifier.volume.setLevel(volumeGauge.getValue() * 10);
        }
    }

    private static Form createSecurityForm()
    {
        return new SecurityForm();
    }

    /**
     * Stores the flag in Settings.fullscreen and saves it. Dropping infosMenu makes getInfosMenu
     * rebuild the menu, adding or leaving out the User account entry.
     */
    final public void setUserAccountEnabled(boolean flag)
    {
        Settings.fullscreen = flag;
        Settings.saveSettings();
        infosMenu = null;
    }

    /**
     * Entries are 0 General and 1 About, plus 2 User account only while Settings.fullscreen is
     * set.
     */
    final public CommandList getInfosMenu()
    {
        if(infosMenu == null)
        {
            infosMenu = new CommandList("Infos", CommandList.IMPLICIT);
            infosMenu.append("General", null);
            infosMenu.append("About", null);
            // handleInfosMenu's case 2 can only be chosen when this entry exists.
            if(Settings.fullscreen)
                infosMenu.append("User account", null);
            infosMenu.addCommand(backCommand);
            infosMenu.setCommandListener(this);
        }
        return infosMenu;
    }

    private void handleInfosMenu()
    {
        switch(getInfosMenu().getSelectedIndex())
        {
            case 0:
                showAlert(null, createGeneralInfoForm());
                break;

            case 1:
                showAlert(null, getAboutForm());
                break;

            case 2:
                showAlert(null, getUserAccountMenu());
                break;
        }
    }

    private static Form createGeneralInfoForm()
    {
        return new GeneralInfoForm();
    }

    final public CommandList getUserAccountMenu()
    {
        if(userAccountMenu == null)
        {
            userAccountMenu = new CommandList("User account", CommandList.IMPLICIT);
            userAccountMenu.append("Validity", null);
            userAccountMenu.append("Activation", null);
            userAccountMenu.addCommand(backCommand);
            userAccountMenu.setCommandListener(this);
        }
        return userAccountMenu;
    }
    

    /**
     * Both entries need a connection. Validity sends a request packet and shows a notice; this
     * method does not wait for any reply.
     */
    private void handleUserAccountMenu()
    {
        switch(userAccountMenu.getSelectedIndex())
        {
            case 0:
                if(SessionManager.isDisconnected())
                    AppUtil.showAlert("Info", "Not connected.", userAccountMenu);
                else
                {
                    AppUtil.showAlert("Info", "Requesting validity...", userAccountMenu);
                    Packet p = new Packet(18);
                    SessionManager.send(p);
                }
                break;

            case 1:
                if(SessionManager.isDisconnected())
                    AppUtil.showAlert("Info", "Not connected.", userAccountMenu);
                else
                    showScreen(new ActivationForm());
                break;
        }
    }

    /**
     * Cached until its Back command nulls the field.
     */
    private Form getAboutForm()
    {
        if(aboutForm == null)
        {
            aboutForm = new Form("About");
            aboutForm.append("mySend Mobile Messaging\n\u00a92008 mobilemsg.example\nAll rights reserved.");
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    /**
     * Password entry is capped at 64 characters with the PASSWORD constraint; Continue runs login
     * and Exit ends the app.
     */
    private TextBox getPasswordBox()
    {
        if(passwordBox == null)
        {
            passwordBox = new ActionTextBox("Password", "", 64, TextField.PASSWORD);
            passwordBox.addCommand(continueCommand);
            passwordBox.addCommand(exitCommand);
            passwordBox.setCommandListener(this);
        }
        return passwordBox;
    }

    private void showMessageEditor()
    {
        showAlert(null, getMessageEditor());
    }

    /**
     * One alert shared by every folder; returnScreens records which list asked for it.
     */
    private Alert getDeleteAlert()
    {
        if(deleteAlert == null)
        {
            deleteAlert = new Alert("Info", "All messages will be deleted. Continue?", null, null);
            deleteAlert.addCommand(yesCommand);
            deleteAlert.addCommand(noCommand);
            deleteAlert.setCommandListener(this);
        }
        return deleteAlert;
    }

    /**
     * Makes the next resumeApp skip startup.
     */
    final public void markExitPending()
    {
        exitPending = true;
    }

    /**
     * The delete handlers use this to tell a list from a detail view.
     */
    public static Displayable getCurrentScreen()
    {
        return display.getCurrent();
    }

    /**
     * callSerially runs the task on the UI event thread after any pending repaints.
     */
    public static void runOnUiThread(Runnable task)
    {
        display.callSerially(task);
    }

    /**
     * The controller itself is posted here for outbox sending and the idle switch, with runMode
     * choosing which.
     */
    public static void queueTask(Runnable task)
    {
        taskQueue.post(task);
    }

    /**
     * A Server-Address application property overrides the stored address when present.
     */
    private void loadSettings()
    {
        Settings.loadSettings();
        String serverAddress = midlet.getAppProperty("Server-Address");
        if(serverAddress != null)
            Settings.serverAddress = serverAddress;
        dataLoaded = true;
    }

    /**
     * Clears the screen, shuts down the session and stores, then tells the platform that the
     * MIDlet is finished.
     */
    final public void exitApp()
    {
        display.setCurrent(null);
        shutdown();
        midlet.notifyDestroyed();
    }

    /**
     * A restart runs unless markExitPending was called; that flag suppresses one restart and is
     * then cleared.
     */
    final public void resumeApp()
    {
        minimized = false;
        if(!exitPending)
            startInstance();
        exitPending = false;
    }

    /**
     * Order: disconnect, stop the task queue, close every record store, then Storage.clear.
     */
    final public void shutdown()
    {
        SessionManager.disconnectByUser();
        taskQueue.stopQueue();
        closeResources();
        Storage.clear();
    }

    /**
     * Closes the store behind each folder in ListFactory.folders and behind each cached
     * RecordSlot; Minimize on the main menu uses it as well.
     */
    private static void closeResources()
    {
        for(Enumeration listFactories = ListFactory.folders.elements(); listFactories.hasMoreElements();)
        {
            ListFactory listFactory = (ListFactory)listFactories.nextElement();
            listFactory.closeStore();
        }

        for(Enumeration slots = RecordSlot.slotCache.elements(); slots.hasMoreElements();)
        {
            RecordSlot slot = (RecordSlot)slots.nextElement();
            slot.closeStore();
        }

    }

    /**
     * The key record is added first so that its id, read after addRecord, can be stored in the
     * contact's keyIndex. Returns the new contact's id, likewise read after addRecord.
     */
    public static int storeContact(String name, int sessionIndex, int contactId, String userId, byte primaryKey[], byte secondaryKey[])
    {
        ListFactory keyFactory = ListFactory.getFolder(6);
        ContactKey key = new ContactKey(); 
        key.setPrimaryKey(primaryKey);
        key.setSecondaryKey(secondaryKey);
        keyFactory.addRecord(key);
        int keyRecord = key.id;
        ListFactory factory = ListFactory.getFolder(5);
        Contact contact = new Contact();

        contact.name = name;
        contact.sessionIndex = sessionIndex;
        contact.contactId = contactId;
        contact.userId = userId;
        contact.keyIndex = keyRecord;
        factory.addRecord(contact);
        return contact.id;
    }

    // runMode 1 sends the outbox; runMode 0 switches to the idle screen while the main menu stays shown
    final public void run()
    {            
        if(runMode == 1)
        {
            sendOutbox();
            runMode = 0;
            return;
        }
        if(runMode == 0)
        {                
            // The first pass waits a second and switches to the idle screen only if the main menu
            // is still shown then, and queues itself again; the next pass finds the idle screen
            // current and only stops backlight flashing. If the main menu is not shown after the
            // wait, nothing more happens.
            if(getCurrentScreen() != IdleScreen.instance)
            {
                try { Thread.sleep(1000L); } catch(InterruptedException ie) { }
                if(getMainMenu().isShown()) {
                    showScreen(IdleScreen.instance);
                    // In MIDP, a duration of 0 stops any backlight flashing.
                    display.flashBacklight(0);
                    int enabled = 0;
                    runMode = 0;
                    queueTask(this);
                }
             } else {
                display.flashBacklight(0);
                return;
            }
        }
    }
}
