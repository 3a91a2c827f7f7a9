/*
 * Helpers for finding devices on the network and listing them. parseLocation reads the location
 * header out of a received datagram, extractHost takes the host out of such a URL, and
 * fetchFriendlyName downloads the description at a URL over HTTP and pulls out its friendlyName
 * element. sortDevices orders a device list by address. The only shared member is the constant
 * ignoreToken.
 */
package de.mivavio.easyfiretools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceDiscovery {
    /**
     * Marks a failed request or read, so callers can tell it apart from null (no friendlyName
     * element) and from a real name.
     */
    final String ignoreToken = "ignore";

    // Orders by the last octet of the IP address, falling back to the name if it can't be parsed.
    private static int compareByAddress(FireTvDevice dev1, FireTvDevice dev2) {
        int dev1Addr;
        int dev2Addr;
        try {
            String[] dev1Addrs = dev1.getIp().split("\\.");
            dev1Addr = Integer.parseInt(dev1Addrs[3]);
            String[] dev2Addrs = dev2.getIp().split("\\.");
            dev2Addr = Integer.parseInt(dev2Addrs[3]);
        } catch (Exception e) {
            final String message = e.getMessage() != null ? e.getMessage() : "";
            Log.d("Exception", message);
            return dev1.getName().compareToIgnoreCase(dev2.getName());
        }
        return dev1Addr - dev2Addr;
    }

    // Returns the device's friendly name, null if the description has none, or ignoreToken on failure.
    String fetchFriendlyName(String address) {
        String friendlyName = "";
        StringBuilder response = new StringBuilder();
        HttpURLConnection con = null;
        try {
            URL url = new URL(address);
            con = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            // Reading stops after the line holding the closing manufacturer tag, so the rest of
            // the document is never read. A friendlyName after that line is not found. Lines are
            // joined without separators.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
                if (inputLine.contains("</manufacturer>")) {
                    break;
                }
            }
            in.close();

            // The greedy group runs to the last closing friendlyName tag in the joined text. A
            // name that is empty or only whitespace gives "".
            Pattern p = Pattern.compile("<friendlyName>(.*)</friendlyName>");
            Matcher m = p.matcher(response.toString());
            if (m.find()) {
                String matchedName = m.group(1);
                if (matchedName != null) {
                    friendlyName = matchedName.trim();
                }
                return friendlyName;
            } else {
                return null;
            }
        } catch (Exception e) {
            final String message = e.getMessage() != null ? e.getMessage() : friendlyName;
            Log.d("FriendlyNameException", message);
        } finally {
            // This runs after a return as well as after an exception. Errors from disconnect are
            // swallowed.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        return ignoreToken;
    }

    String extractHost(String url) {
        Pattern p = Pattern.compile("://(.*?):");
        Matcher m = p.matcher(url);
        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    String parseLocation(DatagramPacket packet) {
        // The header matches in any case, and the location keeps its own case, since URL paths are
        // case-sensitive. "" means no location header.
        String data = new String(packet.getData(), 0, packet.getLength());
        // MULTILINE lets $ end the match at the end of each line, and since . does not match \r, a
        // CRLF ending is left out of the value. Only the first header is returned.
        Pattern pattern = Pattern.compile("location:\\s*(.*)$",
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    void sortDevices(List<FireTvDevice> devices) {
        // Sorts the caller's list in place, so the list must be modifiable.
        Collections.sort(devices,
                (dev1, dev2) -> compareByAddress(dev1, dev2));
    }
}
