// Stand-in for the DeltaDNA SDK's EventActionEvaluateCompleteHandler: told when an EventAction ran.
package com.deltadna.android.sdk;

public interface EventActionEvaluateCompleteHandler {
	@SuppressWarnings("rawtypes")
	void onComplete(Event event);
}
