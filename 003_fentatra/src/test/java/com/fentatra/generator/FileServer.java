/*
 * Serves in-memory byte arrays over HTTP on the loopback address, keyed by request path, and
 * counts each request it handles. Each response carries the body's MD5 in hex, in quotes, as its
 * ETag header. inventory builds a remote inventory whose download URLs point back at this server,
 * so a test puts bytes in files under paths of the form /<id>-<version> and reads gets to see how
 * many downloads took place.
 */
package com.fentatra.generator;

import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.generator.inventory.RemoteInventory;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: serves files on 127.0.0.1 as storage services do, each GET answered with the MD5
 * ETag the client checks.
 */
public class FileServer implements AutoCloseable {

    /**
     * Keyed by request path, e.g. "/comp-1.0"; concurrent because the server's thread reads it
     * while the test thread fills it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, whatever its method or path.
     */
    public final AtomicInteger gets = new AtomicInteger();
    private final HttpServer server;

    public FileServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            gets.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // The header must be added before sendResponseHeaders, which sends the headers.
            exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            // For HttpServer a length of -1 means no body while 0 means a chunked body of unknown
            // length, so an empty file is sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A Console inventory that lists these versions of the component (nothing when offline) and
     * downloads "/&lt;id&gt;-&lt;version&gt;" from here.
     */
    public RemoteInventory inventory(boolean online, ComponentId id, String... versions) {
        // One entry for the id, its versions kept sorted by Version's ordering in the TreeSet.
        Map<ComponentId, SortedSet<Version>> components = new TreeMap<>();
        components.put(id, new TreeSet<Version>());
        for (String version : versions) {
            components.get(id).add(new Version(version));
        }
        return new RemoteInventory() {
            @Override
            public boolean isOnline() {
                return online;
            }

            @Override
            public Map<ComponentId, SortedSet<Version>> listAllComponents() {
                // Offline the inventory lists no components at all.
                return online ? components : new TreeMap<ComponentId, SortedSet<Version>>();
            }

            @Override
            public String generateDownloadUrl(ComponentId component, Version version) {
                // The path joins the component id and the version's string form with a dash, the
                // same key a test must use in files.
                return url("/" + component.getId() + "-" + version);
            }
        };
    }

    private static String md5(byte[] bytes) {
        try {
            return ByteArrayUtils.toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
