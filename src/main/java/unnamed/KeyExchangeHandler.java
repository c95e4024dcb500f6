/*
 * Completes a key exchange from an incoming packet by reading five items and finding the stored
 * record in folder 7 whose timestamp equals the packet's contact id. It derives a shared secret
 * from the handshake payload and that record's nonce, then stores a new contact with two
 * fingerprints. It then deletes the pending record, selects the contact in the contacts list and
 * adds a notice message to message list 0. A matching record whose two names are equal is only
 * deleted. The single shared instance keeps the fields of the last packet handled.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

public final class KeyExchangeHandler
{

	public Alert progressAlert;
	public byte[] payload;
	public String ownName;
	public int sessionId;
	public String peerName;
	public int contactId;
	private Contact contactRecord;
	// Static ref
	private static KeyExchangeHandler instance;
	

	public static KeyExchangeHandler getInstance()
	{
		if (instance==null) instance = new KeyExchangeHandler();	
		return instance;
	}

	public final void handleMessage(Packet packet)
	{
		this.ownName = packet.getText(0);
		this.payload = packet.getItem(1);
		// Items 2 and 4 must be decimal text; an empty or non-numeric item makes parseInt throw
		// NumberFormatException out of this method.
		this.sessionId = Integer.parseInt(packet.getText(2));
		this.peerName = packet.getText(3);
		this.contactId = Integer.parseInt(packet.getText(4));

		ListFactory folder = ListFactory.getFolder(7);
		StoredRecord[] records = folder.loadAll();
		for (int i=0;i<records.length;i++)
		{
			if (((TextMessage)records[i]).timestamp==this.contactId)
			{
				// Check to see if this is a loopback
				if (!this.ownName.equals(this.peerName))
				{
					this.progressAlert = new Alert("Info","Calculating key...",null,null);
					this.progressAlert.setTimeout(Integer.MAX_VALUE);
					MainController.showScreen(this.progressAlert);					
					// Setup cipher with the nonce kept in the stored record
					SessionCipher cipher = new SessionCipher();
					cipher.nonce = (((TextMessage)records[i]).body);
					HashDigest tempDigest = new HashDigest();
					byte[] otherKey = cipher.verifyHandshake(this.payload);
					tempDigest.update(otherKey);
					// This is shared secret
					byte[] sharedSecret = tempDigest.getDigestBytes();

					int contactId = ((TextMessage)records[i]).timestamp;
					
					// Compute fingerprints
					this.progressAlert.setString("Adding new contact...");
					// Each fingerprint hashes one name followed by the shared secret: the peer
					// name for the first and the own name for the second.
					tempDigest.updateString(this.peerName);
					tempDigest.update(sharedSecret);
					byte[] peerFingerprint = tempDigest.getDigestBytes();
					tempDigest.updateString(this.ownName);
					tempDigest.update(sharedSecret);
					byte[] ownFingerprint = tempDigest.getDigestBytes();
					
					// Store fingerprints in new record
					int contactRecId = MainController.storeContact(this.peerName,this.sessionId,contactId,this.peerName,peerFingerprint,ownFingerprint);
					// Clean up
					ListFactory.getFolder(7).removeItem(records[i]);
					// Get contact record for show
					this.contactRecord = (Contact)ListFactory.getFolder(5).readRecord(contactRecId);
					// Select item in UI
					int idx = ListFactory.getFolder(5).positionOf(contactRecId);
					if (idx>=0)
					{
						MainController.instance.getContactsList().setSelectedIndex(idx,true);
					}
					// Also hook into inbox
					Message msg = new Message();
					msg.flags = 119; // contact-added notice
					msg.setContact(this.contactRecord);
					msg.createdTime = System.currentTimeMillis();
					MainController.getMessageList(0).addRecord(msg);
					// Notify the user
					Notifier.showAlert();
					// Returning after the first successful match means later records are not
					// examined.
					return;
				}
				else
				{
					// Clean up
					ListFactory.getFolder(7).removeItem(records[i]);
				}
			}
		}
	}


}
