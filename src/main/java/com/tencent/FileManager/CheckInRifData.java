/*
 * Builds the request_info part of a check-in body: device info from DeviceInfoData, a timestamp
 * and a statistics string.
 */
package com.tencent.FileManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInRifData extends DataBase
{
	public DeviceInfoData device_info = new DeviceInfoData();
	/**
	 * Formatted once when the object is created, so it records construction time rather than the
	 * moment getJSONObject runs.
	 */
	public String last_update_date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
	public String statistics = "";
	public JSONObject getJSONObject()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("device_info", device_info.getJSONObject());
			object.put("last_update_date", last_update_date);
			object.put("statistics", statistics);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return object;
	}
}
