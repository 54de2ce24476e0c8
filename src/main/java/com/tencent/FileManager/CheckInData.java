/*
 * Builds the top-level JSON body of a check-in request: channel, app name, app version, API
 * version, request name and device identifier. The nested CheckInRifData goes under request_info.
 */
package com.tencent.FileManager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInData extends DataBase
{
	public CheckInData()
	{
		Context context = FileManager.ct;

		try
		{
			// Field initialisers run before this constructor body, so if this lookup fails,
			// app_version keeps its "" default.
			app_version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs outside the try, so a failure here is not caught by the catch above.
		identifier = IdentifierUtil.getIdentifier();
	}

	public int channel = ChannelManager.CHANNEL;
	public String app_name = "FileManager_Android";
	public String app_version = "";
	public String api_version = "1.2";
	public String request_name = "checkin";
	public String identifier = "";
	public CheckInRifData request_info = new CheckInRifData();

	public JSONObject getJSONObject()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("channel", channel);
			object.put("app_name", app_name);
			object.put("app_version", app_version);
			object.put("api_version", api_version);
			object.put("request_name", request_name);
			object.put("identifier", identifier);
			object.put("request_info", request_info.getJSONObject());
		}
		catch (JSONException e)
		{
			// If put throws, the keys added before the failure are still in the returned object.
			e.printStackTrace();
		}
		return object;
	}
}
