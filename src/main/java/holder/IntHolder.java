package holder;

/** A mutable int shared between a listener's calls. */
public final class IntHolder {
    public int value;
}
