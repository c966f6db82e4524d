package a.c.a.a.a;

/** The measurement library's switches. */
public final class LibrarySettings {
    /** Debug logging of the library's errors. */
    public static boolean debugLogging = false;
}
