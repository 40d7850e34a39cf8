/*
 * Base for fragments that edit one widget's settings, reading the id from the arguments and
 * falling back to INVALID_APPWIDGET_ID when it is absent.
 */
package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment of one app widget's settings; the widget id is in its arguments, which exist from
 * construction.
 */
public abstract class BaseFragmentAppWidgetSettings extends Fragment {

    public BaseFragmentAppWidgetSettings() {
        // Setting a bundle here lets subclasses and callers put values straight into
        // getArguments() after construction.
        setArguments(new Bundle());
    }

    protected int getAppWidgetId() {
        return getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
