package a.c.a.a.a.d.m;

/** Where a video ad plays. */
public enum Position { STANDALONE }
