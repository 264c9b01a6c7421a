/*
 * Registers one object as up to ten View listeners; each callback only writes a verbose log line
 * with a caller-given suffix, so events from many views can be told apart. set builds the instance
 * and calls setListener, which attaches the listeners in turn. Every callback that returns a
 * boolean returns false, so none consumes its event and the view's own handling still runs.
 */
package vdi.app.debug;

import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DebugViewListeners implements View.OnClickListener, View.OnCreateContextMenuListener, View.OnDragListener, View.OnFocusChangeListener, View.OnGenericMotionListener, View.OnHoverListener, View.OnKeyListener, View.OnLongClickListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener {

    public static final String TAG = DebugViewListeners.class.getSimpleName();

    /* ------------------------------------------------------------------------- */

    private String suffix;

    /* ------------------------------------------------------------------------- */

    public DebugViewListeners(String suffix) {
    	this.suffix = suffix;
    }

    /* ------------------------------------------------------------------------- */

    public static void set(View v, String suffix) {
    	DebugViewListeners listener = new DebugViewListeners(suffix);
    	listener.setListener(v);
    }

    public void setListener(View v) {
    	try {
    		// AdapterView throws when given a plain click listener, so the click setter is skipped
    		// for it while the other nine are still set.
    		if (!(v instanceof AdapterView<?>)) {
    			v.setOnClickListener(this);
    		}
    		v.setOnCreateContextMenuListener(this);
    		v.setOnDragListener(this);
			v.setOnFocusChangeListener(this);
    		v.setOnGenericMotionListener(this);
    		v.setOnHoverListener(this);
    		v.setOnKeyListener(this);
    		v.setOnLongClickListener(this);
    		v.setOnSystemUiVisibilityChangeListener(this);
    		v.setOnTouchListener(this);
    	}
    	catch (Exception ex) {
    		// A setter that throws leaves the ones before it attached and skips the rest; the
    		// caller sees only a log line.
    		Log.e(TAG, ex.getMessage());
    	}
    }

    /* ------------------------------------------------------------------------- */

	@Override
	public void onClick(View v) {
		Log.v(TAG, "onClick " + suffix);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu " + suffix);
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		Log.v(TAG, "onDrag " + suffix);
		// Returning false here means that, after ACTION_DRAG_STARTED, this view receives no
		// further events for that drag.
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Unlike the other messages, this one includes the new focus state, e.g. "onFocusChange,
		// hasFocus: true (list)" for suffix list.
		Log.v(TAG, String.format("onFocusChange, hasFocus: %b (%s)", hasFocus, suffix));
	}

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		Log.v(TAG, "onGenericMotion " + suffix);
		return false;
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		Log.v(TAG, "onHover " + suffix);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v(TAG, "onTouch " + suffix);
		return false;
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		Log.v(TAG, "onSystemUiVisibilityChange " + suffix);
	}

	@Override
	public boolean onLongClick(View v) {
		Log.v(TAG, "onLongClick " + suffix);
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.v(TAG, "onKey " + suffix);
		return false;
	}

    /* ------------------------------------------------------------------------- */
}
