/*
 * Password-change form reached from the options menu. Save shows a message and hands the form, as
 * a Runnable, to MainController.runOnUiThread. Its run method compares the two new entries and
 * asks Profile.unlockWithKey to accept the old password and set the new one. Success returns to
 * the options menu; a mismatch or a rejected old password shows an error alert.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class SecurityForm extends BaseForm implements Runnable
{

	public TextField oldPassword = new TextField("Password:",null,64,TextField.PASSWORD); 
	public TextField newPassword = new TextField("New password:",null,64,TextField.PASSWORD); 
	public TextField repeatPassword = new TextField("Repeat new password:",null,64,TextField.PASSWORD);
	
	public SecurityForm()
	{
		super("Password");

		this.setReturnScreen(MainController.instance.getOptionsMenu());
		
		this.append("Change program password");
		this.append(this.oldPassword);
		this.append(this.newPassword);
		this.append(this.repeatPassword);
		
		this.addCommand(MainController.saveCommand);
	}

	public final void handleCommand(Command c)
	{
		if (c==MainController.saveCommand)
		{
			// Show message to user
			AppUtil.showTimedMessage("Info","Saving...");
			MainController.runOnUiThread(this);
		}
	}
	
	public final void run()
	{
		String oldPass = oldPassword.getString();
		String newPass = newPassword.getString();
		String newRepeat = repeatPassword.getString();
		
		if (newPass.equals(newRepeat))
		{
			Profile p = Profile.loadAll()[0];
			// unlockWithKey gets the old and new passwords; a false result leaves the fields as
			// typed.
			if (!Profile.unlockWithKey(p,oldPass,newPass))
			{
				AppUtil.showAlert("Error","Password invalid.",this);
				return;
			}
			
			// Success, go back
			Displayable d = MainController.instance.getOptionsMenu();
			MainController.showScreen(d);
			
			
		}
		else
		{
			AppUtil.showAlert("Error","Passwords dont match.",this);
			return;
		}
	}
}
