package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The subnet scan kept on loopback: base address 127.0.0. with a listener on 127.0.0.7:5555. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SharedPreferences prefs;
    private MainActivity activity;
    private ServerSocket fireTv;

    @Before
    public void setUp() throws Exception {
        // Only constructed for its effect on the environment; the tests never read it.
        new FireTvStub(temp.newFolder("lib"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        FireTvStub.settings().putBoolean("check_fast_scan", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FireTvStub.waitFor(() -> true);
    }

    @After
    public void tearDown() throws Exception {
        if (fireTv != null) fireTv.close();
    }

    private ListView scanWithDevice() throws Exception {
        fireTv = new ServerSocket();
        fireTv.bind(new InetSocketAddress("127.0.0.7", 5555));
        // Clears older dialogs so the wait below cannot be met by a dialog from before this scan.
        ShadowAlertDialog.reset();
        new DeviceScanTask(activity).execute("127.0.0.");
        // Waits for the dialog titled as the scan result, not just any dialog.
        FireTvStub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.dlg_scan_result)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private void pick(ListView list) throws Exception {
        assertEquals(1, list.getCount());
        assertEquals("127.0.0.7", ((FireTvDevice) list.getItemAtPosition(0)).getIp());
        // Clicking the found device either asks whether to keep it or, for a known device, applies
        // it at once.
        shadowOf(list).performItemClick(0);
        FireTvStub.waitFor(() -> true);
    }

    @Test
    public void keepingAFoundDeviceStoresIt() throws Exception {
        pick(scanWithDevice());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> true);
        assertEquals("127.0.0.7", prefs.getString("text_firetv_ip", ""));
        assertEquals("127.0.0.7", prefs.getString("list_firetv_history", ""));
        // History lines are stored as the address followed by a semicolon.
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "firetv_history.txt").toPath()))
                .startsWith("127.0.0.7;"));
        assertFalse(DeviceUtils.temporaryDevice);
        assertEquals(activity.getString(R.string.msg_scan_use_permanent, "127.0.0.7"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedDeviceIsUsedForThisRunOnly() throws Exception {
        pick(scanWithDevice());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        FireTvStub.waitFor(() -> true);
        assertTrue(DeviceUtils.temporaryDevice);
        assertEquals("127.0.0.7", DeviceUtils.deviceAddress);
        // The stored address keeps the value from the stub's settings; only the address for this
        // run changes.
        assertEquals("127.0.0.1", prefs.getString("text_firetv_ip", ""));
        assertEquals(activity.getString(R.string.msg_scan_use_temporary, "127.0.0.7"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceInTheHistoryIsUsedDirectly() throws Exception {
        // A history line of address and name, separated by a semicolon, makes the device known
        // before the scan.
        Files.write(new File(activity.getFilesDir(), "firetv_history.txt").toPath(), "127.0.0.7;Den\n".getBytes());
        ListView list = scanWithDevice();
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        pick(list);
        // No follow-up question is shown, so the result dialog is still the newest one.
        assertEquals(results, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("127.0.0.7", prefs.getString("text_firetv_ip", ""));
        assertEquals("Den", prefs.getString("text_firetv_name", ""));
    }

    @Test
    public void nothingFoundSaysSo() throws Exception {
        ShadowToast.reset();
        // No socket is bound in this test, so no address in the range answers.
        new DeviceScanTask(activity).execute("127.0.0.");
        assertEquals(activity.getString(R.string.msg_scan_nothing_found), FireTvStub.waitForToast());
    }

    @Test
    public void discoveryReadsLocationHostAndFriendlyName() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This page has a friendlyName padded with spaces; /plain.xml has none.
        server.createContext("/dd.xml", exchange -> {
            byte[] body = "<root><device>\n<friendlyName> Den TV </friendlyName>\n<manufacturer>Amazon</manufacturer>\n</device></root>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/plain.xml", exchange -> {
            byte[] body = "<root><manufacturer>Amazon</manufacturer></root>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A discovery-style reply whose LOCATION header points to the served description page.
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + base + "/dd.xml\r\nST: urn:dial\r\n\r\n").getBytes();
            DeviceDiscovery discovery = new DeviceDiscovery();
            String location = discovery.parseLocation(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 1900));
            // The parsed location may keep trailing whitespace from the header line, hence the
            // trim.
            assertEquals(base + "/dd.xml", location.trim());
            assertEquals("127.0.0.1", discovery.extractHost(location));
            // The friendly name comes back with its surrounding spaces removed.
            assertEquals("Den TV", discovery.fetchFriendlyName(location.trim()));
            assertNull(discovery.fetchFriendlyName(base + "/plain.xml"));
            // A path with no context gets a 404 from the server; that case yields "ignore", unlike
            // a page without the tag, which yields null.
            assertEquals("ignore", discovery.fetchFriendlyName(base + "/missing.xml"));
            byte[] noLocation = "HTTP/1.1 200 OK\r\n\r\n".getBytes();
            // A reply without a LOCATION header yields an empty string rather than null.
            assertEquals("", discovery.parseLocation(new DatagramPacket(noLocation, noLocation.length)));
        } finally {
            server.stop(0);
        }
    }
}
