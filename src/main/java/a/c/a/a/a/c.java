package a.c.a.a.a;

/** The measurement library's switches. */
public final class c {
    /** Debug logging of the library's errors. */
    public static boolean a = false;
}
