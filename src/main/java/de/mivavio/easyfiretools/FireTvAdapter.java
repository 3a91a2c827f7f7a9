/*
 * Shows Fire TV devices in a list with a name line and an IP line. A device without a name shows
 * its IP as the title, and the separate IP line is then hidden so the address does not appear
 * twice.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FireTvAdapter extends ArrayAdapter<FireTvDevice> {

    private final List<FireTvDevice> items;
    private final Context context;
    private final int layoutResourceId;

    FireTvAdapter(Context context, int layoutResourceId, List<FireTvDevice> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutResourceId, parent, false);
        }
        final FireTvDevice device = items.get(position);
        TextView name = convertView.findViewById(R.id.lv_firetv_name);
        String deviceName = device.getName();
        // Example: a device with name "" falls back to its ip. That ip then equals deviceName, so
        // the check below hides the IP line.
        if(deviceName == null || TextUtils.isEmpty(deviceName)){
            deviceName = device.getIp();
        }
        name.setText(deviceName);

        TextView ip = convertView.findViewById(R.id.lv_firetv_ip);
        // Visibility is set in both branches because a recycled row keeps whatever visibility it
        // had for the device it last showed.
        if(device.getIp() == null || device.getIp().equals(deviceName)){
            ip.setVisibility(View.GONE);
        } else {
            ip.setVisibility(View.VISIBLE);
            ip.setText(device.getIp());
        }
        return convertView;
    }
}
