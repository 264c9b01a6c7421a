/*
 * Holds a two-level list of sections, each a list of rows. A row is a map from view id to text,
 * and its layout id is kept in a parallel nested list. createSection, createRow and setText chain
 * together and move a cursor made of a section index and a row index, so each text lands in the
 * row created last. getCount, getRow and getRowLayout flatten both levels in order, so the list
 * shows every row of section 0, then every row of section 1, and so on.
 */
package vdi.app.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SectionListAdapter extends BaseAdapter {

    public static final String TAG = SectionListAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ArrayList<SparseArray<String>>> sections;
    private ArrayList<ArrayList<Integer>> rowLayouts;
    /**
     * Cursor used by the builder calls. Calling createRow before any createSection fails, because
     * section 0 does not exist yet.
     */
    private int sectionIndex, rowIndex;

    // Adapter Constructor
    public SectionListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sections = new ArrayList<>();
        this.rowLayouts = new ArrayList<>();
    }

    // Create a new section
    public SectionListAdapter createSection() {
        this.sections.add(new ArrayList<SparseArray<String>>());
        this.rowLayouts.add(new ArrayList<Integer>());
        this.sectionIndex = this.sections.size() - 1;
        this.rowIndex = 0;

        return this;
    }

    // Create a new row
    public SectionListAdapter createRow(int layoutID) {
        this.sections.get(this.sectionIndex).add(new SparseArray<String>());
        this.rowIndex = this.sections.get(this.sectionIndex).size() - 1;
        // rowIndex equals the current row count minus one. When both nested lists are in step,
        // this insert therefore places the layout at the end.
        this.rowLayouts.get(this.sectionIndex).add(this.rowIndex, layoutID);

        return this;
    }

    // Set Text
    public SectionListAdapter setText(int resID, String text) {
        this.sections.get(this.sectionIndex).get(this.rowIndex).append(resID, text);

        return this;
    }

    // Click listeners are ignored; returns this unchanged
    public SectionListAdapter setOnClickListener(int resID, View.OnClickListener clickListener) {
        return this;
    }

    // Add a section
    public void addSection(ArrayList<SparseArray<String>> section, ArrayList<Integer> row_layouts) {
        this.sections.add(section);
        this.rowLayouts.add(row_layouts);
    }





    // Add a section
    public void addSection(int sectionIndex, ArrayList<SparseArray<String>> section, ArrayList<Integer> row_layouts) {
        // Inserting shifts the later sections up by one while sectionIndex stays unchanged, so
        // builder calls made afterwards may target a different section.
        this.sections.add(sectionIndex, section);
        this.rowLayouts.add(sectionIndex, row_layouts);
    }

    /**
     * Flaten 2 demension array
     * @param position row position
     * @return array of string
     */
    private SparseArray<String> getRow(int position) {
        // Walks the sections in order, counting rows. With section sizes 2 and 3, position 3 is
        // reached at section 1, row 1. A position past the last row gives null.
        int flatIndex = 0;

        for(int i = 0; i < this.sections.size(); i++) {
            for (int k = 0; k < this.sections.get(i).size(); k++) {
                if(flatIndex == position) {
                    return this.sections.get(i).get(k);
                }
                flatIndex++;
            }
        }

        return null;
    }

    /**
     * flaten 2d row layout
     * @param position index row
     * @return layout resource id of the row
     */
    private Integer getRowLayout(int position) {
        int flatIndex = 0;
        // Walks rowLayouts on its own, so it matches getRow only if every section's layout list
        // has as many entries as its row list.
        for(int i = 0; i < this.rowLayouts.size(); i++) {
            for (int k = 0; k < this.rowLayouts.get(i).size(); k++) {
                if(flatIndex == position) {
                    return this.rowLayouts.get(i).get(k);
                }
                flatIndex++;
            }
        }

        return android.R.id.empty;
    }


    @Override
    public int getCount() {
        // Counts the rows one by one, giving the same total as summing the size of each section.
        int size = 0;

        for(int i = 0; i < this.sections.size(); i++) {
            for (int k = 0; k < this.sections.get(i).size(); k++) {
                size++;
            }
        }

        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row and sets the text on every view id stored for that row.
        ViewGroup row = (ViewGroup) this.inflater.inflate(this.getRowLayout(position), null);
        SparseArray<String> rowItems = this.getRow(position);

        for(int i = 0; i< rowItems.size(); i++) {
            int id = rowItems.keyAt(i);
            TextView tv = (TextView) row.findViewById(id);
            tv.setText(rowItems.get(id));
        }

        return row;
    }

}
