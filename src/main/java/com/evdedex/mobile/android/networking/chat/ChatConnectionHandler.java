/*
 * Opens and keeps alive a server-sent-event chat stream over HTTPS. createChatConnection may fetch
 * a single-sign-on key, then posts an intro request. The parsed reply gives the stream URL,
 * engagement id and cookie, and the stream is then opened with a POST carrying the last event id,
 * with reading handed to ChatEventHandler. On success a scheduled check calls clientClosed, and so
 * reconnect, when the last keep-alive timestamp is over 30 seconds old. Failures push FAILED to
 * the chat window or, without one, to a failure alert. Connection state, last event id and the
 * retry count are static, so all instances share them.
 */
package com.evdedex.mobile.android.networking.chat;

import android.os.Build;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.networking.ConnectionHandler;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.BasicManagedEntity;
import org.json.JSONException;

public class ChatConnectionHandler implements ConnectionHandler {

	private ChatManager chatManager;
	private final ChatEventHandler chatEventHandler;
	private HttpsURLConnection sseClient;
	private IntroChatResponse introChatResponse;
	/**
	 * Guarded with compareAndSet in reconnect, so only one reconnect runs at a time and concurrent
	 * callers return without doing anything.
	 */
	private AtomicBoolean reconnecting = new AtomicBoolean(false);
	/**
	 * Cleared by close; no shown code sets it back to true, so after close, clientClosed never
	 * reconnects.
	 */
	private boolean reconnectOnClose = true;
	/**
	 * Taken with getAndSet in createChatConnection, so a second call made while the first is still
	 * building the connection is skipped.
	 */
	private AtomicBoolean initConnection = new AtomicBoolean(false);

	/**
	 * -1 means no keep-alive has been recorded, and the keep-alive task skips its check while it
	 * holds that value.
	 */
	private long keepAliveTimeStamp = -1;
	private ScheduledExecutorService scheduleTaskExecutor;
	private long reconnectionTimeMillis = DEFAULT_RECONNECTION_TIME_MILLIS;
	/**
	 * Static so a reconnect, or a new handler, asks the server to resume after the last event
	 * seen; endChatRequest resets it to "0".
	 */
	private static String lastEventId = "0";
	public static final long DEFAULT_RECONNECTION_TIME_MILLIS = 2000L;

	public static final String COOKIE_HEADER_NAME = "Cookie";

	public static final int CONNECTING = 0;
	public static final int OPEN = 1;
	public static final int CLOSED = 2;
	public static final int DISCONNECTED = 3;
	public static final int FAILED = 4;

	/**
	 * Static and shared by every instance; holds one of the five constants above.
	 */
	private static int chatConnectionState;

	/**
	 * The event handler gets a back-reference to this handler, and the manager is given this
	 * handler as its connection handler.
	 */
	public ChatConnectionHandler(ChatManager chatManager) {
		this.chatManager = chatManager;
		chatEventHandler = new ChatEventHandler(this.chatManager, this);
		this.chatManager.registerConnectionHandler(this);
	}

	/**
	 * Skipped while sseClient exists or another call is in progress. The intro is sent only when
	 * none is cached, so later calls reuse the same engagement until endChatRequest clears it. The
	 * SSO key stays null when there is no delegate or no key URL.
	 */
	public void createChatConnection(LPMobileEnvironment env, Map<String, Object> extras, String visitId, String visitorId) {
		boolean success = false;
		if (null == sseClient && !initConnection.getAndSet(true)) {
			LPMobileLog.i("<ChatConnectionHandler.createChatConnection> Start opening chat connection to the server");
			try {
				if (NetworkConnectionHandler.getInstance().isOnline()) {
					if (introChatResponse == null) {
						String ssoKey = null;
						String ssokeyGenUrl = null;
						LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
						if (delegateAPI != null && (ssokeyGenUrl = delegateAPI.getSingleSignOnKeyGenURL()) != null) {
							ssoKey = getSSOKey(ssokeyGenUrl);
						}
						introChatResponse = sendIntroRequest(env, extras, visitId, visitorId, ssoKey);
					}

					success = openSseChatConnection();

				} else {
					LPMobileLog.i("<ChatConnectionHandler.createChatConnection> Failed to create new chat connection, network is disconnected");
				}
			} finally {
				// Reset in finally so an exception from the intro or open cannot leave the guard
				// set and block every later call.
				initConnection.set(false);
			}
			// success is also false when offline or when the intro failed, so those paths report
			// FAILED too.
			if (success) {
				chatConnected();
			} else {
				chatConnectionFailed();
			}
		} else if (LPMobileLog.isDebug()) {
			LPMobileLog
					.d("<ChatConnectionHandler.createChatConnection> skip creating new chat connection, the sseClient is already initialized for visitId: " + visitId);
		}
	}

	/**
	 * Returns the parsed key only for HTTP 200 with a non-empty BasicManagedEntity body. Any other
	 * status, entity type or exception yields null, and the intro is then sent without a key.
	 */
	private String getSSOKey(String ssoKeyGenUrl) {
		String ssoKeyRes = null;
		HttpResponse httpResponse = null;
		try {
			httpResponse = HttpHelper.sendGetRequest(ssoKeyGenUrl);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpsURLConnection.HTTP_OK) {
				if (httpResponse.getEntity() instanceof BasicManagedEntity) {
					BasicManagedEntity e = (BasicManagedEntity) httpResponse
							.getEntity();
					StringBuffer b = getBodyContent(e);
					if (b.length() > 0) {
						ssoKeyRes = JsonParser.parseSSOKeyResponse(b.toString());
						if (LPMobileLog.isDebug()) {
							LPMobileLog
									.d("<CHAT RESPONSE - getSSOKey> SSOKey Response received");
						}
					}
				}
			} else {
				if (LPMobileLog.isDebug()) {
					LPMobileLog
							.d("<CHAT RESPONSE - getSSOKey> Failed to get the SSOKey, Response code: "
									+ statusCode
									+ ", from url: "
									+ ssoKeyGenUrl);
				}
			}
		} catch (IOException e) {
			LPMobileLog
					.e("<CHAT RESPONSE - getSSOKey> Failed to get the SSOKey Response from url: " + ssoKeyGenUrl);
			LPMobileLog.e(e);
		} catch (JSONException e) {
			LPMobileLog.e("<CHAT RESPONSE - getSSOKey> Failed to parse the SSOKey Response from url: " + ssoKeyGenUrl);
			LPMobileLog.e(e);
		} catch (Throwable te) {
			LPMobileLog.e("<CHAT RESPONSE - getSSOKey> Failed to get the SSOKey Response from url: " + ssoKeyGenUrl);
			LPMobileLog.e(te);
		}
		return ssoKeyRes;
	}

	/**
	 * Returns null on a non-200 status, an empty or non-BasicManagedEntity body, or any caught
	 * exception. The status and exception paths also call chatConnectionFailed themselves. Only
	 * the first set-cookie header is kept, for use on the stream request.
	 */
	private IntroChatResponse sendIntroRequest(LPMobileEnvironment env, Map<String, Object> extras, String visitId, String visitorId, String ssoKey) {
		IntroChatResponse introChatResponse = null;
		try {
			String postBody = JsonGenerator.generateVisitRequest(env, extras, visitId, visitorId, ssoKey);
			// CHAT_BASE_URL is a format string that is filled with the manager's chat domain.
			String chatBaseURL = String.format(HttpHelper.CHAT_BASE_URL, chatManager.getChatDomain());
			HttpResponse httpResponse = HttpHelper.sendPostRequest(chatBaseURL, "intro/", postBody, null, visitorId);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpsURLConnection.HTTP_OK) {

				if (httpResponse.getEntity() instanceof BasicManagedEntity) {
					BasicManagedEntity e = (BasicManagedEntity) httpResponse.getEntity();
					StringBuffer b = getBodyContent(e);
					if (b.length() > 0) {
						introChatResponse = JsonParser.parseIntroResponse(b.toString());

						// Handle cookie header
						Header[] headers = httpResponse.getHeaders("set-cookie");
						if (headers != null) {
							if (headers.length > 0) {
								introChatResponse.setCookieHeader(headers[0].getValue());
							}
						}
						if (LPMobileLog.isDebug()) {
							LPMobileLog.d("<CHAT RESPONSE - sendIntroRequest> intro Response is: " + introChatResponse.toString());
						}
					}
				}
			} else {
				LPMobileLog.e("<CHAT RESPONSE - sendIntroRequest> Failed HTTP status:" + httpResponse.getStatusLine());
				chatConnectionFailed();
			}
		} catch (UnsupportedEncodingException e) {
			chatConnectionFailed();
			LPMobileLog.e(e);
		} catch (JSONException e) {
			chatConnectionFailed();
			LPMobileLog.e(e);
		} catch (ClientProtocolException e) {
			chatConnectionFailed();
			LPMobileLog.e(e);
		} catch (IOException e) {
			chatConnectionFailed();
			LPMobileLog.e(e);
		}

		return introChatResponse;
	}

	/**
	 * The stream URL is the intro's SSE URL with the engagement id appended directly, so
	 * ".../sse/" and "42" give ".../sse/42". Returns false with no intro, or when opening or
	 * posting fails. Any other exception is logged at debug level and also yields false.
	 */
	private boolean openSseChatConnection() {

		try {

			if (introChatResponse != null) {
				String sseUrl = introChatResponse.getSseURL() + introChatResponse.getEngagementId();
				if (LPMobileLog.isDebug()) {
					LPMobileLog.d("<CHAT REQUEST - sendIntroRequest> SSE connect request - URI: " + sseUrl);
				}

				try {
					URL url = new URL(sseUrl);
					sseClient = (HttpsURLConnection) url.openConnection();
					// Sending the stored id lets the server resume the stream after the last event
					// received.
					sseClient.setRequestProperty("Last-Event-Id", getLastEventId());
					// On API level 14 and above, ask the server to close the connection after reading
					if (Build.VERSION.SDK_INT > 13) {
						sseClient.setRequestProperty("Connection", "close");
					}
				} catch (IOException e) {
					chatConnectionFailed();
					LPMobileLog.e(e);
				}
				// A null here means no connection object exists to post on.
				if (sseClient == null) {
					return false;
				}
				return sseConnectToServer();
			} else {
				return false;
			}

		} catch (Exception e) {
			LPMobileLog.d(e);
		}
		return false;
	}

	/**
	 * Records the connect time and restarts the keep-alive check before the event handler is told
	 * the chat is connected.
	 */
	private void chatConnected() {
		ServiceHelper.reportOnEvent("invitationAccept");
		connectedAt = System.currentTimeMillis();
		runKeepAliveThread();
		chatEventHandler.onConnect();
	}

	/**
	 * State passes through DISCONNECTED to FAILED; setChatConnectionState then pushes FAILED to
	 * the window or alert. connectedAt of -1 marks that no connection is live.
	 */
	public void chatConnectionFailed() {
		LPMobileLog.i("Failed to open chat connection to server");
		connectedAt = -1;
		chatConnectionState = DISCONNECTED;
		setChatConnectionState(FAILED);
	}

	/**
	 * Every state other than OPEN counts as disconnected, including CONNECTING.
	 */
	public static boolean isChatDisconnected() {
		return chatConnectionState != OPEN;
	}

	/**
	 * Decodes the entity as UTF-8 one char at a time until end of stream.
	 */
	private static StringBuffer getBodyContent(BasicManagedEntity e) throws IOException {
		InputStreamReader is = new InputStreamReader(e.getContent(), "UTF-8");
		int c;
		StringBuffer b = new StringBuffer();
		while ((c = is.read()) != -1) {
			b.append((char) c);
		}
		return b;
	}

	/**
	 * Wall-clock milliseconds of the last successful connect, or -1 after a failure.
	 */
	long connectedAt;

	/**
	 * Sets CONNECTING and, when the POST succeeds, starts the event handler reading the stream.
	 * OPEN is not set here.
	 */
	private boolean sseConnectToServer() {
		chatConnectionState = CONNECTING;
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("EventSource connect - SSE Connecting to URL: " + sseClient.getURL());
		}
		if (sendSSEPostRequest()) {
			chatEventHandler.readDataFromStream();
			return true;
		} else {
			LPMobileLog.e("Failed to initiate chat, Failed to open connection to the server");
			// Cleared so a later createChatConnection is not skipped for a connection that never opened.
			sseClient = null;
			chatConnectionFailed();
		}
		return false;
	}

	/**
	 * Posts an empty body, adding the intro's cookie only when it is non-empty. Returns true only
	 * if the output stream opened and flushed without an exception. A null sseClient routes to
	 * clientClosed, which may reconnect, and returns false.
	 */
	private boolean sendSSEPostRequest() {
		boolean success = false;
		DataOutputStream outStream = null;
		try {
			if (null != sseClient) {
				sseClient.setRequestMethod("POST");

				String cookieHeader = introChatResponse.getCookieHeader();
				if (cookieHeader != null && !cookieHeader.isEmpty()) {
					sseClient.setRequestProperty(COOKIE_HEADER_NAME, cookieHeader);
				}
				sseClient.setUseCaches(false);
				sseClient.setDoInput(true);
				sseClient.setDoOutput(true);
				outStream = new DataOutputStream(sseClient.getOutputStream());
				outStream.writeBytes("");
				outStream.flush();
				success = true;
			} else {
				clientClosed();
			}
		} catch (ProtocolException e) {
			success = false;
			LPMobileLog.e(e);
		} catch (IOException e) {
			success = false;
			LPMobileLog.e(e);
		} finally {
			if (null != outStream) {
				try {
					if (LPMobileLog.isDebug()) {
						LPMobileLog.d("End open SSE stream to the server - success = " + success);
					}
					outStream.close();
				} catch (IOException e) {
				}
			}
		}
		return success;
	}

	/**
	 * Static count of keep-alive reconnects shared by all instances; once it reaches 5, the check
	 * task shuts its own pool down.
	 */
	private static int retry = 0;

	/**
	 * Checks every 25 s after a 25 s delay, using whole seconds. With a keep-alive at t=0, the 25
	 * s check sees 25 and does nothing; the 50 s check sees 50, above 30, and reconnects. A 30.9 s
	 * gap truncates to 30 and does not count.
	 */
	private void runKeepAliveThread() {
		// A reconnect replaces the previous connection's check task and its pool.
		if (scheduleTaskExecutor != null) {
			scheduleTaskExecutor.shutdown();
		}
		scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				final long diff = (now - keepAliveTimeStamp) / 1000;
				if (keepAliveTimeStamp != -1 && diff > 30) {
					if (retry < 5) {
						LPMobileLog.d("<ChatConnectionHandler.checkKeepAliveTimestamp> Reconnect to the chat server " + "- did not get keepAlive for the last " + diff + " sec, "
								+ "current time is: " + now + ", Last keepAlive event: " + keepAliveTimeStamp);
						retry++;
						clientClosed();
					} else {
						// After five reconnects the check stops until the next chatConnected
						// builds a new pool.
						scheduleTaskExecutor.shutdown();
					}
				}
			}
		}, 25, 25, TimeUnit.SECONDS);
	}

	/**
	 * Compared with System.currentTimeMillis by the keep-alive task, so it must be epoch
	 * milliseconds.
	 */
	public void setKeepAliveTimeStamp(long eventTimeStamp) {
		keepAliveTimeStamp = eventTimeStamp;
	}

	public void clientClosed() {
		LPMobileLog
				.i("<ChatConnectionHandler.clientClosed>SSE client to the server was not initialized or close  - try to reconnect the server");
		if (reconnectOnClose) {
			reconnect();
		}
	}

	/**
	 * The disconnect runs on its own thread so the caller does not wait for the socket to close.
	 * sseClient is cleared at once, so a new chat right after this opens its own connection.
	 */
	public void close() {
		reconnectOnClose = false;
		keepAliveTimeStamp = -1;
		if (scheduleTaskExecutor != null) {
			scheduleTaskExecutor.shutdownNow();
		}
		chatEventHandler.close();
		// Kept in a local so the thread disconnects the old connection even after the field is
		// reused.
		final HttpsURLConnection client = sseClient;
		sseClient = null;
		if (client != null) {
			Thread disconnectThread = new Thread(new Runnable() {
				public void run() {
					client.disconnect();
				}
			});
			disconnectThread.start();
		}
	}

	/**
	 * Skipped when offline or when a reconnect is already running. It reuses the cached intro
	 * without a new intro request; with no intro, the open returns false and FAILED is reported.
	 */
	public void reconnect() {
		if (NetworkConnectionHandler.getInstance().isOnline() && reconnecting.compareAndSet(false, true)) {
			LPMobileLog.i("<ChatConnectionHandler.reconnect> try to reconnect to chat" + (introChatResponse != null ? ", EngagementId: " + introChatResponse.getEngagementId() : ""));
			try {
				boolean success = openSseChatConnection();
				if (success) {
					chatConnected();
				} else {
					chatConnectionFailed();
				}
			} finally {
				reconnecting.set(false);
			}
		}
	}

	/**
	 * Clearing the intro makes the next createChatConnection send a fresh one, whose stream starts
	 * from event id "0". CLOSED is set after close(), and reconnectOnClose stays off.
	 */
	public void endChatRequest() {
		introChatResponse = null;
		lastEventId = "0";
		close();
		chatConnectionState = CLOSED;
	}

	public void setReconnectionTimeMillis(long reconnectionTimeMillis) {
		this.reconnectionTimeMillis = reconnectionTimeMillis;
	}

	public void setLastEventId(String id) {
		lastEventId = id;
	}

	public String getLastEventId() {
		return lastEventId;
	}

	public ChatEventHandler getChatEventHandler() {
		return chatEventHandler;
	}

	public HttpsURLConnection getSseClient() {
		return sseClient;
	}

	public static int getChatConnectionState() {
		return chatConnectionState;
	}

	/**
	 * Forwards the state to the chat window manager when one exists. Without one, only FAILED has
	 * an effect: it sets the failed-alert lifecycle and shows that view. Other states are just
	 * stored.
	 */
	public static void setChatConnectionState(int connectionState) {
		ChatConnectionHandler.chatConnectionState = connectionState;
		ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);
		if (chatService != null && chatService.getChatWindowManage() != null) {
			chatService.getChatWindowManage().setSocketState(chatConnectionState);
		} else if (chatConnectionState == FAILED) {
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
			ChatViewManager.showViewForState();
		}
	}

	public IntroChatResponse getIntroChatResponse() {
		return introChatResponse;
	}
}
