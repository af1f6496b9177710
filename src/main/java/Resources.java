import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Holds the resource files /r/<id> as bytes (mask 1) and as images or stored objects (mask 2).
// An id's high 16 bits give the count less one of a run of ids starting at its low 16 bits.
// Ids 256 up are the seven language versions of 14 and then of 15.
public abstract class Resources {
    private static final int SIZE = 270;
    private static byte[][] data;
    private static Object[] objects;
    private static int[] wanted;
    private static int[] values = new int[1];

    static {
        init();
    }

    // starts with nothing held or wanted
    public static void init() {
        data = new byte[SIZE][];
        objects = new Object[SIZE];
        wanted = new int[SIZE];
    }

    // the version of the chosen language for ids that have language versions
    private static int map(int id) {
        id &= 0xffff;
        return id == 14 || id == 15 ? tableEntry(id, 0, values[0]) : id;
    }

    public static void setState(int id, int mask) {
        for (int i = id & 0xffff, n = i + (id >>> 16); i <= n; i++) {
            wanted[map(i)] |= mask;
        }
    }

    public static void setStatus(int id, int mask) {
        for (int i = id & 0xffff, n = i + (id >>> 16); i <= n; i++) {
            if (i == 14 || i == 15) {
                for (int k = 7; --k >= 0;) {
                    wanted[tableEntry(i, 0, k)] &= ~mask;
                }
            } else {
                wanted[i] &= ~mask;
            }
        }
    }

    public static void clearCache() throws Exception {
        for (int i = 0; i < SIZE; i++) {
            int m = wanted[i];
            if ((m & 1) != 0 && data[i] == null || (m & 2) != 0 && objects[i] == null) {
                byte[] b = data[i];
                if (b == null) {
                    b = read(i);
                }
                if ((m & 1) != 0) {
                    data[i] = b;
                }
                if ((m & 2) != 0 && objects[i] == null) {
                    objects[i] = Image.createImage(b, 0, b.length);
                }
                GameCanvas.pump();
            }
        }
    }

    private static byte[] read(int id) throws Exception {
        InputStream in = Resources.class.getResourceAsStream("/r/" + id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void loadNow(int id, int mask) throws Exception {
        setState(id, mask);
        clearCache();
    }

    public static void release() {
        for (int i = SIZE; --i >= 0;) {
            if ((wanted[i] & 1) == 0) {
                data[i] = null;
            }
            if ((wanted[i] & 2) == 0) {
                objects[i] = null;
            }
        }
        System.gc();
    }

    // an id held as bytes only is served as an image made from them, then held until let go
    public static Object get(int id) {
        id = map(id);
        if (objects[id] == null && data[id] != null) {
            objects[id] = Image.createImage(data[id], 0, data[id].length);
            wanted[id] |= 2;
        }
        return objects[id];
    }

    public static Image loadImage(int id) {
        return (Image) get(id);
    }

    public static byte[] loadBytes(int id) {
        return data[map(id)];
    }

    public static void store(int id, Object o) {
        objects[id &= 0xffff] = o;
        wanted[id] |= 2;
    }

    public static boolean needsLoad(int id) {
        id = map(id);
        return data[id] == null && objects[id] == null;
    }

    public static boolean hasState(int id) {
        return !needsLoad(id);
    }

    public static void storeValue(int key, int value) {
        values[key] = value;
    }

    public static void loadTable(int id, int key, int mask) {
        for (int i = 7; --i >= 0;) {
            setState(tableEntry(id, key, i), mask);
        }
    }

    public static int tableEntry(int id, int key, int i) {
        return 256 + (id - 14) * 7 + i;
    }
}
