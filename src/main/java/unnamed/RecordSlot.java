/*
 * Caches one store per slot number, named "s" plus the number, whose new records are Sessions
 * tagged with that slot; attach writes a session through updateRecord.
 */
package unnamed;

import java.util.Hashtable;

public final class RecordSlot extends PersistentStore {
	public static final Hashtable slotCache = new Hashtable();
	public int slotId;

	private RecordSlot(int slotId) {
		super("s"+slotId);
		this.slotId=slotId;
	}

	public static RecordSlot forId(int slotId){
		RecordSlot ss=(RecordSlot)slotCache.get(new Integer(slotId));
		if(ss==null){
			ss=new RecordSlot(slotId);
			slotCache.put(new Integer(slotId),ss);
		}
		return ss;
	}

	public final StoredRecord newRecord() {
		return new Session(slotId);
	}

	public final void attach(Session s) {
		updateRecord(s);
	}
}
