import javax.microedition.midlet.MIDlet;

/* The MIDlet that starts the game and runs its loop. */
public class BoardMIDlet extends MIDlet {
    public int startTime = -1;
    public boolean paused;
    public boolean stopped;
    public boolean hidden;
    public boolean busy;
    public boolean finished;
    public boolean suspended;
    public Object finalState;
    public int eventCount;
    public long[] events = new long[8];

    protected void startApp() {
        throw new RuntimeException("not written: BoardMIDlet.startApp");
    }

    protected void pauseApp() {
        throw new RuntimeException("not written: BoardMIDlet.pauseApp");
    }

    protected void destroyApp(boolean unconditional) {
        throw new RuntimeException("not written: BoardMIDlet.destroyApp");
    }
}
