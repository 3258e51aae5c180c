package unnamed;

/**
 * An entry of DebugOverlay.entries shown as ":name=value".
 */
public interface DebugInfo {
    /**
     * The part before "="; value() gives the part after it.
     */
    public String name();

    public String value();
}
