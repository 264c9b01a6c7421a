/*
 * Click listener for a ListView whose callback only writes a verbose android.util.Log line with no
 * suffix. set builds an instance and calls setListeners, which calls the click setter only for a
 * view that is not an AdapterView. Any exception the setter raises is logged instead of thrown.
 */
package vdi.app.debug;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class DebugListViewListeners implements View.OnClickListener {

    public static final String TAG = DebugListViewListeners.class.getSimpleName();

    /* ------------------------------------------------------------------------- */

    public DebugListViewListeners() {
    }

    /* ------------------------------------------------------------------------- */

    public static void set(ListView v) {
    	DebugListViewListeners listener = new DebugListViewListeners();
    	listener.setListeners(v);
    }

    public void setListeners(ListView v) {
    	try {
    		if (!(v instanceof AdapterView<?>)) {
    			v.setOnClickListener(this);
    		}
    	}
    	catch (Exception ex) {
    		Log.e(TAG, ex.getMessage());
    	}
    }

    /* ------------------------------------------------------------------------- */

	@Override
	public void onClick(View v) {
		Log.v(TAG, "onClick");
	}

    /* ------------------------------------------------------------------------- */
}
