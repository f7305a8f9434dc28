import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/* The MIDlet that starts the game and runs its loop. */
public class BoardMIDlet extends MIDlet implements Runnable {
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
    public Screen canvas;

    protected void startApp() {
        // A root already set means a resume after pauseApp: event 6 makes the loop drop the time
        // spent away, and the setup below never runs twice.
        if (Board.root != null) {
            paused = false;
            BoardRenderer.queueEvent((short) 6, (short) 0, (short) 0, (short) 0, this);
            return;
        }
        // busy is true only while the screens are built.
        busy = true;
        Board.app = this;
        Board.root = new Sprite2(13);
        new Sprite2(103);
        Sprite2 view = new Sprite2(40);
        Board.setBounds((short) 0, (short) 0, (short) 240, (short) 320, view);
        // The saved entries replace the defaults before the first screen reads them.
        BoardRenderer.resetPanels(view);
        Sprite2 hub = (Sprite2) view.slots[12];
        BoardRenderer.setMode(2, (Sprite2) hub.slots[12]);
        canvas = new Screen(this);
        Display.getDisplay(this).setCurrent(canvas);
        Board.runCommand((short) -2, view);
        busy = false;
        // The loop starts last, so its first pass finds the canvas and the view complete.
        new Thread(this).start();
    }

    protected void pauseApp() {
        BoardRenderer.updateTiming(this);
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        stopped = true;
    }

    /* Each pass takes the queued events, ticks the registered nodes, runs the audio and paints. */
    public void run() {
        long last = System.currentTimeMillis();
        long[] taken = new long[8];
        // stopped is set by destroyApp or by an interrupt, and the loop ends at the next check.
        while (!stopped) {
            long now = System.currentTimeMillis();
            // Milliseconds since the last tick ended; event 6 sets it to 0.
            int elapsed = (int) (now - last);
            BoardRenderer.acquireLock();
            int count = eventCount;
            // The events are copied out and the queue emptied while the lock is held, so the queue
            // is empty again before the lock is let go.
            System.arraycopy(events, 0, taken, 0, count);
            eventCount = 0;
            // The keys change the screens under the lock that paint takes.
            for (int i = 0; i < count; i++) {
                // An event keeps its code in the top 16 bits and its key in the next 16, read back
                // as a signed short: code 2 with key 20 is (2L << 48) | (20L << 32).
                int code = (int) (taken[i] >> 48);
                int key = (short) (taken[i] >> 32);
                switch (code) {
                    // Code 1 comes from keyPressed and 2 from keyReleased; setKeyState takes false
                    // for a press and true for a release.
                    case 1:
                        BoardRenderer.setKeyState(key, false, Board.getRoot());
                        break;
                    case 2:
                        BoardRenderer.setKeyState(key, true, Board.getRoot());
                        break;
                    case 5: {
                        // Frozen, the MIDlet is sent no releases (queueEvent drops them), so the
                        // keys held are let go here.
                        short[] held = (short[]) Board.getRoot().slots[9];
                        for (int k = 0; k < held.length; k++) {
                            if (held[k] != 0) {
                                BoardRenderer.setKeyState(held[k], true, Board.getRoot());
                            }
                        }
                        break;
                    }
                    // A resume: the time the MIDlet was away is not ticked.
                    case 6:
                        finished = false;
                        elapsed = 0;
                        break;
                }
            }
            BoardRenderer.releaseLock();
            // While suspended nothing ticks, but audio and paint still run.
            if (!suspended) {
                BoardRenderer.acquireLock();
                // The tick holds the lock, so paint never sees a tick half done.
                Board.tickAll(elapsed, Board.getRoot());
                BoardRenderer.releaseLock();
            }
            // The time a tick itself takes (a screen set up, a player made) is not counted.
            last = System.currentTimeMillis();
            BoardRenderer.updateAudio(Board.getAudio());
            canvas.repaint();
            canvas.serviceRepaints();
            // Each pass aims at 40 ms (25 a second); a pass that took longer goes straight on
            // without sleeping.
            long left = 40 - (System.currentTimeMillis() - now);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop.
                    stopped = true;
                }
            }
        }
    }

    /* The full screen canvas: it hands its Graphics to the paint context and posts the keys. */
    public static class Screen extends Canvas {
        private final BoardMIDlet app;
        private final Sprite2 context = new Sprite2(new int[] { 240, 320, 0 }, 59);

        Screen(BoardMIDlet app) {
            this.app = app;
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            // The lock keeps a tick from changing the nodes in the middle of a paint.
            BoardRenderer.acquireLock();
            // The Graphics is valid only during this paint call, so it is set again each time.
            context.slots[9] = g;
            Board.setShort(1, 0, context);
            Board.setShort(2, 0, context);
            Board.setClip((short) 0, (short) 0, (short) getWidth(), (short) getHeight(), context);
            context.flags = 0;
            g.setColor(0);
            // The screen is cleared to black first, so any area the root does not draw stays
            // black.
            g.fillRect(0, 0, getWidth(), getHeight());
            Board.getRoot().draw(context);
            BoardRenderer.releaseLock();
        }

        protected void keyPressed(int keyCode) {
            BoardRenderer.queueEvent((short) 1, (short) keyIndex(keyCode), (short) 0, (short) 0, app);
        }

        protected void keyReleased(int keyCode) {
            BoardRenderer.queueEvent((short) 2, (short) keyIndex(keyCode), (short) 0, (short) 0, app);
        }

        protected void hideNotify() {
            BoardRenderer.updateTiming(app);
            app.hidden = true;
        }

        protected void showNotify() {
            // Only a showing that follows a hide queues a resume; the first showing does not.
            if (app.hidden) {
                app.hidden = false;
                BoardRenderer.queueEvent((short) 6, (short) 0, (short) 0, (short) 0, app);
            }
        }

        /* The logical key of a key code: 1-4 the arrows, 26 and 27 the soft keys, 7-16 the
           digits, 17 star, 18 pound, 20 fire; 0 for a key the game does not use. */
        private int keyIndex(int keyCode) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so the 5 key gives 7 + 5 = 12.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return 7 + keyCode - KEY_NUM0;
            }
            switch (keyCode) {
                case KEY_STAR:
                    return 17;
                case KEY_POUND:
                    return 18;
                // The soft keys come as 26 and 27, which the key map turns into 5 and 6, or into
                // none while BoardRenderer.setMode has them off.
                case -6:
                    return 26;
                case -7:
                    return 27;
                case -8:
                    return 22;
            }
            // Keys not matched above fall back to the device's game actions.
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 20;
            }
            return 0;
        }
    }
}
