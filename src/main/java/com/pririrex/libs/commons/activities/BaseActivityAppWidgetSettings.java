/*
 * Common start of every widget settings screen. onCreate reads the widget id from the launching
 * intent, sets a cancelled result that carries the id, and finishes when no id came. Subclasses
 * call super.onCreate first and check isFinishing before building their UI; on success they call
 * setResult with RESULT_OK and newResultData.
 */
package com.pririrex.libs.commons.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen of one app widget, whose id comes with the intent. It answers
 * {@link #RESULT_CANCELED} until a subclass saves, and closes at once without a widget id.
 */
public abstract class BaseActivityAppWidgetSettings extends AppCompatActivity {
    /**
     * Boolean: {@code true} when an existing widget is being changed, rather than a new one set
     * up.
     */
    public static final String EXTRA_UPDATE_EXISTING_APP_WIDGET = BaseActivityAppWidgetSettings.class.getName()
            + ".UPDATE_EXISTING_APP_WIDGET";

    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Because the cancelled result is set up front, backing out of the screen reports
        // cancellation, and for a new widget the host then does not add it.
        setResult(RESULT_CANCELED, newResultData());
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
    }

    protected int getAppWidgetId() {
        return mAppWidgetId;
    }

    protected boolean isUpdatingExistingAppWidget() {
        // Defaults to false, so a launch without the extra counts as setting up a new widget.
        return getIntent().getBooleanExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, false);
    }

    protected Intent newResultData() {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    }
}
