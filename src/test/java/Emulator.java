import java.io.File;
import java.io.FileWriter;

/* Starts the MIDlet once in MicroEmulator's headless host, in this JVM, so a test sees its state. */
public final class Emulator {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Board,,BoardMIDlet\nMIDlet-Name: Board\nMIDlet-Vendor: Board\n"
                + "MIDlet-Version: 0.99.75\nMIDlet-Jar-URL: game.jar\n");
        out.close();
        final String[] args = { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "BoardMIDlet" };
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 100 && screen() == null; i++) {
            Thread.sleep(100);
        }
    }

    /* The screen shown now, or null. */
    public static Sprite2 screen() {
        Sprite2 view = Board.view;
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
