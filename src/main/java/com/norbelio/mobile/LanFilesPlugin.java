/*
 * Exposes a Capacitor plugin named LanFiles that lets the web layer reach a device on the local
 * network over HTTPS, trusting only a server that matches a 32-byte pin given as 64 hex digits.
 * The read and rpc calls check their arguments on the calling thread and queue a LanRequestTask on
 * a four-thread pool; sendReadRequest and sendRpcRequest perform the pinned, size-limited POST and
 * settle the call. socketOpen registers a session in the shared sockets map before a daemon thread
 * starts connecting, and socketSend and socketClose find that session by id. load records the
 * current network, and report emits a network event only when the network key changes.
 */
package com.norbelio.mobile;

import app.bridge.LanHostnameVerifier;
import app.bridge.LanNetworkCallback;
import app.bridge.LanRequestTask;
import bridge.LanSocketSession;
import app.bridge.PinningTrustManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import support.LanSocketEmitter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.core.SocketOpenTask;
import app.core.DispatchRunnable;
import app.core.ValueHolder;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "LanFiles")
public class LanFilesPlugin extends Plugin {
	/**
	 * Shared by read and rpc requests, so at most four run at once and any further tasks wait in
	 * the pool's queue.
	 */
	private final ExecutorService workers = Executors.newFixedThreadPool(4);
	/**
	 * Concurrent so that entries can be read and changed from more than one thread without extra
	 * locking.
	 */
	private final Map<String, LanSocketSession> sockets = new ConcurrentHashMap<>();
	private ConnectivityManager connectivity;
	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Volatile so a key written on one thread is seen by the next report on another. It starts as
	 * "none", the same key that keyOf gives when there is no network.
	 */
	private volatile String lastNetwork = "none";

	@Override
	public void load() {
		connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the service, no callback is registered and lastNetwork stays "none";
		// handleOnDestroy checks for null before using it.
		if (connectivity == null) return;
		// Seeding the key means a later callback for the same network and addresses matches it and
		// raises no event.
		lastNetwork = keyOf(connectivity.getActiveNetwork(), null);
		networkCallback = new LanNetworkCallback(this);
		try {
			connectivity.registerDefaultNetworkCallback(networkCallback);
		} catch (Exception error) {
			// Clearing the field keeps handleOnDestroy from unregistering a callback that was
			// never registered.
			networkCallback = null;
		}
	}

	// Accessors used by the helper classes outside this package.
	public static boolean verifyReadHost(String host, javax.net.ssl.SSLSession session) {
		return readHostAllowed(host, session);
	}

	public static void postRead(String pin, URL url, String token, JSObject body, PluginCall call) {
		sendReadRequest(pin, url, token, body, call);
	}

	@PluginMethod
	public void read(PluginCall call) {
		String address = call.getString("url");
		String pin = call.getString("pin");
		String token = call.getString("token");
		JSObject body = call.getObject("request");
		// The pin must be exactly 64 lowercase hex digits, which hex turns into 32 bytes without
		// checking again. The token must be 40 to 100 letters, digits, underscores or hyphens.
		if (address == null || pin == null || token == null || body == null ||
			!pin.matches("[a-f0-9]{64}") || !token.matches("[A-Za-z0-9_-]{40,100}")) {
			call.reject("Invalid LAN file request", "BAD_ARGS");
			return;
		}
		String method = body.optString("method", "");
		// Only these two method names pass here; every other request body has to go through rpc.
		if (!"fs.videoChunk".equals(method) && !"fs.videoInfo".equals(method)) {
			call.reject("Not a read-only file request", "BAD_ARGS");
			return;
		}
		URL url;
		try {
			url = new URL(address);
			if (!"https".equals(url.getProtocol()) || !privateIp(url.getHost()) || url.getPort() < 1 ||
				!url.getPath().isEmpty() || url.getQuery() != null || url.getRef() != null || url.getUserInfo() != null) {
				throw new IllegalArgumentException("Invalid LAN address");
			}
			url = new URL(address + "/file");
		} catch (Exception error) {
			call.reject("Invalid LAN address", "BAD_ARGS");
			return;
		}
		// read returns without settling the call, which is left to the queued task.
		workers.execute(new LanRequestTask(pin, url, token, body, call, 1));
	}

	public static boolean verifyRpcHost(String host, javax.net.ssl.SSLSession session) {
		return rpcHostAllowed(host, session);
	}

	public static void postRpc(String pin, URL url, String token, JSObject body, PluginCall call) {
		sendRpcRequest(pin, url, token, body, call);
	}

	@PluginMethod
	public void rpc(PluginCall call) {
		String address = call.getString("url");
		String pin = call.getString("pin");
		String token = call.getString("token");
		JSObject body = call.getObject("request");
		// Same argument and address checks as read, but with no filter on the method name, and the
		// request goes to the /rpc path.
		if (address == null || pin == null || token == null || body == null ||
			!pin.matches("[a-f0-9]{64}") || !token.matches("[A-Za-z0-9_-]{40,100}")) {
			call.reject("Invalid LAN RPC request", "BAD_ARGS");
			return;
		}
		URL url;
		try {
			url = new URL(address);
			if (!"https".equals(url.getProtocol()) || !privateIp(url.getHost()) || url.getPort() < 1 ||
				!url.getPath().isEmpty() || url.getQuery() != null || url.getRef() != null || url.getUserInfo() != null) {
				throw new IllegalArgumentException("Invalid LAN address");
			}
			url = new URL(address + "/rpc");
		} catch (Exception error) {
			call.reject("Invalid LAN address", "BAD_ARGS");
			return;
		}
		workers.execute(new LanRequestTask(pin, url, token, body, call, 0));
	}

	public static Map<String, LanSocketSession> getSockets(LanFilesPlugin plugin) {
		// Returns the live map, so any change made through it affects what socketSend and
		// socketClose find.
		return plugin.sockets;
	}

	private void emit(String id, String type, String key, String value) {
		JSObject event = new JSObject();
		event.put("id", id);
		event.put("type", type);
		// The extra key/value pair is left out when key is null; the "open" event uses it to carry
		// the connected url.
		if (key != null) event.put(key, value);
		notifyListeners("lanSocket", event);
	}

	public static void emitFrom(LanFilesPlugin plugin, String id, String type, String key, String value) {
		plugin.emit(id, type, key, value);
	}

	public static void runSocketOpen(LanSocketSession session, SSLContext tls, List<URL> urls, String token) {
		connectSocket(session, tls, urls, token);
	}

	@PluginMethod
	public void socketOpen(PluginCall call) {
		String id = call.getString("id");
		String pin = call.getString("pin");
		String token = call.getString("token");
		JSONArray addresses = call.getArray("urls");
		// Ids must be 1 to 40 letters, digits, underscores or hyphens, and an id already in
		// sockets is refused.
		if (id == null || !id.matches("[A-Za-z0-9_-]{1,40}") ||
			pin == null || token == null || addresses == null ||
			!pin.matches("[a-f0-9]{64}") || !token.matches("[A-Za-z0-9_-]{40,100}") ||
			sockets.containsKey(id)) {
			call.reject("Invalid LAN socket request", "BAD_ARGS");
			return;
		}
		List<URL> urls = new ArrayList<>();
		try {
			// Only the first four addresses are read. An invalid one among them rejects the whole
			// call, and entries after the fourth are never parsed.
			for (int i = 0; i < addresses.length() && i < 4; i += 1) {
				URL url = new URL(addresses.getString(i));
				if (!"https".equals(url.getProtocol()) || !privateIp(url.getHost()) || url.getPort() < 1 ||
					!url.getPath().isEmpty() || url.getQuery() != null || url.getRef() != null || url.getUserInfo() != null) {
					throw new IllegalArgumentException("Invalid LAN address");
				}
				urls.add(url);
			}
		} catch (Exception error) {
			call.reject("Invalid LAN address", "BAD_ARGS");
			return;
		}
		// An empty array gets through the loop without error, so it is rejected here.
		if (urls.isEmpty()) {
			call.reject("Invalid LAN address", "BAD_ARGS");
			return;
		}
		SSLContext tls;
		try {
			// A failure to build the pinned TLS context is reported as LAN_UNAVAILABLE rather than
			// BAD_ARGS.
			tls = pinnedTls(pin);
		} catch (Exception error) {
			call.reject("LAN unavailable", "LAN_UNAVAILABLE");
			return;
		}
		LanSocketSession session = new LanSocketSession(new LanSocketEmitter(this, 7, id));
		// The session is registered and the call resolved before any connection is attempted, so
		// the result of connecting is never reported through this call.
		sockets.put(id, session);
		call.resolve();
		Thread thread = new Thread(new SocketOpenTask(session, tls, urls, token, 8), "norbelio-lan-ws");
		// Daemon, so a thread blocked on the socket does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	@PluginMethod
	public void socketSend(PluginCall call) {
		// A missing id becomes "", which matches no session, so the call is rejected as CLOSED
		// just like an unknown id.
		LanSocketSession session = sockets.get(call.getString("id", ""));
		String data = call.getString("data");
		if (session == null || data == null) {
			call.reject("LAN socket closed", "CLOSED");
			return;
		}
		ValueHolder holder = new ValueHolder(22, call);
		try {
			session.executor.execute(new DispatchRunnable(session, data, holder, 10));
		} catch (Exception error) {
			// If the session's executor refuses the task, the send is rejected as CLOSED through
			// settleSend.
			settleSend((PluginCall) holder.value, false);
		}
	}

	public static void settleSend(PluginCall call, boolean sent) {
		resolveSend(call, sent);
	}

	@PluginMethod
	public void socketClose(PluginCall call) {
		LanSocketSession session = sockets.get(call.getString("id", ""));
		// An unknown id still resolves.
		if (session != null) session.close();
		call.resolve();
	}

	// Tries each address in turn until one connects, then reads until the socket ends.
	private static void connectSocket(LanSocketSession session, SSLContext tls, List<URL> urls, String token) {
		// Holds the first address that connected; each failed attempt closes any socket it left
		// open before the next address is tried.
		String connected = null;
		try {
			for (URL url : urls) {
				// Checked before each attempt, so a close during a slow connect stops the
				// remaining addresses from being tried.
				if (session.closed) break;
				try {
					session.connect(tls, url, token);
					connected = url.toString();
					break;
				} catch (Exception ignored) {
					if (session.socket != null) try { session.socket.close(); } catch (Exception ignored2) {}
				}
			}
			// closed is checked again because the session may have been closed while connect was
			// running; in that case no open event is sent.
			if (connected != null && !session.closed) {
				LanSocketEmitter emitter = session.emitter;
				emitter.plugin.emit(emitter.id, "open", "url", connected);
				// Blocks this thread until the stream ends or fails.
				session.readLoop(session.socket.getInputStream());
			}
		} catch (Exception ignored) {
		} finally {
			// Runs whether connecting succeeded, failed on every address or threw, so the session
			// is closed and its emitter finished however the attempt ends.
			session.close();
			session.emitter.finish();
		}
	}

	private static void resolveSend(PluginCall call, boolean sent) {
		if (sent) call.resolve();
		else call.reject("LAN socket closed", "CLOSED");
	}

	// TLS context whose only trust manager checks the server against the pinned value.
	private static SSLContext pinnedTls(String pin) throws KeyManagementException, NoSuchAlgorithmException {
		byte[] pinned = hex(pin);
		PinningTrustManager trust = new PinningTrustManager(pinned);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Uses no key managers and default randomness. The trust array holds only the pinning
		// manager, so the platform trust store plays no part.
		tls.init(null, new TrustManager[] { trust }, null);
		return tls;
	}

	private static boolean readHostAllowed(String host, javax.net.ssl.SSLSession session) {
		return privateIp(host);
	}

	private static boolean rpcHostAllowed(String host, javax.net.ssl.SSLSession session) {
		return privateIp(host);
	}

	private static byte[] hex(String value) {
		byte[] result = new byte[32];
		for (int i = 0; i < result.length; i += 1) {
			// Each pair of hex digits becomes one byte, and values above 127 wrap to negative, for
			// example "ff" gives -1. It needs at least 64 characters, which the callers' pattern
			// check guarantees.
			result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	// Accepts only dotted IPv4 literals in 10/8, 172.16/12 or 192.168/16.
	private static boolean privateIp(String host) {
		// The limit of -1 keeps empty trailing parts, so "10.0.0." splits into four parts whose
		// empty last one fails the digit check.
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4) return false;
		int[] octets = new int[4];
		for (int i = 0; i < 4; i += 1) {
			// Rejects leading zeros and anything longer than three digits, so "010" and "1000"
			// fail before parsing.
			if (!parts[i].matches("(?:0|[1-9][0-9]{0,2})")) return false;
			try { octets[i] = Integer.parseInt(parts[i]); } catch (NumberFormatException error) { return false; }
			// For example, 256 matches the digit pattern but is outside the octet range.
			if (octets[i] > 255) return false;
		}
		return octets[0] == 10 ||
			(octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
			(octets[0] == 192 && octets[1] == 168);
	}

	private void report(Network network, LinkProperties properties) {
		String key = keyOf(network, properties);
		// Repeated callbacks for an unchanged network and address set raise no event.
		if (key.equals(lastNetwork)) return;
		lastNetwork = key;
		// The event has no data; it only signals that a change happened.
		notifyListeners("network", new JSObject());
	}

	// Identifies a network by its handle and link addresses.
	private String keyOf(Network network, LinkProperties properties) {
		if (network == null) return "none";
		// Callbacks without properties fall back to a lookup, which may return null for a network
		// that has gone; the key then ends in an empty address part.
		if (properties == null) properties = connectivity.getLinkProperties(network);
		return network + "|" + (properties == null ? "" : String.valueOf(properties.getLinkAddresses()));
	}

	public static void reportNetwork(LanFilesPlugin plugin, Network network, LinkProperties properties) {
		plugin.report(network, properties);
	}

	@Override
	public void handleOnDestroy() {
		// Closes every open session before the network callback is released, then lets the
		// worker pool end once its queued requests are done.
		for (LanSocketSession session : sockets.values()) session.close();
		if (connectivity != null && networkCallback != null) {
			// networkCallback is null when registration failed in load, so nothing is unregistered
			// in that case.
			try { connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
		}
		workers.shutdown();
	}

	private static void sendReadRequest(final String pin, final URL url, final String token, final JSObject body, final PluginCall call) {
		HttpsURLConnection connection = null;
		try {
			SSLContext tls = pinnedTls(pin);
			// NO_PROXY keeps requests to the LAN address away from any configured proxy.
			connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			connection.setSSLSocketFactory(tls.getSocketFactory());
			connection.setHostnameVerifier(new LanHostnameVerifier(1));
			// Timeouts are in milliseconds: 1.2 s to connect and 4 s per read, longer than the rpc
			// path's 0.7 s and 2.5 s.
			connection.setConnectTimeout(1200);
			connection.setReadTimeout(4000);
			// Redirects are not followed, so any 3xx response counts as a failure at the status
			// check.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
			// Bodies over 4096 bytes of UTF-8 are rejected before anything is sent.
			if (payload.length > 4096) throw new IllegalArgumentException("Request too large");
			// Fixed-length streaming sends a Content-Length header and keeps the connection from
			// buffering the whole body.
			connection.setFixedLengthStreamingMode(payload.length);
			try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
			if (connection.getResponseCode() != 200) throw new IllegalStateException("LAN read unavailable");
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// Stops once the body would pass 1 MiB. For example, with 1,044,480 bytes
					// held, one more full 8192-byte read makes 1,052,672 and fails.
					if (output.size() + read > 1024 * 1024) throw new IllegalStateException("LAN response too large");
					output.write(buffer, 0, read);
				}
				JSONObject envelope = new JSONObject(output.toString("UTF-8"));
				// A missing or JSON-null result fails here, and getJSONObject fails if result is
				// not an object. Every failure ends in the same LAN_UNAVAILABLE rejection.
				if (!envelope.has("result") || envelope.isNull("result")) {
					throw new IllegalStateException("Invalid LAN response");
				}
				JSObject result = new JSObject();
				result.put("result", envelope.getJSONObject("result"));
				call.resolve(result);
			}
		} catch (Exception error) {
			// Every failure, from a bad status to a parse error, gives this one rejection with no
			// detail.
			call.reject("LAN read unavailable", "LAN_UNAVAILABLE");
		} finally {
			// Releases the connection whether the call was resolved or rejected.
			if (connection != null) connection.disconnect();
		}
	}

	private static void sendRpcRequest(final String pin, final URL url, final String token, final JSObject body, final PluginCall call) {
		HttpsURLConnection connection = null;
		try {
			SSLContext tls = pinnedTls(pin);
			connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			connection.setSSLSocketFactory(tls.getSocketFactory());
			connection.setHostnameVerifier(new LanHostnameVerifier(0));
			connection.setConnectTimeout(700);
			connection.setReadTimeout(2500);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
			if (payload.length > 4096) throw new IllegalArgumentException("Request too large");
			connection.setFixedLengthStreamingMode(payload.length);
			try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
			if (connection.getResponseCode() != 200) throw new IllegalStateException("LAN RPC unavailable");
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// The rpc path allows up to 8 MiB, eight times the read limit.
					if (output.size() + read > 8 * 1024 * 1024) throw new IllegalStateException("LAN response too large");
					output.write(buffer, 0, read);
				}
				String response = output.toString("UTF-8");
				// Parsed only to check that the body is a JSON object; the raw text is returned
				// unchanged under json for the web layer to decode.
				new JSONObject(response);
				JSObject result = new JSObject();
				result.put("json", response);
				call.resolve(result);
			}
		} catch (Exception error) {
			call.reject("LAN RPC unavailable", "LAN_UNAVAILABLE");
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
