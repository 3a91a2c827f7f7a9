/*
 * Turns ListEntry items into rows inflated from the given layout. Each row shows the icon and
 * title, and shows the subtext and size text only when they are non-null. Rows are reused, so each
 * visibility is set again on every bind.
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

class ListEntryAdapter extends ArrayAdapter<ListEntry> {
    private final Context context;
    private final int layoutResourceId;
    /**
     * The same list handed to ArrayAdapter, so the positions it counts match the items read in
     * getView.
     */
    private final List<ListEntry> items;

    ListEntryAdapter(Context context, int layoutResourceId, List<ListEntry> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row is reused as is. A new one is inflated with attachToRoot false, because
        // the list view attaches it.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutResourceId, parent, false);
        }

        ListEntry entry = items.get(position);

        ImageView imageView = rowView.findViewById(R.id.lv_image);
        imageView.setImageDrawable(entry.getIcon());

        TextView textViewTitle = rowView.findViewById(R.id.lv_title);
        textViewTitle.setText(entry.getTitle());

        TextView textViewSubtext = rowView.findViewById(R.id.lv_subtext);
        // Both branches must set visibility. Otherwise a row recycled from an entry without
        // subtext would stay hidden, or old text would still show.
        if (entry.getSubtext() != null) {
            textViewSubtext.setVisibility(View.VISIBLE);
            textViewSubtext.setText(entry.getSubtext());
        } else {
            textViewSubtext.setVisibility(View.GONE);
        }

        TextView textViewSize = rowView.findViewById(R.id.lv_filesize);
        // The same reset applies here: a null size text hides the view instead of leaving the
        // previous row's size.
        if (entry.getSizeText() != null) {
            textViewSize.setVisibility(View.VISIBLE);
            textViewSize.setText(entry.getSizeText());
        } else {
            textViewSize.setVisibility(View.GONE);
        }

        return rowView;
    }
}
