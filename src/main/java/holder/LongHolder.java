package holder;

/** A mutable long shared between a listener's calls. */
public final class LongHolder {
    public long value;
}
