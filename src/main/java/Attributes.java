/* A text held as bytes and ended by a zero byte. */
public class Attributes {
    public byte[] data;

    public Attributes() {
        // One zero byte: the empty text, which textLength measures as 0.
        this.data = new byte[1];
    }

    public Attributes(byte[] data) {
        this.data = data;
    }

    public Attributes(Attributes source) {
        // A copy of its own, so changing either array afterwards leaves the other text as it was.
        this.data = new byte[source.data.length];
        System.arraycopy(source.data, 0, this.data, 0, source.data.length);
    }

    /* The decimal text of a number. */
    public Attributes(int value) {
        this(Board.toText(Integer.toString(value)));
    }
}
