package com.alvelor.orgen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's status from its SHOUTcast page {@code <stream uri>/7.html}. */
class RemoteMetadataTask extends MetadataTask<String, DownloadResult> {

    interface Listener {
        void onMetadataLoaded(DownloadResult result);
    }

    private final Listener listener;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** The server's status, or DownloadResult.empty() where it cannot be fetched or read. */
    @Override
    protected DownloadResult doInBackground(String... uris) {
        try {
            return parse(download(uris[0] + "/7.html"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onMetadataLoaded(result);
    }

    /** The body of a GET on the address. */
    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A SHOUTcast server sends the stream itself, not the page, to a client that is no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
     * song title" from the page, with any html tags around it dropped; the song title may hold commas.
     */
    private static DownloadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.serverStatus = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }
}
