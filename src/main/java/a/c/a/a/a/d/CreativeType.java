package a.c.a.a.a.d;

/** The creative type of a session. */
public enum CreativeType { VIDEO, DEFINED_BY_JAVASCRIPT }
