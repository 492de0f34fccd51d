package it.raldedex.ia2.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Builds an application/x-www-form-urlencoded string, for query strings and form bodies alike.
 */
public class QueryStringBuilder {

    private final StringJoiner pairs = new StringJoiner("&");

    // Pairs keep the order in which they are given.
    public QueryStringBuilder param(String name, String value) {
        pairs.add(encode(name) + "=" + encode(value));
        return this;
    }

    public String getQueryString() {
        return pairs.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
