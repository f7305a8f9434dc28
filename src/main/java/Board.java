/* Static state and helpers shared by the game objects. */
public final class Board {
    /* The runtime root (type 13): int 0 seeds the random numbers, slot 4 holds the audio root,
       slot 5 the pause screen and slot 6 the loader queue. */
    public static Sprite2 root;
    public static BoardMIDlet app;
    public static Sprite2 store;
    public static Sprite2 settings;
    public static int capacity;
    public static int[] basePalette;
    public static int[] altPalette;
    /* The lock of each of the three threads: its depth, ticket and whether it is taking one. */
    public static int[] lockDepth = new int[3];
    public static int[] tickets = new int[3];
    public static boolean[] choosing = new boolean[3];
}
