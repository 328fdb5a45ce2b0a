package holder;

/** A mutable float shared between a listener's calls. */
public final class FloatHolder {
    public float value;
}
