// Stand-in for the DeltaDNA SDK's EventActionHandler: passes engage's game parameters on.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public abstract class EventActionHandler {
	abstract void handle(JSONObject parameters);

	public interface Callback<T> {
		void handle(T value);
	}

	public static class GameParametersHandler extends EventActionHandler {
		private final Callback<JSONObject> callback;

		public GameParametersHandler(Callback<JSONObject> callback) {
			this.callback = callback;
		}

		@Override
		void handle(JSONObject parameters) {
			callback.handle(parameters);
		}
	}
}
