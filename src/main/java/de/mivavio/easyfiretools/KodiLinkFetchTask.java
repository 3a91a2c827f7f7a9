/*
 * Downloads one or more web pages in the background and joins their text. It extracts href links
 * containing "kodi-" and passes them to the host fragment's populateKodiVersions. The caller
 * supplies the progress dialog, which onPreExecute shows and makes cancelable, and cancelling it
 * cancels the task. A failure is turned into text starting with "Error:", which onPostExecute
 * shows as a toast instead of parsing.
 */
package de.mivavio.easyfiretools;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KodiLinkFetchTask extends AsyncTask<String, Void, String> {

    private final ProgressDialog progressDialog;
    private final MediaCenterFragment host;

    KodiLinkFetchTask(MediaCenterFragment host, ProgressDialog progressDialog) {
        super();
        this.host = host;
        this.progressDialog = progressDialog;
    }

    private List<String> parseLinks(String downloadedStr) {
        List<String> linkList = new ArrayList<>();

        // Group 1 is the non-whitespace run after a href=", ending at the last quote before the
        // next whitespace. Matches are kept in page order, duplicates included.
        Pattern pattern = Pattern.compile("a href=\"(\\S+)\"");
        Matcher matcher = pattern.matcher(downloadedStr);

        while (matcher.find()) {
            String link = matcher.group(1);
            if (link != null && link.contains("kodi-")) {
                linkList.add(link);
            }
        }

        return linkList;
    }

    private void onDialogCancel(DialogInterface dialog) {
        this.cancel(true);
    }

    @Override
    protected String doInBackground(String... addresses) {
        InputStream response;
        HttpURLConnection connection = null;
        StringBuilder downloadedString = new StringBuilder();
        try {
            for (String address : addresses) {
                // Null or empty addresses are skipped, and the rest are fetched one after another.
                if (!TextUtils.isEmpty(address)) {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(15 * 1000);

                    response = new BufferedInputStream(connection.getInputStream());
                    // ISO-8859-1 maps every byte to a character, so no input fails to decode.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response, StandardCharsets.ISO_8859_1), 8);
                    StringBuilder partialString = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // After a cancel the text read so far is still appended. onCancelled then
                        // runs instead of onPostExecute.
                        if (this.isCancelled()) {
                            break;
                        }
                        partialString.append(line).append("\n");
                    }

                    // fix too short directory path inside old directory
                    String str = partialString.toString();

                    if (address.contains("/old/")) {
                        // A link such as href="kodi-x.apk" on a page whose address contains /old/
                        // becomes href="old/kodi-x.apk".
                        str = str.replace("a href=\"kodi", "a href=\"old/kodi");
                    }

                    downloadedString.append(str);
                    response.close();
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining addresses. If an earlier page was already read, its
            // text comes before "Error:", so onPostExecute parses it for links instead of showing
            // a toast.
            downloadedString.append("Error: ").append(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return downloadedString.toString();
    }


    @Override
    protected void onPostExecute(String downloadedString) {
        super.onPostExecute(downloadedString);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A string that starts with "Error:" is shown as a toast, and any other text is parsed for
        // links, even if it yields none.
        if (downloadedString != null) {
            if (downloadedString.startsWith("Error:")) {
                DeviceUtils.showToast(host.getContext(), downloadedString);
            } else {
                List<String> linkList = parseLinks(downloadedString);
                host.populateKodiVersions(linkList);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Checked for null and showing first, and any exception from dismiss is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
        }

        DeviceUtils.showToast(host.getContext(), host.getString(R.string.msg_canceled));
    }

    @Override
    protected void onPreExecute() {
        // Cancelling the dialog calls cancel(true), which interrupts the running download thread.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this::onDialogCancel);
        progressDialog.show();
    }
}
