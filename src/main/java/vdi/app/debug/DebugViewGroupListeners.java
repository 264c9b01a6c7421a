/*
 * Hierarchy change listener that writes a verbose log line whenever a child view is added to or
 * removed from the ViewGroup it is registered on. Neither parent nor child is included in the
 * message.
 */
package vdi.app.debug;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class DebugViewGroupListeners implements ViewGroup.OnHierarchyChangeListener {

    public static final String TAG = DebugViewGroupListeners.class.getSimpleName();

    /* ------------------------------------------------------------------------- */

    @Override
	public void onChildViewAdded(View parent, View child) {
    	Log.v(TAG, "onChildViewAdded");
	}

    @Override
	public void onChildViewRemoved(View parent, View child) {
    	Log.v(TAG, "onChildViewRemoved");
	}

    /* ------------------------------------------------------------------------- */
}
