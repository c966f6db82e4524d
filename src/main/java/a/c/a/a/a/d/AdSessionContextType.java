package a.c.a.a.a.d;

/** The kind of ad a session measures. */
public enum AdSessionContextType { HTML, NATIVE }
