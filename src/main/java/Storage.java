import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Packs of data records, read from the jar: record r of pack p is the resource /data/p/r.
 */
public final class Storage {

    private static String packPath;

    /**
     * Picks the pack that readRecord reads; the flag is not used.
     */
    public static void open(int pack, boolean flag) {
        packPath = "/data/" + pack + "/";
    }

    /**
     * All bytes of a record of the open pack; a missing record throws. The flag is not used.
     */
    public static byte[] readRecord(int record, boolean flag) {
        try {
            InputStream stream = Storage.class.getResourceAsStream(packPath + record);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("no record " + packPath + record);
        }
    }

    public static void close() {
        packPath = null;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * text with every token replaced by value.
     */
    public static String format(String text, String token, String value) {
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(token, start)) >= 0) {
            buffer.append(text.substring(start, found)).append(value);
            start = found + token.length();
        }
        return buffer.append(text.substring(start)).toString();
    }
}
