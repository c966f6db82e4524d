package a.c.a.a.a.d;

/** When a session's impression is counted. */
public enum ImpressionType { BEGIN_TO_RENDER, DEFINED_BY_JAVASCRIPT }
