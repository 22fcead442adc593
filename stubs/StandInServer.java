// Stand-in for the SDK's two servers, the visit server and the chat server, in one HTTPS process on
// loopback. The wire shapes are those of the SDK's json/JsonGenerator, json/JsonParser,
// networking/visit/VisitRequestHandler and networking/chat/ChatEventHandler. Tests drive it through
// its public methods; run from the command line it reads the same operator actions as one-line
// commands from standard input.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
	static final String KEY_STORE = "stubs/localhost.p12";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final String CHAT = "/api/v2/chat/";
	static final List<String> VISITOR_POSTS = Arrays.asList("capabilities", "line", "advisory", "chat_history", "survey", "outro", "pci_form", "photo");
	static final String HELP = "commands: skill <account> <skill> on|off | route <account> <skill>|none | setting <key> <value> | strings|branding <json>|@<file>|none"
			+ " | interval <s> | fail <count> <status>"
			+ " | join | typing | say <text> | notify <text> | advisory <action> | survey prechat|offline|postchat <json> | form <url> <session id>"
			+ " | end | error | raw <event json> | show <kind> | reset | quit";

	/** One chat engagement: the agent's events by id (replayed after Last-Event-Id on a reconnect). */
	private static class Engagement
	{
		final String id;
		final String token;
		final TreeMap<Long, String> events = new TreeMap<Long, String>();
		long lastId;
		int stream;
		boolean ended;

		Engagement(String id, String token)
		{
			this.id = id;
			this.token = token;
		}
	}

	private final HttpsServer server;
	private final ExecutorService pool;
	private final Random random = new Random();
	private boolean stopped;
	private boolean echo;
	private int counter;
	private int nextInterval = 30;
	private String routeAccount;
	private String routeSkill;
	private int failCount;
	private int failStatus;
	private final Map<String, String> visits = new HashMap<String, String>();
	private final Map<String, Map<String, Boolean>> skills = new LinkedHashMap<String, Map<String, Boolean>>();
	private final JSONObject appSettings = json("button_text", "Chat", "button_text_color", "ffffff", "button_tint", "000000",
			"button_visibility", 1, "welcome_text", "Hi", "mask_credit", false, "popup_chat_on_new_msg", true);
	private JSONObject strings;
	private String stringsHash;
	private JSONObject branding;
	private String brandingHash;
	private final Map<String, Engagement> engagements = new HashMap<String, Engagement>();
	private Engagement current;
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();

	/** Starts serving on the loopback address; port 0 takes any free port (see port()). */
	public StandInServer(int port) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
		InputStream in = new FileInputStream(KEY_STORE);
		try
		{
			keyStore.load(in, PASSWORD);
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, PASSWORD);
		// SunJSSE by name: inside Robolectric, Conscrypt is the first provider
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		synchronized (this)
		{
			stopped = true;
			notifyAll();
		}
		server.stop(0);
		pool.shutdownNow();
	}

	// ---- operator: visit side

	public synchronized void setSkill(String account, String skill, boolean available)
	{
		if (!skills.containsKey(account))
			skills.put(account, new LinkedHashMap<String, Boolean>());
		skills.get(account).put(skill, available);
	}

	/** The account and skill a visit is routed to when its request names none in the skill table; null for none. */
	public synchronized void setRouting(String account, String skill)
	{
		routeAccount = account;
		routeSkill = skill;
	}

	/** The next count visit requests (launch or continue) get this status and no body (e.g. 503). */
	public synchronized void failVisits(int count, int status)
	{
		failCount = count;
		failStatus = status;
	}

	/** key: button_text, button_text_color, button_tint (no '#'), button_visibility, welcome_text, mask_credit, popup_chat_on_new_msg */
	public synchronized void setAppSetting(String key, Object value)
	{
		if (!appSettings.has(key))
			throw new IllegalArgumentException("unknown app setting " + key);
		put(appSettings, key, value);
	}

	/** The strings sent as localized_strings (flat {"key":"text"}), or null for none. */
	public synchronized void setLocalizedStrings(JSONObject strings)
	{
		this.strings = strings;
		stringsHash = null;
		if (strings != null)
		{
			// as the client hashes them: the values in sorted key order
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = strings.keys(); it.hasNext(); )
				keys.add(it.next());
			Collections.sort(keys);
			StringBuilder values = new StringBuilder();
			for (String key : keys)
				values.append(strings.optString(key));
			stringsHash = md5(values.toString());
		}
	}

	/** The branding sent as branding.json ({"engagement":{..}}), or null for none. */
	public synchronized void setBranding(JSONObject branding)
	{
		this.branding = branding;
		brandingHash = branding == null ? null : md5(branding.toString());
	}

	public synchronized void setNextInterval(int seconds)
	{
		nextInterval = seconds;
	}

	// ---- operator: the agent, on the latest engagement

	public void join()
	{
		advisory("engagement_started");
		advisory("connected");
	}

	public void typing()
	{
		advisory("typing_start");
	}

	public void say(String text)
	{
		synchronized (this)
		{
			send(json("type", "line", "source", "agent", "text", text, "sender_name", "Agent", "line_id", ++counter));
		}
	}

	public void notification(String message)
	{
		send(json("type", "advisory", "action", "notification", "data", json("message", message)));
	}

	public void advisory(String action)
	{
		send(json("type", "advisory", "action", action));
	}

	/** type: prechat, offline or postchat; survey {} for none. */
	public void survey(String type, JSONObject survey)
	{
		if (!Arrays.asList("prechat", "offline", "postchat").contains(type))
			throw new IllegalArgumentException("unknown survey type " + type);
		send(json("type", "survey", type, survey));
	}

	public void secureForm(String url, String sessionId)
	{
		send(json("type", "pci_form", "form_url", url, "form_session_id", sessionId));
	}

	public void endChat()
	{
		send(json("type", "outro"));
	}

	public void dispatchError()
	{
		send(json("type", "dispatch_error"));
	}

	/** Any event to the latest engagement's stream. */
	public synchronized void send(JSONObject event)
	{
		if (current == null)
			throw new IllegalStateException("no engagement yet");
		current.events.put(++current.lastId, event.toString());
		notifyAll();
	}

	public synchronized String engagementId()
	{
		return current == null ? null : current.id;
	}

	// ---- operator: what the visitor sent

	/**
	 * Bodies in arrival order. kind: visit (each launch/continue body), custom_variables (the
	 * non-empty ones), visit_failed (the bodies failVisits answered), funnel, intro, or a chat
	 * POST: capabilities, line, advisory, chat_history, survey, outro, pci_form, photo.
	 */
	public synchronized List<JSONObject> received(String kind)
	{
		List<JSONObject> list = records.get(kind);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/** Waits until the index-th (from 0) body of the kind is there; null after the timeout. */
	public synchronized JSONObject await(String kind, int index, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		List<JSONObject> list;
		while ((list = records.get(kind)) == null || list.size() <= index)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return list.get(index);
	}

	public synchronized void reset()
	{
		records.clear();
	}

	private synchronized void record(String kind, JSONObject body)
	{
		if (!records.containsKey(kind))
			records.put(kind, new ArrayList<JSONObject>());
		records.get(kind).add(body);
		notifyAll();
		if (echo)
		{
			String text = body.toString();
			System.out.println("visitor " + kind + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
		}
	}

	// ---- HTTP

	private void handle(HttpExchange x) throws IOException
	{
		try
		{
			String path = x.getRequestURI().getPath();
			String cookie = x.getRequestHeaders().getFirst("Cookie");
			JSONObject body = readBody(x);
			if (path.equals("/api/v1/app/launch"))
				visit(x, null, body, cookie);
			else if (path.startsWith("/api/v1/app/visits/"))
				visit(x, path.substring("/api/v1/app/visits/".length()), body, cookie);
			else if (path.equals("/api/v1/app/funnel"))
			{
				record("funnel", body);
				reply(x, 200, "{}");
			}
			else if (path.equals(CHAT + "intro/"))
				intro(x, body);
			else if (path.startsWith(CHAT))
				chat(x, path.substring(CHAT.length()), body, cookie);
			else
				reply(x, 404, null);
		}
		catch (JSONException e)
		{
			reply(x, 400, null);
		}
		finally
		{
			x.close();
		}
	}

	private void visit(HttpExchange x, String visitId, JSONObject request, String cookie) throws IOException
	{
		String response = null;
		int status;
		synchronized (this)
		{
			status = failCount > 0 ? failStatus : 404;
			if (failCount > 0)
			{
				failCount--;
				record("visit_failed", request);
				visitId = null;
			}
			else if (visitId == null)
			{
				String visitorId = cookieValue(cookie, "visitor_id");
				if (visitorId == null)
					visitorId = request.isNull("visitor_id") || request.optString("visitor_id").isEmpty() ? "vis" + ++counter : request.optString("visitor_id");
				visitId = "v" + ++counter;
				visits.put(visitId, visitorId);
			}
			else if (!visits.containsKey(visitId))
				visitId = null;
			if (visitId != null)
			{
				status = 200;
				record("visit", request);
				JSONObject variables = request.optJSONObject("custom_variables");
				if (variables != null && variables.length() > 0)
					record("custom_variables", variables);
				JSONObject skillsJson = new JSONObject();
				for (Map.Entry<String, Map<String, Boolean>> account : skills.entrySet())
					put(skillsJson, account.getKey(), new JSONObject(account.getValue()));
				JSONObject res = json("visit_id", visitId, "continue_url", "https://localhost:" + port() + "/api/v1/app/visits/" + visitId,
						"next_interval", nextInterval, "visitor_id", visits.get(visitId), "skills", skillsJson, "app_settings", appSettings);
				// the account and skill the visit is routed to: the requested ones when known, else the operator's
				String account = request.isNull("account") ? null : request.optString("account");
				String skill = request.isNull("skill") ? null : request.optString("skill");
				if (!(skills.containsKey(account) && skills.get(account).containsKey(skill)))
				{
					account = routeAccount;
					skill = routeSkill;
				}
				put(res, "account", account);
				put(res, "skill", skill);
				if (strings != null && !stringsHash.equals(request.optString("localized_strings_hash")))
					put(res, "localized_strings", json("lang", "en", "hash", stringsHash, "strings", strings));
				if (branding != null && !brandingHash.equals(request.optString("branding_hash")))
					put(res, "branding", json("hash", brandingHash, "json", branding));
				response = res.toString();
			}
		}
		reply(x, status, response);
	}

	private void intro(HttpExchange x, JSONObject request) throws IOException
	{
		Engagement e;
		synchronized (this)
		{
			record("intro", request);
			e = new Engagement("e" + ++counter, Long.toHexString(random.nextLong()));
			engagements.put(e.id, e);
			current = e;
		}
		x.getResponseHeaders().add("Set-Cookie", "chat_token=" + e.token);
		reply(x, 200, json("sse_url", "https://localhost:" + port() + CHAT + "sse/", "engagement_id", e.id).toString());
	}

	/** suffix: "<kind>/<engagement id>"; kind sse opens the event stream. */
	private void chat(HttpExchange x, String suffix, JSONObject body, String cookie) throws IOException
	{
		int slash = suffix.indexOf('/');
		String kind = slash < 0 ? suffix : suffix.substring(0, slash);
		Engagement e;
		synchronized (this)
		{
			e = slash < 0 ? null : engagements.get(suffix.substring(slash + 1));
		}
		if (e == null || !e.token.equals(cookieValue(cookie, "chat_token")) || !(kind.equals("sse") || VISITOR_POSTS.contains(kind)))
			reply(x, 404, null);
		else if (kind.equals("sse"))
			stream(x, e);
		else
		{
			record(kind, body);
			if (kind.equals("outro"))
			{
				// logout: the engagement ends and its stream closes
				synchronized (this)
				{
					e.ended = true;
					notifyAll();
				}
			}
			reply(x, 200, "{}");
		}
	}

	private void stream(HttpExchange x, Engagement e) throws IOException
	{
		long cursor = 0;
		int generation;
		synchronized (this)
		{
			if (e.ended)
			{
				reply(x, 404, null);
				return;
			}
			// a newer stream of the same engagement ends the older one
			generation = ++e.stream;
			notifyAll();
		}
		try
		{
			cursor = Long.parseLong(x.getRequestHeaders().getFirst("Last-Event-Id").trim());
		}
		catch (RuntimeException ignored)
		{
		}
		x.getResponseHeaders().set("Content-Type", "text/event-stream");
		x.getResponseHeaders().set("Cache-Control", "no-cache");
		x.sendResponseHeaders(200, 0);
		OutputStream out = x.getResponseBody();
		try
		{
			Thread.sleep(500);
			// events of the connection itself repeat the id of the last agent event sent
			StringBuilder events = new StringBuilder();
			frame(events, cursor, json("type", "reintroed", "success", true).toString());
			frame(events, cursor, json("type", "engagement_info", "engagement_id", e.id).toString());
			long keepAliveAt = System.currentTimeMillis() + 10000;
			boolean last = false;
			while (true)
			{
				out.write(events.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
				events.setLength(0);
				if (last)
					return;
				synchronized (this)
				{
					long now;
					while (!stopped && generation == e.stream && !e.ended && e.lastId <= cursor && (now = System.currentTimeMillis()) < keepAliveAt)
						wait(keepAliveAt - now);
					if (stopped || generation != e.stream)
						return;
					for (Map.Entry<Long, String> event : e.events.tailMap(cursor, false).entrySet())
						frame(events, cursor = event.getKey(), event.getValue());
					last = e.ended;
				}
				if (System.currentTimeMillis() >= keepAliveAt)
				{
					frame(events, cursor, "{\"type\":\"keep_alive\"}");
					keepAliveAt = System.currentTimeMillis() + 10000;
				}
			}
		}
		catch (InterruptedException | IOException gone)
		{
			// the client went away or the server stops
		}
	}

	private static void frame(StringBuilder events, long id, String data)
	{
		events.append("id: ").append(id).append("\ndata: ").append(data).append("\n\n");
	}

	private static JSONObject readBody(HttpExchange x) throws IOException, JSONException
	{
		InputStream in = x.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
		return text.isEmpty() || text.equals("\"\"") ? new JSONObject() : new JSONObject(text);
	}

	private static void reply(HttpExchange x, int status, String body) throws IOException
	{
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null)
			x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
	}

	/** The value of name=value in a Cookie header (attributes of a verbatim Set-Cookie value are skipped). */
	private static String cookieValue(String cookie, String name)
	{
		if (cookie != null)
			for (String part : cookie.split("[;,]"))
				if (part.trim().startsWith(name + "="))
					return part.trim().substring(name.length() + 1);
		return null;
	}

	private static JSONObject json(Object... keysAndValues)
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static void put(JSONObject o, String key, Object value)
	{
		try
		{
			o.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static String md5(String s)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---- command line

	public static void main(String[] args) throws Exception
	{
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		s.echo = true;
		System.out.println("stand-in visit+chat server on https://localhost:" + s.port() + " - " + HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit"))
		{
			try
			{
				s.command(line.trim());
			}
			catch (Exception e)
			{
				System.out.println("? " + e + " - " + HELP);
			}
		}
		if (line == null)
		{
			// standard input closed: keep serving until the process is ended
			synchronized (s)
			{
				while (!s.stopped)
					s.wait();
			}
		}
		s.stop();
	}

	private void command(String line) throws Exception
	{
		String[] words = line.split(" +", 2);
		String arg = words.length > 1 ? words[1] : "";
		String[] args = arg.split(" +", 2);
		switch (words[0])
		{
			case "skill":
				String[] skill = arg.split(" +");
				setSkill(skill[0], skill[1], skill[2].equals("on"));
				break;
			case "route":
				String[] route = arg.split(" +");
				setRouting(route[0].equals("none") ? null : route[0], route[0].equals("none") ? null : route[1]);
				break;
			case "fail":
				failVisits(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
				break;
			case "setting":
				Object old;
				synchronized (this)
				{
					old = appSettings.opt(args[0]);
				}
				String value = args.length > 1 ? args[1] : "";
				setAppSetting(args[0], old instanceof Integer ? (Object) Integer.valueOf(value) : old instanceof Boolean ? (Object) Boolean.valueOf(value) : value);
				break;
			case "strings":
				setLocalizedStrings(jsonArgument(arg));
				break;
			case "branding":
				setBranding(jsonArgument(arg));
				break;
			case "interval":
				setNextInterval(Integer.parseInt(arg));
				break;
			case "join":
				join();
				break;
			case "typing":
				typing();
				break;
			case "say":
				say(arg);
				break;
			case "notify":
				notification(arg);
				break;
			case "advisory":
				advisory(arg);
				break;
			case "survey":
				survey(args[0], new JSONObject(args.length > 1 ? args[1] : "{}"));
				break;
			case "form":
				secureForm(args[0], args[1]);
				break;
			case "end":
				endChat();
				break;
			case "error":
				dispatchError();
				break;
			case "raw":
				send(new JSONObject(arg));
				break;
			case "show":
				System.out.println(received(arg));
				break;
			case "reset":
				reset();
				break;
			case "":
				break;
			default:
				System.out.println(HELP);
		}
	}

	private static JSONObject jsonArgument(String arg) throws Exception
	{
		if (arg.equals("none"))
			return null;
		return new JSONObject(arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.UTF_8) : arg);
	}
}
