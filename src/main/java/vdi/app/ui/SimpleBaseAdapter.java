/*
 * Shows a fixed list of ready-made views and returns the view added at each position as it is, in
 * the order addView was called. For list or spinner views, getItem and getItemId ask that view for
 * its own item at the same position index. Other views give null and 0.
 */
package vdi.app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SimpleBaseAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<View> views;

    public SimpleBaseAdapter(Context context) {
        this.context = context;
        this.views = new ArrayList<>();
    }

    public void addView(View view) {
       this.views.add(view);
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public Object getItem(int position) {
        View view = this.views.get(position);

        if(view instanceof AbsListView) {
           return ((AbsListView) view).getItemAtPosition(position);
        } else if (view instanceof AbsSpinner) {
            return ((AbsSpinner) view).getItemAtPosition(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        View view = this.views.get(position);

        if(view instanceof AbsListView) {
            return ((AbsListView) view).getItemIdAtPosition(position);
        } else if (view instanceof AbsSpinner) {
            return ((AbsSpinner) view).getItemIdAtPosition(position);
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView and parent are ignored, and the same stored view instance is returned on
        // every call.
        return this.views.get(position);
    }
}
