/*
 * Scroll listener that only writes a verbose VDILog line when an AbsListView scrolls or changes
 * scroll state. It ignores every argument and keeps no state.
 */
package vdi.app.debug;

import android.widget.AbsListView;

import vdi.app.VDILog;

public class DebugAbsListeners implements AbsListView.OnScrollListener {

    /**
     * The tag is the simple class name, so renaming the class changes the tag used to filter these
     * messages.
     */
    public static final String TAG = DebugAbsListeners.class.getSimpleName();

    /* ------------------------------------------------------------------------- */

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	VDILog.v(TAG, "onScroll");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	VDILog.v(TAG, "onScrollStateChanged");     
    }

    /* ------------------------------------------------------------------------- */
}
