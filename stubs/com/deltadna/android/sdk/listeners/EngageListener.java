// Stand-in for the DeltaDNA SDK's EngageListener: gets an engagement's answer or its error.
package com.deltadna.android.sdk.listeners;

public interface EngageListener<E> {
	void onCompleted(E engagement);

	void onError(Throwable t);
}
