package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * One instance per list type, cached in folders. Each keeps an in-memory index of the stored
 * records and pushes every change to the MessageList views in views.
 */
public final class ListFactory extends PersistentStore implements Runnable{
  	public static final Hashtable folders=new Hashtable();
	 public final Vector views=new Vector();
	public Session index;                            		
  
	 public Alert cleanupAlert;
	public int type;
 

    /**
     * Synchronized on the class so that two callers can never create two factories, and two index
     * copies, for the same type.
     */
    public static synchronized ListFactory getFolder(int t){
        Integer iType=new Integer(t);
        
        ListFactory lm;
        if((lm=(ListFactory)folders.get(iType))==null){
            lm=new ListFactory(t);
            folders.put(iType, lm);
        }
        return lm;
    }
    
    private ListFactory(int t){
    	super("r"+t);
        index=loadIndex(t);
        type=t;
    }
    
    /**
     * Load the index of records;
     * @param type
     * @return the Index loaded from the record store
     */
    private static Session loadIndex(int type) {
    	Session folderIndex;
    	boolean recover=false;
    	// Record 1 of this store holds the Session index. If it cannot be read, the store is wiped
    	// and a fresh empty index is written.
    	PersistentStore indexStore=RecordSlot.forId(type);

    	// Load the index from the record store.
    	if((folderIndex=((Session)indexStore.readRecord(1)))!=null){
    		// The type is set after loading rather than taken from the stored data.
    		folderIndex.type=type;
    	}else{
    		recover=true;
    	}

    	// Rebuild the index if it could not be read.
    	if(recover){
    		// Clears whatever was left so that the new index is the only record in the store.
    		indexStore.deleteStore();
    		folderIndex=new Session(type);
    		indexStore.addRecord(folderIndex);
    	};
    	return folderIndex;
    }
    
    /**
     * Save updates to the index.
     *
     */
   private synchronized void flushIndex(){
        // Save updates to the index
    	index.notifyChanged();
    }
    

	/**
	 * Reads all records from the row to get updated labels. 
	 *
	 */
	public final synchronized void refreshLabels() {
		int ks=index.size();
		for(int i=0; i<ks; i++){
			MenuItem next=entryAt(i);
			StoredRecord sr=readRecord(next.index);
			next.text=sr.getAddress();
			next.flags=sr.getRecordType();
			// Event 0 redraws row i in every view with the refreshed label and icon.
			notifyViews(0, i, next);
		}
		
		// Save changes to the index.
		index.notifyChanged();
	}
	
	/**
	 * Creates an empty record of this list's type.
	 */
	public final StoredRecord newRecord(){
		switch(type){
			case 1:
            case 2:
			case 3:
            case 4:
				return new Message(type);
			case 5:
				return new Contact();
            case 6:
                return new ContactKey();
            case 7:
                return new TextMessage();
			case 8:
				return new Settings();

		}
		return null;
	}
	
	/**
	 * Retrieves the information entry from the index,
	 *  instead of retrieving the actual record from the index.
	 * 
	 * @param position
	 * @return
	 */
	private synchronized MenuItem entryAt(int position) {
		return index.getItem(position);
	}

	/**
	 * Returns graphical position in list of underlying row.
	 * @param indexPos actual position of underlying row.
	 * @return visible position of underlying row.
	 */
	public final synchronized int positionOf(int indexPos) {
		MenuItem info = index.findById(indexPos);
		return index.indexOf(info);
	}
	
	/**
	 * Reads the record shown at the given position.
	 * 
	 * @param position
	 * @return
	 */
	public final synchronized StoredRecord recordAt(int position) {
		return readRecord(entryAt(position).index);
	}
	/**
	 * Read a record from the record store
	 * @return the message read
	 */
	public final synchronized StoredRecord readRecord(int pIndex) {
		StoredRecord row;
		row=super.readRecord(pIndex);
		row.type=type;
		return row;
	}
    
    /**
	 * Writes a new message to the index.
	 * @param row The StoredRecord of this ListFactory's type to write.
	 */
	public final synchronized int addRecord(StoredRecord row) {
	    
	    // Find the place to insert this message.
		int pos=0;
		// Contacts (type 5) are kept sorted by address, ignoring case. A new one goes before the
		// first greater entry, so equal addresses go after the existing ones. For "ann", "Bob",
		// "dave" plus "carl", DAVE is the first entry greater than CARL, so pos is 2. All other
		// types insert at position 0.
		if(type==5){
			int limit=index.size();
			for(pos=0; pos<limit; pos++){
	            String itAddress=index.getItem(pos).text.toUpperCase();
	            String rowAddress=row.getAddress().toUpperCase();
				int comp=itAddress.compareTo(rowAddress);
				if(comp>0)
					break;
			}
		}
		
		return insertAt(row, pos);
	}
 

	/**
	 * Method for inserting a record to a persistent store.
	 * 
	 * @param row Record to be inserted.
	 */
	private synchronized int insertAt(StoredRecord row, int entryIndex){
		int newIndex=super.addRecord(row);

		// Update the in-memory representations of the list.
		MenuItem newInfo=entryOf(row); 
		
		index.insertItem(newInfo, entryIndex, false);
		notifyViews(2, entryIndex, newInfo);	
		
		// Contacts are also mirrored in ContactStore. removeItem removes them again, but a direct
		// deleteRecord call does not.
		if(type==5){
			ContactStore.putContact((Contact)row);
		}
		
		return newIndex;
	}
	
	/**
	 * Method for inserting a record to a persistent store, shown at the top of the views.
	 * 
	 * @param row Record to be inserted.
	 */
	private synchronized void insertFirst(StoredRecord row, int entryIndex){
        super.addRecord(row);

		// Update the in-memory representations of the list.
		MenuItem newInfo=entryOf(row); 
		// Whatever entryIndex is, views are always told the row went to position 0.
		index.insertItem(newInfo, entryIndex, true);
		notifyViews(2, 0, newInfo);
	}

	/**
	 * Store the data that will be displayed in the list for the given element.
	 * @param row the Record to create this entry for.
	 * @return the entry for that front list.
	 */
	private synchronized static MenuItem entryOf(StoredRecord row) {
		return new MenuItem(row.getAddress(), row.id, row.getRecordType());
	}
	

	/**
	 * Update a record in the store.
	 * 
	 * @param row StoredRecord to save.
	 */
	public final synchronized void updateRecord(StoredRecord row) {
		super.updateRecord(row);
		
		index.updateItem(row.id, row.getAddress(), row.getRecordType());
		// Views are addressed by visible position, so the record id is mapped to its position
		// first.
		int pos=positionOf(row.id);
		notifyViews(0, pos, entryAt(pos));
	}
	

	/**
	 * Removes a message entirely from both the internal record store and
	 * the in memory lists.
	 * 
	 * @param sr The record to delete.
	 */
	public final synchronized void removeItem(StoredRecord sr) {
		deleteRecord(sr.id);
		if(type==5){
			ContactStore.removeContact((Contact)sr);
		}
	}

	public final synchronized void deleteRecord(int index) {
		super.deleteRecord(index);
		
		// This must run before removeById, because the id can no longer be found once it is
		// removed.
		int listIndex=positionOf(index);
		this.index.removeById(index);
		notifyViews(3, listIndex, null);
	}
	
	/**
	 * deleteAt and deleteAtSilently both delete the stored record and the row. They differ only
	 * in the flag passed to removeAt.
	 */
	public final synchronized void deleteAt(int position){
		super.deleteRecord(entryAt(position).index);
		index.removeAt(position, false);
		notifyViews(3, position, null);
	}
	
	public final synchronized void deleteAtSilently(int position){
		super.deleteRecord(entryAt(position).index);
		index.removeAt(position, true);
		notifyViews(3, position, null);
	}
	
	/**
	 * Clears a list from the inside out.
	 * 	This method will obliterate a stored list.
	 */
	public final synchronized void clearAll(){
		super.deleteStore();
		
		index.clearAll();
		notifyViews(4, 0, null);
	}
    /**
     * Rebuilds the store in the background by reading all records
     * into memory and writing them back.
     *
     */
    public final synchronized void cleanUp() {
    	// run executes on the MainController task queue. It is not synchronized itself, but each
    	// store call it makes is.
    	MainController.queueTask(this);
    }
	public final void run(){
        Displayable returnScreen=MainController.getCurrentScreen();
		
    	// The size is captured before anything is cleared. It sizes the buffer, the progress text
    	// and the reserve call.
    	int sizeBeforeBackup=index.size();
    	Stack backupBuffer=new Stack();
    	backupBuffer.ensureCapacity(sizeBeforeBackup);
		
		// Read every record into memory.
		int count=0;
		cleanupAlert=new Alert("Clean up");
		cleanupAlert.setString("Reading... ("+count+"/"+sizeBeforeBackup+")");
        cleanupAlert.setTimeout(Integer.MAX_VALUE);
        MainController.showAlertOver(cleanupAlert, returnScreen);
		
        for(int i=0; i<sizeBeforeBackup; i++){
			try{
        		backupBuffer.push(recordAt(i));
                cleanupAlert.setString("Reading... ("+i+"/"+sizeBeforeBackup+")");
			}catch(Exception E){
        		backupBuffer=null;
        		
        		cleanupAlert.setString("Error: "+E.toString());
        		cleanupAlert.setTimeout(Alert.FOREVER);
        		// Nothing is deleted then: the store keeps every record.
        		return;
			}
		}
		
		cleanupAlert.setString("Deleting...");
		
		try{
			clearAll();

			flushIndex();
		}catch(Exception E){
			;
		}
		
		index.reserve(sizeBeforeBackup);
		
		// Restoration stage.
		count=0;
		// Records come off the stack in reverse order and each is inserted at the top, so the
		// original order comes back. Pushing A, B, C and then popping C, B, A to the top gives A,
		// B, C.
		while(!backupBuffer.empty()){
			StoredRecord sr=(StoredRecord)backupBuffer.pop();
			insertFirst(sr, 0);
			count++;
			cleanupAlert.setString("Writing... ("+count+"/"+sizeBeforeBackup+")");
		}
		
		// Save changes to the index.
		flushIndex();
		
		// If the list on screen is empty after the rebuild, return to the screen it was opened
		// from instead.
		if(returnScreen instanceof MessageList){
			if(((MessageList)returnScreen).size()<=0)
				returnScreen=((MessageList)returnScreen).returnScreen;
		};
        MainController.showScreen(returnScreen);
	}
 
    private String[] names;
    private Image[] images;
    /**
     * Images are built only for type 2. For other types the images field is left as it was.
     */
    public final synchronized String[] loadNames(){
    	int size=index.size();
    	names=new String[size];
    	if(this.type==2)
    		images=new Image[size];
    	
        for(int i=0; i<size; i++){
            MenuItem labelInfo=index.getItem(i);
            names[i]=labelInfo.getLabel(this.type);
            if(images!=null){
            	images[i]=labelInfo.getIcon(this.type);
            }
        }
        return names;
    }
    
    /**
     * Builds the images on the first call for type 2. Other types return images unchanged, null
     * unless it was set earlier.
     */
    public final synchronized Image[] getImages(){
    	if(this.type==2&&images==null)
    		loadNames();
    	return images;
    }
   
    /**
     * Event codes: 0 changed, 1 appended, 2 inserted, 3 removed, 4 cleared.
     */
    private synchronized void notifyViews(int event, int position, MenuItem info){
		
		// Notify each open list of the change.
        
        String displayName=null;
        Image icon=null;
        if(info!=null){
            displayName=info.getLabel(this.type);
            icon=info.getIcon(this.type);
        }
		Enumeration e=views.elements();
		while(e.hasMoreElements()){
			MessageList ml=(MessageList)e.nextElement();
			
			switch(event){
			case 0:
			    ml.set(position, displayName, icon);
				break;
				
			case 1:
			    ml.append(displayName, icon);
				break;
				
			case 2:
			    ml.insert(position, displayName, icon);
				break;
				
			case 3:
				ml.delete(position);
				break;
				
			case 4:
				ml.deleteAll();
			}
		}
	}
	
	public final synchronized MessageList createView(String title, int useType) {
		return new MessageList(title, useType, this.type);
	}
}
