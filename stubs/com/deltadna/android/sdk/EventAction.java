// Stand-in for the DeltaDNA SDK's EventAction: asks engage about an event and runs the handlers.
package com.deltadna.android.sdk;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventAction {
	private final Event<?> event;
	private final boolean started;
	private final List<EventActionHandler> handlers = new ArrayList<>();
	private final List<EventActionEvaluateCompleteHandler> completeHandlers = new ArrayList<>();

	EventAction(Event<?> event, boolean started) {
		this.event = event;
		this.started = started;
	}

	public void add(EventActionHandler handler) {
		handlers.add(handler);
	}

	public void addEvaluateCompleteHandler(EventActionEvaluateCompleteHandler handler) {
		completeHandlers.add(handler);
	}

	public void run() {
		JSONObject parameters = null;
		if (started) {
			try {
				parameters = DDNA.instance().engage(event.name, event.params).optJSONObject("parameters");
			} catch (Exception e) {
				Log.w(DDNA.TAG, "engage for event " + event.name + " failed", e);
			}
		}
		if (parameters != null) {
			for (EventActionHandler handler : handlers) {
				handler.handle(parameters);
			}
		}
		for (EventActionEvaluateCompleteHandler handler : completeHandlers) {
			handler.onComplete(event);
		}
	}
}
