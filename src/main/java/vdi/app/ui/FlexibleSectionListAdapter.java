/*
 * Builds a list row by row: addRow appends a layout and opens an empty set of per-view attributes
 * for it, and every set call then records an attribute for a view id in that newest row. getView
 * inflates the row's layout and applies the stored text, listeners, images, visibility, fonts,
 * colors and backgrounds by looking up each view id. The row objects for getItem are kept in a
 * separate list filled by setObject. All state is built up before display, and no method removes
 * anything.
 */
package vdi.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FlexibleSectionListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the items returned by getItem. It grows only through setObject and is not tied to
     * addRow, so positions match rows only when setObject is called once per row.
     */
    private ArrayList<Object> rowObjects;
    private ArrayList<Integer> rowLayouts;

    // Aux
    private SparseArray<SparseArray<String>> textData;
    /**
     * Each attribute store here maps a row index to a sparse map from view id to value, as
     * textData does for texts. addRow creates one empty entry in each store, so all nine stores
     * share the same row indices.
     */
    private SparseArray<SparseArray<View.OnClickListener>> clickListeners;
    private SparseArray<SparseIntArray> imgSrc;
    private SparseArray<SparseIntArray> viewVisibility;
    private SparseArray<SparseArray<String>> font;
    private SparseArray<SparseIntArray> textColor;
    private SparseArray<SparseArray<ColorStateList>> textColors;
    private SparseArray<SparseIntArray> bgColor;
    private SparseArray<SparseArray<Drawable>> bg;

    // Adapter Constructor
    public FlexibleSectionListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowLayouts = new ArrayList<>();
        textData = new SparseArray<>();
        clickListeners = new SparseArray<>();
        imgSrc = new SparseArray<>();
        viewVisibility = new SparseArray<>();
        font = new SparseArray<>();
        textColor = new SparseArray<>();
        textColors = new SparseArray<>();
        bgColor = new SparseArray<>();
        bg = new SparseArray<>();
        rowObjects = new ArrayList<>();
    }

    // Add row layout
    public void addRow(int layout) {
        rowLayouts.add(layout);
        // The new row's index is the size minus one, so after three addRow calls the stores gain
        // key 2. Because the keys keep increasing, append adds each entry at the end of its
        // SparseArray.
        textData.append((rowLayouts.size() - 1), new SparseArray<String>());
        clickListeners.append((rowLayouts.size() - 1), new SparseArray<View.OnClickListener>());
        imgSrc.append((rowLayouts.size() - 1), new SparseIntArray());
        viewVisibility.append((rowLayouts.size() - 1), new SparseIntArray());
        font.append((rowLayouts.size() - 1), new SparseArray<String>());
        textColor.append((rowLayouts.size() - 1), new SparseIntArray());
        textColors.append((rowLayouts.size() - 1), new SparseArray<ColorStateList>());
        bgColor.append((rowLayouts.size() - 1), new SparseIntArray());
        bg.append((rowLayouts.size() - 1), new SparseArray<Drawable>());
    }

    // Add text
    public void setText(int resID, String text) {
        // Every setter writes to the most recent row, so addRow must come first. Before any row
        // exists, the lookup uses index -1, finds nothing, and the append is made on null.
        // Repeating a view id replaces the earlier value, because append falls back to put when
        // the key is not larger than the last one.
        SparseArray<String> rowParts = this.textData.get(rowLayouts.size() - 1);
        rowParts.append(resID, text);
    }

    // Add click handler
    public void setClickListener(int resID, View.OnClickListener callback) {
        SparseArray<View.OnClickListener> rowParts = this.clickListeners.get(rowLayouts.size() - 1);
        rowParts.append(resID, callback);
    }

    // New image source
    public void setImgSrc(int resID, int drawableID) {
        SparseIntArray rowParts = imgSrc.get(rowLayouts.size() - 1);
        // The drawable id is stored as given, and getView also forces this image to be visible.
        rowParts.append(resID, drawableID);
    }

    // Set visibility
    public void setVisibility(int resID, int visibility) {
        SparseIntArray rowParts = this.viewVisibility.get(rowLayouts.size() - 1);
        rowParts.append(resID, visibility);
    }

    // Set Font
    public void setFont(int resID, String font) {
        SparseArray<String> rowParts = this.font.get(rowLayouts.size() - 1);
        rowParts.append(resID, font);
    }

    // Set text color
    public void setTextColor(int resID, int color) {
        SparseIntArray rowParts = this.textColor.get(rowLayouts.size() - 1);
        rowParts.append(resID, color);
    }

    // Set text color state list
    public void setTextColors(int resID, ColorStateList colors) {
        SparseArray<ColorStateList> rowParts = this.textColors.get(rowLayouts.size() - 1);
        rowParts.append(resID, colors);
    }

    // Set background color
    public void setBackgroundColor(int resID, int color) {
        SparseIntArray rowParts = this.bgColor.get(rowLayouts.size() - 1);
        rowParts.append(resID, color);
    }

    // Set drawables
    public void setBackground(int resID, Drawable drawable) {
        SparseArray<Drawable> rowParts = this.bg.get(rowLayouts.size() - 1);
        rowParts.append(resID, drawable);
    }

    // Set Object
    public void setObject(Object object) {
        this.rowObjects.add(object);
    }




    @Override
    public int getCount() {
        // The row count comes from rowLayouts only, not from rowObjects.
        return rowLayouts.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rowObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, and convertView is not reused. Each row therefore
        // starts from its layout's defaults before the stored attributes are applied.
        ViewGroup rowLayout = (ViewGroup) this.inflater.inflate(this.rowLayouts.get(position), null);
        // Set Attributes
        SparseArray<String> texts = textData.get(position);
        SparseArray<View.OnClickListener> clicks = clickListeners.get(position);
        SparseIntArray images = imgSrc.get(position);
        SparseIntArray visibilities = viewVisibility.get(position);
        SparseArray<String> fonts = font.get(position);
        SparseIntArray textColors = textColor.get(position);
        SparseArray<ColorStateList> textColorLists = this.textColors.get(position);
        SparseIntArray bgColors = bgColor.get(position);
        SparseArray<Drawable> backgrounds = bg.get(position);

        // Set text
        if(texts != null) {
            // Each stored view id must name a view of the matching type inside this layout,
            // because the findViewById result is cast and used directly.
            for (int i = 0; i < texts.size(); i++) {
                TextView textView = (TextView) rowLayout.findViewById(texts.keyAt(i));
                textView.setText(texts.valueAt(i));
            }
        }

        // Assign click listeners
        if(clicks != null) {
            for (int i = 0; i < clicks.size(); i++) {
                View v = rowLayout.findViewById(clicks.keyAt(i));
                v.setOnClickListener(clicks.valueAt(i));
            }
        }

        // Assign image sources
        if(images != null) {
            for (int i = 0; i < images.size(); i++) {
                ImageView img = (ImageView) rowLayout.findViewById(images.keyAt(i));
                img.setImageResource(images.valueAt(i));
                // Setting an image also makes the view visible. Visibilities are applied
                // afterwards, so an explicit setVisibility for the same id wins.
                img.setVisibility(View.VISIBLE);
            }
        }

        // Assign visibilities
        if(visibilities != null) {
            for (int i = 0; i < visibilities.size(); i++) {
                View v = rowLayout.findViewById(visibilities.keyAt(i));
                v.setVisibility(visibilities.valueAt(i));
            }
        }

        // Assign fonts
        if(fonts != null) {
            for (int i = 0; i < fonts.size(); i++) {
                TextView tv = (TextView) rowLayout.findViewById(fonts.keyAt(i));
                // The font value is an asset path, and a new Typeface is created from the assets
                // each time the row is built.
                tv.setTypeface(Typeface.createFromAsset(context.getAssets(), fonts.valueAt(i)));
            }
        }

        // Assign text color
        if(textColors != null) {
            for (int i = 0; i < textColors.size(); i++) {
                TextView tv = (TextView) rowLayout.findViewById(textColors.keyAt(i));
                tv.setTextColor(textColors.valueAt(i));
            }
        }

        // The state lists are applied after the single colors, so if both were set for one view,
        // the ColorStateList is the one that stays.
        if(textColorLists != null) {
            for (int i = 0; i < textColorLists.size(); i++) {
                TextView tv = (TextView) rowLayout.findViewById(textColorLists.keyAt(i));
                tv.setTextColor(textColorLists.valueAt(i));
            }
        }

        // Assign background color
        if(bgColors != null) {
            for (int i = 0; i < bgColors.size(); i++) {
                View v = rowLayout.findViewById(bgColors.keyAt(i));
                v.setBackgroundColor(bgColors.valueAt(i));
            }
        }

        // Assign background drawables
        if(backgrounds != null) {
            for (int i = 0; i < backgrounds.size(); i++) {
                View v = rowLayout.findViewById(backgrounds.keyAt(i));
                // Background drawables are applied after the background colors, so a drawable set
                // for the same view replaces its color.
                v.setBackgroundDrawable(backgrounds.valueAt(i));
            }
        }


        return rowLayout;
    }

}
