/*
 * Sends an AdapterView's item click, item long click, item selection and plain click callbacks to
 * one object. Each callback only writes a verbose VDILog line, with a caller-given suffix appended
 * so different views can be told apart. The static set builds an instance and calls setListener,
 * which chooses by view type which setters to call.
 */
package vdi.app.debug;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;

import vdi.app.VDILog;

public class DebugAdapterViewListeners implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

    public static final String TAG = DebugAdapterViewListeners.class.getSimpleName();

    /* ------------------------------------------------------------------------- */

    private String suffix;

    /* ------------------------------------------------------------------------- */

    public DebugAdapterViewListeners(String suffix) {
    	// A null suffix prints as the text null in every message.
    	this.suffix = suffix;
    }

    /* ------------------------------------------------------------------------- */

    public static void set(AdapterView<? extends Adapter> v, String suffix) {
    	DebugAdapterViewListeners listener = new DebugAdapterViewListeners(suffix);
    	listener.setListener(v);
    }

    public void setListener(AdapterView<? extends Adapter> v) {
    	try {
    		// Spinner throws when given an item click listener, so both click setters are skipped
    		// for it. Every AdapterView throws when given a plain click listener, so that setter
    		// comes last, after the others are attached.
    		if (!(v instanceof Spinner)) {
    			v.setOnItemClickListener(this);
    		}
    		v.setOnItemLongClickListener(this);
    		v.setOnItemSelectedListener(this);
    		if (!(v instanceof Spinner)) {
    			v.setOnClickListener(this);
    		}
    	}
    	catch (Exception ex) {
    		// A setter that throws skips the setters after it, while listeners already set stay
    		// attached. Only the message is logged, and the caller never sees the exception.
    		VDILog.e(TAG, ex.getMessage());
    	}
    }

    /* ------------------------------------------------------------------------- */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	VDILog.v(TAG, "onItemSelected " + suffix);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    	VDILog.v(TAG, "onNothingSelected " + suffix);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	VDILog.v(TAG, "onItemLongClick " + suffix);
    	// Returning true consumes every long click, so the AdapterView does not go on to show a
    	// context menu for the item.
    	return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	VDILog.v(TAG, "onItemClick " + suffix);
    }

    @Override
    public void onClick(View v) {
    	VDILog.v(TAG, "onClick " + suffix);
    }

    /* ------------------------------------------------------------------------- */
}
