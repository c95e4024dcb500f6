/*
 * Single shared account-creation form that collects a user ID, the password twice, an optional
 * e-mail and a terms checkbox; its Continue link triggers validation. Checks run in order: terms,
 * user ID length, user ID characters, password length, password match. Each check stops at the
 * first failure with an alert. Valid input is written into Settings and either starts a connection
 * or, if already connected, sends platform info. The terms item's command instead opens the terms
 * URL, and Exit quits the app.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterForm extends BaseForm implements ItemCommandListener
{
	
	private ChoiceGroup termsChoice = new ChoiceGroup(null,ChoiceGroup.MULTIPLE,new String[]{"Terms of use accepted"},null);
	private TextField userIdField = new TextField("User ID:",null,64,TextField.ANY);
	private TextField passwordField = new TextField("Password:",null,120,TextField.PASSWORD); 
	private TextField repeatPasswordField = new TextField("Repeat password:",null,120,TextField.PASSWORD); 
	private TextField emailField = new TextField("E-Mail:*",null,64,TextField.EMAILADDR); 
	private StringItem continueItem = new StringItem(null, "Continue",Item.HYPERLINK);
	private Command termsCommand = new Command("Terms of use",Command.ITEM,0);
	private static RegisterForm instance;

	public static RegisterForm getInstance()
	{
		if (instance==null) instance = new RegisterForm();
		return instance;
	}
	
	private RegisterForm()
	{
		super(null);
		this.setTitle("New account");
		
		// User ID, password and e-mail
		this.userIdField.setConstraints(TextField.NON_PREDICTIVE);
		this.userIdField.setInitialInputMode("MIDP_LOWERCASE_LATIN"); // This is needed to change to lower case
		this.append(this.userIdField);
		this.append(this.passwordField);
		this.append(this.repeatPasswordField);
		this.append(this.emailField);
		this.append("* optional");
		
		// Terms of use
		this.termsChoice.setDefaultCommand(this.termsCommand);
		this.termsChoice.setItemCommandListener(this);
		this.append(termsChoice);

		// Continue button
		continueItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
		continueItem.setDefaultCommand(MainController.continueCommand);
		continueItem.setItemCommandListener(this);
		this.append(continueItem);
		
		// Exit
		this.addCommand(MainController.exitCommand);
		
	}

	/**
	 * Both the terms item and the Continue link report here; anything other than termsCommand
	 * takes the validation path.
	 */
	public final void commandAction(Command c, Item stack)
	{
		if (c==termsCommand)
		{
			try
			{
				// A failure to open the URL is ignored and the form stays as it is.
				MainController.openUrl(Settings.termsUrl);
			}
			catch (Exception e)
			{
				/* swallow */
			}
		}
		else
		{
			// Check for accepted terms
		   boolean[] check = new boolean[1];
		   // The group has a single option, so one flag tells whether the terms were ticked.
		   termsChoice.getSelectedFlags(check);   
			if (!check[0])
			{
				AppUtil.showAlert("Problem","Please accept terms of use.",this);
				return;
			}
			// Check values
			String userId = userIdField.getString();
			String password = passwordField.getString();
			String repeatPassword = repeatPasswordField.getString();
			String email = emailField.getString();
			// Check for user ID
			if (userId.length()<3)
			{
				AppUtil.showAlert("Info","User ID too short. Please enter at least 5 characters.",this);
				return;
			}
			else if (!isValidUserId(userId))
			{
				AppUtil.showAlert("Info","User ID invalid, please only use characters \"a-Z 0-9 .\"",this);
				return;
			}
			// Check for password 2x
			if (password.length()<5)
			{
				AppUtil.showAlert("Info","Password too short. Please enter at least 5 characters.",this);
				return;
			}
			else if (!password.equals(repeatPassword))
			{
				AppUtil.showAlert("Info","Password invalid.",this);
				passwordField.setString("");
				// A mismatch clears both password fields, so the user retypes both.
				repeatPasswordField.setString("");
				return;
			}
			// Save values
			Settings.userId = userId;
			Settings.password = password;
			// Setting a new user ID and password also resets the stored auth token to an empty
			// string.
			Settings.authToken = "";
			Settings.email = email;
			
			// Try to connect now
			AppUtil.showAlert("Info","Connecting...",this);
			if (SessionManager.isDisconnected())
			{
				SessionManager.connect();
			}
			else
			{
				SessionManager.sendPlatformInfo();
			}
		}
	}
		
	public final void handleCommand(Command c)
	{
		// Only Exit is acted on here; other form commands reach only the chained listener, if one
		// is set.
		if (c==MainController.exitCommand)
		{
			MainController.instance.exitApp();
		}
	}
	
	private static boolean isValidUserId(String input) 
	{
		// Accepts only ASCII letters, digits and '.', e.g. "john.doe1" passes while "john_doe"
		// fails at '_'. An empty string returns true, but the length check runs first.
		for (int i=0;i<input.length();i++)
		{
			char c = input.charAt(i);
			if (!(
			(c>='A' && c<='Z') || 
			(c>='a' && c<='z') || 
			(c>='0' && c<='9') ||
			(c=='.') 
			))
			{
				return false;
			}
		}
		return true;
	}

	
}
