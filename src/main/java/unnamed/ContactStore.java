/*
 * Keeps in-memory indexes from contact id, and from user id, to the record id of contacts stored
 * in folder 5; both are built from storage when the class loads. findContact reads the contact
 * back from the folder through the index. putContact and removeContact change only the indexes, so
 * callers must save or delete the record itself separately.
 */
package unnamed;

import java.util.Hashtable;

public final class ContactStore {
    // contactId -> recordId
    private static Hashtable idIndex;
    // userId -> recordId
    private static Hashtable nameIndex;

    static {
        rebuildIndex();
    }

    /**
     * Existing tables are cleared instead of replaced, and null entries in the loaded array are
     * skipped.
     */
    private static void rebuildIndex() {
        ListFactory folder = ListFactory.getFolder(5);
        StoredRecord[] records = folder.loadAll();
        if (idIndex == null) {
            idIndex = new Hashtable(records.length);
        } else {
            idIndex.clear();
        }
        if (nameIndex == null) {
            nameIndex = new Hashtable(records.length);
        } else {
            nameIndex.clear();
        }
        for (int i = 0; i < records.length; i++) {
            Contact c = (Contact) records[i];
            if (c != null) {
                int contactId = c.contactId;
                Integer recId = new Integer(c.id);
                idIndex.put(new Integer(contactId), recId);
                nameIndex.put(c.userId, recId);
            }
        }
    }

    public static final Contact findContact(int contactId) {
        Integer recId = (Integer) idIndex.get(new Integer(contactId));
        if (recId != null) {
            return loadContact(recId);
        }
        // On a miss the index is reloaded from storage for later lookups, but this call still
        // returns null even if the reload now holds the id.
        rebuildIndex();
        return null;
    }

    private static final Contact loadContact(Integer recId) {
        ListFactory folder = ListFactory.getFolder(5);
        return (Contact) folder.readRecord(recId.intValue());
    }

    public static final void putContact(Contact contact) {
        int contactId = contact.contactId;
        Integer recId = new Integer(contact.id);
        idIndex.put(new Integer(contactId), recId);
        nameIndex.put(contact.userId, recId);
    }

    public static final void removeContact(Contact contact) {
        int contactId = contact.contactId;
        idIndex.remove(new Integer(contactId));
        nameIndex.remove(contact.userId);
    }
}
