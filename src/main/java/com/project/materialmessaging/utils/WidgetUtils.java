package com.project.materialmessaging.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;

/**
 * Redraws the home-screen widget after a setting it shows has changed.
 */
public class WidgetUtils {

    /**
     * The widget's views are always rebuilt (header colour and theme). When listChanged is true
     * the rows are reloaded as well, on every placed widget, for settings that change how rows
     * look (dividers, font size).
     */
    public static void updateWidget(Context context, boolean listChanged) {
        MmsWidgetProvider.updateWidget(context);
        if (listChanged) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MmsWidgetProvider.class));
            if (appWidgetIds.length > 0) {
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.messages_list);
            }
        }
    }
}
