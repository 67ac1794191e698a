/*
 * Redirects whole-provider widget updates to every widget currently created for that provider.
 */
package info.dravilix.timer;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host stand-in for the home screen: Robolectric's widget host drops an update sent to a whole
 * provider, so this one, set in robolectric.properties, hands it to each of the provider's widgets.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
