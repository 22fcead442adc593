/*
 * Sends chat events to the server over HTTP through a single background worker fed by a blocking
 * queue, and offers static helpers that build and run one POST or GET. Call sendEventPostRequest
 * first, then addNewEvent to queue work; shutdown clears the running flag and interrupts the
 * worker. The shared AtomicBoolean gates both accepting events and keeping the worker loop alive.
 * Each event reports its outcome through its own doOnSuccess or doOnError callback.
 */
package com.evdedex.mobile.android.networking;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatEvent;
import com.evdedex.mobile.android.service.ServiceHelper;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;

/**
 * Each sendEventPostRequest call starts one worker thread that posts queued chat events one at a
 * time, in queue order.
 */
public class HttpHelper
{
	/**
	 * Only the most recently started worker is kept here, so shutdown interrupts just that one.
	 */
	private Thread clientThread;

	public static String CHAT_BASE_URL = "https://%s/api/v2/chat/";

	private boolean running = true;
	
	/**
	 * Unbounded, so add never blocks the caller, while take blocks the worker until an event
	 * arrives.
	 */
	BlockingQueue<ChatEvent> events = new LinkedBlockingQueue<ChatEvent>();
	
	private AtomicBoolean isClientThreadRunning = new AtomicBoolean(false);

	public void sendEventPostRequest(final String chatBaseUrl)
	{
		clientThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{	

				// The flag is raised inside the worker, so addNewEvent calls made before this line
				// runs are rejected.
				isClientThreadRunning.set(true);
				
				while(isClientThreadRunning.get())
				{				

					ChatEvent event;
					try
					{
						 event = events.take();
						
					}
					catch (InterruptedException e)
					{
						// An interrupt while the flag is still true is logged and the wait
						// resumes. Only after shutdown clears the flag does the thread exit and
						// set chat connection state DISCONNECTED.
						if(!isClientThreadRunning.get())
						{
							if (LPMobileLog.isDebug())
							{
								LPMobileLog.d("Exit thread - InterruptedException in sendEventPostRequest thread with running = " + running);
							}
							isClientThreadRunning.set(false);
							ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
							break;
						}
						else
						{
							LPMobileLog.d(e);
							continue;
						}
						
					}

					// Only IOException and JSONException are caught; each gives the event
					// doOnError and the loop moves on to the next event.
					try
					{
						String postBody = event.getPostBody();

						if (LPMobileLog.isDebug())
						{
							LPMobileLog.d("<CHAT REQUEST> url: " + event.getUrl() + ", PostBody: " + postBody);
						}
						
						// The event's cookie header travels as the secretToken argument; visitorId
						// is null, so no visitor_id cookie is set here.
						HttpResponse httpResponse = sendPostRequest(chatBaseUrl, event.getUrl(), postBody, event.getCookieHeader(), null);
						
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						
						// Only 200 counts as success; any other code, for example 204, goes to
						// doOnError.
						if (statusCode == HttpStatus.SC_OK)
						{
							event.doOnSuccess();
						}
						else
						{
							LPMobileLog.e("<CHAT RESPONSE - sendChatMessage> ERROR response to event: " + event.getPostBody() + ", with status code: " + statusCode);
							event.doOnError();
						}
					} 
					catch (IOException e)
					{
						LPMobileLog.e(e);
						event.doOnError();
					} 
					catch (JSONException e)
					{
						LPMobileLog.e(e);
						event.doOnError();
					}
			}
			

					if (LPMobileLog.isDebug())
					{
						LPMobileLog.d("Exit sendEventPostRequest thread with running = " + isClientThreadRunning.get());
					}
					// Reached after the break above or when the loop head finds the flag cleared.
					isClientThreadRunning.set(false);
			}
			
		});

		clientThread.start();
	}

	public void addNewEvent(ChatEvent newEvent)
	{
		// Events arriving while no worker runs are logged and dropped, not held for later.
		if (isClientThreadRunning.get() && newEvent != null)
		{
			if (LPMobileLog.isDebug())
			{
				LPMobileLog.d("Adding packet " + newEvent.getUrl() + "; queued=" +events.size());
			}
		events.add(newEvent);
		}
		else
		{
			LPMobileLog.i("Failed to add new event - connection to server is closed");
		}
	}

	public void shutdown()
	{
		running = false;
		if(clientThread != null)
		{
			// The flag must be cleared before the interrupt so the worker's catch branch treats it
			// as shutdown instead of resuming the wait.
			isClientThreadRunning.set(false);
			clientThread.interrupt();
		}
	}

	
	/**
	 * Builds a new client for each call, so no connection is reused. If visitorId is non-empty,
	 * setHeader replaces any Cookie header added from secretToken with the visitor_id cookie.
	 */
	public static HttpResponse sendPostRequest(String chatBaseURL, String uriSuffix, String postBody, String secretToken, String visitorId) throws IOException
	{
		HttpClient httpclient = new DefaultHttpClient();
		String url = chatBaseURL + uriSuffix;

		HttpPost httppost = new HttpPost(url);

		httppost.addHeader(new BasicHeader("Content-type", "application/json"));
		// declare the account-skills capability
		httppost.addHeader(new BasicHeader("X-EvdedexMobile-Capabilities", "account-skills"));

		if (!ServiceHelper.isEmpty(secretToken))
		{
			httppost.addHeader(new BasicHeader("Cookie", secretToken));
		}

		if (!ServiceHelper.isEmpty(visitorId))
		{
			httppost.setHeader("Cookie", "visitor_id=" + visitorId);
		}

		httppost.setEntity(new StringEntity(postBody, "UTF-8"));

		if (LPMobileLog.isDebug())
		{
			LPMobileLog.d("<SEND POST REQUEST> Request URl: " + url + ", Post Body: " + postBody);
		}

		HttpResponse response = httpclient.execute(httppost);
		
		if (LPMobileLog.isDebug())
		{
			LPMobileLog.d("<SEND POST REQUEST> Request URl: " + url + ", Response: " + response.getStatusLine().getStatusCode());
		}
		
		return response;

	}
	
	/**
	 * Plain GET with no extra headers; like the POST helper, it returns the response with its
	 * entity unread.
	 */
	public static HttpResponse sendGetRequest(String url) throws IOException
	{
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet getReq = new HttpGet(url);
		
		if (LPMobileLog.isDebug())
		{
			LPMobileLog.d("<SEND GET REQUEST> Request URl: " + url);
		}
		
		HttpResponse res = httpClient.execute(getReq);
		
		if (LPMobileLog.isDebug())
		{
			LPMobileLog.d("<SEND GET REQUEST> Request URl: " + url + ", Response: " + res.getStatusLine().getStatusCode());
		}
		
		return res;
	}

}
