/*
 * Searches the local network for devices that accept TCP connections on port 5555. A fast scan,
 * read from the "check_fast_scan" preference (default true), sends SSDP/DIAL multicast requests
 * and a separate listener thread collects the replies. The slower scan probes hosts 1 to 254 of a
 * base address passed as the first task argument. Found devices go into the shared devices list
 * and count, which progress updates show in the dialog. When the search ends or is cancelled, the
 * wake lock and dialog are released and the results are listed. Picking a result uses or offers to
 * save a history entry, and applyDevice stores the choice in DeviceUtils and possibly in
 * preferences.
 */
package de.mivavio.easyfiretools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

class DeviceScanTask extends AsyncTask<String, Integer, Void> {

    private PowerManager.WakeLock wakeLock;
    private final WeakReference<Context> contextRef;
    private final ProgressDialog progressDialog;
    /**
     * Read once in the constructor, so changing the preference during a scan has no effect on it.
     */
    private final Boolean fastScan;
    private List<FireTvDevice> devices;
    /**
     * Number of devices added so far, shown in the dialog message. The listener thread or the
     * background thread increments it, and the UI thread reads it.
     */
    private int count = 0;
    private String baseAddress;
    private DatagramSocket socket = null;
    /**
     * Shared by the SSDP send loop and the listener thread. It becomes true after the first
     * request is sent and false when either side ends: the listener on any exception, the send
     * loop in its finally block.
     */
    private volatile Boolean running = false;
    /**
     * An exception without a message is stored as an empty string. showResults then treats it as
     * no error and reports the scan outcome from the devices list.
     */
    private String errorMessage = null;

    DeviceScanTask(Context context) {
        contextRef = new WeakReference<>(context);

        progressDialog = new ProgressDialog(contextRef.get());

        fastScan = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("check_fast_scan", true);
    }

    private void showResults() {
        Context context = contextRef.get();

        if (!TextUtils.isEmpty(errorMessage)) {
            String message = context.getString(R.string.error) + ": " + errorMessage;

            // A message containing "not permitted" is replaced by a dedicated text instead of the
            // raw exception message.
            if (errorMessage.contains("not permitted")) {
                message = context.getString(R.string.error_search_not_permitted);
            }

            DeviceUtils.showToast(context, message);
            return;
        }

        if (devices == null || devices.isEmpty()) {
            DeviceUtils.showToast(context, context.getString(R.string.msg_scan_nothing_found));
            return;
        }

        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_scan_result)
                .setNeutralButton(R.string.dlg_close, DeviceScanTask::doNothing);

        FireTvAdapter adapter = new FireTvAdapter(context, R.layout.listview_firetv_device, this.devices);

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        resultBuilder.setView(listView);

        AlertDialog dialog = resultBuilder.create();

        // The lambda captures the created dialog so that a click on a result can close it.
        listView.setOnItemClickListener((parent, view, position, id) -> this.onResultClicked(dialog, parent, view, position, id));

        dialog.show();
    }

    private void startListener() {

        Thread listenerThread = new Thread() {

            @Override
            public void run() {
                List<String> foundIPs = new ArrayList<>();
                List<String> blacklistedIPs = new ArrayList<>();

                byte[] buffer = new byte[1024];
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                DeviceDiscovery discovery = new DeviceDiscovery();

                // receive blocks for up to the 4000 ms socket timeout. A timeout, or the socket
                // being closed by ssdpSearch, throws, and the catch clears running, which also
                // ends the send loop. So four seconds without a reply end the whole search.
                while (running) {
                    try {
                        if (socket != null) {
                            socket.receive(datagramPacket);
                        }

                        String location = discovery.parseLocation(datagramPacket);
                        String address = discovery.extractHost(location);

                        // The repeated requests bring repeated replies, so each address is handled
                        // only once. Blacklisted addresses are skipped without another name
                        // lookup.
                        if (address == null || foundIPs.contains(address) || blacklistedIPs.contains(address)) {
                            continue;
                        }

                        String deviceName = discovery.fetchFriendlyName(location);

                        // A device whose friendly name is exactly "ignore" is blacklisted for the
                        // rest of this scan and never listed.
                        if ((deviceName != null) && (deviceName.equals("ignore"))) {
                            blacklistedIPs.add(address);
                            continue;
                        }

                        // A reply counts as a device only if port 5555 accepts a connection within
                        // the 200 ms probe.
                        if (!isPortOpen(address, 5555)) {
                            continue;
                        }

                        // A device found after the search ended is dropped, so the list no longer
                        // changes once it is sorted and shown.
                        synchronized (DeviceScanTask.this) {
                            // Checked under the same lock that ssdpSearch holds while clearing
                            // running, so no device is added once the search has ended.
                            if (!running) break;
                            addDevice(address, deviceName);
                        }
                        foundIPs.add(address);

                        // Called without a value. onProgressUpdate reads progress[0] only for the
                        // subnet scan, so the empty array is never indexed.
                        publishProgress();
                    } catch (Exception ignore) {
                        running = false;
                    }
                }  // while
            }
        };  // new thread

        listenerThread.start();
    }

    private void addDevice(String address, String deviceName) {
        FireTvDevice device = new FireTvDevice();
        device.setIp(address);

        if (!TextUtils.isEmpty(deviceName)) {
            device.setName(deviceName);
        }

        this.count++;
        this.devices.add(device);
    }

    /**
     * Returns true only when a connection completes within 200 ms, and any failure is logged and
     * returns false. One probe can take up to 200 ms, so 254 unreachable hosts take about 254 ×
     * 0.2 = 50.8 s.
     */
    private Boolean isPortOpen(String ip, int port) {
        try (Socket socket = new Socket()) {
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket.connect(socketAddress, 200);
            if (socket.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            Log.e("Portcheck", e.getMessage() == null ? "" : e.getMessage());
        }
        return false;
    }

    private void releaseResources() {
        try {
            // Any exception from release is ignored, for example when the lock is no longer held.
            this.wakeLock.release();
        } catch (Exception ignored) { }

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    private void scanSubnet() {
        // Hosts 0 and 255 are skipped. The host number i is published as progress and fills the
        // bar, whose maximum is 254.
        for (int i = 1; i <= 254; i++) {
            if (this.isCancelled()) {
                break;
            }

            String address = this.baseAddress + i;

            if (isPortOpen(address, 5555)) {
                this.addDevice(address, "");
            }

            this.publishProgress(i);
        }
    }

    private void ssdpSearch() {
        this.devices = new ArrayList<>();
        String message =
                "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: " + "239.255.255.250" + ":" + 1900 + "\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 2\r\n" +
                        "ST: urn:dial-multiscreen-org:service:dial:1\r\n" +
                        "\r\n";

        try {
            this.socket = new DatagramSocket();
            this.socket.setBroadcast(true);
            this.socket.setSoTimeout(4000);

            InetAddress address = InetAddress.getByName("239.255.255.250");
            // message.length() serves as the byte count, which equals the byte length only because
            // the text is plain ASCII.
            DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), address, 1900);

            this.socket.send(packet);
            // Set only after the first send succeeds, so a failing send ends in the catch block
            // before any listener starts.
            running = true;

            long startTime = SystemClock.elapsedRealtime();
            // The request is resent twice. Step 1 sends at 2000 ms after the start and moves to
            // step 2, step 2 sends at 4000 ms and moves to step 3, and after that the loop only
            // waits.
            long checkpoint = 2000, checkpointSpread = 2000;
            int step = 1;
            Boolean listenerStarted = false;

            // Polls the clock without sleeping until the listener clears running or the task is
            // cancelled.
            while (this.running && !isCancelled()) {
                long now = SystemClock.elapsedRealtime();

                if (step == 1 && (now - startTime) >= checkpoint) {
                    this.socket.send(packet);
                    step = 2;
                } else if (step == 2 && (now - startTime) >= (checkpoint + checkpointSpread)) {
                    this.socket.send(packet);
                    step = 3;
                }

                if (listenerStarted) {
                    continue;
                }

                // Runs only on the first pass of the loop, so exactly one listener thread is
                // started for each search.
                startListener();
                listenerStarted = true;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "";

            Log.d("Exception", errorMessage);
        } finally {
            // Closing the socket makes a receive that is still blocked throw, which ends the
            // listener thread.
            if (socket != null && !socket.isClosed()) {
                try {
                    this.socket.close();
                } catch (Exception ignore) {
                }
            }
            // Holds the lock the listener uses around addDevice, so once running is false the list
            // is final before it is sorted.
            synchronized (this) {
                this.running = false;
            }
        }

        // Sorted here on the background thread, before onPostExecute lists the devices.
        DeviceDiscovery discovery = new DeviceDiscovery();
        // Sorting happens once, after listening has ended and no device is added any more.
        discovery.sortDevices(this.devices);
    }

    /**
     * Called when a device inside the result list got clicked.
     * <p>
     * Checks if IP address of device already exists in history and uses it,
     * otherwise shows dialog asking to add IP address to history.
     *
     * @param deviceAddress IP address of device
     * @param deviceName    Friendly name of device
     */
    private void selectDevice(String deviceAddress, String deviceName) {
        Context context = this.contextRef.get();
        HistoryPreference historyPreference = new HistoryPreference(context, null);
        // The history is looked up by IP. A name stored there overrides the scanned name, and a
        // stored IP means the device is already known.
        FireTvDevice fireTvDevice = historyPreference.readEntry(deviceAddress);

        String name = fireTvDevice.getName();
        String address = fireTvDevice.getIp();

        if (!TextUtils.isEmpty(name)) {
            deviceName = name;
        }

        // A device already in the history is applied permanently without asking. Its scanned name
        // is saved only if the history had none.
        if (!TextUtils.isEmpty(address)) {
            if (TextUtils.isEmpty(name)) {
                historyPreference.saveEntry(deviceAddress, deviceName, false);
            }

            this.applyDevice(deviceAddress, deviceName, false);
            return;
        }

        String text = context.getString(R.string.dlg_scan_set_ip);
        // Effectively final copy so that the dialog's lambdas can capture the chosen name.
        String chosenName = deviceName;

        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.dlg_yes, (di, id) -> this.onSetIpConfirmed(name, historyPreference, deviceAddress, chosenName, di, id))
                .setNegativeButton(R.string.dlg_no, (di, id) -> this.onSetIpDeclined(deviceAddress, chosenName, di, id))
                .show();
    }

    private void onSetIpConfirmed(String name, HistoryPreference historyPreference, String deviceAddress, String deviceName, DialogInterface di, int id) {
        // Also save device name if name is not already saved
        if (TextUtils.isEmpty(name)) {
            historyPreference.saveEntry(deviceAddress, deviceName, false);
        }

        this.applyDevice(deviceAddress, deviceName, false);
    }

    private void onSetIpDeclined(String deviceAddress, String deviceName, DialogInterface di, int id) {
        // Do not write IP address to preferences, therefore use it as a temporary device
        this.applyDevice(deviceAddress, deviceName, true);
    }

    private void onProgressCancel(DialogInterface dialog) {
        this.cancel(true);
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    private void onResultClicked(AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        FireTvDevice selectedDevice = (FireTvDevice) parent.getItemAtPosition(position);
        selectDevice(selectedDevice.getIp(), selectedDevice.getName());
        // The result dialog closes after selectDevice returns, and selectDevice may already have
        // opened the confirmation dialog.
        dialog.cancel();
    }

    private void applyDevice(String deviceAddress, String deviceName, Boolean temporary) {
        Context context = contextRef.get();

        // Static fields, so the chosen device is visible to any code that reads DeviceUtils,
        // whether or not it was saved.
        DeviceUtils.deviceAddress = deviceAddress;
        DeviceUtils.deviceName = deviceName;
        DeviceUtils.temporaryDevice = temporary;

        String newDeviceLabel = DeviceUtils.getDeviceLabel();

        // For a temporary device only the DeviceUtils fields change, and the preferences are left
        // untouched.
        if (!temporary) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The history list preference is set to the same address as the IP preference.
            editor.putString("text_firetv_ip", deviceAddress)
                    .putString("text_firetv_name", deviceName)
                    .putString("list_firetv_history", deviceAddress)
                    .apply();
        }

        // The temporary message shows the raw IP. The permanent one shows the label computed after
        // the static fields were set.
        String messageId = temporary ? context.getString(R.string.msg_scan_use_temporary) : context.getString(R.string.msg_scan_use_permanent);

        DeviceUtils.showToast(context, String.format(messageId, temporary ? deviceAddress : newDeviceLabel));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // A cancelled scan still lists the devices found up to that point.
        releaseResources();
        showResults();
    }

    @Override
    protected void onPreExecute() {
        Context context = this.contextRef.get();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }

        // The 10-minute timeout frees the lock even if releaseResources is never reached.
        this.wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(di -> this.onProgressCancel(di));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Only the subnet scan gets a horizontal bar with 254 steps; the SSDP scan keeps the
        // spinner.
        if (!fastScan) {
            this.progressDialog.setMax(254);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        this.progressDialog.setMessage(String.format(context.getString(R.string.dlg_scan_devices), count));
        // Hides the "progress/max" text until onProgressUpdate replaces the format.
        this.progressDialog.setProgressNumberFormat(null);
        this.progressDialog.show();
    }

    @Override
    protected Void doInBackground(String... addresses) {

        // Read without a check even for a fast scan, so the task must be started with at least one
        // argument.
        this.baseAddress = addresses[0];
        this.devices = new ArrayList<>();

        if (fastScan) {
            ssdpSearch();
        } else {
            scanSubnet();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        this.releaseResources();
        this.showResults();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        Context context = this.contextRef.get();
        // The count is read on the UI thread and reflects devices added since the last update.
        this.progressDialog.setMessage(String.format(context.getString(R.string.dlg_scan_devices), count));

        if (!fastScan) {
            this.progressDialog.setProgressNumberFormat(baseAddress + "%1d");
            this.progressDialog.setProgress(progress[0]);
        }
    }
}
