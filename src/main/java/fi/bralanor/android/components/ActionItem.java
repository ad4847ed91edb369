package fi.bralanor.android.components;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * Action item, displayed as menu with icon and text.
 *
 */
public class ActionItem {
		
	/**
	 * Action title.
	 */
	public String title;
	
	/**
	 * Action icon.
	 */
	public Drawable icon;
	
	/**
	 * Associated component name
	 */
	public ComponentName componentName;

    /**
     * Click listener.
     */
    public QuickAction.OnClickListener listener;
}
