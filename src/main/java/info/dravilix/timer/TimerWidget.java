package info.dravilix.timer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TimerWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			final int appWidgetId = appWidgetIds[i];
			
	        // Each widget instance gets a fresh view with all three click handlers and the current
	        // time text.
	        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
	
	        // When user clicks on widget, go to edit time
	        final Intent timerSetIntent = new Intent(context, TimerSetActivity.class);
	        // These three PendingIntents share request code 0 but target different components, so
	        // they stay distinct.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,	timerSetIntent, 0);
	        views.setOnClickPendingIntent(R.id.time, pendingIntent);

	        // When user clicks on icon, go to main screen
        	final Intent intent = new Intent(context, TimerActivity.class);
        	pendingIntent = PendingIntent.getActivity(context, 0,	intent, 0);
			views.setOnClickPendingIntent(R.id.app, pendingIntent);
			
	        // Update the time text
			final CharSequence text = Timer.getTimeText(context);
	        // Calls the view's setText method by name with the given text.
	        views.setCharSequence(R.id.time, "setText", text);
	        
	        // When user clicks on start, start timer
	        final Intent startIntent = new Intent(context, TimerStart.class);
	        pendingIntent = PendingIntent.getBroadcast(context,
	                0, startIntent, 0);

	        views.setOnClickPendingIntent(R.id.start, pendingIntent);

	        // Tell the AppWidgetManager to perform an update on the current app widget
	        appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Targets every instance of this provider at once by its component name. This full update
	 * replaces the old view, so it carries the new time text and all three click handlers.
	 */
	static void updateMe(final Context context, final CharSequence string) {
        final RemoteViews update = new RemoteViews(context.getPackageName(), R.layout.widget);
	    final ComponentName thisWidget = new ComponentName(context, TimerWidget.class);
	    update.setTextViewText(R.id.time, string);
	    update.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, new Intent(context, TimerSetActivity.class), 0));
	    update.setOnClickPendingIntent(R.id.app, PendingIntent.getActivity(context, 0, new Intent(context, TimerActivity.class), 0));
	    update.setOnClickPendingIntent(R.id.start, PendingIntent.getBroadcast(context, 0, new Intent(context, TimerStart.class), 0));
	    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    manager.updateAppWidget(thisWidget, update);
	  }
}
