/*
 * A stored record that holds an ordered list of MenuItem entries, plus a table from each item's
 * index value to the item for lookup by id. Mutations keep both in step and, unless silent, call
 * notifyChanged, which attaches the session to the RecordSlot for its listType. readFrom and
 * writeTo use the same layout: a short count, then for each item its text, an int index and a
 * flags byte.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Session extends StoredRecord {
    private Vector items;
    /**
     * findById looks up keys as new Integer(id), so an item is found only if getIndexValue gives
     * an equal Integer.
     */
    private Hashtable itemsById;
    private int listType;

    public Session(int listType) {
        this.listType = listType;
        this.items = new Vector();
        this.itemsById = new Hashtable();
    }

    public final void reserve(int capacity) {
        this.items.ensureCapacity(capacity);
    }

    private void rebuildIndex() {
        this.itemsById.clear();
        for (int i = 0; i < this.items.size(); i++) {
            MenuItem item = getItem(i);
            this.itemsById.put(item.getIndexValue(), item);
        }
    }

    public final MenuItem getItem(int index) {
        return (MenuItem) this.items.elementAt(index);
    }

    public final int indexOf(MenuItem item) {
        return this.items.indexOf(item);
    }

    public final MenuItem findById(int id) {
        return (MenuItem) this.itemsById.get(new Integer(id));
    }

    /**
     * A caller can insert several items silently and call notifyChanged once at the end.
     */
    public final void insertItem(MenuItem item, int index, boolean silent) {
        this.items.insertElementAt(item, index);
        this.itemsById.put(item.getIndexValue(), item);
        if (!silent)
            notifyChanged();
    }

    public final void removeAt(int index, boolean silent) {
        // An index outside 0..size-1 makes the Vector throw instead of returning null.
        MenuItem item = getItem(index);
        if (item != null)
            removeItem(item, silent);
    }

    private void removeItem(MenuItem item, boolean silent) {
        // Removing an item that is not in the list changes nothing and sends no notification.
        if (this.items.removeElement(item)) {
            this.itemsById.remove(item.getIndexValue());
            if (!silent)
                notifyChanged();
        }
    }

    public final void clearAll() {
        this.items.removeAllElements();
        this.itemsById.clear();
        notifyChanged();
    }

    public final void notifyChanged() {
        RecordSlot slot = RecordSlot.forId(this.listType);
        slot.attach(this);
    }

    public final void removeById(int id) {
        // An unknown id removes nothing but still notifies.
        MenuItem item = (MenuItem) this.itemsById.remove(new Integer(id));
        this.items.removeElement(item);
        notifyChanged();
    }

    public final int size() {
        return this.items.size();
    }

    public final void updateItem(int id, String newText, byte status) {
        // The id must exist; otherwise findById returns null and the next line throws.
        MenuItem item = findById(id);
        item.text = newText;
        item.flags = status;
        notifyChanged();
    }

    public final void readFrom(DataReader reader) {
        int count = reader.readShortValue();
        // Items are appended to whatever the list already holds, and the index is rebuilt from the
        // whole list afterwards.
        this.items.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            String text = reader.readString();
            int index = reader.readIntValue();
            byte flags = reader.readByteValue();
            this.items.addElement(new MenuItem(text, index, flags));
        }
        rebuildIndex();
    }

    public final void writeTo(ByteWriter writer) {
        int count = this.items.size();
        // The count is cast to short and read back by readShortValue, so the layout holds at most
        // 32767 items.
        writer.putShort((short) count);
        for (int i = 0; i < count; i++) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            writer.putString(item.text);
            writer.putInt(item.index);
            writer.putByte(item.flags);
        }
    }

    public final byte getRecordType() {
        return (byte) 0;
    }

    public final String getAddress() {
        return "";
    }
}
