/*
 * Stand-in for the guru registration/update server (the upgrade_url of assets/config.properties),
 * part of the one replacement server. It speaks the client's binary protocol: the POST body is
 * 0x01, a seed byte, then raw deflate XOR'ed with the seed, holding tagged values (TypedData:
 * 1 byte, 2 short, 3 int, 4 long, 5 string, 6 bytes, 7 string[], 8 object[]): the request header,
 * a method count and per method its id and payload. The reply is 0x01 and the same XOR'ed deflate
 * stream: status, method count, then per method its id and answer.
 * Method 100 gives each device a client id (a device sending the hash of an id it was given keeps
 * it), 101 compares the reported version code and components with the catalogue file
 * (stubs/standin/guru-catalogue.properties, or the file the system property guru.catalogue names)
 * and 104 stores the statistics records. The files the catalogue lists are created from it and
 * served under /guru/files/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class GuruService {
    static final String API_PATH = "/guru/api";
    static final String FILES_PATH = "/guru/files/";
    private static final String OCTET_STREAM = "application/octet-stream";

    /** A registered device: the channel and registration values it sent last. */
    public static final class Device {
        public String channel;
        public String[] registration;
        public final Map<String, String> stats = new LinkedHashMap<String, String>();
    }

    private static final Map<String, Device> sDevices = new HashMap<String, Device>();
    private static final SecureRandom sRandom = new SecureRandom();
    private static File sFilesDir;

    private GuruService() {
    }

    static void register(HttpServer server) {
        server.createContext(API_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply;
                try {
                    reply = answer(exchange.getRequestBody().readAllBytes());
                } catch (Throwable e) {
                    e.printStackTrace();
                    reply = null;
                }
                StandInServer.send(exchange, reply == null ? 400 : 200, OCTET_STREAM, reply == null ? new byte[0] : reply);
            }
        });
        server.createContext(FILES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = null;
                try {
                    String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
                    synchronized (GuruService.class) {
                        loadCatalogue();
                        File f = new File(sFilesDir, name);
                        if (!name.contains("/") && f.isFile()) {
                            body = Files.readAllBytes(f.toPath());
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                StandInServer.send(exchange, body == null ? 404 : 200, OCTET_STREAM, body == null ? new byte[0] : body);
            }
        });
    }

    /** The device that holds this client id, or null. */
    public static synchronized Device device(String clientId) {
        return sDevices.get(clientId);
    }

    private static synchronized byte[] answer(byte[] body) throws IOException {
        if (body.length < 2 || body[0] != 1) {
            return null;
        }
        byte seed = body[1];
        for (int i = 2; i < body.length; i++) {
            body[i] ^= seed;
        }
        DataInputStream in = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(body, 2, body.length - 2), new Inflater(true)));

        // header
        readByte(in);
        readLong(in);
        byte[] idHash = readBytes(in);
        readShort(in);
        String channel = readString(in);
        int versionCode = readInt(in);
        readString(in); // app version
        readString(in); // manufacturer
        readString(in); // model
        readByte(in); // SDK level
        readString(in); // release
        readByte(in); // net type
        readString(in); // last ip
        readShort(in);
        readShort(in);
        readInt(in);
        readString(in); // SIM country
        readString(in); // MCC+MNC
        readByte(in); // roaming
        readString(in); // SIM operator
        readString(in); // locale
        readString(in); // currency
        readByte(in); // flags
        readBytes(in); // signature hash

        String clientId = idHash != null ? StandInServer.hex(idHash) : null;
        Device device = clientId != null ? sDevices.get(clientId) : null;

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(content);
        int count = readByte(in);
        List<Object> answers = new ArrayList<Object>();
        for (int m = 0; m < count; m++) {
            int method = readInt(in);
            answers.add(Integer.valueOf(method));
            if (method == 100) {
                String[] values = readStrings(in);
                if (device == null) {
                    byte[] id = new byte[16];
                    sRandom.nextBytes(id);
                    clientId = StandInServer.hex(id);
                    device = new Device();
                    sDevices.put(clientId, device);
                }
                device.channel = channel;
                device.registration = values;
                answers.add(clientId);
            } else if (method == 101) {
                answers.add(checkUpdate(readObjects(in), versionCode));
            } else if (method == 104) {
                Object[] records = readObjects(in);
                if (device != null && records != null) {
                    for (Object record : records) {
                        DataInputStream r = new DataInputStream(new ByteArrayInputStream((byte[]) record));
                        device.stats.put(readString(r), readString(r));
                    }
                }
                answers.add(Integer.valueOf(0));
            } else {
                return null;
            }
        }
        writeInt(out, 0);
        writeByte(out, count);
        for (Object a : answers) {
            writeValue(out, a);
        }
        out.flush();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(1);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(deflated, new Deflater(Deflater.BEST_COMPRESSION, true));
        dos.write(content.toByteArray());
        dos.finish();
        byte[] d = deflated.toByteArray();
        for (int i = 0; i < d.length; i++) {
            d[i] ^= seed;
        }
        reply.write(d);
        return reply.toByteArray();
    }

    /**
     * Method 101: item 0 answers the APK entry, then one item for each catalogue component newer
     * than the version the client reported for it.
     */
    private static Object[] checkUpdate(Object[] entries, int versionCode) throws IOException {
        Properties catalogue = loadCatalogue();
        Map<String, Integer> reported = new HashMap<String, Integer>();
        String apkName = null;
        for (int i = 0; entries != null && i < entries.length; i++) {
            DataInputStream e = new DataInputStream(new ByteArrayInputStream((byte[]) entries[i]));
            String name = readString(e);
            int version = readInt(e);
            if (i == 0) {
                apkName = name;
            } else {
                reported.put(name, Integer.valueOf(version));
            }
        }
        List<Object> items = new ArrayList<Object>();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        writeValue(w, apkName);
        int latest = Integer.parseInt(catalogue.getProperty("apk.versionCode", "0"));
        if (latest > versionCode) {
            writeByte(w, Integer.decode(catalogue.getProperty("apk.type")).intValue());
            writeValue(w, catalogue.getProperty("apk.url"));
            writeValue(w, unhex(catalogue.getProperty("apk.md5")));
            writeValue(w, Integer.valueOf(catalogue.getProperty("apk.size")));
            writeValue(w, new byte[0]); // merged md5: no patches
            writeValue(w, catalogue.getProperty("apk.versionName"));
            writeValue(w, catalogue.getProperty("apk.description"));
            writeValue(w, catalogue.getProperty("apk.title"));
            writeValue(w, catalogue.getProperty("apk.dialogImage"));
            writeValue(w, catalogue.getProperty("apk.notifyImage"));
        } else {
            writeByte(w, 0);
        }
        items.add(b.toByteArray());
        for (String name : catalogue.getProperty("components", "").split(",")) {
            name = name.trim();
            Integer have = reported.get(name);
            int version = Integer.parseInt(catalogue.getProperty(name + ".version", "0"));
            if (name.length() == 0 || (have != null && have.intValue() >= version)) {
                continue;
            }
            b = new ByteArrayOutputStream();
            w = new DataOutputStream(b);
            writeValue(w, name);
            writeByte(w, 1);
            writeValue(w, catalogue.getProperty(name + ".url"));
            writeValue(w, unhex(catalogue.getProperty(name + ".md5")));
            writeValue(w, Integer.valueOf(catalogue.getProperty(name + ".size")));
            writeValue(w, new byte[0]); // no sig bytes
            writeValue(w, String.valueOf(version));
            items.add(b.toByteArray());
        }
        return items.toArray();
    }

    /**
     * Reads the catalogue and creates the files it lists: a component from its content, the APK
     * by aapt from a manifest with the catalogue's package and version. An MD5 or size the
     * catalogue leaves empty is that of the created file.
     */
    private static Properties loadCatalogue() throws IOException {
        Properties catalogue = new Properties();
        File file = new File(System.getProperty("guru.catalogue", "stubs/standin/guru-catalogue.properties"));
        Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        try {
            catalogue.load(reader);
        } finally {
            reader.close();
        }
        if (sFilesDir == null) {
            sFilesDir = Files.createTempDirectory("guru-files").toFile();
        }
        for (String name : catalogue.getProperty("components", "").split(",")) {
            name = name.trim();
            if (name.length() > 0) {
                byte[] content = catalogue.getProperty(name + ".content", "").getBytes(StandardCharsets.UTF_8);
                fill(catalogue, name, write(fileName(catalogue.getProperty(name + ".url")), content));
            }
        }
        String apkUrl = catalogue.getProperty("apk.url");
        if (apkUrl != null) {
            String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + catalogue.getProperty("apk.package") + "\" android:versionCode=\""
                    + catalogue.getProperty("apk.versionCode") + "\" android:versionName=\""
                    + catalogue.getProperty("apk.versionName") + "\"/>";
            File apk = new File(sFilesDir, fileName(apkUrl));
            File manifestFile = new File(sFilesDir, "AndroidManifest.xml");
            if (!apk.isFile() || !manifestFile.isFile() || !manifest.equals(new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8))) {
                Files.write(manifestFile.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
                try {
                    Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                            .inheritIO().start();
                    int exit = p.waitFor();
                    if (exit != 0) {
                        throw new IOException("aapt failed (exit " + exit + ") building " + apk);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            fill(catalogue, "apk", apk);
        }
        return catalogue;
    }

    private static String fileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static File write(String name, byte[] content) throws IOException {
        File f = new File(sFilesDir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static void fill(Properties catalogue, String key, File f) throws IOException {
        if (catalogue.getProperty(key + ".md5", "").length() == 0) {
            try {
                catalogue.setProperty(key + ".md5", StandInServer.md5Hex(Files.readAllBytes(f.toPath())));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        if (catalogue.getProperty(key + ".size", "").length() == 0) {
            catalogue.setProperty(key + ".size", String.valueOf(f.length()));
        }
    }

    // ---- TypedData ----

    private static void expect(DataInputStream in, int tag) throws IOException {
        int t = in.read();
        if (t != tag) {
            throw new IOException("type " + t + ", expected " + tag);
        }
    }

    private static int readByte(DataInputStream in) throws IOException {
        expect(in, 1);
        return in.readByte();
    }

    private static int readShort(DataInputStream in) throws IOException {
        expect(in, 2);
        return in.readShort();
    }

    private static int readInt(DataInputStream in) throws IOException {
        expect(in, 3);
        return in.readInt();
    }

    private static long readLong(DataInputStream in) throws IOException {
        expect(in, 4);
        return in.readLong();
    }

    private static byte[] readRaw(DataInputStream in) throws IOException {
        int len = in.readShort();
        if (len <= 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private static String readString(DataInputStream in) throws IOException {
        expect(in, 5);
        byte[] b = readRaw(in);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        expect(in, 6);
        return readRaw(in);
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        expect(in, 7);
        int n = in.readShort();
        String[] values = new String[Math.max(n, 0)];
        for (int i = 0; i < n; i++) {
            byte[] b = readRaw(in);
            values[i] = b == null ? null : new String(b, StandardCharsets.UTF_8);
        }
        return values;
    }

    /** An object[] of byte[] items, as methods 101 and 104 send them. */
    private static Object[] readObjects(DataInputStream in) throws IOException {
        expect(in, 8);
        int n = in.readShort();
        if (n <= 0) {
            return null;
        }
        Object[] items = new Object[n];
        for (int i = 0; i < n; i++) {
            items[i] = readBytes(in);
        }
        return items;
    }

    private static void writeByte(DataOutputStream out, int value) throws IOException {
        out.write(1);
        out.write(value);
    }

    private static void writeInt(DataOutputStream out, int value) throws IOException {
        out.write(3);
        out.writeInt(value);
    }

    private static void writeRaw(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b == null ? 0 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    /** Integer, String (or null), byte[] and Object[] of byte[]. */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            writeInt(out, ((Integer) value).intValue());
        } else if (value == null || value instanceof String) {
            out.write(5);
            writeRaw(out, value == null ? null : ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(6);
            writeRaw(out, (byte[]) value);
        } else {
            Object[] items = (Object[]) value;
            out.write(8);
            out.writeShort(items.length);
            for (Object item : items) {
                writeValue(out, item);
            }
        }
    }

    // ---- helpers ----

    private static byte[] unhex(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
