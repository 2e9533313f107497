/*
 * Fetches the status of a live stream in the background and hands it to a
 * TrackMetadataLoader.LoadCallback on the main thread. doInBackground builds the 7.html address
 * from the stream url, checks that the answer is an HTML page, reads it through readPage and turns
 * it into a TrackMetadata through parse. Any failure is stored in the error field, not thrown.
 * onPostExecute runs after doInBackground, so it sees that code and the url and reports them
 * before delivering a result. The task keeps its url and error in fields, so each instance serves
 * one execution.
 */
package com.dradario.musiksholawatoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream from the SHOUTcast v1 page 7.html on the stream's host and
 * port. Executed with the stream url. The page holds one line inside HTML:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
final class StreamMetadataTask extends TrackInfoTask
{
    /** The page is not such a line. */
    static final int ERROR_NOT_PARSED = -1;
    /** Reading the page failed; may work another time. */
    static final int ERROR_IO = -2;
    /** The server answered with an error or with something other than an HTML page. */
    static final int ERROR_NOT_HTML = -3;

    /**
     * Used for both connecting and reading, so a server that never answers ends in ERROR_IO after
     * at most about ten seconds per phase.
     */
    private static final int TIMEOUT_MILLISECS = 10000;
    /** A status page is short; a server that sends more is not sending one. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackMetadataLoader.LoadCallback callback;
    private String url;
    /**
     * Stays 0 on success; doInBackground sets one of the negative ERROR_ codes, and onPostExecute
     * treats any non-zero value as a failure.
     */
    private int error;

    StreamMetadataTask(TrackMetadataLoader.LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A SHOUTcast v1 server sends its pages to browsers only; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // The response code and content type are checked before any body is read, so an error
            // page or an audio answer is never parsed.
            if (responseCode != HttpURLConnection.HTTP_OK
                    || contentType == null || !contentType.toLowerCase(Locale.US).contains("html"))
            {
                error = ERROR_NOT_HTML;
                return null;
            }
            // A page that is read but has the wrong shape is told apart from an I/O failure: it
            // returns null with ERROR_NOT_PARSED.
            TrackMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null)
            {
                error = ERROR_NOT_PARSED;
            }
            return metadata;
        }
        catch (IOException e)
        {
            // A malformed url also lands here, because MalformedURLException is an IOException.
            error = ERROR_IO;
            return null;
        }
        finally
        {
            // Runs on every path, including the early return for a non-HTML answer, so the
            // connection is always released.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // A failure is reported first, and onLoaded still follows, which gives the callback its
        // "at most one onLoadFailed, then exactly one onLoaded" order.
        if (error != 0)
        {
            callback.onLoadFailed(url, error);
        }
        // A null result becomes the shared empty() instance, so callers can test for it by
        // reference and never get null.
        callback.onLoaded(result != null ? (TrackMetadata) result : TrackMetadata.empty());
    }

    /**
     * Reads at most MAX_PAGE_BYTES + 1 bytes, so an overlong answer fails to parse.
     */
    private static String readPage(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so reading stops as soon as the page holds
            // more than MAX_PAGE_BYTES bytes, even if the server keeps sending.
            while (page.size() <= MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            {
                page.write(buffer, 0, count);
            }
            // An overlong page becomes "", which parse splits into one field and rejects, so the
            // caller reports ERROR_NOT_PARSED.
            return page.size() <= MAX_PAGE_BYTES ? page.toString("UTF-8") : "";
        }
        finally
        {
            // The stream is closed even when a read throws, and the exception still reaches
            // doInBackground.
            in.close();
        }
    }

    /**
     * The status in the page with its tags removed, or null when it is not seven comma-separated
     * fields led by six numbers. The song title, last, may itself hold commas.
     */
    private static TrackMetadata parse(String page)
    {
        // Example: "<body>1,1,5,100,3,128,Artist - Song, Live</body>" loses its tags and splits
        // into seven fields, with "Artist - Song, Live" whole in the last one, because the limit
        // of 7 stops further splitting.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, including the "" from an overlong read, cannot be a
        // status line.
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            // Each number is trimmed before it is parsed, so spaces around commas are allowed. A
            // non-numeric field throws NumberFormatException and makes the whole page unparsed.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
