/*
 * Sends one HTTP request to a fixed URL and returns the body as a String, a byte array or an open
 * stream. A null params object means a plain GET; otherwise the request is a form-encoded POST.
 * Each execute variant opens a new HttpURLConnection and runs prepareConnection, which applies the
 * stored timeouts and cache flag and writes any POST body, before it reads the input. execute and
 * executeBytes treat a redirect that ends on another host as no result and store the final URL for
 * getRedirectURL. executeStream keeps the live connection in tmpConn, so the content and response
 * getters can query it until disconnect is called.
 */
package com.lanrano.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SimpleHttpConnection {
    private final URL url;
    private final SimpleHttpParams postParams;

    /**
     * Holds the connection from the last executeStream call that returned a stream, and keeps it
     * open so the caller can still read that stream; only disconnect clears it.
     */
    private HttpURLConnection tmpConn;
    /**
     * Set only by execute and executeBytes when the host changes, and never reset, so it still
     * holds an older redirect after a later successful call.
     */
    private URL redirectURL;

    private boolean useCache;
    private int connectionTimeout;
    /**
     * The constructor leaves this at 0, which HttpURLConnection treats as no read timeout.
     */
    private int readTimeout;

    public SimpleHttpConnection(final URL url, final SimpleHttpParams postParams) {
        this.url = url;
        this.postParams = postParams;

        // This sets a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only this instance.
        setKeepAlive(false);
        // The value is in milliseconds: 25 seconds.
        setConnectionTimeout(25 * 1000);
    }

    private void prepareConnection(final HttpURLConnection conn) throws IOException {
        conn.setUseCaches(this.useCache);
        conn.setConnectTimeout(this.connectionTimeout);
        conn.setReadTimeout(this.readTimeout);
        conn.setInstanceFollowRedirects(true);
        conn.setAllowUserInteraction(false);
        conn.setDoInput(true);

        // getOutputStream connects the request, so all request properties, including caller
        // headers, must be set before this block; setDoOutput(true) also makes HttpURLConnection
        // send a POST.
        if (this.postParams != null) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);

            // A params object with no pairs still produces a POST, with an empty body.
            final byte[] postData = this.postParams.getEncodedParams().getBytes("UTF-8");
            final OutputStream post = conn.getOutputStream();
            post.write(postData);
            post.close();
        }
    }

    private void setHeaders(final HttpURLConnection conn, final HashMap<String, String> headers) {
        if (headers != null) {
            for (final Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Reads 4096-character chunks until read returns -1 and appends only the l characters actually
     * read; it does not close the reader.
     */
    private String slurp(final InputStreamReader is) throws IOException {
        char[] tmp = new char[4096];
        int l;

        final StringBuilder s = new StringBuilder();

        while ((l = is.read(tmp, 0, 4096)) >= 0) {
            s.append(tmp, 0, l);
        }

        return s.toString();
    }

    /**
     * Call this once the stream from executeStream has been fully read; a second call does nothing
     * because tmpConn is already null.
     */
    public void disconnect() {
        if (this.tmpConn != null) {
            this.tmpConn.disconnect();
            this.tmpConn = null;
        }
    }

    public String execute() {
        String response = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) this.url.openConnection();
            prepareConnection(conn);

            final InputStream input = conn.getInputStream();

            if (this.url.getHost().equals(conn.getURL().getHost())) {
                final InputStreamReader is = new InputStreamReader(input, "UTF-8");
                response = slurp(is);
                is.close();
            } else { // redirect to another host
                input.close();

                this.redirectURL = conn.getURL();
                // The return still runs the finally block, which disconnects the connection.
                return null;
            }
        } catch (IOException e) {
            // do nothing
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Stays null when any IOException occurs, including the one getInputStream throws for HTTP
        // error statuses.
        return response;
    }

    public byte[] executeBytes() {
        byte[] response = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) this.url.openConnection();
            prepareConnection(conn);

            final InputStream input = conn.getInputStream();

            if (this.url.getHost().equals(conn.getURL().getHost())) {
                byte[] b = new byte[1024];
                int l;
                final ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Only -1 ends the loop; a zero-length read is skipped and the loop reads again.
                while ((l = input.read(b, 0, 1024)) != -1) {
                    if (l > 0) {
                        bout.write(b, 0, l);
                    }
                }

                response = bout.toByteArray();
            } else { // redirect to another host
                input.close();

                this.redirectURL = conn.getURL();
                return null;
            }
        } catch (IOException e) {
            // do nothing
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    public InputStream executeStream() {
        // Uses no extra headers and rejects redirects that end on another host.
        return executeStream(null, true);
    }

    public InputStream executeStream(final HashMap<String, String> headers, final boolean checkHost) {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) this.url.openConnection();
            // Headers go first: prepareConnection may write the POST body, which connects.
            setHeaders(conn, headers);
            prepareConnection(conn);

            is = conn.getInputStream();

            // With checkHost false, a stream from another host is returned as is; this method
            // never sets redirectURL.
            if (checkHost && !this.url.getHost().equals(conn.getURL().getHost())) { // redirect to another host
                is.close();
                conn.disconnect();
                is = null;
            } else {
                // Replaces any connection held from an earlier call; the caller releases this one
                // through disconnect.
                this.tmpConn = conn;
            }
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return is;
    }

    /**
     * Returns 0 when no connection is held; otherwise it returns HttpURLConnection's value, which
     * is -1 when the length is unknown.
     */
    public int getContentLen() {
        int l = 0;

        if (this.tmpConn != null) {
            l = this.tmpConn.getContentLength();
        }

        return l;
    }

    public String getContentType() {
        String t = null;

        if (this.tmpConn != null) {
            t = this.tmpConn.getContentType();
        }

        return t;
    }

    public URL getRedirectURL() {
        return this.redirectURL;
    }

    /**
     * Returns 0 when no connection is held or when reading the status throws.
     */
    public int getResponseCode() {
        int code = 0;

        if (this.tmpConn != null) {
            try {
                code = this.tmpConn.getResponseCode();
            } catch (Exception e) {
                // do nothing
            }
        }

        return code;
    }

    public void setConnectionTimeout(final int value) {
        this.connectionTimeout = value;
    }

    public void setKeepAlive(final boolean value) {
        System.setProperty("http.keepAlive", (value) ? "true" : "false");
    }

    public void setReadTimeout(final int value) {
        this.readTimeout = value;
    }

    public void setUseCache(final boolean value) {
        this.useCache = value;
    }
}
