/*
 * list row holding display text, an index and a flag byte, turned into a label and an icon
 * according to the caller's item type.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    public String text;
    public int index;
    public byte flags;

    public MenuItem(final String text, final int index, final byte flags) {
        super();
        this.text = text;
        this.index = index;
        this.flags = flags;
    }

    public final Integer getIndexValue() {
        return new Integer(this.index);
    }

    /**
     * true when any bit of the mask is set in flags.
     */
    private boolean hasFlag(final byte b) {
        if ((this.flags & b) != 0x0) {
            return true;
        }
        return false;
    }

    private boolean isUnread() {
        return this.hasFlag((byte)16);
    }

    private boolean isAnswered() {
        return this.hasFlag((byte)32);
    }

    /**
     * types 5 and 7, and a flags value of exactly 66, show the bare text; otherwise
     * Settings.enumerateMessages adds the index, so index 3 with text "Hi" gives "3) Hi".
     */
    public final String getLabel(final int itemType) {
        if (itemType == 5 || itemType == 7 || this.flags == 66) {
            return this.text;
        }
        if (Settings.enumerateMessages) {
            return new StringBuffer().append(this.index).append(") ").append(this.text).toString();
        }
        return this.text;
    }

    public final Image getIcon(final int n) {
        // whole-byte matches on 'f' and 'w' win over the flag bits; for type 2 bit 32 is tested
        // before bit 16, so a row with both set gets image 1; other types get no icon.
        if (this.flags == 'f') {
            return AppUtil.getImage(0);
        }
        if (this.flags == 'w') {
            return AppUtil.getImage(6);
        }
        switch (n) {
            case 2: {
                if (this.isAnswered()) {
                    return AppUtil.getImage(1);
                }
                if (this.isUnread()) {
                    return AppUtil.getImage(3);
                }
                return AppUtil.getImage(4);
            }
            default: {
                return null;
            }
        }
    }
}
