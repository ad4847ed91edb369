package fi.bralanor.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home screen widget. Its views are built and kept up to date by EyeFiAppWidgetUpdateService.
 */
public class EyeFiAppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, EyeFiAppWidgetUpdateService.class));
	}
}
