import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's data and settings. Entries are plain files at the JAR's root; the settings and the
 * progress are kept in a record store: data byte 0 sound, 1 vibration, 8 progress, 9 volume.
 */
public final class Resources {
    /**
     * An instance, as readBytes looks entries up through getClass.
     */
    static final Resources pack = new Resources();
    static int level;
    static int savedState;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = true;
    static boolean musicOn;
    static int volume = 100;
    static int progress = 1;
    /**
     * Ten bytes; save fills only 0, 1, 8 and 9, and the others keep what load read from the store.
     */
    static byte[] data = new byte[10];

    /**
     * The first length bytes of the entry (all of it when length is -1), or null when there is no
     * such entry.
     */
    final byte[] readBytes(String name, int length) {
        try {
            // The leading '/' makes the name count from the JAR's root, not from the class's
            // package.
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // A read of 0 also ends the loop, as does -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            // A negative length keeps everything; an entry shorter than length comes back whole,
            // not padded.
            if (length >= 0 && bytes.length > length) {
                byte[] head = new byte[length];
                System.arraycopy(bytes, 0, head, 0, length);
                return head;
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The size of the entry, 0 when there is none.
     */
    final int sizeOf(String name) {
        byte[] bytes = readBytes(name, -1);
        if (bytes == null) {
            return 0;
        }
        return bytes.length;
    }

    static Image loadImage(String path) throws java.io.IOException {
        return Image.createImage(path);
    }

    /**
     * Reads a text table: one line per group, its strings separated by '|'.
     */
    static String[][] loadTexts(String name) {
        // The entry must exist, as readBytes gives null for a missing one. Bytes become chars in
        // the platform's default encoding.
        String text = new String(pack.readBytes(name, -1));
        Vector lines = new Vector();
        int start = 0;
        // "a|b\nc" gives {{"a", "b"}, {"c"}}; a final newline adds no group, and a blank line
        // inside gives a group holding one empty string.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            Vector items = new Vector();
            int from = start;
            int bar;
            // bar < end keeps a '|' of a later line out of this group.
            while ((bar = text.indexOf('|', from)) >= 0 && bar < end) {
                items.addElement(text.substring(from, bar));
                from = bar + 1;
            }
            items.addElement(text.substring(from, end));
            String[] group = new String[items.size()];
            items.copyInto(group);
            lines.addElement(group);
            // Steps over the newline.
            start = end + 1;
        }
        String[][] table = new String[lines.size()][];
        lines.copyInto(table);
        return table;
    }

    /**
     * Reads the settings and the progress back from the record store, if it holds them.
     */
    static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Only record 1 is used: the first record added to a new store gets id 1.
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                // A record shorter than data leaves every default in place.
                if (saved != null && saved.length >= data.length) {
                    data = saved;
                    soundEnabled = data[0] != 0;
                    vibrationEnabled = data[1] != 0;
                    // Bytes are signed, so progress and volume come back only in -128 to 127; the
                    // default volume of 100 fits.
                    progress = data[8];
                    volume = data[9];
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    static void save() {
        data[0] = (byte) (soundEnabled ? 1 : 0);
        data[1] = (byte) (vibrationEnabled ? 1 : 0);
        data[8] = (byte) progress;
        data[9] = (byte) volume;
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Overwrites record 1 once it exists, so the store never holds more than one record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }
}
