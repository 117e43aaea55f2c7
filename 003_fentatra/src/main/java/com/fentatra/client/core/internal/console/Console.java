/*
 * Acts as the client for a remote console service, exchanging JSON bodies over HTTP, and
 * implements the remote inventory, image vault and certificate manager interfaces. The constructor
 * checks the credentials, picks the base URL, then tries to open a session. On success it fills
 * the account, component, app and update fields from the reply and writes the account data to the
 * activation cache. When no reply arrives it reloads that cache and runs offline. Every later
 * command builds a parameter map and sends it through post(), which adds the session headers,
 * retries transport failures and turns a reply without success into an exception.
 */
package com.fentatra.client.core.internal.console;

import com.fentatra.base.aws.AwsELBName;
import com.fentatra.base.aws.AwsInstanceProfileArn;
import com.fentatra.base.aws.AwsSecurityGroupId;
import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.aws.AwsTagKey;
import com.fentatra.base.aws.AwsTagValue;
import com.fentatra.base.aws.AwsTargetGroupName;
import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Domain;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.internal.cache.ActivationCache;
import com.fentatra.client.core.internal.platform.LaunchSettings;
import com.fentatra.generator.app.App;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.inventory.RemoteInventory;
import com.fentatra.generator.repository.Vault;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console implements RemoteInventory, Vault, CertificateManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(Console.class);

	/**
	 * Placed in the base URL as the "/client/v1/" segment, so changing it moves every request path
	 * at once.
	 */
	private static final String CLIENT_API_VERSION = "v1";
	/**
	 * Key of the boolean flag that post() reads from each reply before returning it.
	 */
	private static final String SUCCESS = "success";
	private static final String ERROR = "error";

	private final ActivationCache cache;

	/**
	 * Becomes true only when the constructor creates a session, and never changes afterwards;
	 * error() checks it so that nothing is reported while offline.
	 */
	private boolean online;

	// Parameters
	private final Proxy proxy;
	/**
	 * Passed to HttpUtils.createHttpClient on every request; the "mocks" and "dev" settings force
	 * it to true, and any other setting keeps the constructor argument.
	 */
	private final boolean insecure;
	private final String url;
	private final String userAgent;
	/**
	 * Hex form of the SHA-256 digest of the MAC address string, so always 64 hex characters; it
	 * goes in the session request body and in the MacHash header of every later request.
	 */
	private final String macHash;
	/**
	 * Stays null in offline mode, and createSessionIdHeader() still sends it as is.
	 */
	private String sessionId;

	// Account information
	private Owner owner;
	private String name;
	private String privateKey;
	/**
	 * Filled only from the activation cache or by markVirtualBoxOK(); session replies never carry
	 * it.
	 */
	private boolean virtualBoxOK;

	/**
	 * Final and refilled in place by setComponents(), so the map returned by listAllComponents()
	 * is always this same object.
	 */
	private final Map<ComponentId, SortedSet<Version>> components = new TreeMap<ComponentId, SortedSet<Version>>();
	private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private String updateVersion;
	private String updateUrlCommandLine;

	/**
	 * Replaced with a new map by each setApps() call, so a map obtained earlier from getApps()
	 * keeps the old contents.
	 */
	private Map<AppCoordinates, App> apps;

	public Owner getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}

	public List<Map<String, String>> getMessages() {
		return messages;
	}

	public String getUpdateUrlCommandLine() {
		return updateUrlCommandLine;
	}

	@Override
	public boolean isOnline() {
		return online;
	}

	@Override
	public Map<ComponentId, SortedSet<Version>> listAllComponents() {
		return components;
	}

	@Override
	public Map<AppCoordinates, App> getApps() {
		return apps;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	/**
	 * Runs the whole session setup. The order is: check credentials, resolve the URL and hash,
	 * then up to six session attempts unless offline is set, then the cache fallback. Without an
	 * earlier cached activation, an offline start or one with no reply throws an exception. A
	 * reply with success false and a later reply also end in an exception.
	 */
	public Console(ActivationCache cache, final String user, final String secret, final String userAgent, boolean offline, final Proxy proxy, boolean insecure) {
		// Runs before any network or cache work, so malformed credentials fail at once with a
		// message about configuration.
		validateUserAndSecret(user, secret);

		// This system property takes one of three keywords, or a full http(s) URL that the
		// existing URL line uses as the base address; any other value, or no value, falls to the
		// last branch.
		String console = System.getProperty("fentatra.console");

		final String urlHex;
		if ("mocks".equals(console)) {
			urlHex = "68747470733a2f2f636f6e736f6c652d6465762e626f78667573652e636f6d3a3138333333";
			this.insecure = true;
		} else if ("dev".equals(console)) {
			urlHex = "68747470733a2f2f636f6e736f6c652d6465762e626f78667573652e636f6d3a3138343433";
			this.insecure = true;
		} else if ("test".equals(console)) {
			urlHex = "68747470733a2f2f636f6e736f6c652d746573742e626f78667573652e636f6d";
			this.insecure = insecure;
		} else {
			urlHex = "68747470733a2f2f636f6e736f6c652e626f78667573652e636f6d";
			this.insecure = insecure;
		}

		// An http(s) URL setting is the base address; otherwise the hex string is turned into it.
		// The API prefix is added after it. Request paths are then appended directly, e.g. url + "session".
		this.url = (console != null && console.matches("https?://.*") ? console : new String(ByteArrayUtils.fromHex(urlHex), StandardCharsets.UTF_8)) + "/client/" + CLIENT_API_VERSION + "/";

		this.cache = cache;
		this.proxy = proxy;
		this.userAgent = userAgent;
		macHash = ByteArrayUtils.toHex(CryptoUtils.sha256Digest(ServerUtils.getMacAddress().getBytes()));

		// Create Session
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("user", user);
		request.put("secret", secret);
		request.put("macHash", macHash);

		// Holds the last reply; after the loop it tells an attempt with no reply (null) apart from
		// a reply that reported failure.
		Map<String, Object> result = null;
		// We retry if connection is not established
		if (!offline) {
			// The post-increment test compares 0 through 5, so the body runs at most six times;
			// retries is not read anywhere else.
			for (int retries = 0; retries++ <= 5; ) {
				// Reset on each pass, so a reply with success false is forgotten if a later
				// attempt throws IOException, and that case then takes the offline path below.
				result = null;
				try {
					result = executePost("session", request, createUserAgentHeader());
					// A reply with success false is retried at once, with no pause; only an
					// IOException waits the one second below.
					if (!(Boolean) result.get("success")) {
						continue;
					}
				} catch (IOException e) {
					LOGGER.debug("Session creation failed. Retrying...", e);
					ThreadUtils.sleep(1000);
					continue;
				}

				// Loaded before the reply fields are set, so the reply's values overwrite the
				// cached ones while virtualBoxOK, which the reply does not carry, keeps its cached
				// value.
				if (cache.hasActivation()) {
					loadCache();
				}
				online = true;
				sessionId = (String) result.get("sessionId");
				owner = new Owner((String) result.get("owner"));
				name = (String) result.get("name");
				privateKey = (String) result.get("privateKey");
				// Runs after owner is set, as setApps() builds every AppCoordinates from the owner
				// field.
				setComponents((Map<String, Object>) result.get("components"));
				setApps((Map<String, Object>) result.get("apps"));
				// A reply without an update entry clears both update fields, so the getters return
				// null.
				Map<String, Object> update = (Map<String, Object>) result.get("update");
				if (update == null) {
					updateVersion = null;
					updateUrlCommandLine = null;
				} else {
					updateVersion = (String) update.get("version");
					updateUrlCommandLine = (String) update.get("urlCommandLine");
				}

				List<Map<String, Object>> messages = (List<Map<String, Object>>) result.get("messages");
				if (messages != null) {
					for (Map<String, Object> message : messages) {
						String severity = (String) message.get("severity");
						String text = (String) message.get("message");
						// Maps each server message to a log level; "INFO" and any other severity
						// text are logged at info.
						switch (severity) {
							case "ERROR":
								LOGGER.error(text);
								break;
							case "WARNING":
								LOGGER.warn(text);
								break;
							case "DEBUG":
								LOGGER.debug(text);
								break;
							case "INFO":
							default:
								LOGGER.info(text);
								break;
						}
					}
				}

				// Writes the fresh account data back so that a later offline start can use it; a
				// failure here is only logged at debug.
				saveCache();
				return;
			}
		}

		// Reached in offline mode, or when the last attempt threw IOException; in both cases
		// offline use needs an earlier cached activation.
		if (result == null) {
			if (cache.hasActivation()) {
				try {
					online = false;
					sessionId = null;
					updateVersion = null;
					updateUrlCommandLine = null;
					// Restores owner, name, key, virtualBoxOK and apps; components stay empty
					// because they are never cached.
					loadCache();

					// The message is shown only when a connection was tried, not when offline mode
					// was asked for.
					if (!offline) {
						LOGGER.info("Unable to connect to your Fentatra account. Enabling offline mode.");
					}

					return;
				} catch (Exception e) {
					// falls through to the exception below
				}
			}

			throw new FentatraException("You must be online once before you can use Fentatra offline. Go online and try again");
		}

		// Reached when the server answered but never reported success; its error text becomes the
		// exception message.
		throw new FentatraException((String) result.get("error"));
	}

	/**
	 * Copies the cached activation map into the account fields and rebuilds apps from it. owner is
	 * set before setApps() for the same reason as in the constructor. A missing or non-boolean
	 * virtualBoxOK counts as false through Boolean.TRUE.equals. Any failure is logged at debug and
	 * not thrown, so fields read before the failure stay set.
	 */
	private void loadCache() {
		try {
			Map<String, Object> activation = cache.loadActivation();
			owner = new Owner((String) activation.get("owner"));
			name = (String) activation.get("name");
			privateKey = (String) activation.get("privateKey");
			virtualBoxOK = Boolean.TRUE.equals(activation.get("virtualBoxOK"));
			setApps((Map<String, Object>) activation.get("apps"));
		} catch (Exception e) {
			LOGGER.debug("Unable to read cached account data for offline use: " + e.getClass().getName() + " -> " + e.getMessage());
		}
	}

	/**
	 * Stores owner as its plain string, together with name, privateKey, virtualBoxOK and the
	 * current apps map. An exception at any step, such as a null owner, is logged at debug and the
	 * cache is left as saveActivation last left it.
	 */
	private void saveCache() {
		try {
			Map<String, Object> activation = new HashMap<String, Object>();
			activation.put("owner", owner.getOwner());
			activation.put("name", name);
			activation.put("privateKey", privateKey);
			activation.put("virtualBoxOK", virtualBoxOK);
			activation.put("apps", apps);
			cache.saveActivation(activation);
		} catch (Exception e) {
			LOGGER.debug("Unable to cache account data for offline use: " + e.getMessage());
		}
	}

	/**
	 * Saves only on the first change from false to true, so repeated calls cost no cache writes.
	 */
	public void markVirtualBoxOK() {
		if (!virtualBoxOK) {
			virtualBoxOK = true;
			saveCache();
		}
	}

	public boolean isVirtualBoxOK() {
		return virtualBoxOK;
	}

	/**
	 * Sends one command with the session, MacHash and User-Agent headers and returns the whole
	 * reply map. Transport failures are retried up to five times. After the last failure, or when
	 * the reply's success flag is false, it throws an exception carrying the last error text or
	 * the server's error.
	 */
	private Map<String, Object> post(String path, Map<String, Object> data) {
		Map<String, Object> result = null;
		String error = null;
		int retries = 0;
		// retries is incremented before the body runs, so inside the loop it goes 1 to 5, and a
		// reply with content ends the loop at once.
		while (retries++ < 5 && result == null) {
			try {
				result = executePost(path, data, createSessionIdHeader(), createMacHashHeader(), createUserAgentHeader());
			} catch (HttpResponseException e) {
				error = "Console communication error: " + e.getStatusCode() + " (" + e.getMessage() + ")";
				if (retries != 5) {
					LOGGER.debug(error + " => retrying in " + retries + "s ...");
					// The pause grows with each attempt, 1 s, 2 s, 3 s, then 4 s, so five failed
					// attempts wait 10 s in total; the fifth failure breaks out without sleeping.
					ThreadUtils.sleep(1000 * retries);
					continue;
				}
				break;
			} catch (IOException e) {
				error = "Console communication error: " + e.getMessage();
				if (retries != 5) {
					LOGGER.debug(error + " => retrying in " + retries + "s ...");
					ThreadUtils.sleep(1000 * retries);
					continue;
				}
				break;
			}
		}

		if (result == null) {
			throw new FentatraException(error);
		}

		if (!(Boolean) result.get(SUCCESS)) {
			throw new FentatraException((String) result.get(ERROR));
		}

		return result;
	}

	/**
	 * Builds a fresh HTTP client for each call, posts the JSON form of data to url plus path with
	 * the given headers, and parses the response body into a map. The client and the response are
	 * closed by try-with-resources. IOException is passed to the caller for retry; an empty or
	 * unparsable body becomes an exception instead.
	 */
	private Map<String, Object> executePost(String path, Map<String, Object> data, Header... headers) throws IOException {
		RequestConfig.Builder requestConfig = HttpUtils.createRequestConfigBuilder(proxy);
		// The connection must open within 2 s and the socket may wait up to 30 s between data, on
		// top of the proxy settings from HttpUtils.
		requestConfig.setConnectTimeout(2000).setSocketTimeout(30000);
		try (CloseableHttpClient httpclient = HttpUtils.createHttpClient(proxy, insecure, true)) {
			HttpPost post = new HttpPost(url + path);
			post.setConfig(requestConfig.build());
			for (Header header : headers) {
				post.addHeader(header);
			}

			// The map is turned into JSON text and sent as UTF-8 bytes with the application/json
			// content type.
			post.setEntity(new ByteArrayEntity(JsonUtils.mapToJson(data).getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON));

			try (CloseableHttpResponse response = httpclient.execute(post)) {
				String json = EntityUtils.toString(response.getEntity());
				if (!StringUtils.hasLength(json)) {
					// FentatraException is unchecked and not an IOException, so empty or unparsable
					// responses escape the retry loops in post() and in the constructor.
					throw new FentatraException("Empty response received from Console => try again");
				}
				try {
					return JsonUtils.jsonToMap(json);
				} catch (Exception e) {
					LOGGER.debug("Invalid response: " + json);
					throw new FentatraException("Invalid response received from Console => try again");
				}
			}
		}
	}

	/**
	 * Package-private and static, so the checks can run without building a session. The empty
	 * checks come first so that a missing value gets its own message instead of the format
	 * message.
	 */
	static void validateUserAndSecret(String user, String secret) {
		if (!StringUtils.hasLength(user)) {
			throw new FentatraException("Missing Fentatra user. Check your configuration.\n" +
					"=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
		}

		if (!StringUtils.hasLength(secret)) {
			throw new FentatraException("Missing Fentatra secret. Check your configuration.\n" +
					"=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
		}

		// The user must be exactly 32 lowercase hex characters; one uppercase letter or a
		// 31-character value fails.
		if (!user.matches("[a-f0-9]{32}")) {
			throw new FentatraException("Invalid Fentatra user. Check your configuration\n" +
					"=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
		}

		// The secret must be exactly 64 ASCII letters or digits, with no other symbols.
		if (!secret.matches("[0-9A-Za-z]{64}")) {
			throw new FentatraException("Invalid Fentatra secret. Check your configuration.\n" +
					"=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
		}
	}

	/**
	 * Rebuilds the component map from the reply, where each key is a component id and each value
	 * is a list of version strings. The map is cleared first, so components missing from the reply
	 * disappear.
	 */
	private void setComponents(Map<String, Object> inventoryComponents) {
		components.clear();
		for (Map.Entry<String, Object> entry : inventoryComponents.entrySet()) {
			// A TreeSet keeps the versions sorted and merges duplicates, including a default
			// version that also comes from the server.
			SortedSet<Version> versions = new TreeSet<Version>();

			List<String> versionStrs = (List<String>) entry.getValue();
			for (String str : versionStrs) {
				versions.add(new Version(str, true));
			}

			// Ids that ComponentId.of returns null for are skipped entirely, with their versions.
			ComponentId componentId = ComponentId.of(entry.getKey(), false);
			if (componentId != null) {
				if (componentId.getDefaultVersion() != null) {
					versions.add(componentId.getDefaultVersion());
				}
				components.put(componentId, versions);
			}
		}
	}

	/**
	 * Replaces apps with a map built from the reply, keyed by app name under the current owner. A
	 * null input leaves an empty map. An entry whose app, DB, logs or TLS type does not parse is
	 * skipped with a warning, so the other apps still load.
	 */
	private void setApps(Map<String, Object> remoteApps) {
		apps = new TreeMap<AppCoordinates, App>();
		if (remoteApps == null) {
			return;
		}

		for (Map.Entry<String, Object> entry : remoteApps.entrySet()) {
			AppCoordinates appCoordinates = new AppCoordinates(entry.getKey(), owner);
			Map<String, Object> details = (Map<String, Object>) entry.getValue();
			String apptype = (String) details.get("apptype");
			final AppType appType;
			try {
				appType = AppType.of(apptype);
			} catch (Exception e) {
				LOGGER.warn("Unknown app type for " + appCoordinates + " (" + apptype + ") => upgrade your client to be able to work with this app");
				continue;
			}

			String dbtype = (String) details.get("dbtype");
			final DbType dbType;
			try {
				dbType = DbType.fromName(dbtype);
			} catch (Exception e) {
				LOGGER.warn("Unknown DB type for " + appCoordinates + " (" + dbtype + ") => upgrade your client to be able to work with this app");
				continue;
			}

			String logstype = (String) details.get("logstype");
			final LogsType logsType;
			try {
				logsType = LogsType.fromName(logstype);
			} catch (Exception e) {
				LOGGER.warn("Unknown Logs type for " + appCoordinates + " (" + logstype + ") => upgrade your client to be able to work with this app");
				continue;
			}

			String tlstype = (String) details.get("tlstype");
			final TlsType tlsType;
			try {
				tlsType = TlsType.fromName(tlstype);
			} catch (Exception e) {
				LOGGER.warn("Unknown Tls type for " + appCoordinates + " (" + tlstype + ") => upgrade your client to be able to work with this app");
				continue;
			}

			// A missing images list gives an app with an empty image map; otherwise each entry
			// maps its parsed version to its integer fingerprint, and a repeated version keeps the
			// last fingerprint.
			List<Map<String, Object>> imageDetails = (List<Map<String, Object>>) details.get("images");
			SortedMap<Version, Integer> images = new TreeMap<Version, Integer>();
			if (imageDetails != null) {
				for (Map<String, Object> imageDetail : imageDetails) {
					images.put(new Version((String) imageDetail.get("version")), (Integer) imageDetail.get("fingerprint"));
				}
			}

			apps.put(appCoordinates, new App(appCoordinates, appType, dbType, logsType, tlsType, images));
		}
	}

	/**
	 * Reads sessionId at call time, so each request carries the current value.
	 */
	private Header createSessionIdHeader() {
		return new BasicHeader("SessionId", sessionId);
	}

	private Header createMacHashHeader() {
		return new BasicHeader("MacHash", macHash);
	}

	private Header createUserAgentHeader() {
		return new BasicHeader("User-Agent", userAgent);
	}

	/**
	 * A component with a direct fetch URL needs no request; otherwise the console is asked to sign
	 * a download for the id, version and format and its url field is returned.
	 */
	@Override
	public String generateDownloadUrl(ComponentId id, Version version) {
		String directFetchUrl = id.getDirectFetchUrl(version);
		if (directFetchUrl != null) {
			return directFetchUrl;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id.getId());
		params.put("version", version.getVersion());
		params.put("extension", id.getFormat());
		return (String) post("inventory/download", params).get("url");
	}

	/**
	 * Sends an error report only while online; offline calls return without effect, and a failed
	 * post still throws from post().
	 */
	public void error(boolean bug, String[] args, Map<String, String> config, String stackTrace) {
		if (online) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("bug", bug);
			params.put("args", args);
			params.put("config", config);
			params.put("stacktrace", stackTrace);
			post("error", params);
		}
	}

	/**
	 * Every type is sent by its getName() value, the same form setApps() parses back.
	 */
	public Map<String, Object> create(AppCoordinates appCoordinates, AppType appType, TlsType tlsType, DbType dbType, LogsType logsType) {
		Map<String, Object> params = new HashMap<String, Object>();
		setAppCoordinates(params, appCoordinates);
		params.put("type", appType.getName());
		params.put("tlstype", tlsType.getName());
		params.put("dbtype", dbType.getName());
		params.put("logstype", logsType.getName());
		return post("create", params);
	}

	public Map<String, Object> destroy(AppCoordinates appCoordinates) {
		Map<String, Object> params = new HashMap<String, Object>();
		setAppCoordinates(params, appCoordinates);
		return post("destroy", params);
	}

	@Override
	public Map<String, Object> push(String id, ImageCoordinates imageCoordinates, String signature, long size, String fusedUtc, Map<String, Object> manifest) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		setImageCoordinates(params, imageCoordinates);
		params.put("signature", signature);
		params.put("size", size);
		params.put("fusedUtc", fusedUtc);
		params.put("manifest", manifest);
		params.put("parts", true);
		return post("vault/push", params);
	}

	/**
	 * Adds owner and name, then the version string, so the app coordinates must not be null here.
	 */
	private void setImageCoordinates(Map<String, Object> params, ImageCoordinates imageCoordinates) {
		setAppCoordinates(params, imageCoordinates.getAppCoordinates());
		params.put("version", imageCoordinates.getVersion().getVersion());
	}

	@Override
	public Map<String, Object> pushParts(String id, ImageCoordinates imageCoordinates, long size, List<Map<String, Object>> partsInfo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		setImageCoordinates(params, imageCoordinates);
		params.put("size", size);
		params.put("parts", partsInfo);
		return post("vault/pushParts", params);
	}

	/**
	 * partETags is sent only when given. The reply's apps replace the local app map, so getApps()
	 * shows the result of the push afterwards.
	 */
	@Override
	public void verify(String id, List<String> partETags) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		if (partETags != null) {
			params.put("partETags", partETags);
		}

		Map<String, Object> result = post("vault/verify", params);
		setApps((Map<String, Object>) result.get("apps"));
	}

	/**
	 * Sends the image, its launch settings and its infrastructure settings in one run request. The
	 * healthcheck port and capacity are optional. setCfg() adds all eight infrastructure keys even
	 * when their values are null.
	 */
	public Map<String, Object> run(ImageCoordinates imageCoordinates, LaunchSettings launchSettings, Capacity capacity, AwsSecurityGroupId securitygroup, AwsInstanceProfileArn instanceprofile, Collection<AwsSubnetId> subnets, IpAddress elasticIp, AwsELBName elb, AwsTargetGroupName targetGroup, Domain domain, Map<AwsTagKey, AwsTagValue> tags) {
		Map<String, Object> params = new HashMap<String, Object>();
		setImageCoordinates(params, imageCoordinates);
		params.put("env", launchSettings.getEnv());
		params.put("ports", convertPorts(launchSettings.getPorts()));
		params.put("envvars", convertEnvVars(launchSettings.getEnvVars()));
		params.put("logsAuto", launchSettings.isLogsAuto());
		params.put("logsBoot", launchSettings.isLogsBoot());
		params.put("debug", launchSettings.getDebug());
		params.put("debugWait", launchSettings.getDebugWait());
		params.put("healthcheck", launchSettings.getHealthcheck());
		params.put("healthcheckPath", launchSettings.getHealthcheckPath());
		// Only the port's name is sent, and the key is left out when no port is set.
		if (launchSettings.getHealthcheckPort() != null) {
			params.put("healthcheckPort", launchSettings.getHealthcheckPort().getName());
		}
		params.put("healthcheckTimeout", launchSettings.getHealthcheckTimeout());
		params.put("tmp", launchSettings.getTmp());
		params.put("jvmArgs", launchSettings.getJvmArgs());
		params.put("jvmMainClass", launchSettings.getJvmMainClass());
		params.put("jvmMainArgs", launchSettings.getJvmMainArgs());
		params.put("jvmJmx", launchSettings.getJvmJmx());
		if (capacity != null) {
			setCapacity(params, capacity);
		}
		setCfg(params, securitygroup, instanceprofile, subnets, elasticIp, elb, targetGroup, domain, tags);
		return post("run", params);
	}

	/**
	 * Returns a sorted map of plain name to value strings; an empty input gives an empty map
	 * rather than null.
	 */
	private Map<String, String> convertEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
		Map<String, String> result = new TreeMap<String, String>();
		for (Map.Entry<EnvVarName, EnvVarValue> entry : envVars.entrySet()) {
			result.put(entry.getKey().getName(), entry.getValue().getValue());
		}
		return result;
	}

	/**
	 * An empty port map becomes null, so the ports key is sent with no value; otherwise names map
	 * to each port's toString() text in sorted order.
	 */
	private Map<String, Object> convertPorts(Map<PortName, Port> ports) {
		if (ports.isEmpty()) {
			return null;
		}

		Map<String, Object> result = new TreeMap<String, Object>();
		for (Map.Entry<PortName, Port> port : ports.entrySet()) {
			result.put(port.getKey().getName(), port.getValue().toString());
		}
		return result;
	}

	/**
	 * Instance type is sent by getName() while scaling type uses the enum's name().
	 */
	private void setCapacity(Map<String, Object> params, Capacity capacity) {
		params.put("instanceMin", capacity.getInstanceMin());
		params.put("instanceMax", capacity.getInstanceMax());
		params.put("instanceType", capacity.getInstanceType().getName());
		params.put("scalingType", capacity.getScalingType().name());
		params.put("scalingAlarmDown", capacity.getScalingAlarmDown());
		params.put("scalingAlarmUp", capacity.getScalingAlarmUp());
		params.put("scalingAlarmDuration", capacity.getScalingAlarmDuration());
	}

	/**
	 * env goes in as the EnvName object itself, and setCapacity() needs a non-null capacity here,
	 * unlike run().
	 */
	public Map<String, Object> scale(EnvName env, AppCoordinates appCoordinates, Capacity capacity) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setAppCoordinates(params, appCoordinates);
		setCapacity(params, capacity);
		return post("scale", params);
	}

	public Map<String, Object> cfg(EnvName env, AppCoordinates appCoordinates, AwsSecurityGroupId securitygroup, AwsInstanceProfileArn instanceprofile, Collection<AwsSubnetId> subnets, IpAddress elasticIp, AwsELBName elb, AwsTargetGroupName targetGroup, Domain domain, Map<AwsTagKey, AwsTagValue> tags) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setAppCoordinates(params, appCoordinates);
		setCfg(params, securitygroup, instanceprofile, subnets, elasticIp, elb, targetGroup, domain, tags);
		return post("cfg", params);
	}

	/**
	 * Puts the objects themselves, not their strings, and puts nulls too, so the keys are always
	 * present.
	 */
	private void setCfg(Map<String, Object> params, AwsSecurityGroupId securitygroup, AwsInstanceProfileArn instanceprofile, Collection<AwsSubnetId> subnets, IpAddress elasticIp, AwsELBName elb, AwsTargetGroupName targetGroup, Domain domain, Map<AwsTagKey, AwsTagValue> tags) {
		params.put("securitygroup", securitygroup);
		params.put("instanceprofile", instanceprofile);
		params.put("subnets", subnets);
		params.put("elasticip", elasticIp);
		params.put("elb", elb);
		params.put("targetgroup", targetGroup);
		params.put("domain", domain);
		params.put("tags", tags);
	}

	/**
	 * A null coordinate adds nothing, so the request then has no owner or name key.
	 */
	private void setAppCoordinates(Map<String, Object> params, AppCoordinates appCoordinates) {
		if (appCoordinates == null) {
			return;
		}

		params.put("owner", appCoordinates.getOwner().getOwner());
		params.put("name", appCoordinates.getName().getName());
	}

	/**
	 * version is sent only along with app coordinates; with null coordinates only env is sent.
	 */
	public Map<String, Object> ps(EnvName env, AppCoordinates appCoordinates, Version version) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		if (appCoordinates != null) {
			setAppCoordinates(params, appCoordinates);
			if (version != null) {
				params.put("version", version.getVersion());
			}
		}
		return post("ps", params);
	}

	public Map<String, Object> ps(EnvName env, InstanceId instanceId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		params.put("instance", instanceId.getId());
		return post("ps", params);
	}

	/**
	 * Unlike ps, version is added even when appCoordinates is null.
	 */
	public Map<String, Object> kill(EnvName env, AppCoordinates appCoordinates, Version version) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setAppCoordinates(params, appCoordinates);
		if (version != null) {
			params.put("version", version.getVersion());
		}
		return post("kill", params);
	}

	public Map<String, Object> kill(EnvName env, InstanceId instanceId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		params.put("instance", instanceId.getId());
		return post("kill", params);
	}

	/**
	 * Uses the same "logs" path as logs(), but selects by task id and rank instead of env and app.
	 */
	public Map<String, Object> logsTask(String task, Long rank) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("task-id", task);
		params.put("rank", rank);
		return post("logs", params);
	}

	@Override
	public Map<String, Object> pull(ImageCoordinates imageCoordinates) {
		Map<String, Object> params = new HashMap<String, Object>();
		setImageCoordinates(params, imageCoordinates);
		return post("vault/pull", params);
	}

	public Map<String, Object> convert(EnvName env, ImageCoordinates imageCoordinates) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setImageCoordinates(params, imageCoordinates);
		return post("convert", params);
	}

	/**
	 * With a null version no version key is sent, so the request names only the app.
	 */
	@Override
	public Map<String, Object> rm(AppCoordinates appCoordinates, Version version) {
		Map<String, Object> params = new HashMap<String, Object>();
		setAppCoordinates(params, appCoordinates);
		if (version != null) {
			params.put("version", version.getVersion());
		}
		return post("vault/rm", params);
	}

	/**
	 * Sends an empty body; the reply's app list replaces the local app map.
	 */
	public void ls() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> result = post("vault/ls", params);
		setApps((Map<String, Object>) result.get("apps"));
	}

	public Map<String, Object> open(EnvName env, AppCoordinates appCoordinates) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setAppCoordinates(params, appCoordinates);
		return post("open", params);
	}

	public Map<String, Object> open(EnvName env, InstanceId instanceId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		params.put("instance", instanceId.getId());
		return post("open", params);
	}

	public Map<String, Object> logs(EnvName env, AppCoordinates appCoordinates) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setAppCoordinates(params, appCoordinates);
		return post("logs", params);
	}

	public Map<String, Object> logs(EnvName env, InstanceId instanceId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		params.put("instance", instanceId.getId());
		return post("logs", params);
	}

	/**
	 * data is merged last, so any key it shares, such as env, owner or name, overrides the value
	 * set above.
	 */
	public Map<String, Object> cloudwatchlogs(EnvName env, AppCoordinates appCoordinates, Map<String, Object> data) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("env", env);
		setAppCoordinates(params, appCoordinates);
		params.putAll(data);
		return post("logs/cloudwatchlogs", params);
	}

	/**
	 * Returns a new empty array for every app and makes no request.
	 */
	@Override
	public byte[] getPkcs12ForApp(AppCoordinates appCoordinates) {
		return new byte[0];
	}

}
