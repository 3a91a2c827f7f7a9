/*
 * Fills a list with PopupItem rows, reusing recycled views where possible and setting each row's
 * icon and title from the item at that position.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

class PopupItemAdapter extends ArrayAdapter<PopupItem> {
    private final Context context;
    private final List<PopupItem> items;
    private final int layoutId;

    PopupItemAdapter(Context context, int layoutResourceId, List<PopupItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when no recycled view is passed in. attachToRoot is false
        // because the list attaches the row itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.layoutId, parent, false);
        }
        PopupItem item = this.items.get(position);

        // set the row image
        ImageView itemImage = view.findViewById(R.id.lv_image_popup);
        // getIconId must hold a valid drawable resource id.
        itemImage.setImageDrawable(ContextCompat.getDrawable(this.context, item.getIconId()));

        // set text
        TextView itemTitle = view.findViewById(R.id.lv_title_popup);
        itemTitle.setText(item.getTitle());

        return view;
    }
}
