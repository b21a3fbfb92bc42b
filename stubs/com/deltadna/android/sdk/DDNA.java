// Stand-in for the DeltaDNA SDK's DDNA: logs recorded events and makes real engage HTTP calls.
package com.deltadna.android.sdk;

import android.app.Application;
import android.util.Log;

import com.deltadna.android.sdk.listeners.EngageListener;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DDNA {
	static final String TAG = "DDNA-standin";
	private static DDNA instance;
	private final Configuration config;
	private volatile boolean started;

	public static class Configuration {
		final String engageUrl;
		String userId;

		/**
		 * The environment key and collect URL are dropped here, while the real SDK uses them to
		 * send events.
		 */
		public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
			this.engageUrl = engageUrl;
		}

		public Configuration userId(String userId) {
			this.userId = userId;
			return this;
		}

		/**
		 * The client version is ignored.
		 */
		public Configuration clientVersion(String clientVersion) {
			return this;
		}
	}

	private DDNA(Configuration config) {
		this.config = config;
	}

	public static synchronized DDNA initialise(Configuration config) {
		Log.i(TAG, "initialise, engage URL " + config.engageUrl + ", user " + config.userId);
		return instance = new DDNA(config);
	}

	public static synchronized DDNA instance() {
		return instance;
	}

	public DDNA startSdk() {
		started = true;
		Log.i(TAG, "startSdk");
		return this;
	}

	public DDNA stopSdk() {
		started = false;
		Log.i(TAG, "stopSdk");
		return this;
	}

	public EventAction recordEvent(Event<?> event) {
		if (!started) {
			Log.w(TAG, "not started, ignoring event " + event.name);
			return new EventAction(event, false);
		}
		Params json = new Params().put("eventName", event.name).put("userID", config.userId).put("eventParams", event.params);
		// Events are only logged here, never uploaded to the collect URL as the real SDK does.
		Log.i("DDNA-collect", "collect " + json.toJson());
		return new EventAction(event, true);
	}

	public void requestEngagement(String decisionPoint, EngageListener<Engagement> listener) {
		requestEngagement(new Engagement(decisionPoint), listener);
	}

	public <E extends Engagement> void requestEngagement(E engagement, EngageListener<E> listener) {
		new Thread(() -> {
			try {
				engagement.json = engage(engagement.decisionPoint, engagement.params);
			} catch (Exception e) {
				listener.onError(e);
				return;
			}
			listener.onCompleted(engagement);
		}).start();
	}

	// POSTs the decision point to the engage URL and returns the JSON body of a 200 answer.
	JSONObject engage(String decisionPoint, Params params) throws Exception {
		String body = new Params().put("decisionPoint", decisionPoint).put("userID", config.userId)
				.put("parameters", params).toJson().toString();
		HttpURLConnection c = (HttpURLConnection) new URL(config.engageUrl).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200) {
				throw new IOException("engage answered HTTP " + c.getResponseCode());
			}
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			c.disconnect();
		}
	}
}
