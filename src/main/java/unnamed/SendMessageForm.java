package unnamed;

/**
 * This is a form created for the user to recheck the contact address before committing finally.
 *
 */
public final class SendMessageForm extends BaseForm {
	private boolean reply;

	/**
	 * reply decides which owner's cached form onBack clears.
	 */
	public SendMessageForm(Contact contact, boolean reply) {
		super("Send message");
		
		append(createItemWithLayout("To:", contact.name, 0));
		
		this.reply=reply;
		addCommand(MainController.sendCommand);
	}

	/**
	 * Clearing the owner's reference makes the next selection build and show a fresh form.
	 */
	public final void onBack() {
		if(reply)
			ReplyForm.instance.contactForm=null;
		else
			ContactChooser.instance.composeForm=null;
	}
}
