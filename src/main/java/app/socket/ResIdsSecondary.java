package app.socket;

/**
 * Holds one compile-time int constant, which callers inline, so changing it needs recompiling
 * them.
 */
public final class ResIdsSecondary {
    public static final int resourceId = 2131165317;
}
