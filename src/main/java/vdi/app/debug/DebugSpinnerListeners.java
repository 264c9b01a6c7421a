/*
 * Item click listener meant for a Spinner that only writes a verbose log line ending in a
 * caller-given suffix. set builds the listener and tries to attach it in one step, so callers
 * never hold the instance.
 */
package vdi.app.debug;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class DebugSpinnerListeners implements AdapterView.OnItemClickListener {

    public static final String TAG = DebugSpinnerListeners.class.getSimpleName();

    /* ------------------------------------------------------------------------- */

    private String suffix;

    /* ------------------------------------------------------------------------- */

    public DebugSpinnerListeners(String suffix) {
    	// Read only in onItemClick, where it follows a space in the message; a null suffix prints
    	// as null.
    	this.suffix = suffix;
    }

    /* ------------------------------------------------------------------------- */

    public static void set(Spinner v, String suffix) {
    	DebugSpinnerListeners listener = new DebugSpinnerListeners(suffix);
    	try {
    		v.setOnItemClickListener(listener);
    	}
    	catch (Exception ex) {
    		// Spinners refuse item click listeners; the refusal is logged, not thrown to the caller.
    		Log.e(TAG, ex.getMessage());
    	}
    }

    /* ------------------------------------------------------------------------- */

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.v(TAG, "onItemClick " + suffix);
    }

    /* ------------------------------------------------------------------------- */
}
