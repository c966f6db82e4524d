package a.c.a.a.a.d;

/** Who signals an event of a session: the native side, the session's JavaScript, or nobody. */
public enum Owner { NATIVE, JAVASCRIPT, NONE }
