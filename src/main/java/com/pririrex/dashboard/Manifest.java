/*
 * Holds permission name strings as constants so other code can refer to them without repeating the
 * literals.
 */
package com.pririrex.dashboard;

public final class Manifest {
    public static final class permission {
        /**
         * Each value here carries a prefix that differs from this class's own package.
         */
        public static final String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST = "com.example.piptecblue.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
        public static final String UPDATE_WALLPAPER = "com.example.piptecblue.UPDATE_WALLPAPER";
    }
}
