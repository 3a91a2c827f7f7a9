/*
 * Shows backup entries in a spinner as rows of name and formatted size. The closed spinner and its
 * drop-down list share one binding method, so both show the same two-line row.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class BackupAdapter extends ArrayAdapter<BackupItem> {

    private final List<BackupItem> items;
    private final Context context;

    BackupAdapter(Context context, int textresource, List<BackupItem> items){
        super(context, textresource, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return bindView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return bindView(position, convertView, parent);
    }

    /**
     * Reuses convertView when the list supplies one and inflates backup_item only when it is null.
     * The position indexes the same list that the constructor also gave to the superclass, so the
     * row and the selected item stay in step.
     */
    private View bindView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.backup_item, parent, false);
        }
        BackupItem item = items.get(position);

        TextView name = convertView.findViewById(R.id.tv_backup_title);
        name.setText(item.getName());

        TextView size = convertView.findViewById(R.id.tv_backup_size);
        size.setText(item.getSize());

        return convertView;
    }
}
