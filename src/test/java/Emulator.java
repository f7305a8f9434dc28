import java.io.File;
import java.io.FileWriter;

/* Starts the MIDlet once in MicroEmulator's headless host, in this JVM, so a test sees its state. */
public final class Emulator {
    /**
     * Only the first start in the JVM counts; a later call with other JAD lines returns at once
     * and its lines are never used.
     */
    private static boolean started;
    /* The platform requests and the exits the MIDlet asked for, once recordPlatform ran. */
    public static final java.util.Vector requests = new java.util.Vector();
    /**
     * How many times notifyDestroyed was called since recordPlatform.
     */
    public static int destroyed;

    public static synchronized void start() throws Exception {
        start("MIDlet-Version: 0.99.75\n");
    }

    /* Starts with the given JAD lines (the version among them) after the name lines. */
    public static synchronized void start(String lines) throws Exception {
        if (started) {
            return;
        }
        started = true;
        File jad = File.createTempFile("game", ".jad");
        // The JAD is written to a temporary file that goes when the JVM ends.
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MIDlet-1 names the class BoardMIDlet; the given lines come between the name lines and
        // the jar URL.
        out.write("MIDlet-1: Board,,BoardMIDlet\nMIDlet-Name: Board\nMIDlet-Vendor: Board\n"
                + lines + "MIDlet-Jar-URL: game.jar\n");
        out.close();
        // The system class loader loads the MIDlet's classes in the test's own loader, so Board's
        // static fields are the ones the tests read.
        final String[] args = { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "BoardMIDlet" };
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        // As a daemon, the host thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Waits up to 100 x 100 ms = 10 s for the first screen; it returns even if none shows.
        for (int i = 0; i < 100 && screen() == null; i++) {
            Thread.sleep(100);
        }
    }

    /* From now on platformRequest and notifyDestroyed are kept in requests and destroyed instead
       of reaching the host; platformRequest answers the given value. */
    public static void recordPlatform(final boolean answer) {
        final org.microemu.MicroEmulator host = org.microemu.MIDletBridge.getMicroEmulator();
        // The host is swapped for one that hands every call to the old host, but keeps requests
        // and exits.
        org.microemu.MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() {
                return host.getRecordStoreManager();
            }
            public org.microemu.app.launcher.Launcher getLauncher() {
                return host.getLauncher();
            }
            public String getAppProperty(String key) {
                return host.getAppProperty(key);
            }
            public java.io.InputStream getResourceAsStream(String name) {
                return host.getResourceAsStream(name);
            }
            public void notifyDestroyed(org.microemu.MIDletContext context) {
                destroyed++;
            }
            // Nothing is done here, so the MIDlet's context stays in place after it is destroyed.
            public void destroyMIDletContext(org.microemu.MIDletContext context) {
            }
            public int checkPermission(String permission) {
                return host.checkPermission(permission);
            }
            public boolean platformRequest(String url) {
                requests.addElement(url);
                return answer;
            }
        });
    }

    /* The screen shown now, or null. */
    public static Sprite2 screen() {
        Sprite2 view = Board.view;
        // Before the MIDlet has built its view there is no screen.
        if (view == null || view.slots[12] == null) {
            return null;
        }
        Sprite2 holder = (Sprite2) ((Sprite2) view.slots[12]).slots[18];
        return holder == null ? null : (Sprite2) holder.slots[1];
    }

    /* The screen number of the screen shown now, or -1. */
    public static int screenNumber() {
        Sprite2 screen = screen();
        return screen == null ? -1 : BoardRenderer.fetchMetric(screen);
    }
}
