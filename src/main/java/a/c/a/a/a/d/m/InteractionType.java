package a.c.a.a.a.d.m;

/** How the user interacted with a video ad. */
public enum InteractionType { CLICK }
