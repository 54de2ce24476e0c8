/*
 * Sends user feedback to the server and reports the result in toasts. The constructor sets the
 * post URL and builds FeedbackData. netPost writes its JSON as the request body, and
 * netPostFinished reads the reply, posting each toast to the UI thread through
 * FileCategoryFragment.act.
 */
package com.tencent.FileManager;

import android.widget.Toast;

import com.tencent.FileManager.fragments.FileCategoryFragment;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 意见反馈接口
 * 
 */
public class FeedbackNc extends NetControl
{
    public static final String COMMAND_FEEDBACK = "/PocketKitchenServer/clientInfo/feedback.act";

    FeedbackData data = null;
    
    public FeedbackNc(String feedback, String email)
    {
        urlPost = "http://server.example" + COMMAND_FEEDBACK;
        data = new FeedbackData(feedback, email);
    }
    
    @Override
    public void netDataReceive(InputStream in)
    {
    }

    @Override
    public void netPost(OutputStream out)
    {
    		
        // Follows the same write path as the update check: transToUTF8, then bytes; failures are
        // printed, not thrown.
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
    	// Set to true only when the reply parses and ret equals Ret_100.
    	boolean success = false;
    	// A null stream means no connection, which shows a network-failure toast and returns
    	// false.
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
            // An empty body or a ret other than Ret_100 shows a submission-failed toast. A parse
            // error or a missing ret key is only printed, with no toast, and the method returns
            // false.
            if (reData.length() > 0)
            {
                JSONObject jsonobject = new JSONObject(reData);
                if (jsonobject.getInt("ret") == Ret_100)
                {
                    success = true;
                    FileCategoryFragment.act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FileCategoryFragment.ct, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
						}
					});
                } else {
                	FileCategoryFragment.act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FileCategoryFragment.ct, "提交失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
            }else {
            	FileCategoryFragment.act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FileCategoryFragment.ct, "提交失败！", Toast.LENGTH_SHORT).show();
					}
				});
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return success;
    }
}
