/*
 * Asks the server whether a newer app version exists and acts on the reply. The constructor sets
 * the post URL and builds the CheckInData payload. netPost writes that payload as the request
 * body. netPostFinished reads the reply stream, shows either an update prompt or a toast on the UI
 * thread through FileCategoryFragment.act, and records the result in AppSetting.
 */
package com.tencent.FileManager;

import android.widget.Toast;

import com.tencent.FileManager.fragments.FileCategoryFragment;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class CheckUpdateNc extends NetControl
{
    public static final String COMMAND_CHECKIN = "/PocketKitchenServer/clientInfo/checkin.act";

    /**
     * Request payload, built once in the constructor and serialised again on every netPost call.
     */
    CheckInData data = null;
    int updateType;
    String updateMessage;
    String updateUrl;
    public CheckUpdateNc()
    {
        urlPost = "http://server.example" + COMMAND_CHECKIN;
        data = new CheckInData();
        
    }
    
    @Override
    public void netDataReceive(InputStream in)
    {
    }

    @Override
    public void netPost(OutputStream out)
    {
        
        // The JSON text passes through transToUTF8 before becoming bytes; a write failure is only
        // printed, so the caller never sees an exception.
        String str = transToUTF8(data.getJSONObject().toString());
        try
        {
            out.write(str.getBytes());
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean netPostFinished(InputStream in)
    {
        // A null stream is treated as a failed connection: the user gets a toast and the method
        // returns false without reading anything.
        if(in == null)
        {
        	FileCategoryFragment.act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FileCategoryFragment.ct, "网络连接失败！", Toast.LENGTH_SHORT).show();
				}
			});
        	
            return false;
        }
        
        try
        {
            String reData = getResponseStr(in);
            // An empty body, a ret other than Ret_100, or a parse error such as a missing key all
            // end in returning false, with no toast.
            if (reData.length() > 0)
            {
                JSONObject jsonobject = new JSONObject(reData);
                if (jsonobject.getInt("ret") == Ret_100)
                {
                    JSONObject resultdata = jsonobject.getJSONObject("response_info");
                    updateType = resultdata.getInt("update_type");
                    updateMessage = resultdata.getString("msg");
                    // For example, a Ret_100 reply whose response_info has update_type 2 shows a
                    // forced update prompt and saves type 2, the url, and msg as the tips.
                    updateUrl = resultdata.getString("url");
                    
                 
                    // 2 = forced update, 1 = normal update
                    if(updateType == 2 || updateType == 1)
                    {
                        FileCategoryFragment.act.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                UpdateManager.sharedUpdateManager().showUpdate(updateUrl,updateMessage,updateType == 2);
                            }});
                        AppSetting.getInstance().setUpdateType(updateType);
                        AppSetting.getInstance().setUpdateUrl(updateUrl);
                        AppSetting.getInstance().setUpdateTips(updateMessage);
                    }
                    else
                    {
                        FileCategoryFragment.act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FileCategoryFragment.ct, "已是最新版本~", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Any other update_type, such as 0, is shown as already up to date and
                        // stored as type 3 rather than the received value.
                        AppSetting.getInstance().setUpdateType(3);
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void onDestory()
    {
    }
}
