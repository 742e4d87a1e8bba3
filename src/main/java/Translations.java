/*
 * Loads translated strings from the resource /data/translate into a Hashtable when constructed.
 * translate looks up a key and returns null when the key is absent. Each record is a UTF string of
 * the form key, colon, one separator character, then value.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;

public class Translations {
    private DataInputStream input;
    private Hashtable strings;

    public Translations() {
        strings = new Hashtable();
        try {
            input = new DataInputStream(Game.midlet.getClass()
                    .getResourceAsStream("/data/translate"));
            String line = "";
            try {
                // readUTF does not return null. The loop ends when EOFException is thrown at the
                // end of the stream.
                while ((line = input.readUTF()) != null) {
                    int delim = line.indexOf(':');
                    if (delim > -1) {
                        String key = line.substring(0, delim);
                        // Skips the colon and the character after it: "title: Play" gives key
                        // "title" and value "Play". Lines without a colon are ignored.
                        String value = line.substring(delim + 2, line.length());
                        strings.put(key, value);
                    }
                }
            } catch (EOFException e) {
            }
            input.close();
            input = null;
            System.gc();
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    public String translate(String key) {
        return (String) strings.get(key);
    }
}
