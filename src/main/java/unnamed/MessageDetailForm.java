/*
 * Shows one message as a form whose layout depends on the message type. Draft, outbox and sent
 * messages get labelled fields. Inbox messages get a header, optional previous/next links and
 * either the text or a contact-added notice. The Details command opens a second form built from
 * the same precomputed strings. The previous/next links move the selection in message list 0 and
 * reopen the neighbouring entry through that list, and the static movingForward flag carries the
 * direction of the last step so the next form focuses the matching link.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MessageDetailForm extends BaseForm implements ItemCommandListener
{

	private MessageDetailForm()
	{
		super(null);
	}
	
	private final static Command detailsCommand = new Command("Details",Command.ITEM,6);
	private Message entry;
	private Contact contactRecord;
	/**
	 * Starts true, so the first inbox form focuses the next link.
	 */
	public static boolean movingForward = true; 
	public String messageText, contactName, recipientName, receivedDate,receivedAt, receivedTime, dateText, timeText, sentAt, sentTime,sentDate, createdAt;
	
	// Navigation
	public StringItem nextItem,backItem;

	public MessageDetailForm(Message entry)
	{
		super(null);
		this.addCommand(detailsCommand);
		this.entry = entry;
		messageText = entry.text;
		contactName = entry.getAddress();
		recipientName = contactName;
		// The three timestamps are formatted once here: timestamp as created, createdTime as
		// received and modifiedTime as sent, each then joined as date and time with a space.
		dateText = AppUtil.formatShortDate(entry.timestamp);
		timeText = AppUtil.formatTimeOfDay(entry.timestamp);
		receivedDate = AppUtil.formatShortDate(entry.createdTime);
		receivedTime = AppUtil.formatTimeOfDay(entry.createdTime);
		// The sent time is the stored modification time shifted back by Settings.timeOffset
		// before it is formatted.
		sentDate = AppUtil.formatShortDate(entry.modifiedTime-Settings.timeOffset);
		sentTime = AppUtil.formatTimeOfDay(entry.modifiedTime-Settings.timeOffset);
		sentAt = sentDate+" "+sentTime;	
		receivedAt = receivedDate+" "+receivedTime;		
		createdAt = dateText+" "+timeText;		
		contactRecord = entry.getContact();
		this.buildScreen(entry);
	}
	

	private void buildScreen(Message message) 
	{
		switch (message.getType())
		{
			case 1: // draft
				this.setTitle("Draft");
				this.addField("To:",recipientName);
				this.addField("Message:",messageText);
				break;
			case 2: // inbox
				// Both links stay null unless navigationLinks is set, and every later use checks for
				// null.
				backItem = nextItem = null;

				if (Settings.navigationLinks)
				{
					backItem = new StringItem(null,"< ",Item.HYPERLINK);
					backItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_TOP | Item.LAYOUT_LEFT);
					backItem.setDefaultCommand(new Command("Back",Command.OK,1));
					backItem.setItemCommandListener(this);
					// At the first entry, or with no selection (-1), the back link text becomes "|
					// ", marking that no earlier message exists.
					if (MainController.getMessageList(0).getSelectedIndex()<=0) backItem.setText("| ");
					nextItem = new StringItem(null," >",Item.HYPERLINK);
					nextItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP | Item.LAYOUT_LEFT);
					nextItem.setDefaultCommand(new Command("Continue",Command.OK,1));
					nextItem.setItemCommandListener(this);
					// With 5 messages and index 4 selected, 5-1<=4 holds and the next link reads "
					// |".
					if ((MainController.getMessageList(0).size()-1)<=MainController.getMessageList(0).getSelectedIndex()) nextItem.setText(" |");
				}
				
				if (backItem!=null) this.append(backItem);
				
				// With enumerateMessages on, the sender line is prefixed by the message id, e.g.
				// id 12 puts "12) " before the contact name.
				StringItem fromItem = BaseForm.createItem(Settings.enumerateMessages ? (message.id+") "+contactName):contactName,null);
				StringItem receivedItem = BaseForm.createItem(null,receivedAt);
				
				// Header
				this.append(fromItem);
				if (nextItem!=null) this.append(nextItem);
			
				// Body
				if (message.flags == 119) // contact-added notice
				{
					fromItem.setLabel(Settings.enumerateMessages ? (message.id+") Info "):"Info ");
					this.append(receivedItem);
					this.append("New contact added: ");
					// A deleted contact keeps the form-level details command, which shows it as deleted.
					if (contactRecord==null) this.append(contactName+" (deleted)");
					else
					{
						StringItem detailsItem = new StringItem(null,contactRecord.name);
						detailsItem.setDefaultCommand(detailsCommand);
						detailsItem.setItemCommandListener(this);
						// The form-level command is removed because the contact name item now
						// carries it; selecting that item opens the contact editor instead of the
						// message details.
						this.removeCommand(detailsCommand);
						this.append(detailsItem);
						this.append("\nChecksum: \n");
						this.append(contactRecord.getFingerprint());
					}
				}
				else
				{
					this.append(receivedItem);
					this.append(messageText);
				}
				
				// Focus follows the direction of the last step, so repeated presses of the same
				// link keep landing on it.
				if (movingForward) 
				{
					if (nextItem!=null) MainController.display.setCurrentItem(nextItem);
				}
				else
				{
					if (backItem!=null) MainController.display.setCurrentItem(backItem);
				}
				break;
				
			case 3: // outbox
				this.setTitle("Outbox");
				this.addField("To:",recipientName);
				this.addField("Message:",messageText);
				break;
			case 4: // sent
				this.setTitle("Sent");
				this.addField("To:",recipientName);
				this.addField("Sent:",sentAt);
				this.addField("Message:",messageText);
				break;		
		}
	}

	private void addField(String label, String value)
	{
		BaseForm.appendItem(this,label,value);
	}
	
	private BaseForm buildDetails()
	{
		BaseForm form = new BaseForm("Message details");
		
		// An unknown type leaves the details form empty apart from its back command.
		switch (entry.getType())
		{
			case 1: // draft
				appendItem(form,"Created:",createdAt);
				appendItem(form,"Length:",""+messageText.length()+" chars");
				if (contactRecord!=null)	appendItem(form,"To:",contactRecord.name);
				break;
			case 2: // inbox
				if (contactRecord!=null)
					appendItem(form,"From:",contactRecord.name);
				else
					appendItem(form,"From:",contactName+" (deleted)");
				appendItem(form,"Sent:",sentAt);
				appendItem(form,"Received:",receivedAt);
				appendItem(form,"Length:",""+messageText.length()+" chars");
				break;
			case 3: // outbox
				if (contactRecord!=null)
					appendItem(form,"To:",contactRecord.name);
				else
					appendItem(form,"To:",recipientName+" (deleted)");
				appendItem(form,"Created:",createdAt);
				appendItem(form,"Length:",""+messageText.length()+" chars");
				break;
			case 4: // sent
				if (contactRecord!=null)
					appendItem(form,"To:",contactRecord.name);
				else
					appendItem(form,"To:",recipientName+" (deleted)");
				appendItem(form,"Sent:",sentAt);
				appendItem(form,"Length:",""+messageText.length()+" chars");
				break;
		}
		
		return form;
	}

	public final void handleCommand(Command c)
	{
		if (c==detailsCommand)
		{
			BaseForm form = buildDetails();
			form.setReturnScreen(this);
			// With this form as listener, any non-back command on the details form also reaches
			// this form's listener and handleCommand.
			form.setCommandListener(this);
			MainController.showScreen(form);
		}
		else
		{
			// Other form commands go to the outside listener with the return screen as the
			// displayable, not this form.
			listener.commandAction(c,returnScreen);
		}
	}

	public final void commandAction(Command c, Item item)
	{
		if (c==detailsCommand)
		{
			ContactEditor form = new ContactEditor(contactRecord,true);
			// Back from the editor leads to the message list rather than to this form.
			form.setReturnScreen(MainController.getMessageList(0));
			MainController.showScreen(form);	
		}
		else
		{
			// Grab list
			MessageList list = MainController.getMessageList(0);
			int idx = list.getSelectedIndex();
			if (item==nextItem)
			{
				movingForward = true;
				idx++;
			}
			else if (item==backItem)
			{
				movingForward = false;
				idx--;
			}
			// Select the neighbouring entry and let the list open it
			if (idx>=0 && idx<list.size())
			{
				// Out-of-range steps, such as back from index 0 or next from the last index, do
				// nothing.
				list.setSelectedIndex(idx, true);
				list.commandAction(List.SELECT_COMMAND,list);
			}
		}
	}
}
