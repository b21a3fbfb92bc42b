// Stand-in for the DeltaDNA SDK's Event: keeps a name and its parameters.
package com.deltadna.android.sdk;

public class Event<T> {
	final String name;
	final Params params = new Params();

	public Event(String name) {
		this.name = name;
	}

	public void putParam(String key, Object value) {
		params.put(key, value);
	}
}
