/*
 * Form base class that routes every command through itself. The back command returns to an
 * optional return screen. Any other command goes first to a separately stored listener and then to
 * the subclass hook handleCommand. Static helpers build and append label/value StringItems with a
 * shared layout.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class BaseForm extends Form implements CommandListener
{
	public Displayable returnScreen;	
	public CommandListener listener;
	
	public BaseForm(String title)
	{
		this(title,null);
	}
	
	public BaseForm(String title, Item[] items)
	{
		super(title,items);
		// Registering itself here leaves listener null, because the override ignores this.
		this.setCommandListener(this);
	}

	public final void setReturnScreen(Displayable screen)
	{
		returnScreen = screen;
		if (returnScreen!=null)
		{
			this.addCommand(MainController.backCommand);
		}
		else if (returnScreen==null) // If null, remove back button
		{
			this.removeCommand(MainController.backCommand);
		}
	}
	
	public void setCommandListener(CommandListener l)
	{
		// CommandListeners are chained
		if (l!=this) this.listener = l;
		// The display always calls this form, so back handling and handleCommand still run when an
		// outside listener is installed.
		super.setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable stack)
	{
		if (c==MainController.backCommand)
		{
			this.goBack();
		}
		else
		{
			if (this.listener!=null) this.listener.commandAction(c,stack);
			this.handleCommand(c);
		}
	}
	
	public void handleCommand(Command c)
	{
		/* overridden by subclasses */
	}
	
	final public void goBack()
	{
		if (this.returnScreen!=null)
		{
			MainController.showScreen(returnScreen);
		}
		// onBack runs even when no return screen is set.
		this.onBack();
	}
	
	public void onBack()
	{
		/* overridden by subclasses */
	}
	
    public static final StringItem createItem(String label, String text)
    {
    	return BaseForm.createItemWithLayout(label,text,-1);
    }
    	
    // appearanceMode -1 means plain item with the default layout
    public static final StringItem createItemWithLayout(String label, String text,int appearanceMode) 
    {
    		String value = null;
    		// Empty or null text yields a null value; otherwise the text gets a leading space,
    		// e.g. "Bob" becomes " Bob".
    		if (text!=null && !text.equals("")) value = " "+text+""; 
    		if (label!=null)
    		{
    			// A label followed by a value ends with a line break so the value shows below it,
    			// e.g. "To:" becomes "To:\r\n".
    			if (value==null)
    				label = ""+label;
    			else
    				label = ""+label+"\r\n";
    		}
    		StringItem item;
    		if (appearanceMode!=-1)
    		{
    			item = new StringItem(label,value,appearanceMode);
    		}
    		else
    		{
    			item = new StringItem(label,value);
    			item.setLayout(Item.LAYOUT_2|Item.LAYOUT_EXPAND|Item.LAYOUT_NEWLINE_AFTER);
    		}
    		return item;
   	}
           
    
    
	 public static final void appendItem(Form form, String label, String text) 
	 {
	 		StringItem item = BaseForm.createItem(label,text);
	 		form.append(item);
	 }
}
