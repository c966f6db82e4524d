package com.draratix.android.unityextras;

public final class R {
    private R() {
        //hide the constructor
    }

    public static final class string {
        public static final int app_name = 0x7f0b0027;

        private string() {
            ///hide the constructor
        }
    }
}
