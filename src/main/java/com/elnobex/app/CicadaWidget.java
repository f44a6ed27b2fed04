/*
 * Supplies the home-screen widget: each update binds three buttons in every widget instance to
 * launch MainActivity with a capture, import or library action, bringing an existing MainActivity
 * forward through CLEAR_TOP.
 */
package com.elnobex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class CicadaWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.cicada_widget);
            bind(context, view, R.id.widget_capture, "capture", 11);
            bind(context, view, R.id.widget_import, "import", 12);
            bind(context, view, R.id.widget_library, "library", 13);
            manager.updateAppWidget(id, view);
        }
    }

    /**
     * Each button gets its own request code (11 to 13) and action string, so the three
     * PendingIntents stay distinct; FLAG_UPDATE_CURRENT refreshes an existing one in place.
     */
    private void bind(Context context, RemoteViews view, int button, String action, int request) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("com.elnobex.app." + action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        view.setOnClickPendingIntent(button, PendingIntent.getActivity(context, request,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
