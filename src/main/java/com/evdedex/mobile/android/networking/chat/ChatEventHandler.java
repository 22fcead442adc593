/*
 * Runs one chat session's server-sent event stream and its outgoing requests. A background thread
 * reads the SSE input stream line by line and hands each line to a ChatEventStreamParser, which is
 * built with this handler and the connection handler. onMessage decodes each event's JSON,
 * branches on its "type" (and, for advisories, on "action"), and forwards each case to
 * ChatManager, VisitService, StateHandler or ChatViewManager. The send methods queue ChatEvent
 * requests on one shared HttpHelper; most build their URL from an action path plus the engagement
 * id in the connection handler's intro response. Connection state is read and written through
 * static methods of ChatConnectionHandler, so it is shared beyond this instance.
 */
package com.evdedex.mobile.android.networking.chat;

import android.graphics.Bitmap;
import android.util.Base64;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the EventSourceHandler callbacks for the chat stream and also sends the visitor's chat
 * actions, so both directions of one engagement go through one instance.
 */
public class ChatEventHandler implements EventSourceHandler {

    /**
     * Gets every raw line the reader thread reads, with line terminators already stripped by
     * readLine.
     */
    private final ChatEventStreamParser messageDispatcher;
    /**
     * Blocks a second reader from starting. The thread sets it true only after it has opened the
     * stream, and the finally block or close set it false again.
     */
    private AtomicBoolean isReadServerMessageRunning = new AtomicBoolean(false);
    /**
     * Shared queue for every send method below; close shuts it down.
     */
    private HttpHelper httpHelper = new HttpHelper();
    ChatConnectionHandler chatConnectionHandler;
    /**
     * The most recently started reader thread, kept so close can interrupt it.
     */
    private Thread readServerMessage;
    private ChatManager chatManager;

    public ChatEventHandler(ChatManager chatManager, ChatConnectionHandler chatConnectionHandler) {
        this.chatManager = chatManager;
        this.chatConnectionHandler = chatConnectionHandler;

        messageDispatcher = new ChatEventStreamParser(this, chatConnectionHandler);
    }

    /**
     * Starts the reader thread unless one is marked running. The thread ends when the connection
     * state becomes CLOSED or readLine returns null.
     */
    public void readDataFromStream() {
        // Only the flag is checked; it is set from inside the new thread once the input stream is
        // open.
        if (!isReadServerMessageRunning.get()) {

            readServerMessage = new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = null;
                    try {
                        // If getting the stream throws, reader stays null, so the finally block
                        // leaves the connection state and the flag untouched.
                        InputStream is = chatConnectionHandler.getSseClient().getInputStream();
                        // InputStreamReader without a charset decodes with the platform default
                        // charset.
                        reader = new BufferedReader(new InputStreamReader(is));
                        isReadServerMessageRunning.set(true);
                        String line = null;
                        // Read until the connection state is CLOSED or the stream ends
                        while (ChatConnectionHandler.getChatConnectionState() != ChatConnectionHandler.CLOSED
                                && (line = reader.readLine()) != null) {
                            if (LPMobileLog.isDebug()) {
                                LPMobileLog.d("<CHAT EVENT HANDLER> Receive new event from the server: " + line);
                            }
                            // Blank lines reach the parser too; in the SSE format they separate
                            // events.
                            messageDispatcher.line(line);

                        }
                    } catch (IOException e) {
                        // Read errors are logged and swallowed; control still reaches the finally
                        // block.
                        LPMobileLog.e(e);
                    } catch (Exception e) {
                        LPMobileLog.e(e);
                    } finally {
                        LPMobileLog.i("<CHAT EVENT HANDLER> Closing connection of read data from stream thread - chatConnectionHandler.getChatConnectionState() is: " + ChatConnectionHandler.getChatConnectionState());
                        // State is reset only if the reader was opened, so a failed open changes
                        // nothing here.
                        if (reader != null) {
                            try {
                                // Sets DISCONNECTED even when the loop stopped because the state
                                // was CLOSED, so CLOSED is overwritten once the thread exits.
                                ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
                                isReadServerMessageRunning.set(false);
                                // Closing the BufferedReader also closes the wrapped
                                // InputStreamReader and its input stream.
                                reader.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            });
            readServerMessage.start();
        }
    }

    @Override
    public void onConnect() {
        // CHAT_BASE_URL is a format string whose placeholder is filled with the chat domain from
        // ChatManager.
        String chatBaseUrl = String.format(HttpHelper.CHAT_BASE_URL, chatManager.getChatDomain());
        httpHelper.sendEventPostRequest(chatBaseUrl);
    }

    @Override
    public void onMessage(SSEInputEvent message) throws Exception {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ChatEventHandler.onMessage> Handle " + message);
        }

        // The event id is stored before the data is parsed, so it is kept even if the JSONObject
        // constructor throws for data that is not valid JSON; that exception leaves onMessage.
        chatConnectionHandler.setLastEventId(message.lastEventId);

        JSONObject json = new JSONObject(message.data);
        // optString gives "" when "type" is absent, so such events fall through to the final else
        // branch and are only logged.
        String type = json.optString("type");

        if ("reintroed".equals(type)) {
            // optBoolean gives false when "success" is absent, so a reply without it is handled as
            // a failure.
            boolean success = json.optBoolean("success");
            if (success) {
                LPMobileLog.i("<<ChatEventHandler.onMessage>> Chat connection establish - Set chat connection to OPEN");
                ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.OPEN);
                // The cookie header from the intro response is passed as the secret token, and the
                // state is already OPEN when the capabilities are queued.
                sendCapabilities(chatConnectionHandler.getIntroChatResponse().getCookieHeader());
            } else {
                // optInt gives 0 when "retry_after" is missing or not numeric, so the check passes
                // and chatReconnect(0) runs; only a negative value such as -1 ends the chat.
                int retryAfter = json.optInt("retry_after");
                if (retryAfter > -1) {
                    chatManager.chatReconnect(retryAfter);
                } else {
                    chatManager.agentEndChat();
                }
            }
        } else if ("keep_alive".equals(type)) {
            // Records the local clock, in milliseconds, when the last keep-alive arrived.
            chatConnectionHandler.setKeepAliveTimeStamp(System.currentTimeMillis());

        } else if (type.equals("pci_form")) {
            // Missing "form_url" or "form_session_id" fields are passed on as empty strings.
            chatManager.receivePciFormMessage(json.optString("form_url"), json.optString("form_session_id"));

        } else if ("advisory".equals(type)) {
            String action = json.optString("action");
            if ("queued".equals(action)) {
                // Ignored
            } else if ("connected".equals(action)) {
                chatManager.chatConnected();

            } else if ("cursor_start".equals(action)) {
                // Ignored
            } else if ("typing_start".equals(action)) {
                chatManager.showAgentTypingStarted();

            } else if ("cursor_stop".equals(action)) {
                // Ignored
            } else if ("engagement_started".equals(action)) {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got event of chat started from the server");
                }
                // The view is refreshed for the current state before the funnel state is moved to
                // CHAT_STARTED.
                ChatViewManager.showViewForState();
                VisitService.setFunnelState(StateHandler.Funnels.CHAT_STARTED);
            } else if ("notification".equals(action)) {
                // If "data" is not a JSON object, the cast below throws ClassCastException, which
                // leaves onMessage.
                if (json.has("data")) {
                    //get the data JsonObject
                    JSONObject data = (JSONObject) json.get("data");
                    //check if data object, has "message" object
                    if (data.has("message")) {
                        String advisoryMessage = data.getString("message");
                        chatManager.showAdvisory(advisoryMessage);
                    }
                }
            } else if ("send_udes".equals(action)) {
                VisitService.sendContinueWithUdeHistory();
            } else {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Unhandled network traffic: " + type + ", json: " + json);
                }
            }
        } else if ("permission".equals(type)) {
            String asset = json.optString("asset");
            // A screenshot permission is accepted without any action; other assets are only
            // logged.
            if (!"screenshot".equals(asset)) {
                LPMobileLog.i("Unhandled network traffic: " + type);
            }
        } else if ("line".equals(type)) {
            // Only lines whose source is "agent" are shown; lines from any other source are
            // dropped.
            if ("agent".equals(json.optString("source"))) {
                String text = json.optString("text");
                String senderName = json.optString("sender_name");
                String lineID = json.optString("line_id");
                chatManager.receiveChatMessage(text, senderName, lineID);
            }
        } else if ("screen_cursor".equals(type) || "screen_click".equals(type)) {
            // Ignored
        } else if ("engagement_info".equals(type)) {
            // getString throws JSONException when "engagement_id" is missing, so that exception
            // leaves onMessage.
            chatManager.setSessionID(json.getString("engagement_id"));

        } else if ("outro".equals(type)) {
            chatManager.agentEndChat();

        } else if ("dispatch_error".equals(type)) {
            chatManager.chatConnectionFailed();

        } else if ("survey".equals(type)) {
            // Only one survey is handled per event, checked in the order prechat, offline,
            // postchat. A key counts when its optString text is not empty according to
            // ServiceHelper.isEmpty; getJSONObject then throws if the value is not an object.
            if (!ServiceHelper.isEmpty(json.optString("prechat"))) {
                JSONObject item = json.getJSONObject("prechat");
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got pre-chat survey from server: " + item);
                }
                // A survey that parses to null, or surveys disabled in StateHandler, skip straight
                // to the chat view.
                Survey preChatSurvey = JsonParser.parseSurveyResponse(item, Survey.SurveyTypes.PRECHAT);
                // No Survey
                if (preChatSurvey == null || StateHandler.isSurveyDisable()) {
                    chatManager.showChatView();
                } else {
                    // render pre chat
                    chatManager.showSurveyView(preChatSurvey);
                }
            } else if (!ServiceHelper.isEmpty(json.optString("offline"))) {
                JSONObject item = json.getJSONObject("offline");
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got offline survey from server: " + item);
                }
                //get current visit in order to clean the skills if offline survey has arrived
                LPMobileVisit currentVisit = VisitService.getCurrentVisit();
                if (currentVisit != null) {
                    currentVisit.forgetSkills();
                    VisitService.updateTabState();
                }

                Survey offlineSurvey = JsonParser.parseSurveyResponse(item, Survey.SurveyTypes.OFFLINE);
                if (offlineSurvey != null) {
                    chatManager.showSurveyView(offlineSurvey);

                } else { // invalid survey
                    LPMobileLog.e("<ChatEventHandler.onMessage> Failed to read the offline survey from the server");
                }
            } else if (!ServiceHelper.isEmpty(json.optString("postchat"))) {
                JSONObject item = json.getJSONObject("postchat");
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got postchat survey from server: " + item);
                }
                Survey postChatSurvey = JsonParser.parseSurveyResponse(item, Survey.SurveyTypes.POSTCHAT);
                // A disabled survey setting takes this branch too, so it is logged as a read
                // failure.
                if (postChatSurvey == null || StateHandler.isSurveyDisable()) {
                    LPMobileLog.e("<ChatEventHandler.onMessage> Failed to read the postChat survey from the server");
                } else {
                    chatManager.setShowPostChat(true, postChatSurvey);
                }
            }
        } else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<ChatEventHandler.onMessage> Unhandled network traffic: " + type + ", json: " + json);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        // Stream errors are only logged; no state is changed here.
        LPMobileLog.e(t);
    }


    /**
     * Both outcomes report to the optional callback and then end the chat service, so the service
     * stops whether or not the outro request succeeds. The engagement id comes from the argument,
     * not from the intro response.
     */
    public void sendLogout(final String secretToken, final String engagementId, final LPMobileEndChatCallback callback) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "outro/" + engagementId;
            }

            public void doOnSuccess() {
                super.doOnSuccess();

                if (callback != null) {
                    callback.handle(true);
                }
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.sendLogout> finish successfully and closing the chat connection");
                }
                chatManager.endChatService();
            }

            public void doOnError() {
                super.doOnError();

                if (callback != null) {
                    callback.handle(false);
                }
                LPMobileLog.i("<ChatEventHandler.sendLogout> finish with error - closing the chat connection");
                chatManager.endChatService();
            }
        });
    }


    /**
     * The body is built here, once. If building it throws JSONException, the error is logged and
     * no request is queued.
     */
    public void sendLine(ChatEntry chatEntry, String secretToken) {

        try {
            final String postBody = JsonGenerator.generateChatLineRequest(chatEntry.getText());
            httpHelper.addNewEvent(new ChatEvent(postBody, secretToken) {
                @Override
                public String getUrl() {
                    // The engagement id is read from the intro response each time getUrl is
                    // called.
                    return "line/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
                }

                public void doOnError() {
                    super.doOnError();

                    LPMobileLog.i("<ChatEventHandler.sendLine> finish with error - closing the chat connection");
                    // A failed send switches the chat lifecycle to the failed-alert state and
                    // redraws the view for it.
                    StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
                    ChatViewManager.showViewForState();
                }
            });

        } catch (JSONException e) {
            LPMobileLog.e(e);
        }
    }

    public void sendTypeStart(String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                // A fixed JSON body; sendTypeStop differs only in the action value.
                return "{\"action\":\"typing_start\"}";
            }
        });
    }

    public void sendTypeStop(final String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }


            public String getPostBody() throws JSONException {
                return "{\"action\":\"typing_stop\"}";
            }
        });
    }

    public void sendChatHistory(final String email, final String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "chat_history/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            // JSONObject.quote escapes the email into a JSON string literal, so a"b becomes
            // "a\"b". A null or empty email gives a null body.
            public String getPostBody() throws JSONException {

                if (email != null && !email.isEmpty()) {
                    return "{\"email_addresses\":[" + JSONObject.quote(email) + "]}";
                }
                return null;
            }

            public void doOnError() {
                super.doOnError();

                LPMobileLog.i("<ChatEventHandler.sendChatHistory> finish with error - closing the chat connection");
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
                ChatViewManager.showViewForState();
            }
        });
    }

    public void sendSurvey(final String secretToken, final Survey survey, final boolean showConfirmationAlert) {
        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "survey/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            public String getPostBody() throws JSONException {
                // If the survey cannot be serialised, the failure is reported here as a false
                // submission and null is returned as the body.
                try {
                    return JsonGenerator.generateSurveyResponse(survey);

                } catch (JSONException e) {
                    LPMobileLog.e(e);
                    chatManager.surveySubmitted(false, showConfirmationAlert);
                    return null;
                }
            }

            public void doOnSuccess() {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<SURVEY> sendSurvey end successfully for survey type: " + survey.getType());
                }

                // Pre-chat surveys are not reported as submitted
                if (survey.getType() != Survey.SurveyTypes.PRECHAT) {
                    chatManager.surveySubmitted(true, showConfirmationAlert);
                }
            }

            public void doOnError() {
                LPMobileLog.i("<SURVEY> Failed to submit survey type: " + survey.getType());
                // The error path follows the same pre-chat rule as success, so pre-chat surveys
                // report neither outcome.
                if (survey.getType() != Survey.SurveyTypes.PRECHAT) {
                    chatManager.surveySubmitted(false, showConfirmationAlert);
                }
            }
        });
    }


    /**
     * Sends the secure-form token; the body is JsonGenerator.generatePciFormRequest's JSON.
     */
    public void sendPciFormToken(final String pciFormRequest, final String secretToken) {

        // The caller's JSON string is posted unchanged as the body.
        httpHelper.addNewEvent(new ChatEvent(pciFormRequest, secretToken) {
            @Override
            public String getUrl() {
                return "pci_form/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            public void doOnError() {
                super.doOnError();
                LPMobileLog.i("<ChatEventHandler.sendPciFormToken> finish with error");
            }
        });
    }

    /**
     * Sends the visitor's photo as a base64 JPEG, encoded when the request is posted.
     */
    public void sendPhoto(final Bitmap photo, final String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "photo/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                // JPEG quality 85 on the 0–100 scale; the NO_WRAP flag keeps the base64 output
                // free of line breaks inside the JSON string.
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                return new JSONObject().put("photo", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)).toString();
            }

            public void doOnError() {
                super.doOnError();
                LPMobileLog.i("<ChatEventHandler.sendPhoto> finish with error");
            }
        });
    }

    /**
     * Called from onMessage right after a successful "reintroed", with the intro cookie header as
     * the token.
     */
    public void sendCapabilities(String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "capabilities/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                // The body comes entirely from JsonGenerator.generateCapabilitiesRequest.
                return JsonGenerator.generateCapabilitiesRequest();
            }

            @Override
            public void doOnSuccess() {
                super.doOnSuccess();
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("doOnSuccess sendCapabilities");
                }
            }

            @Override
            public void doOnError() {
                super.doOnError();
                LPMobileLog.i("doOnError sendCapabilities");
            }
        });
    }

    /**
     * The flag is cleared here at once, so readDataFromStream can start a new reader even before
     * the interrupted thread reaches its finally block.
     */
    public void close() {
        httpHelper.shutdown();
        if (readServerMessage != null) {
            readServerMessage.interrupt();
            isReadServerMessageRunning.set(false);
        }
    }
}
