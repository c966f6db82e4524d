package a.c.a.a.a.d;

/** Why a view over the ad is a friendly obstruction. */
public enum FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, OTHER }
