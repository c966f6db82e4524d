package a.c.a.a.a.d;

/** Why a view over the ad is a friendly obstruction. */
public enum g { VIDEO_CONTROLS, CLOSE_AD, OTHER }
