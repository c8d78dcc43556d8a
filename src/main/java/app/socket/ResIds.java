package app.socket;

/**
 * Four compile-time int constants. Callers inline them, so changing any of them needs recompiling
 * those callers.
 */
public final class ResIds {
    public static final int dialogTheme = 2131689651;
    public static final int loadingDialogTheme = 2131689652;
    public static final int policyDialogTheme = 2131689654;
    public static final int splashTheme = 2131689860;
}
