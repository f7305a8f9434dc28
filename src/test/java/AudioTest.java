/*
 * Tests the game's audio: switching the music channel, the ways the music stops, the master volume
 * keys and gain, the sound option, and how a sound entry's format code sets the content type.
 * Before each test the node tree is rebuilt in the same order as at start-up. The music node and
 * its first channel are then read out of fixed slots. Players are either real ones, made on
 * MicroEmulator's headless device, or a proxy that records the volume level and the start and stop
 * state.
 */
import java.util.Vector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.Before;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class AudioTest {
    private Sprite2 view;
    private Sprite2 music;
    private Sprite2 channel;

    // The start order of BoardMIDlet.startApp, without its canvas.
    @Before
    public void start() {
        Board.app = new BoardMIDlet();
        Board.root = new Sprite2(13);
        new Sprite2(103);
        view = new Sprite2(40);
        Board.setBounds((short) 0, (short) 0, (short) 240, (short) 320, view);
        // The music node sits in slot 15 of the hub at view slot 12. Its first channel is slot 0
        // of the node in music slot 0.
        music = (Sprite2) ((Sprite2) view.slots[12]).slots[15];
        channel = (Sprite2) ((Sprite2) music.slots[0]).slots[0];
    }

    private Sprite2 loadTune(int slot, int id) {
        // The new tune node goes into the music node's tune table at the given slot. The helper
        // returns element 0 of the tune's slot 1 list, whose slot 0 node holds the player in its
        // slot 2.
        Sprite2 tune = BoardRenderer.newChildNode(id);
        ((Sprite2) music.slots[1]).slots[slot] = tune;
        return (Sprite2) Board.elementAt(0, (Sprite2) tune.slots[1]);
    }

    // The title screen (5) loads the menu music and starts it when it is shown: a looping MIDI.
    @Test
    public void menuMusicStartsOnTheTitleScreen() {
        // The device has to exist before the screen command runs, since that screen loads images.
        useDevice();
        Board.runCommand((short) -17, view);
        // One tick of 40 ms, the loop's frame length, lets the screen just shown start its music.
        Board.tickAll(40, view);
        Sprite2 data = (Sprite2) channel.slots[1];
        assertNotNull(data);
        assertEquals("audio/midi", data.slots[1]);
        assertEquals(1, channel.flags);
        assertTrue(BoardRenderer.isPlaying(channel));
    }

    // The game music takes the channel from the menu music, whose player is stopped.
    @Test
    public void gameMusicReplacesTheMenuMusic() {
        Sprite2 menu = loadTune(1, 360459);
        Sprite2 game = loadTune(0, 393228);
        BoardRenderer.playMusic(1, music);
        // The menu player is taken before the switch so its state can still be checked afterwards.
        Player menuPlayer = (Player) ((Sprite2) menu.slots[0]).slots[2];
        BoardRenderer.playMusic(0, music);
        assertSame(game, channel.slots[2]);
        assertTrue(BoardRenderer.isPlaying(channel));
        // Stopping a started MIDP player moves it back to PREFETCHED.
        assertEquals(Player.PREFETCHED, menuPlayer.getState());
    }

    // Each way the code stops the music stops it; closeMusic also lets go of the tune's player.
    @Test
    public void musicStopsWhenTheCodeStopsIt() {
        Sprite2 menu = loadTune(1, 360459);
        BoardRenderer.playMusic(1, music);
        BoardRenderer.stopMusic(music);
        assertFalse(BoardRenderer.isPlaying(channel));
        // Each stop is tested from a playing channel, so the tune is started again before every
        // one.
        BoardRenderer.playMusic(1, music);
        BoardRenderer.dismissOverlay(music);
        assertFalse(BoardRenderer.isPlaying(channel));
        BoardRenderer.playMusic(1, music);
        BoardRenderer.releaseNode(music);
        assertFalse(BoardRenderer.isPlaying(channel));
        BoardRenderer.playMusic(1, music);
        BoardRenderer.closeMusic(music);
        assertNull(channel.slots[1]);
        assertNull(((Sprite2) menu.slots[0]).slots[2]);
    }

    // Keys 24 and 25 step the master volume by 51 within 0..255, and the player's volume follows
    // at the next audio tick.
    @Test
    public void volumeKeysStepTheMasterVolume() {
        Sprite2 menu = loadTune(1, 360459);
        LevelPlayer level = new LevelPlayer();
        ((Sprite2) menu.slots[0]).slots[2] = level.player;
        BoardRenderer.playMusic(1, music);
        Sprite2 scene = Board.getAudio();
        int[] heights = { 204, 153, 102, 51, 0, 0 };
        int[] levels = { 79, 59, 39, 19, 0, 0 };
        // Key 25 takes 51 off each time, starting from 255, and stops at 0. The sixth press stays
        // at 0 in both the height and the player level.
        for (int i = 0; i < heights.length; i++) {
            BoardRenderer.setKeyState(25, false, view);
            BoardRenderer.updateAudio(scene);
            assertEquals(heights[i], scene.height);
            assertEquals(levels[i], level.level);
        }
        BoardRenderer.setKeyState(24, false, view);
        // The height changes at once, but the player level only follows at the next updateAudio.
        assertEquals(51, scene.height);
        // From 51, five more presses would reach 306, so the volume is held at 255.
        for (int i = 0; i < 5; i++) {
            BoardRenderer.setKeyState(24, false, view);
        }
        BoardRenderer.updateAudio(scene);
        assertEquals(255, scene.height);
        assertEquals(99, level.level);
    }

    // The gain in x is height * 257 / 255 at each step.
    @Test
    public void masterGainFollowsTheVolume() {
        Sprite2 scene = Board.getAudio();
        int[] gains = { 0, 51, 102, 154, 205, 257 };
        for (int i = 0; i <= 5; i++) {
            // Integer division rounds down. For example, 153 * 257 / 255 = 39321 / 255 = 154, and
            // 204 gives 205.
            BoardRenderer.setLevelOf((short) (51 * i), scene);
            assertEquals(gains[i], scene.x);
        }
    }

    // Turning the sound off stops the music and keeps it from starting; on starts it again.
    @Test
    public void soundOptionTurnsTheSoundOffAndOn() {
        loadTune(1, 360459);
        // A fresh tree starts with the sound option on.
        assertTrue(Board.getOption());
        BoardRenderer.playMusic(1, music);
        Board.setOption(false);
        assertFalse(Board.getOption());
        assertFalse(BoardRenderer.isPlaying(channel));
        BoardRenderer.playMusic(1, music);
        assertFalse(BoardRenderer.isPlaying(channel));
        Board.setOption(true);
        // Turning the sound back on restarts the tune last asked for, even though its playMusic
        // call came while the sound was off.
        assertTrue(BoardRenderer.isPlaying(channel));
    }

    // A sound entry's format code picks the content type its player is made for.
    @Test
    public void soundCodesPickTheContentType() throws Exception {
        // The array index is the format code, so the 14 entries cover codes 0 to 13.
        String[] types = { "audio/x-wav", "audio/midi", "Undefined", "audio/vnd.qcelp", "audio/aac",
                "audio/x-tone-seq", "application/x-smaf", "text/x-imelody", "audio/mpeg", "Undefined",
                "audio/amr", "Undefined", "Undefined", "Undefined" };
        for (int code = 0; code < types.length; code++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The entry is written as a type byte, the format code, a length of 2 and two data
            // bytes.
            out.writeByte(45 << 1);
            out.writeInt(code);
            out.writeInt(2);
            out.write(new byte[] { 7, 8 });
            Sprite2 buffer = new Sprite2(123);
            Board.initObject((short) 38, 4, 0, -1, 4, 0, 0, -1, buffer);
            buffer.slots[1] = bytes.toByteArray();
            // The reader takes its byte buffer from slot 2 and gets an empty Vector in slot 3.
            Sprite2 reader = new Sprite2(185);
            reader.slots[2] = buffer;
            reader.slots[3] = new Vector();
            Sprite2 sound = Board.readObject((byte) 0, true, false, reader);
            Sprite2 data = (Sprite2) sound.slots[0];
            assertEquals(types[code], data.slots[1]);
            // Byte 8 at index 1 shows that the data bytes are kept whole after the header.
            assertEquals(8, ((byte[]) ((Sprite2) data.slots[0]).slots[0])[1]);
        }
    }

    // A player that only keeps the level its VolumeControl is given.
    private static class LevelPlayer implements InvocationHandler {
        /**
         * The level stays at -1 until setLevel is called, so a test can tell whether the player
         * was ever given a volume.
         */
        int level = -1;
        int state = Player.PREFETCHED;
        final Object player = Proxy.newProxyInstance(AudioTest.class.getClassLoader(),
                new Class[] { Player.class, VolumeControl.class }, this);

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getControl")) {
                // The proxy also implements VolumeControl, so returning it here sends the code's
                // setLevel calls back to this handler.
                return proxy;
            } else if (name.equals("setLevel")) {
                level = ((Integer) args[0]).intValue();
            } else if (name.equals("start")) {
                state = Player.STARTED;
            } else if (name.equals("stop")) {
                state = Player.PREFETCHED;
            } else if (name.equals("getState")) {
                return Integer.valueOf(state);
            }
            // Methods returning int or long need a boxed zero, because returning null for a
            // primitive return type makes the proxy throw NullPointerException.
            if (method.getReturnType() == int.class) {
                return Integer.valueOf(0);
            }
            return method.getReturnType() == long.class ? (Object) Long.valueOf(0) : null;
        }
    }

    // Images need MicroEmulator's device: the default one, with no window.
    private static void useDevice() {
        final J2SEDevice device = new J2SEDevice();
        // Each display, font manager and input method is made on first request and then reused.
        final Object[] parts = new Object[3];
        final EmulatorContext[] context = new EmulatorContext[1];
        // The one-element array lets the handler pass the context proxy itself to the
        // J2SEDeviceDisplay it creates.
        context[0] = (EmulatorContext) Proxy.newProxyInstance(AudioTest.class.getClassLoader(),
                new Class[] { EmulatorContext.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getDeviceDisplay")) {
                            return parts[0] != null ? parts[0] : (parts[0] = new J2SEDeviceDisplay(context[0]));
                        } else if (name.equals("getDeviceFontManager")) {
                            return parts[1] != null ? parts[1] : (parts[1] = new J2SEFontManager());
                        } else if (name.equals("getDeviceInputMethod")) {
                            return parts[2] != null ? parts[2] : (parts[2] = new J2SEInputMethod());
                        } else if (name.equals("getResourceAsStream")) {
                            // Resources are loaded from the test classpath. Any other context
                            // method returns null.
                            return AudioTest.class.getResourceAsStream((String) args[0]);
                        }
                        return null;
                    }
                });
        device.init(context[0]);
        DeviceFactory.setDevice(device);
    }
}
