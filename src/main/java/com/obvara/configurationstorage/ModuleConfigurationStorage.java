/*
 * Holds a configuration JSON object pushed from the native side and lets Java code read single
 * string values from it. initialize records the first instance as the shared one and registers it
 * as a receiver. ___loadConfiguration___ then stores the pushed object on that shared instance,
 * replacing any earlier one.
 */
package com.obvara.configurationstorage;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleConfigurationStorage {
	public static final String TAG = ModuleConfigurationStorage.class.getSimpleName();

	private static ModuleConfigurationStorage m_currentInstance = null;

	// configuration parameters
	private JSONObject m_configParams;

	public ModuleConfigurationStorage() {
	}

	static public ModuleConfigurationStorage getInstance() {
		return m_currentInstance;
	}

	public void initialize() {
		if (m_currentInstance == null) {
			m_currentInstance = this;
		}

		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-configurationStorage-module");
	}

	public void ___loadConfiguration___(JSONObject _params) {
		getInstance().m_configParams = _params;
	}

	public static String getValueForKey(String key) {
		String retVal = "";

		try {
			// Expects initialize and a configuration load to have run first; a missing key raises
			// JSONException, so the caller gets an empty string.
			retVal = getInstance().m_configParams.getString(key);
		} catch (JSONException e) {
			LogWrapper.e(TAG, e.getMessage());
			retVal = "";
		}

		return retVal;
	}
}
