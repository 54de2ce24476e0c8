/*
 * Holds the feedback text and contact email and turns them into the nested request_info object.
 */
package com.tencent.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈请求的信息类
 *
 */
public class FeedbackRifData extends DataBase
{
    private String feedback_content;
    private String feedback_email;

    public FeedbackRifData(String feedback_content, String feedback_email)
    {
    	this.feedback_content = feedback_content;
    	this.feedback_email = feedback_email;
    };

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
            // The JSON keys are feedback and email, not the field names; with org.json a null
            // value leaves that key out.
            jsonObject.put("feedback", feedback_content);
            jsonObject.put("email", feedback_email);           
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
