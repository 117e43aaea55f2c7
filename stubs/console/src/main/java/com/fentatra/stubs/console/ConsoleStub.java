/*
 * STAND-IN for the Fentatra Console, for builds and tests only. It is not the Console and holds
 * nothing of it: it was written from the client's calls (Console.java, Fentatra.java, HttpUtils and
 * the ramdisk builders), so that the client's own code can run against real answers here.
 *
 * One HTTP server on the JDK's com.sun.net.httpserver:
 * - POST /client/v1/<call> answers each Console call with JSON. A session is only opened for the
 *   user and secret given at start; apps, vault images, instances, tasks and log events live in
 *   memory, and every task finishes at once, its messages read back through "logs".
 * - GET /components/<id>/<version>/<file> builds the component archive on the fly in its format
 *   (tar.gz, zip, tar.xz, xz or the raw jar), holding placeholder files under the names the ramdisk
 *   and virtual disk builders read, with an MD5 ETag.
 * - PUT /vault/parts/<image id>/<n> and GET /vault/images/<image id> keep image parts and images in
 *   a temp folder (the part URLs are handed out by vault/pushParts, the image URL by vault/pull).
 * - POST /cloudwatchlogs answers FilterLogEvents from the events that runs and kills recorded.
 * - GET /apps/<env>/<owner>/<name>[/<instance>] answers for a running app or instance.
 *
 * Start: java -jar fentatra-console-stub.jar <port> <user> <secret> [<latest client version>]
 * With the last argument, a client with a lower version is offered that version as an update.
 */
package com.fentatra.stubs.console;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

public final class ConsoleStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String OWNER = "acme";
    private static final String REGION = "eu-central-1";

    private static final String[] TOMCAT_FILES = {"bin/bootstrap.jar", "bin/tomcat-juli.jar", "conf/catalina.policy", "conf/catalina.properties", "conf/logging.properties", "lib/catalina.jar", "LICENSE", "NOTICE"};
    private static final String[] TOMEE_FILES = {"conf/system.properties", "lib/openejb-javaagent.jar", "endorsed/annotation-api.jar"};

    /**
     * Component id, archive format, the versions on offer (comma-separated), then the files of its
     * archive. {v} is the version asked for; a trailing * marks an executable.
     */
    private static final String[][] COMPONENTS = {
            {"busybox", "tar.gz", "1.25.1,1.30.1", "busybox*"},
            {"cacerts", "tar.gz", "2017.01.18,2020.07.21", "ca-certificates.crt", "cacerts"},
            {"fentatra-dev-hdd", "xz", "2016.02.09", "disk.vmdk"},
            {"freetype", "tar.gz", "2.6.3,2.9.1", "usr/lib/x86_64-linux-gnu/libfreetype.so.6"},
            {"glibc", "tar.gz", "2.24,2.28", "lib/x86_64-linux-gnu/libc.so.6", "lib64/ld-linux-x86-64.so.2"},
            {"libgcc", "tar.gz", "6.3.0,8.3.0", "lib/x86_64-linux-gnu/libgcc_s.so.1"},
            {"libpng", "tar.gz", "1.6.28,1.6.36", "usr/lib/x86_64-linux-gnu/libpng16.so.16"},
            {"linux", "tar.gz", "3.16.0,4.9.0", "boot.bin", "vmlinuz"},
            {"newrelic-java", "zip", "3.40.0,4.12.0", "newrelic/newrelic.jar"},
            {"newrelic-sysmond", "tar.gz", "2.3.0.132", "newrelic-sysmond-{v}-linux/daemon/nrsysmond.x64*"},
            {"nodejs", "tar.xz", "6.11.0,8.9.4", "node-v{v}-linux-x64/bin/node*", "node-v{v}-linux-x64/LICENSE"},
            {"openjdk", "tar.gz", "8.131,8.151", "bin/java*", "lib/rt.jar", "lib/amd64/server/libjvm.so"},
            {"openjdk-compact3", "tar.gz", "8.131,8.151", "bin/java*", "lib/rt.jar", "lib/amd64/server/libjvm.so"},
            {"springloaded", "jar", "1.2.7,1.2.8", "springloaded.jar"},
            {"strace", "tar.gz", "4.15,4.26", "strace*"},
            {"tomcat", "zip", "7.0.82,8.5.24", "apache-tomcat-{v}/"},
            {"tomee-plus", "zip", "1.7.4,7.0.4", "apache-tomee-plus-{v}/", "+"},
            {"tomee-webprofile", "zip", "1.7.4,7.0.4", "apache-tomee-webprofile-{v}/", "+"},
            {"ttf-bitstream-vera", "tar.gz", "1.10", "Vera.ttf", "fontconfig.properties"},
            {"vboxsf", "tar.gz", "5.1.30,5.2.8", "mount.vboxsf*"},
            {"zlib", "tar.gz", "1.2.8,1.2.11", "lib/x86_64-linux-gnu/libz.so.1"},
    };

    private final String user;
    private final String secret;
    private final String latestVersion;
    private final String privateKeyHex;
    private final File vaultDir;

    private final Set<String> sessions = new HashSet<String>();
    /** "owner/name" -> the app as the client reads it: apptype, dbtype, logstype, tlstype, images. */
    private final Map<String, Map<String, Object>> apps = new TreeMap<String, Map<String, Object>>();
    /** image id -> app, version, size, md5, file. */
    private final Map<String, Map<String, Object>> images = new LinkedHashMap<String, Map<String, Object>>();
    /** image id -> the pending upload announced by vault/push, with its parts (number -> md5). */
    private final Map<String, Map<String, Object>> uploads = new HashMap<String, Map<String, Object>>();
    /** "env owner/name" -> the running app: version, url, type, db. */
    private final Map<String, Map<String, Object>> deployments = new TreeMap<String, Map<String, Object>>();
    /** "env owner/name" -> the AWS settings given by run and cfg. */
    private final Map<String, Map<String, Object>> cfgs = new HashMap<String, Map<String, Object>>();
    private final List<Map<String, Object>> instances = new ArrayList<Map<String, Object>>();
    private final Map<String, Map<String, Object>> tasks = new HashMap<String, Map<String, Object>>();
    private final Map<String, List<Map<String, Object>>> events = new HashMap<String, List<Map<String, Object>>>();
    private long counter;

    private ConsoleStub(String user, String secret, String latestVersion) throws IOException, NoSuchAlgorithmException {
        this.user = user;
        this.secret = secret;
        this.latestVersion = latestVersion;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // PKCS#8 DER, hex-encoded: the key the client signs its images with.
        this.privateKeyHex = hex(generator.generateKeyPair().getPrivate().getEncoded());
        this.vaultDir = Files.createTempDirectory("fentatra-console-stub").toFile();
        vaultDir.deleteOnExit();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: java -jar fentatra-console-stub.jar <port> <user> <secret> [<latest client version>]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("Fentatra Console stand-in on http://localhost:" + server.getAddress().getPort() + " (owner " + OWNER + ")");
    }

    /**
     * Starts the stand-in on the given port (0 picks a free one); stop it with server.stop(0).
     */
    public static HttpServer start(int port, String user, String secret, String latestVersion) throws Exception {
        final ConsoleStub stub = new ConsoleStub(user, secret, latestVersion);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String[] seg = path.substring(1).split("/");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && path.startsWith("/client/v1/")) {
                byte[] body = read(ex.getRequestBody());
                Map<String, Object> answer;
                try {
                    Map<String, Object> request = body.length == 0 ? new HashMap<String, Object>() : JSON.readValue(body, Map.class);
                    answer = call(path.substring("/client/v1/".length()), request, ex, base);
                    answer.put("success", true);
                } catch (RuntimeException e) {
                    answer = map("success", false, "error", e.getMessage() == null ? e.toString() : e.getMessage());
                }
                send(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(answer), null);
            } else if ("GET".equals(method) && seg.length == 4 && "components".equals(seg[0])) {
                byte[] archive = componentArchive(seg[1], seg[2], seg[3]);
                send(ex, archive == null ? 404 : 200, "application/octet-stream", archive, archive == null ? null : hex(md5(archive)));
            } else if ("PUT".equals(method) && seg.length == 4 && "vault".equals(seg[0]) && "parts".equals(seg[1])) {
                putPart(ex, seg[2], Integer.parseInt(seg[3]));
            } else if ("GET".equals(method) && seg.length == 3 && "vault".equals(seg[0]) && "images".equals(seg[1]) && images.containsKey(seg[2])) {
                Map<String, Object> image = images.get(seg[2]);
                File file = (File) image.get("file");
                ex.getResponseHeaders().add("ETag", "\"" + image.get("md5") + "\"");
                ex.sendResponseHeaders(200, file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                    copy(in, out);
                }
            } else if ("POST".equals(method) && "/cloudwatchlogs".equals(path)) {
                Map<String, Object> query = JSON.readValue(read(ex.getRequestBody()), Map.class);
                send(ex, 200, "application/x-amz-json-1.1", JSON.writeValueAsBytes(filterLogEvents(query)), null);
            } else if ("GET".equals(method) && seg.length >= 4 && "apps".equals(seg[0])) {
                String text = appPage(seg);
                send(ex, text == null ? 404 : 200, "text/plain; charset=UTF-8", text == null ? null : text.getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(ex, 404, "text/plain", null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String md5Hex) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        if (md5Hex != null) {
            ex.getResponseHeaders().add("ETag", "\"" + md5Hex + "\"");
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }

    // ---------------------------------------------------------------- Console calls

    private Map<String, Object> call(String path, Map<String, Object> req, HttpExchange ex, String base) throws IOException {
        if ("session".equals(path)) {
            return session(req, ex.getRequestHeaders().getFirst("User-Agent"), base);
        }
        if (!sessions.contains(ex.getRequestHeaders().getFirst("SessionId"))) {
            throw new IllegalArgumentException("No valid session => sign in again");
        }
        if ("logs".equals(path) && req.containsKey("task-id")) {
            return taskLogs(str(req.get("task-id")), num(req.get("rank")));
        }
        String env = str(req.get("env"));
        String instance = str(req.get("instance"));
        switch (path) {
            case "inventory/download":
                return download(req, base);
            case "error":
                System.err.println("Client error report (bug=" + req.get("bug") + "): " + firstLine(str(req.get("stacktrace"))));
                return map();
            case "create":
                return create(req);
            case "destroy":
                return destroy(app(req));
            case "vault/push":
                return push(req);
            case "vault/pushParts":
                return pushParts(req, base);
            case "vault/verify":
                return verify(str(req.get("id")), (List<Object>) req.get("partETags"));
            case "vault/pull":
                return pull(app(req), str(req.get("version")), base);
            case "vault/rm":
                return rm(app(req), str(req.get("version")));
            case "vault/ls":
                return map("apps", apps);
            case "run":
                return run(req, env, base);
            case "ps":
                return ps(env, instance, req);
            case "kill":
                return kill(env, instance, req);
            case "scale":
                return scale(env, app(req), req);
            case "cfg":
                return cfg(env, app(req), req);
            case "convert":
                return convert(env, app(req), str(req.get("version")));
            case "open":
                return open(env, instance, req);
            case "logs":
                return bootLogs(env, instance, req);
            case "logs/cloudwatchlogs":
                return cloudwatchlogs(req, base);
            default:
                throw new IllegalArgumentException("Unknown Console call: " + path);
        }
    }

    private Map<String, Object> session(Map<String, Object> req, String userAgent, String base) {
        if (!user.equals(req.get("user")) || !secret.equals(req.get("secret"))) {
            throw new IllegalArgumentException("Invalid Fentatra user or secret. Check your configuration.");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        Map<String, Object> components = new TreeMap<String, Object>();
        for (String[] component : COMPONENTS) {
            components.put(component[0], Arrays.asList(component[2].split(",")));
        }
        Map<String, Object> answer = map("sessionId", sessionId, "owner", OWNER, "name", "Console stand-in", "privateKey", privateKeyHex, "components", components, "apps", apps);
        Matcher client = Pattern.compile("Fentatra/(\\S+)").matcher(userAgent == null ? "" : userAgent);
        if (latestVersion != null && client.find() && compareVersions(latestVersion, client.group(1)) > 0) {
            answer.put("update", map("version", latestVersion, "urlCommandLine", base + "/downloads/fentatra-" + latestVersion + ".zip"));
        }
        return answer;
    }

    private Map<String, Object> download(Map<String, Object> req, String base) {
        String id = str(req.get("id"));
        String version = str(req.get("version"));
        String[] component = component(id);
        if (component == null) {
            throw new IllegalArgumentException("Unknown component: " + id);
        }
        if (version == null || version.isEmpty() || version.contains("/")) {
            throw new IllegalArgumentException("Invalid version of " + id + ": " + version);
        }
        return map("url", base + "/components/" + id + "/" + version + "/" + id + "-" + version + "." + component[1]);
    }

    private Map<String, Object> create(Map<String, Object> req) {
        String key = appKey(req);
        if (!key.startsWith(OWNER + "/")) {
            throw new IllegalArgumentException("Unable to create " + key + ": the account owner is " + OWNER);
        }
        if (apps.containsKey(key)) {
            return task(false, null, "ERROR " + key + " already exists");
        }
        apps.put(key, map("apptype", req.get("type"), "dbtype", req.get("dbtype"), "logstype", req.get("logstype"), "tlstype", req.get("tlstype"), "images", new ArrayList<Object>()));
        return task(true, null, "INFO Creating " + key + " ...", "INFO Created " + key + " (type " + req.get("type") + ", db " + req.get("dbtype") + ", logs " + req.get("logstype") + ", tls " + req.get("tlstype") + ")");
    }

    private Map<String, Object> destroy(String key) {
        List<String> lines = new ArrayList<String>();
        for (Iterator<Map<String, Object>> it = instances.iterator(); it.hasNext(); ) {
            Map<String, Object> instance = it.next();
            if (key.equals(instance.get("app"))) {
                it.remove();
                lines.add("INFO Terminated " + instance.get("id") + " in " + instance.get("env"));
            }
        }
        deployments.values().removeIf(d -> key.equals(d.get("app")));
        cfgs.keySet().removeIf(k -> k.endsWith(" " + key));
        for (Map<String, Object> image : new ArrayList<Map<String, Object>>(images.values())) {
            if (key.equals(image.get("app"))) {
                removeImage(image);
            }
        }
        apps.remove(key);
        lines.add("INFO Destroyed " + key);
        return task(true, null, lines.toArray(new String[0]));
    }

    // ---------------------------------------------------------------- Vault

    private Map<String, Object> push(Map<String, Object> req) {
        String key = app(req);
        String version = str(req.get("version"));
        String id = str(req.get("id"));
        if (id == null || !id.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid image id: " + id);
        }
        if (image(key, version) != null) {
            throw new IllegalArgumentException(key + ":" + version + " already exists in the Vault");
        }
        uploads.put(id, map("app", key, "version", version, "size", num(req.get("size")), "manifest", req.get("manifest"), "parts", new TreeMap<Integer, String>()));
        return map();
    }

    /**
     * The parts come as {part, size, md5}; the answer holds one upload URL per part, in the same
     * order: {"urls": [...]}.
     */
    private Map<String, Object> pushParts(Map<String, Object> req, String base) {
        String id = str(req.get("id"));
        upload(id);
        List<Object> urls = new ArrayList<Object>();
        for (Object part : (List<Object>) req.get("parts")) {
            urls.add(base + "/vault/parts/" + id + "/" + num(((Map<?, ?>) part).get("part")));
        }
        return map("urls", urls);
    }

    private void putPart(HttpExchange ex, String id, int partNumber) throws IOException {
        Map<String, Object> upload = uploads.get(id);
        byte[] bytes = read(ex.getRequestBody());
        String md5 = hex(md5(bytes));
        String contentMd5 = ex.getRequestHeaders().getFirst("Content-MD5");
        if (upload == null || contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5(bytes)))) {
            send(ex, 400, "text/plain", (upload == null ? "No upload for " + id : "Content-MD5 does not match the body").getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        File part = new File(vaultDir, id + ".part" + partNumber);
        part.deleteOnExit();
        Files.write(part.toPath(), bytes);
        ((Map<Integer, String>) upload.get("parts")).put(partNumber, md5);
        send(ex, 200, "text/plain", null, md5);
    }

    private Map<String, Object> verify(String id, List<Object> partETags) throws IOException {
        Map<String, Object> upload = upload(id);
        Map<Integer, String> parts = (Map<Integer, String>) upload.get("parts");
        if (partETags != null) {
            List<String> expected = new ArrayList<String>();
            for (Object eTag : partETags) {
                expected.add(String.valueOf(eTag).replace("\"", ""));
            }
            if (!expected.equals(new ArrayList<String>(parts.values()))) {
                throw new IllegalArgumentException("Part ETags " + expected + " do not match the uploaded parts " + parts.values());
            }
        }
        File file = new File(vaultDir, id + ".fentatra");
        file.deleteOnExit();
        MessageDigest md5 = md5();
        try (OutputStream out = new FileOutputStream(file)) {
            for (Integer partNumber : parts.keySet()) {
                File part = new File(vaultDir, id + ".part" + partNumber);
                byte[] bytes = Files.readAllBytes(part.toPath());
                md5.update(bytes);
                out.write(bytes);
                part.delete();
            }
        }
        if (file.length() != (Long) upload.get("size")) {
            file.delete();
            throw new IllegalArgumentException("Image " + id + " has " + file.length() + " bytes, " + upload.get("size") + " were announced");
        }
        uploads.remove(id);
        String key = (String) upload.get("app");
        images.put(id, map("id", id, "app", key, "version", upload.get("version"), "size", file.length(), "md5", hex(md5.digest()), "file", file));
        ((List<Object>) apps.get(key).get("images")).add(map("version", upload.get("version"), "fingerprint", fingerprint((Map<String, Object>) upload.get("manifest"))));
        return map("apps", apps);
    }

    private Map<String, Object> pull(String key, String version, String base) {
        Map<String, Object> image = image(key, version);
        if (image == null) {
            throw new IllegalArgumentException(key + ":" + version + " is not in the Vault");
        }
        return map("id", image.get("id"), "url", base + "/vault/images/" + image.get("id"), "size", image.get("size"));
    }

    private Map<String, Object> rm(String key, String version) {
        List<String> lines = new ArrayList<String>();
        for (Map<String, Object> image : new ArrayList<Map<String, Object>>(images.values())) {
            if (key.equals(image.get("app")) && (version == null || version.equals(image.get("version")))) {
                removeImage(image);
                lines.add("INFO Removed " + key + ":" + image.get("version") + " from the Vault");
            }
        }
        if (lines.isEmpty()) {
            return task(false, null, "ERROR No image of " + key + (version == null ? "" : ":" + version) + " in the Vault");
        }
        return task(true, null, lines.toArray(new String[0]));
    }

    private void removeImage(Map<String, Object> image) {
        images.remove(image.get("id"));
        ((File) image.get("file")).delete();
        Map<String, Object> app = apps.get(image.get("app"));
        ((List<Map<String, Object>>) app.get("images")).removeIf(i -> i.get("version").equals(image.get("version")));
    }

    // ---------------------------------------------------------------- Deployments

    private Map<String, Object> run(Map<String, Object> req, String env, String base) {
        String key = app(req);
        String version = str(req.get("version"));
        if (image(key, version) == null) {
            return task(false, null, "ERROR " + key + ":" + version + " is not in the Vault => push it first");
        }
        Map<String, Object> old = deployments.get(env + " " + key);
        Map<String, Object> app = apps.get(key);
        Map<String, Object> deployment = map("app", key, "env", env, "version", version, "url", base + "/apps/" + env + "/" + key,
                "type", req.get("instanceType") != null ? str(req.get("instanceType")) : old != null ? old.get("type") : "t2.micro");
        if (!"none".equalsIgnoreCase(str(app.get("dbtype"))) && app.get("dbtype") != null) {
            boolean mysql = str(app.get("dbtype")).contains("mysql");
            deployment.put("db", map("status", "available", "host", "localhost", "port", mysql ? 3306 : 5432, "database", req.get("name"), "user", OWNER, "password", UUID.randomUUID().toString().replace("-", "")));
        }
        configure(env, key, req);
        int count = req.get("instanceMin") != null ? (int) num(req.get("instanceMin")) : Math.max(1, countInstances(env, key));
        List<String> lines = new ArrayList<String>();
        lines.add("INFO Deploying " + key + ":" + version + " to " + env + " with " + count + " instance(s) ...");
        lines.addAll(stopInstances(env, key, null));
        deployments.put(env + " " + key, deployment);
        for (int i = 0; i < count; i++) {
            lines.add("INFO Started " + startInstance(deployment, i));
        }
        lines.add("INFO " + key + ":" + version + " is running at " + deployment.get("url"));
        return task(true, null, lines.toArray(new String[0]));
    }

    private String startInstance(Map<String, Object> deployment, int index) {
        String id = String.format("i-%017x", ++counter);
        String image = deployment.get("app") + ":" + deployment.get("version");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> boot = Arrays.asList("Booting " + image + " on " + id + " (" + deployment.get("type") + ") ...", "Fentatra image " + image + " started on " + id);
        Map<String, Object> instance = map("env", deployment.get("env"), "app", deployment.get("app"), "version", deployment.get("version"), "boot", boot,
                "id", id, "url", deployment.get("url") + "/" + id, "image", image, "type", deployment.get("type"),
                "availabilityZone", REGION + "abc".charAt(index % 3), "launchTime", utc.format(new Date()));
        instances.add(instance);
        for (String line : boot) {
            logEvent(instance, "[" + id + "] " + line);
        }
        return id;
    }

    private List<String> stopInstances(String env, String key, String versionOrInstance) {
        List<String> lines = new ArrayList<String>();
        for (Iterator<Map<String, Object>> it = instances.iterator(); it.hasNext(); ) {
            Map<String, Object> instance = it.next();
            if (env.equals(instance.get("env")) && (key == null || key.equals(instance.get("app")))
                    && (versionOrInstance == null || versionOrInstance.equals(instance.get(key == null ? "id" : "version")))) {
                it.remove();
                logEvent(instance, "[" + instance.get("id") + "] " + instance.get("image") + " stopped");
                lines.add("INFO Terminated " + instance.get("id") + " (" + instance.get("image") + ")");
            }
        }
        return lines;
    }

    private int countInstances(String env, String key) {
        int count = 0;
        for (Map<String, Object> instance : instances) {
            if (env.equals(instance.get("env")) && key.equals(instance.get("app"))) {
                count++;
            }
        }
        return count;
    }

    private List<Map<String, Object>> findInstances(String env, String instance, String key, String version) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> i : instances) {
            if (env.equals(i.get("env")) && (instance == null || instance.equals(i.get("id"))) && (key == null || key.equals(i.get("app"))) && (version == null || version.equals(i.get("version")))) {
                found.add(i);
            }
        }
        return found;
    }

    private Map<String, Object> ps(String env, String instance, Map<String, Object> req) {
        String key = instance == null && req.get("owner") != null ? appKey(req) : null;
        List<Map<String, Object>> found = findInstances(env, instance, key, instance == null ? str(req.get("version")) : null);
        List<Object> psInstances = new ArrayList<Object>();
        Set<String> appKeys = new HashSet<String>();
        for (Map<String, Object> i : found) {
            psInstances.add(map("id", i.get("id"), "url", i.get("url"), "image", i.get("image"), "type", i.get("type"), "availabilityZone", i.get("availabilityZone"), "launchTime", i.get("launchTime")));
            appKeys.add((String) i.get("app"));
        }
        List<Object> psApps = new ArrayList<Object>();
        for (Map<String, Object> d : deployments.values()) {
            if (env.equals(d.get("env")) && (instance == null ? key == null || key.equals(d.get("app")) : appKeys.contains(d.get("app")))) {
                Map<String, Object> app = map("coordinates", d.get("app"), "url", d.get("url"));
                if (d.get("db") != null) {
                    app.put("db", d.get("db"));
                }
                psApps.add(app);
            }
        }
        return map("apps", psApps, "instances", psInstances);
    }

    private Map<String, Object> kill(String env, String instance, Map<String, Object> req) {
        if (instance != null) {
            List<String> lines = stopInstances(env, null, instance);
            return lines.isEmpty() ? task(false, null, "ERROR Unknown instance " + instance + " in " + env) : task(true, null, lines.toArray(new String[0]));
        }
        String key = app(req);
        String version = str(req.get("version"));
        List<String> lines = stopInstances(env, key, version);
        if (countInstances(env, key) == 0) {
            deployments.remove(env + " " + key);
        }
        if (lines.isEmpty()) {
            lines.add("INFO No running instances of " + key + (version == null ? "" : ":" + version) + " in " + env);
        }
        return task(true, null, lines.toArray(new String[0]));
    }

    private Map<String, Object> scale(String env, String key, Map<String, Object> req) {
        Map<String, Object> deployment = deployments.get(env + " " + key);
        if (deployment == null) {
            return task(false, null, "ERROR " + key + " is not running in " + env + " => run it first");
        }
        if (req.get("instanceMin") == null) {
            throw new IllegalArgumentException("Missing capacity for " + key);
        }
        int wanted = (int) num(req.get("instanceMin"));
        deployment.put("type", str(req.get("instanceType")));
        List<String> lines = new ArrayList<String>();
        lines.add("INFO Scaling " + key + " in " + env + " to " + req.get("instanceMin") + "-" + req.get("instanceMax") + " x " + req.get("instanceType") + " (" + req.get("scalingType") + ")");
        List<Map<String, Object>> running = findInstances(env, null, key, null);
        for (int i = running.size(); i < wanted; i++) {
            lines.add("INFO Started " + startInstance(deployment, i));
        }
        for (int i = running.size() - 1; i >= wanted; i--) {
            lines.addAll(stopInstances(env, null, (String) running.get(i).get("id")));
        }
        return task(true, null, lines.toArray(new String[0]));
    }

    private Map<String, Object> cfg(String env, String key, Map<String, Object> req) {
        Map<String, Object> settings = configure(env, key, req);
        return task(true, null, "INFO Configured " + key + " in " + env + ": " + (settings.isEmpty() ? "nothing set" : settings));
    }

    /** Keeps the cfg keys that are set, per env and app; those of a later call replace earlier ones. */
    private Map<String, Object> configure(String env, String key, Map<String, Object> req) {
        Map<String, Object> cfg = cfgs.get(env + " " + key);
        if (cfg == null) {
            cfgs.put(env + " " + key, cfg = new TreeMap<String, Object>());
        }
        Map<String, Object> set = new TreeMap<String, Object>();
        for (String name : new String[]{"securitygroup", "instanceprofile", "subnets", "elasticip", "elb", "targetgroup", "domain", "tags"}) {
            Object value = req.get(name);
            if (value != null && !(value instanceof Map && ((Map<?, ?>) value).isEmpty()) && !(value instanceof List && ((List<?>) value).isEmpty())) {
                set.put(name, value);
            }
        }
        cfg.putAll(set);
        return set;
    }

    private Map<String, Object> convert(String env, String key, String version) {
        Map<String, Object> image = image(key, version);
        if (image == null) {
            return task(false, null, "ERROR " + key + ":" + version + " is not in the Vault");
        }
        String ami = "ami-" + hex(md5((image.get("id") + " " + env).getBytes(StandardCharsets.UTF_8))).substring(0, 17);
        return task(true, map("result", map("aws", map("ami", ami, "region", REGION))), "INFO Converting " + key + ":" + version + " for " + env + " ...", "INFO Created " + ami + " in " + REGION);
    }

    private Map<String, Object> open(String env, String instance, Map<String, Object> req) {
        if (instance != null) {
            List<Map<String, Object>> found = findInstances(env, instance, null, null);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("Unknown instance " + instance + " in " + env);
            }
            return map("url", found.get(0).get("url"));
        }
        Map<String, Object> deployment = deployments.get(env + " " + app(req));
        if (deployment == null) {
            throw new IllegalArgumentException(appKey(req) + " is not running in " + env);
        }
        return map("url", deployment.get("url"));
    }

    private String appPage(String[] seg) {
        Map<String, Object> deployment = deployments.get(seg[1] + " " + seg[2] + "/" + seg[3]);
        if (deployment == null || seg.length > 4 && findInstances(seg[1], seg[4], null, null).isEmpty()) {
            return null;
        }
        return seg[2] + "/" + seg[3] + ":" + deployment.get("version") + " in " + seg[1] + (seg.length > 4 ? " on " + seg[4] : "") + "\n";
    }

    // ---------------------------------------------------------------- Tasks and logs

    /** Each line is "<SEVERITY> <text>"; the task is complete when created. */
    private Map<String, Object> task(boolean success, Map<String, Object> result, String... lines) {
        String id = "task-" + (++counter);
        List<Object> messages = new ArrayList<Object>();
        for (String line : lines) {
            int space = line.indexOf(' ');
            messages.add(map("rank", messages.size() + 1, "severity", line.substring(0, space), "message", line.substring(space + 1)));
        }
        tasks.put(id, map("messages", messages, "completedSuccess", success, "result", result));
        return map("task-id", id);
    }

    private Map<String, Object> taskLogs(String id, long rank) {
        Map<String, Object> task = tasks.get(id);
        if (task == null) {
            throw new IllegalArgumentException("Unknown task: " + id);
        }
        List<Object> messages = new ArrayList<Object>();
        for (Object message : (List<Object>) task.get("messages")) {
            if ((Integer) ((Map<String, Object>) message).get("rank") > rank) {
                messages.add(message);
            }
        }
        return map("completedSuccess", task.get("completedSuccess"), "messages", messages, "result", task.get("result"));
    }

    private Map<String, Object> bootLogs(String env, String instance, Map<String, Object> req) {
        List<Map<String, Object>> found = findInstances(env, instance, instance == null ? app(req) : null, null);
        if (instance != null && found.isEmpty()) {
            throw new IllegalArgumentException("Unknown instance " + instance + " in " + env);
        }
        List<Object> messages = new ArrayList<Object>();
        for (Map<String, Object> i : found) {
            for (String line : (List<String>) i.get("boot")) {
                messages.add(map("rank", messages.size() + 1, "severity", "INFO", "message", "[" + i.get("id") + "] " + line));
            }
        }
        return map("messages", messages);
    }

    /** An event in the instance's env, in stream owner/name; its message is JSON with the fields the client filters on. */
    private void logEvent(Map<String, Object> instance, String message) {
        List<Map<String, Object>> list = events.get(instance.get("env"));
        if (list == null) {
            events.put((String) instance.get("env"), list = new ArrayList<Map<String, Object>>());
        }
        long now = System.currentTimeMillis();
        Map<String, Object> fields = map("level", "INFO", "app", instance.get("app"), "image", instance.get("image"), "instance", instance.get("id"), "message", message);
        try {
            list.add(map("logStreamName", instance.get("app"), "timestamp", now, "message", JSON.writeValueAsString(fields), "ingestionTime", now, "eventId", String.valueOf(++counter)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands out the FilterLogEvents request that the client then sends to this server's /cloudwatchlogs. */
    private Map<String, Object> cloudwatchlogs(Map<String, Object> req, String base) throws IOException {
        Map<String, Object> query = new TreeMap<String, Object>(req);
        query.remove("env");
        String owner = str(query.remove("owner"));
        String name = str(query.remove("name"));
        if (owner != null && name != null) {
            query.put("logStreamNames", Arrays.asList(owner + "/" + name));
        }
        return map("uri", base + "/cloudwatchlogs", "content", Base64.getEncoder().encodeToString(JSON.writeValueAsBytes(query)),
                "headers", map("X-Amz-Target", "Logs_20140328.FilterLogEvents"));
    }

    /**
     * The FilterLogEvents answer for log group fentatra/<env>: events in the given streams and time
     * range whose message holds every term of the filter pattern, or, for a JSON pattern
     * { ($.field = "value") && ... }, whose fields have those values; a page of "limit" at a time.
     */
    private Map<String, Object> filterLogEvents(Map<String, Object> query) throws IOException {
        String group = str(query.get("logGroupName"));
        if (group == null || !group.startsWith("fentatra/")) {
            // Only group names outside "fentatra/" count as missing here; any "fentatra/<env>"
            // group is treated as existing, with an empty event list if nothing was logged there.
            // This error also leaves handle with HTTP 200, whereas CloudWatch Logs answers
            // ResourceNotFoundException with HTTP 400.
            return map("__type", "ResourceNotFoundException", "Message", "The specified log group does not exist: " + group);
        }
        List<Map<String, Object>> all = events.containsKey(group.substring(9)) ? events.get(group.substring(9)) : new ArrayList<Map<String, Object>>();
        String pattern = query.get("filterPattern") == null ? "" : str(query.get("filterPattern")).trim();
        boolean json = pattern.startsWith("{");
        List<String[]> terms = new ArrayList<String[]>();
        // From a JSON pattern only the $.field = "value" clauses are picked up, and every one of
        // them must hold. As a result, ||, != and the other comparisons CloudWatch Logs supports
        // are not honoured. In a plain pattern, each quoted or space-separated term must appear in
        // the message, so CloudWatch Logs' ?term (any of) and -term (exclude) forms are matched
        // here as literal text.
        Matcher term = Pattern.compile(json ? "\\$\\.(\\w+)\\s*=\\s*\"([^\"]*)\"" : "\"([^\"]*)\"|(\\S+)").matcher(pattern);
        while (term.find()) {
            terms.add(json ? new String[]{term.group(1), term.group(2)} : new String[]{null, term.group(1) != null ? term.group(1) : term.group(2)});
        }
        List<Object> streams = (List<Object>) query.get("logStreamNames");
        List<Object> matching = new ArrayList<Object>();
        for (Map<String, Object> event : all) {
            long time = (Long) event.get("timestamp");
            boolean match = (streams == null || streams.contains(event.get("logStreamName")))
                    && (query.get("startTime") == null || time >= num(query.get("startTime")))
                    && (query.get("endTime") == null || time <= num(query.get("endTime")));
            Map<String, Object> fields = json ? JSON.readValue((String) event.get("message"), Map.class) : null;
            for (String[] t : terms) {
                match &= json ? t[1].equals(str(fields.get(t[0]))) : ((String) event.get("message")).contains(t[1]);
            }
            if (match) {
                matching.add(event);
            }
        }
        // Here nextToken is the decimal index of the next matching event in this stub's list,
        // where CloudWatch Logs hands out an opaque token. For example, 25 matches with limit 10
        // give events 0 to 9 and nextToken "10", then "20", then a last page of 5 with no token.
        int from = query.get("nextToken") == null ? 0 : Integer.parseInt(str(query.get("nextToken")));
        int to = (int) Math.min(matching.size(), from + (query.get("limit") == null ? 10000 : num(query.get("limit"))));
        Map<String, Object> answer = map("events", matching.subList(Math.min(from, to), to));
        if (to < matching.size()) {
            answer.put("nextToken", String.valueOf(to));
        }
        return answer;
    }

    // ---------------------------------------------------------------- Component archives

    private static String[] component(String id) {
        for (String[] component : COMPONENTS) {
            if (component[0].equals(id)) {
                return component;
            }
        }
        return null;
    }

    /**
     * The archive of a component in its format; null for an unknown component or a file name that
     * doesn't belong to it.
     */
    private static byte[] componentArchive(String id, String version, String fileName) throws IOException {
        String[] component = component(id);
        if (component == null || !fileName.equals(id + "-" + version + "." + component[1])) {
            return null;
        }
        String format = component[1];
        Map<String, Boolean> files = new LinkedHashMap<String, Boolean>();
        for (int i = 3; i < component.length; i++) {
            String file = component[i].replace("{v}", version);
            if (file.endsWith("/")) {
                for (String name : TOMCAT_FILES) {
                    files.put(file + name, false);
                }
            } else if ("+".equals(file)) {
                for (String name : TOMEE_FILES) {
                    files.put(component[3].replace("{v}", version) + name, false);
                }
            } else {
                files.put(file.replace("*", ""), file.endsWith("*"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (format.startsWith("tar.")) {
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(format.endsWith("xz") ? new XZCompressorOutputStream(bytes) : new GzipCompressorOutputStream(bytes))) {
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                for (Map.Entry<String, Boolean> file : files.entrySet()) {
                    byte[] content = placeholder(id, version, file.getKey());
                    TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
                    entry.setMode(file.getValue() ? 0100755 : 0100644);
                    entry.setSize(content.length);
                    tar.putArchiveEntry(entry);
                    tar.write(content);
                    tar.closeArchiveEntry();
                }
            }
        } else if ("zip".equals(format)) {
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String file : files.keySet()) {
                    zip.putNextEntry(new ZipEntry(file));
                    zip.write(placeholder(id, version, file));
                    zip.closeEntry();
                }
            }
        } else {
            // A single file: xz-compressed for "xz", else as it is (the jar).
            String file = files.keySet().iterator().next();
            try (OutputStream out = "xz".equals(format) ? new XZCompressorOutputStream(bytes) : bytes) {
                out.write(placeholder(id, version, file));
            }
        }
        return bytes.toByteArray();
    }

    /** Placeholder bytes; a .jar is a real, empty jar. */
    private static byte[] placeholder(String id, String version, String file) throws IOException {
        String text = "Placeholder " + file + " of " + id + " " + version + " (Fentatra Console stand-in)\n";
        if (!file.endsWith(".jar")) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            jar.write(("Manifest-Version: 1.0\nImplementation-Title: " + text).getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- Helpers

    private String appKey(Map<String, Object> req) {
        String owner = str(req.get("owner"));
        String name = str(req.get("name"));
        if (owner == null || name == null) {
            throw new IllegalArgumentException("Missing owner or name");
        }
        return owner + "/" + name;
    }

    /** The key of an existing app. */
    private String app(Map<String, Object> req) {
        String key = appKey(req);
        if (!apps.containsKey(key)) {
            throw new IllegalArgumentException("Unknown app: " + key);
        }
        return key;
    }

    private Map<String, Object> image(String key, String version) {
        for (Map<String, Object> image : images.values()) {
            if (image.get("app").equals(key) && image.get("version").equals(version)) {
                return image;
            }
        }
        return null;
    }

    private Map<String, Object> upload(String id) {
        Map<String, Object> upload = uploads.get(id);
        if (upload == null) {
            throw new IllegalArgumentException("No push started for image " + id);
        }
        return upload;
    }

    /**
     * The image's fingerprint as the client computes it from its metadata: the hash of the
     * manifest's JSON with keys sorted, leaving out id, size, version and generated.utc, and with
     * database.type "none" when unset.
     */
    private static int fingerprint(Map<String, Object> manifest) {
        Map<String, Object> fields = new TreeMap<String, Object>(manifest);
        fields.keySet().removeAll(Arrays.asList("id", "size", "version"));
        Map<String, Object> generated = new TreeMap<String, Object>((Map<String, Object>) fields.get("generated"));
        generated.remove("utc");
        Map<String, Object> database = new TreeMap<String, Object>((Map<String, Object>) fields.get("database"));
        database.putIfAbsent("type", "none");
        fields.put("generated", generated);
        fields.put("database", database);
        try {
            return JSON.writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).writeValueAsString(fields).hashCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a value: a string as it is, a value object by its "name" or its only field. */
    private static String str(Object value) {
        if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            Map<?, ?> map = (Map<?, ?>) value;
            return str(map.containsKey("name") ? map.get("name") : map.values().iterator().next());
        }
        return value == null ? null : value.toString();
    }

    private static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(str(value));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.].*", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.].*", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static String firstLine(String text) {
        return text == null ? null : text.split("\n", 2)[0];
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] bytes) {
        return md5().digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
