package com.project.materialmessaging.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.project.materialmessaging.MmsWidgetProvider;
import com.project.materialmessaging.R;
import com.project.materialmessaging.fragments.classes.NotifyConversationUpdated;

import de.greenrobot.event.EventBus;

/**
 * Redraws the home-screen widget after a setting it shows has changed.
 */
public class WidgetUtils {

    /**
     * The widget's views are always rebuilt (header colour and theme). When listChanged is true
     * the rows are reloaded as well, on every placed widget, for settings that change how rows
     * look (dividers, font size), and so are the conversation list's rows in the app.
     */
    public static void updateWidget(Context context, boolean listChanged) {
        MmsWidgetProvider.updateWidget(context);
        if (listChanged) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, MmsWidgetProvider.class));
            if (appWidgetIds.length > 0) {
                widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.messages_list);
            }
            EventBus.getDefault().post(new NotifyConversationUpdated());
        }
    }
}
