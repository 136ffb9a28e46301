/*
 * Collects name/value pairs in insertion order and encodes them as the form-urlencoded body that
 * SimpleHttpConnection sends.
 */
package com.lanrano.connection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SimpleHttpParams {
    private final ArrayList<String[]> params;

    public SimpleHttpParams() {
        this.params = new ArrayList<String[]>();
    }

    public void addParam(final String name, final String value) {
        this.params.add(new String[]{name, value});
    }

    /**
     * Joins the pairs with "&" and encodes each name and value as UTF-8, so ("q","a b") then
     * ("n","1") gives "q=a+b&n=1"; duplicate names are kept and an empty list gives "".
     */
    public String getEncodedParams() {
        final StringBuilder sb = new StringBuilder();

        boolean f = true;
        try {
            for (final String[] p : this.params) {
                if (f) {
                    f = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(p[0], "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignore) {
            // ignore
        }

        return sb.toString();
    }

    /**
     * Returns the live list, so changes the caller makes to it also change later encodings.
     */
    public ArrayList<String[]> getParams() {
        return this.params;
    }
}
