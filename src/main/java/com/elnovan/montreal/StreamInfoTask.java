package com.elnovan.montreal;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port: one
 * line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE",
 * usually inside &lt;html&gt;&lt;body&gt;. Execute it with the stream's URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {
    /** No status page: no server, an I/O error or an HTTP failure. */
    public static final int ERROR = -1;
    /** A page that is not a status line. */
    public static final int BAD_HTML = -3;

    /** Hears a StreamInfoTask's result on the UI thread. */
    public interface TrackLoadListener {
        /** The server's status; TrackInfo2.empty() after onError. */
        void onTrackInfoLoaded(TrackInfo2 info);

        /** The lookup of the stream url failed with ERROR or BAD_HTML. */
        void onError(String url, int code);
    }

    private final TrackLoadListener listener;
    /**
     * url and error are written in doInBackground and read in onPostExecute.
     */
    private String url;
    private int error;

    public StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
            try {
                page = Playlist.readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed url (MalformedURLException is an
            // IOException), is ERROR.
            error = ERROR;
            return null;
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            error = BAD_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // A null result calls onError first and then onTrackInfoLoaded with empty info, so
        // listeners get both calls.
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo2.empty();
        }
        listener.onTrackInfoLoaded(info);
    }

    /**
     * The status in a page; null if it holds no status line. The page's text (tags dropped,
     * entities decoded) splits at the first six commas: six whole numbers, then the song title,
     * which may hold commas.
     */
    static TrackInfo2 parse(String page) {
        // Limit 7 keeps commas in the title. For example, "12,1,40,100,9,128,Artist, Song" gives
        // the title "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Six fields are enough. A line with no title gets an empty title.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not trimmed.
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6] : "");
    }
}
