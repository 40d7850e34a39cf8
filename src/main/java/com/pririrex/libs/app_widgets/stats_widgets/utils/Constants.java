/*
 * Holds constants of the stats widgets library, with the provider classes kept in an array so that
 * code can loop over every provider.
 */
package com.pririrex.libs.app_widgets.stats_widgets.utils;

import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;

public final class Constants {
    private Constants() {
    }

    /**
     * The stats widget providers whose widgets this library updates.
     */
    public static final Class[] APP_WIDGET_PROVIDER_CLASSES = {StatsBoxAppWidgetProvider.class};
}
