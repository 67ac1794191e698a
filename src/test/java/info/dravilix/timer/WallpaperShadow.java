/*
 * Supplies a fixed colour drawable whenever wallpaper code asks WallpaperManager for its image.
 */
package info.dravilix.timer;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the device's wallpaper: Robolectric 4.18.1's own WallpaperManager shadow names
 * a class that SDK 35 lacks, so this one, set in robolectric.properties, takes its place and
 * hands out a plain dark wallpaper.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
	@Implementation
	protected Drawable getDrawable() {
		return new ColorDrawable(0xFF203040);
	}
}
