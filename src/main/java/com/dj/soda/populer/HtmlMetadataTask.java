/*
 * Fetches a stream server's 7.html status page off the UI thread and turns its comma-separated
 * line into a ShoutcastStatus. doInBackground builds the page URL from the stream URL, reads the
 * whole body and hands it to parse. Any failure returns null after storing a code in errorCode.
 * onPostExecute, on the UI thread, reports that code through onFailure and then always calls
 * onResult, with ShoutcastStatus.empty() in place of null.
 */
package com.dj.soda.populer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's server status; execute it with the stream's URL. It reads the server's
 * status page, scheme://host:port/7.html, whose body holds the SHOUTCAST v1 line
 * "currentlisteners,serverstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class HtmlMetadataTask extends MetadataTask<ShoutcastStatus> {

    /** The server answered without a status page. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the page not read; a later try may work. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    /** Receives the result on the UI thread. */
    interface ResultListener {
        /** The status, or ShoutcastStatus.empty() after a failure. */
        void onResult(ShoutcastStatus status);

        /** A failed lookup of the stream at url, with one of the ERROR_ codes; onResult follows. */
        void onFailure(String url, int code);
    }

    private final ResultListener listener;
    /**
     * Kept by doInBackground so onPostExecute can name the stream in onFailure; errorCode is set
     * on every path that returns null.
     */
    private String streamUrl;
    private int errorCode;

    HtmlMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(Object... params) {
        streamUrl = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A SHOUTCAST v1 server sends the stream instead of the page to a non-browser agent
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as no status page, and no body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status in the page, or null (with ERROR_BAD_PAGE) when it holds none. */
    private ShoutcastStatus parse(String page) {
        // The song title is last and may itself hold commas
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Tags are stripped first, and the limit of 7 leaves any further commas inside the title.
        // For example, <body>5,1,12,100,4,128,A, B</body> gives 5 listeners, status 1, peak 12,
        // max 100, unique 4, bitrate 128 and the title "A, B". A line with fewer than six commas
        // gives fewer than seven fields and ERROR_BAD_PAGE.
        if (fields.length == 7) {
            try {
                return new ShoutcastStatus(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6].trim());
            } catch (NumberFormatException e) {
                // not numbers: not a status page
            }
        }
        errorCode = ERROR_BAD_PAGE;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // null only comes from the failure paths, and each of them sets errorCode first.
        if (status == null) {
            listener.onFailure(streamUrl, errorCode);
            status = ShoutcastStatus.empty();
        }
        listener.onResult(status);
    }
}
