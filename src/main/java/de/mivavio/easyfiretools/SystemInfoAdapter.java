/*
 * Feeds an expandable list from a header list and a map of property rows. Counts come from the
 * header list and the sizes of the mapped lists. getGroup and getChild look items up by position,
 * and the two view methods inflate a row layout or reuse the recycled one before setting its text.
 * The caller's list and map are stored as given, so group order is the order of headers.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Each header string is a group. Its rows are the SystemProperty list stored under that header in
 * children.
 */
class SystemInfoAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> headers;
    private final HashMap<String, List<SystemProperty>> children;

    SystemInfoAdapter(Context context, List<String> headers, HashMap<String, List<SystemProperty>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A header missing from the map yields a boxed 0 instead of an item; getChildrenCount
        // reports 0 for such a group, so no child position is requested there.
        List<SystemProperty> result = this.children.get(this.headers.get(groupPosition));
        if (result != null) {
            return result.get(childPosition);
        } else {
            return 0;
        }

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, unique only within a group, which matches hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SystemProperty systemProperty = (SystemProperty) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing parent with attachToRoot false gives the row its layout params without
            // adding it to the parent, which the list does itself.
            convertView = inflater.inflate(R.layout.listview_systeminfo, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.lv_title_sysinfo);
        tvTitle.setText(systemProperty.getTitle());

        TextView tvValue = convertView.findViewById(R.id.lv_value_sysinfo);
        tvValue.setText(systemProperty.getValue());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<SystemProperty> result = this.children.get(this.headers.get(groupPosition));
        if (result != null) {
            return result.size();
        } else {
            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.headers.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.headers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_systeminfo_group, parent, false);
        }

        TextView tvGroup = convertView.findViewById(R.id.lv_group_sysinfo);
        tvGroup.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are derived from positions and change when the data is reordered.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows be selected and clicked.
        return true;
    }
}
