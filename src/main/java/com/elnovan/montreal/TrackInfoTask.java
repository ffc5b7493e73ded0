package com.elnovan.montreal;

import android.os.AsyncTask;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * A track-info lookup. A station holds the running one and cancels it with cancel(true) when the
 * progress dialog is cancelled or the screen goes; a cancelled task does not call back. Results
 * reach the callbacks on the UI thread, from onPostExecute.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * An ID3v2 tag starts with a 10-byte header, and an ID3v1 tag is the last 128 bytes of a file.
     */
    private static final int ID3V2_HEADER = 10;
    private static final int ID3V1_LENGTH = 128;

    /** An HTTP GET that answered 200. SHOUTcast v1 serves its status page only to a browser. */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The caller never receives the connection, so it is released here before throwing.
            connection.disconnect();
            throw new IOException(url + ": HTTP " + code);
        }
        return connection;
    }

    /**
     * The ID3 tag of an MP3 of the given length (-1 if unknown): the ID3v2 tag at its start, else
     * the ID3v1 tag in its last 128 bytes; null when it has neither.
     */
    static TrackInfo readTags(InputStream in, long length) throws IOException {
        // readFully throws EOFException on a short stream, and the catch below turns that into "no
        // tag".
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[ID3V2_HEADER];
        try {
            data.readFully(header);
            ID3v1 tag;
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // The size is syncsafe (7 bits a byte); a footer, if flagged, follows the frames.
                int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | header[9] & 0x7f;
                // copyOf keeps the 10 header bytes and pads with zeros. For example, with the
                // footer flag set and size 1000, the array is 20 + 1000 = 1020 bytes.
                byte[] bytes = Arrays.copyOf(header, ID3V2_HEADER * ((header[5] & 0x10) != 0 ? 2 : 1) + size);
                data.readFully(bytes, ID3V2_HEADER, bytes.length - ID3V2_HEADER);
                tag = ID3v2TagFactory.createTag(bytes);
            } else if (length >= ID3V2_HEADER + ID3V1_LENGTH) {
                // The 10 header bytes are already read, so for a 1000-byte file this skips 862
                // bytes and the 128 bytes read next are bytes 872 to 999.
                for (long skip = length - ID3V2_HEADER - ID3V1_LENGTH, n; skip > 0; skip -= n) {
                    n = data.skip(skip);
                    // skip may return 0 before the end, so one byte is read to make progress or to
                    // hit the end.
                    if (n <= 0) {
                        data.readByte(); // throws at an early end
                        n = 1;
                    }
                }
                byte[] bytes = new byte[ID3V1_LENGTH];
                data.readFully(bytes);
                tag = new ID3v1Tag(bytes);
            } else {
                return null;
            }
            // Both tag kinds are read through the ID3v1 interface.
            String year = tag.getYear();
            if (year == null && tag instanceof ID3v24Tag) {
                // ID3v2.4 keeps the year in the recording time (TDRC), e.g. "2020-05-01".
                year = ((ID3v24Tag) tag).getRecordingTime();
            }
            return new TrackInfo(tag.getTitle(), tag.getArtist(), tag.getAlbum(),
                    year != null && year.length() > 4 ? year.substring(0, 4) : year);
        } catch (BaseException | EOFException e) {
            return null;
        }
    }
}
