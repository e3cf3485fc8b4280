package com.project.materialmessaging;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;

import com.project.materialmessaging.managers.UnreadManager;
import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;

/**
 * Home-screen widget that lists messages, with a themed header and buttons for opening, composing
 * and marking as read.
 */
public class MmsWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_NOTIFY_DATASET_CHANGED = "com.android.mms.intent.action.ACTION_NOTIFY_DATASET_CHANGED";
    private static final String TAG = "MmsWidgetProvider";
    /**
     * The broadcast is handled in onReceive below, which refreshes the list. Unread counts are
     * updated alongside it.
     */
    public static void notifyDatasetChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION_NOTIFY_DATASET_CHANGED));
        UnreadManager.sInstance.updateUnread(context);
    }

    private static void updateRemoteViews(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, MmsWidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
        // Every widget instance's list is refreshed. Nothing happens when no widget is placed.
        for (int appWidgetId : appWidgetIds) {
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.messages_list);
        }

    }

    /**
     * The broadcast is always sent. With no widgets placed, the ids extra is left out.
     */
    public static void updateWidget(Context context) {
        Intent updateIntent = new Intent(context, MmsWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, MmsWidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);

        if (appWidgetIds.length > 0) {
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        }
        context.sendBroadcast(updateIntent);
    }

    private static void updateWidget(Context context, int appWidgetId) {
        Log.v(TAG, "updateWidget appWidgetId: " + appWidgetId);
         /* Set the RemoteViewsFactory service that will be used to 
          * generate the list item views for this widget. 
          * This is done via a RemoteViews adapter: */
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mms_widget_provider);
        // The receiver context carries no activity theme, so it is wrapped to make
        // colorPrimaryDark resolve from the user's chosen theme.
        Context appContext = new ContextThemeWrapper(context, Preferences.sInstance.getTheme().style());
        // "Colored widget" in the settings; off keeps the layout's own header colour.
        if (Preferences.sInstance.widgetColor()) {
            views.setInt(R.id.widget_header, "setBackgroundColor", appContext.getResources().getColor(ResourceUtils.getResIdFromAttribute(appContext, R.attr.colorPrimaryDark)));
        }

        Intent adapter = new Intent(context, MmsWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent into its data URI makes each widget id's adapter intent distinct.
        // Intents that differ only in extras compare as equal and would share one service binding.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(appWidgetId, R.id.messages_list, adapter);

        views.setTextViewText(R.id.app_name, context.getString(R.string.app_name));
        // Both activity intents use request code 0. The compose intent differs by its ACTION_SEND
        // action, so the two stay separate PendingIntents.
        views.setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(context, 0, new Intent(context, Messager.class), PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intent = new Intent(context, Messager.class);
        intent.setAction(Intent.ACTION_SEND);
        views.setOnClickPendingIntent(R.id.widget_compose, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent markAsReadIntent = new Intent("com.project.materialmessaging.MARK_AS_READ");
        markAsReadIntent.putExtra("com.project.materialmessaging.THREAD_ID", -1000L);
        views.setOnClickPendingIntent(R.id.mark_read, PendingIntent.getBroadcast(context, 0, markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         /* This section makes it possible for items to have individualized
         * behavior. It does this by setting up a pending intent template. Individuals
         * items of a collection cannot set up their own pending intents. Instead,
         * the collection as a whole sets up a pending intent template, and the
         * individual items set a fillInIntent to create unique behavior on an
         * item-by-item basis. */
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Messager.class);
        stackBuilder.addNextIntent(new Intent(context, Messager.class));

        // List items supply fill-in intents against this template, which opens Messager with its
        // parent stack.
        views.setPendingIntentTemplate(R.id.messages_list, stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_NOTIFY_DATASET_CHANGED.equals(action)) {
            // Only the custom action is handled here. Everything else goes to AppWidgetProvider,
            // which dispatches to onUpdate and the other callbacks.
            updateRemoteViews(context);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        final int N = appWidgetIds.length;

        // Each instance's views are rebuilt in full.
        for (int i = 0; i < N; i++) {
            updateWidget(context, appWidgetIds[i]);
        }
    }
}
