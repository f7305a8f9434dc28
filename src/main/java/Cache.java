/* A linked list of cells. */
public class Cache {
    /**
     * The cells hang from head through their next links.
     */
    public Cell head;
}
