/*
 * Answers native-code queries about whether other Android packages are installed, and can start
 * another app. initialize stores the shared activity from ModuleCommon and registers this object
 * with AndroidNDKHelper under a receiver name. Every query reads that activity field, so
 * initialize must run first. Each underscore-wrapped method reads its input from a JSONObject,
 * probes the PackageManager through isPackageInstalled, and replies with one named JSON message
 * through CommonModuleUtils.SendMessageWithParametersInGLThread.
 */
package com.obvara.installationdetection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleInstallationDetection
{
	private static final String TAG = ModuleInstallationDetection.class.getSimpleName();
	
	private Activity activity = null;
	
	public void initialize()
	{
		LogWrapper.d(TAG, "initialize");
		this.activity = ModuleCommon._context;
		AndroidNDKHelper.AddNDKReceiver(this,"ndk-receiver-installationdetection-module");
	}
	/**
	 * Compares ignoring case, so "Com.Example.Game" matches an own package name of
	 * "com.example.game".
	 */
	private boolean isCurrentGame(String packageName)
	{
		return activity.getPackageName().equalsIgnoreCase(packageName);
	}
	/**
	 * A package counts as installed unless getPackageInfo throws NameNotFoundException; the
	 * returned info is discarded.
	 */
	private boolean isPackageInstalled(String packageName) 
	{
		PackageManager pm = activity.getPackageManager();
		boolean found = true;
		try 
		{
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) 
		{
			found = false;
		}
		return found;
	}
	public void ___isGameInstalled___(JSONObject data) throws JSONException
	{
		final String packageName = data.getString("packageName");
		final boolean isInstalled = isPackageInstalled(packageName);
		JSONObject obj = new JSONObject();
		obj.put("isInstalled", isInstalled);
		obj.put("packageName", packageName);
		CommonModuleUtils.SendMessageWithParametersInGLThread("isGameInstalledStatus", obj);
	}
	/**
	 * Duplicates are counted once per occurrence: ["a","a"] with "a" installed replies 2, and an
	 * empty array replies 0.
	 */
	public void ___checkNumerOfGameInstalled___(JSONObject data) throws JSONException
	{
		int nCount = 0;
		final JSONArray packageNames = data.getJSONArray("packageNames");
		for(int j = 0 ; j < packageNames.length() ; ++j){
			final String packageName = packageNames.getString(j);
			final boolean isInstalled = isPackageInstalled(packageName);
			if(isInstalled)
				nCount++;
		}
		JSONObject obj = new JSONObject();
		obj.put("numberOfGamesInstalled", nCount);
		CommonModuleUtils.SendMessageWithParametersInGLThread("numberOfGameInstalledStatus", obj);
	}
	/**
	 * Package names become keys, so a repeated name yields a single entry; an empty array sends an
	 * empty object.
	 */
	public void ___checkListOfGameInstalled___(JSONObject data) throws JSONException
	{
		final JSONArray packageNames = data.getJSONArray("packageNames");
		JSONObject listObj = new JSONObject();
		for(int j = 0 ; j < packageNames.length() ; ++j){
			final String packageName = packageNames.getString(j);
			final boolean isInstalled = isPackageInstalled(packageName);
			listObj.put(packageName, isInstalled);
		}
		CommonModuleUtils.SendMessageWithParametersInGLThread("checkListOfGameInstalledStatus", listObj);
	}
	/**
	 * Each entry nests both flags under the package name, so the caller can tell its own package
	 * from the others.
	 */
	public void ___checkAllGamesInstalled___(JSONObject data) throws JSONException
	{
		final JSONArray packageNames = data.getJSONArray("packageNames");
		JSONObject listObj = new JSONObject();
		for(int j = 0 ; j < packageNames.length() ; ++j)
		{
			final String packageName = packageNames.getString(j);
			final boolean isInstalled = isPackageInstalled(packageName);
			final boolean isCurrentGame = isCurrentGame(packageName);
			JSONObject packageInfo = new JSONObject();
			packageInfo.put("kIsInstalled", isInstalled);
			packageInfo.put("kIsCurrentGame", isCurrentGame);
			listObj.put(packageName, packageInfo);
		}
		CommonModuleUtils.SendMessageWithParametersInGLThread("checkAllGamesInstalledStatus", listObj);
	}
	/**
	 * Sends no reply. When getLaunchIntentForPackage returns null, nothing happens.
	 */
	public void ___launchApp___(JSONObject data) throws JSONException
	{
		final String packageName = data.getString("packageName");
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (i != null)
			activity.startActivity(i);
	}
}
