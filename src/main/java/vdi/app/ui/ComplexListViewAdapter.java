/*
 * Binds a list of rows to an Android list, where position i is inflated from layouts.get(i) and
 * filled from rows.get(i), a map from view id to text. Both lists are stored as passed in, so they
 * must stay the same length and in step. getItemId reports the row's layout resource id.
 */
package vdi.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter where every row has its own layout and text values keyed by view id
 */
public class ComplexListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each map key must be the id of a TextView inside the layout at the same position, because
     * the lookup result is cast and used directly.
     */
    private ArrayList<HashMap<Integer, String>> rows;
    private ArrayList<Integer> layouts = new ArrayList<>();

    public ComplexListViewAdapter(Context context, ArrayList<HashMap<Integer, String>> rows, ArrayList<Integer> layouts) {
        this.context = context;
        this.rows = rows;
        this.layouts = layouts;
    }

    @Override
    public int getCount() {
        return this.rows.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.layouts.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        ViewGroup row = (ViewGroup) inflater.inflate(this.layouts.get(position), null);

        HashMap<Integer, String> data = this.rows.get(position);

        for (Integer key : data.keySet()) {
            TextView tv = (TextView) row.findViewById(key);
            tv.setText(data.get(key));
        }

        return row;
    }

}
