package app.socket;

/**
 * Four compile-time int constants. Callers inline them, so changing any of them needs recompiling
 * those callers.
 */
public final class ResIds {
    public static final int idFirst = 2131689651;
    public static final int idSecond = 2131689652;
    public static final int idThird = 2131689654;
    public static final int idFourth = 2131689860;
}
