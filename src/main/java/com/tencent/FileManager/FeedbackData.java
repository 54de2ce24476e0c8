/*
 * Builds the user-feedback request body. It holds envelope fields naming the app, its version, the
 * protocol version, the request name and an identifier, and nests the feedback text and email as
 * request_info.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类为意见反馈请求对象
 *
 */
public class FeedbackData extends DataBase
{
    // 应用的名称
    public String app_name = "FileManager_Android";
    // 应用的版本，例如：1.0.0
    public String app_version = "";
    // 接口协议的版本，当前为：1.2
    public String api_version = "1.2";
    // 请求的名称，当前值为：user_feedback
    public String request_name = "user_feedback";
    // 请求的标识
    public String identifier = "";
    // 请求的内容部分
    public FeedbackRifData request_info;
    
    /**
     * Reads the version from FileManager.ct; if that is null or the package lookup fails, the
     * exception is caught and app_version stays empty. The identifier comes from IdentifierUtil.
     */
    public FeedbackData(String feedback, String email)
    {
    	request_info = new FeedbackRifData(feedback, email);
    	Context ctx = FileManager.ct;
    	try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            app_version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
    	identifier = IdentifierUtil.getIdentifier();
	}

    /**
     * 功能: 将此类数据提取出来转化成一个JSONObject
     * 参数：无
     * 返回值：转换后的JSONObject
     **/
    public JSONObject getJSONObject()
    {
    	JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("app_name", app_name);
            jsonObject.put("app_version", app_version);
            jsonObject.put("api_version", api_version);
            jsonObject.put("request_name", request_name);
            jsonObject.put("identifier", identifier);
            // request_info is serialised in turn, so the output nests as {"request_info":
            // {"feedback": ..., "email": ...}} beside the envelope fields.
            jsonObject.put("request_info", request_info.getJSONObject());            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return jsonObject;
    }
    
}
