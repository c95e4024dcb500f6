package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This is a form created to prompt the user for the contact address of someone
 * in the agenda to whom to send the message to.
 * 
 *
 */
public final class ContactChooser extends MessageList implements Runnable, CommandListener{
	private static Command detailsCommand=new Command("Details.", Command.ITEM, 5);
	public static ContactChooser instance=new ContactChooser();
    public static Alert sendingAlert ;
    public static Contact recipient;
	
	public SendMessageForm composeForm;
	

	private ContactChooser() {
		super("Send to", MessageList.IMPLICIT, 5);	
		addCommand(MainController.backCommand);		
        addCommand(detailsCommand);
		setCommandListener(this);

	}

	public final void handleCommand(Command c) {
		if(c==detailsCommand){
			ContactEditor editor=new ContactEditor((Contact)this.getSelectedItem());
			editor.setReturnScreen(this);
			MainController.showScreen(editor);
			return;
		}else
        if(c==MainController.sendCommand||c==List.SELECT_COMMAND)
			onItemSelected(instance.getSelectedIndex());
	}
	
	/**
	 * Shows the send form for the selected contact; once it has been shown,
	 * 	sends the message in the background behind an info alert.
	 * 
	 */
	public final void onItemSelected(int index){
		// The first selection shows the confirmation form. Selecting again while that form exists
		// sends the message.
		recipient=(Contact) this.getSelectedItem();
		if(recipient==null){
			AppUtil.showAlert("Error", "Contact error.", this);
			return;
		}		
		if(composeForm==null){
				composeForm=new SendMessageForm(recipient,false);
				composeForm.setReturnScreen(this);
				composeForm.setCommandListener(this);
			MainController.showScreen(composeForm);
		}else{
			// Cleared so that the next selection shows the form again.
			composeForm=null;
			sendingAlert=new Alert("Info", "Sending message...", null, null);	
			sendingAlert.setTimeout(Integer.MAX_VALUE);
			MainController.showScreen(sendingAlert);
			// The send runs on the task queue, so the UI thread does not wait for the answer.
			MainController.queueTask(this);
		};
	}


	
	/**
	 * Code for actual sending of the message.
	 */
	public final void run() {
		final WriteMessageScreen instance=(WriteMessageScreen) MainController.instance.getMessageEditor();

		String body=instance.getString();
		Message om=SessionManager.createMessage(recipient, body);
		int success=SessionManager.sendMessage(om);
		// The text is kept as the last draft whatever the send result.
		instance.lastDraftText=body;
		
		WriteMessageScreen returnScreen=instance;
		
		// 0 and 1 mean sent, and 1 also reports the contact as offline. Any other value is a
		// failure. Result alerts for a successful send appear only when showSendingConfirmation is
		// set. Otherwise the message editor is shown straight away.
		if(success==0||success==1){
			if(Settings.showSendingConfirmation){
				if(success==1){
					sendingAlert.setString("...sent. Contact offline.");
					sendingAlert.setTimeout(Alert.FOREVER);
					MainController.showAlertOver(sendingAlert, returnScreen);
					return;
				}else{
                	sendingAlert.setString("...sent.");
                    try {
						Thread.sleep(1000);
					} catch (Throwable e) {
						;
					}						
				}
			}
		}else{
	        sendingAlert.setString("Sending failed. Message saved in outbox.");
	        sendingAlert.setTimeout(Alert.FOREVER);
			MainController.showAlertOver(sendingAlert, returnScreen);			
			return;
		}
		MainController.showScreen(returnScreen);
	}

	public final void commandAction(Command c, Displayable s) {
		if(c==MainController.backCommand){
			MainController.showScreen(MainController.instance.getMessageEditor());
			return;
		};
		handleCommand(c);
	}
}
