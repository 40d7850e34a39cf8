/*
 * An activity that hosts FragmentActivitySettings, using the toolbar as the action bar and
 * horizontal padding. It wraps its base context with LanguageUtils.updateLocale before the parent
 * attaches it.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import android.content.Context;
import android.os.Bundle;

import com.pririrex.libs.commons.utils.LanguageUtils;
import com.pririrex.piptec.pipboy_live_wallpaper.fragments.FragmentActivitySettings;

import haibison.android.fad7.ActivityWithFragments;

public class ActivitySettings extends ActivityWithFragments {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment, toolbar and padding options are set before super.onCreate is called, so
        // they are in place when the parent's onCreate runs.
        assignIntentBuilder()
                .setUseToolbarAsActionBar()
                .setPadding(Padding.HORIZONTAL)
                .setFragment(FragmentActivitySettings.class);
        super.onCreate(savedInstanceState);
    }// onCreate(Bundle)

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.updateLocale(newBase));
    }// attachBaseContext(Context)
}// ActivitySettings
