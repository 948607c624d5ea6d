/*
 * Opens a GET and returns the open body stream, or null for any failure.
 */
package app.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL and hands back the response body, or null when the request fails.
 */
public class HttpFetcher {

    public InputStream fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            // getResponseCode sends the request. Only 200 counts: any other status, such as 404 or
            // 204, disconnects and returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            // The caller owns this stream and must close it; the connection is not disconnected
            // here.
            return conn.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
