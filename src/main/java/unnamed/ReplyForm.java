/*
 * Edits a reply to msg and either saves it or sends it to msg's contact. Sending takes two Send
 * presses: the first opens a SendMessageForm that reports back to this form, the second shows a
 * sending alert and queues run. run sends through SessionManager, reports the outcome and marks
 * msg answered. replyText holds the last loaded or sent text, and goBack compares against it to
 * decide whether there are unsaved edits.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

public final class ReplyForm extends WriteMessageScreen implements Runnable
{
    public String replyText = "";
    /**
     * Single shared instance; the constructor is private.
     */
    public static final ReplyForm instance = new ReplyForm();
    public Message msg = null;
    public SendMessageForm contactForm;
    public Contact contact;
    public Alert alert;

    private ReplyForm()
    {
    }

    public final void onCommand(Command c)
    {
        if (c == MainController.yesCommand)
        {
            // Yes stores the current text as a new type 1 message in list 2 and leaves the editor.
            final Message m = new Message();
            m.text = getString();
            m.timestamp = System.currentTimeMillis();
            m.setType(1);
            if (msg != null)
            {
                final Contact contact = msg.getContact();
                if (contact != null)
                {
                    m.receiver = contact.name;
                    m.setContact(contact);
                } else
                {
                    m.receiver = "no receiver";
                }
            } else
            {
                m.receiver = "no receiver";
            }
            MainController.getMessageList(2).addRecord(m);
            setString(null);
            MainController.showScreen(backScreen);
        } else if (c == MainController.noCommand)
        {
            setString(null);
            MainController.showScreen(backScreen);
        } else if (c == MainController.continueCommand || c.getLabel().equals("Send"))
        {
            // Relies on msg being set when Send is chosen.
            contact = msg.getContact();
            if (contact == null)
            {
                AppUtil.showAlert("Error", "Contact error.", this);
                return;
            }

            // contactForm tells the two presses apart: null means the contact form has not been
            // shown yet.
            if (contactForm == null)
            {
                contactForm = new SendMessageForm(contact, true);
                contactForm.setReturnScreen(this);
                contactForm.setCommandListener(this);
                MainController.showScreen(contactForm);
            } else
            {
                // Reset so the next Send starts again with the contact form.
                contactForm = null;
                alert = new Alert("Info", "Sending message...", null, null);
                alert.setTimeout(Integer.MAX_VALUE);
                MainController.showScreen(alert);
                MainController.queueTask(this);
            }
        }
    }


    public final void goBack()
    {
        // Unchanged text, either empty or equal to replyText, leaves without asking.
        if (getString().equals("") || getString().equals(replyText))
        {
            setString(null);
            msg = null;
            MainController.showScreen(backScreen);
        } else
        {
            // A type 1 message is updated in place in list 2 instead of prompting.
            if (msg.type == 1)
            {
                msg.text = getString();
                MainController.getMessageList(2).updateRecord(msg);
                setString(null);
                msg = null;
                MainController.showScreen(MainController.getMessageList(2));
            } else
            {
                MainController.showScreen(createAbortAlert());
            }
        }
    }

    public final void setString(String s)
    {
        // Keeps replyText equal to the shown text, so goBack sees no edits right after a load or
        // clear.
        replyText = s;
        super.setString(s);
    }

    public final void run()
    {
        int result = 0;
        final Message message = SessionManager.createMessage(contact, getString());

        try
        {
            result = SessionManager.sendMessage(message);
        } catch (Exception e)
        {
            // Any exception is reported like result 3, the generic failure.
            result = 3;
        }

        final ReplyForm form = this;

        // 0 and 1 both mean sent; 1 adds an offline notice that stays until dismissed.
        if (result == 0 || result == 1)
        {
            if (Settings.showSendingConfirmation)
            {
                if (result == 1)
                {
                    alert.setString("...sent. Contact offline.");
                    alert.setTimeout(Alert.FOREVER);
                    MainController.showAlertOver(alert, form);
                } else
                {
                    alert.setString("...sent.");
                    try
                    {
                        // Keeps "...sent." on screen for about a second before returning to the
                        // form.
                        Thread.sleep(1000);
                    } catch (Exception e)
                    {
                    }
                    MainController.showScreen(form);
                }
            } else
            {
                MainController.showScreen(form);
            }
            // The sent text becomes the baseline, so goBack afterwards leaves without prompting.
            replyText = getString();
        } else if (result == 4)
        {
            alert.setString("Sending failed. Message saved to outbox.");
            alert.setTimeout(Alert.FOREVER);
            replyText = getString();
            MainController.showAlertOver(alert, form);
        } else
        {
            alert.setString("Sending failed.");
            alert.setTimeout(Alert.FOREVER);
            replyText = getString();
            MainController.showAlertOver(alert, form);
        }

        // msg is marked answered whatever the result, and written back to list 0 only when it has
        // a stored id.
        msg.setAnswered(true);
        if (msg.id != -1) MainController.getMessageList(0).updateRecord(msg);
    }
}
