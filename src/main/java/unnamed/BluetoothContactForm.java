/*
 * Lists Send and Receive as Bluetooth actions. Send starts a search and Receive waits to accept,
 * each through a new ContactExchangeTask bound to this form, while Back returns to the new-contact
 * menu.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

public final class BluetoothContactForm extends CommandList
{
    public BluetoothContactForm()
    {
        super("Bluetooth", new String[]{"Send", "Receive"}, null);
        addCommand(MainController.backCommand);
        setCommandListener(this);
    }

    public final void onItemSelected(int selectedIndex)
    {
        // Checked on every selection, so no task is created while Bluetooth is unavailable.
        if (!Settings.bluetoothAvailable)
        {
            Alert alert = new Alert("Info", "Bluetooth not available.", null, null);
            alert.setTimeout(Alert.FOREVER);
            MainController.showScreen(alert);
        } else
        {
            // The indexes follow the order of the names passed to the super constructor.
            switch (selectedIndex)
            {
                case 0:
                {
                    new ContactExchangeTask(this).startSearch();
                    break;
                }
                case 1:
                {
                    new ContactExchangeTask(this).startAccept();
                    break;
                }
            }
        }
    }

    public final void handleCommand(Command c)
    {
        if (c == MainController.backCommand)
        {
            MainController.showScreen(MainController.instance.getNewContactMenu());
        }
    }
}
