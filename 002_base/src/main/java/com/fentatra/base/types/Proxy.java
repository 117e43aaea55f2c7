/*
 * Parses a proxy URL once with java.net.URI into scheme, host, port and credentials, which the
 * getters return unchanged; getUrl() gives the input as passed, untrimmed.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An HTTP(S) proxy given as protocol://[user:password@]host[:port]. Without a port, the
 * protocol's default (80 or 443) applies.
 */
public final class Proxy {
    private final String url;
    private final String protocol;
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    private Proxy(String url, String protocol, String host, int port, String user, String password) {
        this.url = url;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Null yields null.
     */
    public static Proxy of(String url) {
        if (url == null) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            // The URI parser's reason is kept in the message and as the cause.
            throw new FentatraException("Invalid proxy: " + url + " (" + e.getMessage() + ")", e);
        }
        String protocol = uri.getScheme();
        if (!("http".equals(protocol) || "https".equals(protocol)) || uri.getHost() == null) {
            throw new FentatraException("Invalid proxy: " + url + " (expected http[s]://[user:password@]host[:port])");
        }
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(protocol) ? 443 : 80;
        String user = null;
        String password = null;
        // getUserInfo() is decoded from %-escapes, so "u%40x:p" gives user "u@x".
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // Split at the first colon: "u:p:q" gives user "u" and password "p:q", "u" gives a
            // null password, "u:" an empty one.
            int colon = userInfo.indexOf(':');
            user = colon < 0 ? userInfo : userInfo.substring(0, colon);
            password = colon < 0 ? null : userInfo.substring(colon + 1);
        }
        return new Proxy(url, protocol, uri.getHost(), port, user, password);
    }

    public String getUrl() {
        return url;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Null when the URL names no user.
     */
    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
