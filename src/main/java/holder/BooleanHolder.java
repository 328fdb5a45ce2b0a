package holder;

/** A mutable boolean shared between a listener's calls. */
public final class BooleanHolder {
    public boolean value;
}
