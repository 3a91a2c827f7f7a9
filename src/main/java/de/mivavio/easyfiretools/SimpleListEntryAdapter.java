/*
 * Lighter adapter that binds only the icon and title of each ListEntry. Rows are reused when the
 * list view supplies one and inflated from the layout otherwise. It looks up its own view ids, so
 * the layout it is given must define lv_image_simple and lv_title_simple.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class SimpleListEntryAdapter extends ArrayAdapter<ListEntry> {
    private final Context context;
    private final int layoutResourceId;
    private final List<ListEntry> items;

    SimpleListEntryAdapter(Context context, int layoutResourceId, List<ListEntry> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A row is inflated only when no recycled view is passed in. Because every row sets both
        // the icon and the title, no state from an earlier entry remains.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutResourceId, parent, false);
        }

        ListEntry entry = items.get(position);

        // findViewById returns null if the layout lacks this id, and the next call would then
        // throw.
        ImageView imageView = rowView.findViewById(R.id.lv_image_simple);
        imageView.setImageDrawable(entry.getIcon());

        TextView textView = rowView.findViewById(R.id.lv_title_simple);
        textView.setText(entry.getTitle());

        return rowView;
    }

}
