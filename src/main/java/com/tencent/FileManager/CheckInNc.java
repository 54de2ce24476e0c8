/*
 * Sends the check-in request and acts on the update verdict in the reply. netPost writes the JSON
 * of the CheckInData built in the constructor. netPostFinished parses the response, shows an
 * update prompt on the UI thread of FileCategoryFragment.act at most once per day, and stores the
 * update type, URL and tips in AppSetting.
 */
package com.tencent.FileManager;

import com.tencent.FileManager.fragments.FileCategoryFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CheckInNc extends NetControl
{
	public final static String COMMAND_CHECKIN = "/PocketKitchenServer/clientInfo/checkin.act";
	CheckInData data = null;
	int updateType;
	String updateMessage;
	String updateUrl;

	public CheckInNc()
	{
		urlPost = "http://checkin.example" + COMMAND_CHECKIN;
		data = new CheckInData();
	}

	@Override
	public void netPost(OutputStream stream)
	{
		// The whole body is written in one go and then flushed. Write errors are printed and not
		// reported to the caller.
		String str = transToUTF8(data.getJSONObject().toString());
		
		try
		{
			stream.write(str.getBytes());
			stream.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean netPostFinished(InputStream stream)
	{
	
		// Returns false for a missing stream, an empty body, a ret other than Ret_100, or any
		// parse failure. It returns true only after the reply has been fully handled.
		if (null == stream)
		{
			return false;
		}

		try
		{
			final JSONObject json;

			String buf = getResponseStr(stream);

			if (buf.length() <= 0)
			{
				return false;
			}

			json = new JSONObject(buf);
			int ret = json.getInt("ret");
			if (ret != Ret_100)
			{
				return false;
			}

			JSONObject inData = json.getJSONObject("response_info");
			updateType = inData.getInt("update_type");
			updateMessage = inData.getString("msg");
			updateUrl = inData.getString("url");

			// Update types 1 and 2 both mean an update exists, and 2 makes it forced. Any other
			// value is stored as 3.
			if(updateType == 2 || updateType == 1)
			{
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
				String date = dayFormat.format(new Date());
				// The stored date uses the same yyyyMMdd format, so a plain string comparison
				// decides whether a prompt was already shown today.
				String promptDay = AppSetting.getInstance().getCheckUpdate_data();
				// prompt for the update at most once per day
				if (!date.equals(promptDay))
				{
					FileCategoryFragment.act.runOnUiThread(new Runnable()
					{
						public void run()
						{
							boolean isForceUpdate = updateType == 2?true : false;
							UpdateManager.sharedUpdateManager().showUpdate(updateUrl, updateMessage,isForceUpdate);
						}
					});
				 }
				// Saved even when no prompt was shown, so the day stays marked once any reply
				// reporting an update arrives.
				AppSetting.getInstance().setCheckUpdate_data(date);
				
				AppSetting.getInstance().setUpdateType(updateType);
				AppSetting.getInstance().setUpdateUrl(updateUrl);
				AppSetting.getInstance().setUpdateTips(updateMessage);
			}else 
			{
				FileCategoryFragment.act.runOnUiThread(new Runnable()
				{
					public void run()
					{
					}
				});
				AppSetting.getInstance().setUpdateType(3);
			}
		 
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void onDestory()
	{
	}

	@Override
	public void netDataReceive(InputStream stream)
	{
	}
}
