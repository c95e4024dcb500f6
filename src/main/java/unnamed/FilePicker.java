/*
 * Lets the user browse the device file system and pick a file. The roots are listed first on a
 * background thread. Each select or back command starts another thread in openEntry, which either
 * reloads the roots, moves the one shared connection into a directory or its parent and relists
 * it, or hands control to the outside listener. That listener gets SELECT_COMMAND for a chosen
 * file, and can then read its URL from getSelectedUrl, or backCommand when leaving the roots.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A list for browsing the file system and picking a file.
 *
 */
public final class FilePicker extends List implements CommandListener{
	/**
	 * Shared by the background threads: null at start and after loadRoots, otherwise the directory
	 * on screen, moved in place by setFileConnection.
	 */
	private FileConnection connection;
	private Image dirIcon;
	private Image fileIcon;
	
	public FilePicker() {
		super("", List.IMPLICIT);
		super.setCommandListener(this);
		try {
			dirIcon=Image.createImage("/dir.png");
			fileIcon=Image.createImage("/file.png");
		} catch (IOException e) {
			;
		}
		addCommand(MainController.backCommand);		
		
		// Load the roots in a background thread.
		Thread t=new Thread(new Runnable(){
			public final void run() {
				loadRoots();
			}
		});
		t.start();
	}
	public CommandListener listener;
	
	public final void loadRoots(){
		try{
			Enumeration roots=FileSystemRegistry.listRoots();
			if(connection!=null){
				try {
					connection.close();
					connection=null;
				} catch (IOException e) {
					;
				}
			};
			deleteAll();
			setTitle("/");
			while(roots.hasMoreElements()){
				append((String)roots.nextElement(), null);
			}
		}catch(Exception e){
			;
		}	
		// When no roots were found, or listing failed before anything was appended, two fixed
		// roots are offered instead.
		if(this.size()==0){
			append("c:/", null);
			append("e:/", null);
		}
	}
	
    
    /**
     * Opens the given entry in a background thread: goes up a level,
     * lists a directory, or passes a selected file to the listener.
     * @param entry name of the entry to open.
     */
    private void openEntry(final String entry){
        Thread t=new Thread(new Runnable(){
            public final void run() {
                if(entry.endsWith("..")){
                    // Going up from a path ending in ':/' shows the roots again, and with no
                    // connection the listener gets backCommand; otherwise '..' falls through and
                    // moves the connection to its parent.
                    if(connection!=null&&connection.getPath().endsWith(":/")){
                    	loadRoots();
                    	return;
                    }
                    if(connection==null){
            			try{
            				if(connection!=null){
            					connection.close();
            					connection=null;
            				};
        					if(listener!=null)
        						listener.commandAction(MainController.backCommand, FilePicker.this);
        					return;
        				}catch(IOException ee){
        					ee.printStackTrace();
        					return;
        				}	
                    }
                }
                // A name with no trailing slash is a file: the listener gets SELECT_COMMAND and
                // the listing stays as it is.
                if(!entry.endsWith("/")&&!entry.endsWith("..")){
                	if(listener!=null)
                		listener.commandAction(List.SELECT_COMMAND, FilePicker.this);
                	return;
                }
                try {
                	connectPath(entry);
                	Enumeration files=connection.list("*", true);
                    setTitle(connection.getPath()+connection.getName());
                    deleteAll();
                    append("..", dirIcon);
                    while(files.hasMoreElements()){
                        String fileName;
                    	if((fileName=(String)files.nextElement()).endsWith("/"))
                    		append(fileName, dirIcon);
                        else
                        	append(fileName, fileIcon);
                    }
                } catch (IOException ee) {
                	ee.printStackTrace();
                }
            }
        });
        t.start();
    }



	/**
	 * Attempts to connect to the file at the specified directory.
	 * @param value
	 */
	private void connectPath(String value) throws IOException{
		try{
			if(connection==null){
				connection=(FileConnection) Connector.open("file:///"+this.getString(this.getSelectedIndex()), Connector.READ);
			}else
			 	connection.setFileConnection(value);
		}catch(IOException e){
			// the caller lists nothing then, and the list stays as it was
			throw e;
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if(c==MainController.backCommand){
			openEntry("..");
		}else
		if(c==List.SELECT_COMMAND){
			String value=this.getString(this.getSelectedIndex());
			openEntry(value);
			return;
		}
	}
	
	public final String getSelectedUrl(){
		return connection.getURL()+this.getString(this.getSelectedIndex());
	}
	
	
	/**
	 * Overrides List's method: it only records the outside listener, while the picker stays
	 * registered for its own commands.
	 */
	public final void setCommandListener(CommandListener l) {
		listener=l;
	}

}
