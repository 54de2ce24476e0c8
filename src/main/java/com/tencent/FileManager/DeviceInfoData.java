/*
 * Collects the device model and Android release into a data object and turns it into a JSONObject
 * for requests.
 */
package com.tencent.FileManager;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类为DeviceInfoData类，用于获取设备相关的信息
 *
 */
public class DeviceInfoData extends DataBase
{

    // 手机型号，例如：N76
    public String model  = Build.MODEL;
    // 手机操作系统，例如：symbian
    public String system_name  = "Android";
    // 手机操作系统版本，例如：symbian^3
    public String system_version = "Android" + Build.VERSION.RELEASE;
    // 手机屏幕宽度，例如：360
    public int screen_width  = 480;
    // 手机屏幕高度，例如：640
    public int screen_height  = 800;
    // 区域，例如：中国大陆地区为zh_CN
    public String localized_model  = "";

    /**
     * 功能: 将此类数据提取出来转化成一个JSONObject
     * 参数：无
     * 返回值：转换后的JSONObject
     **/
    public JSONObject getJSONObject()
    {
        // Keys match the field names. system_version joins "Android" and the release with no
        // space, so release 4.4 gives "Android4.4", and the screen size is always sent as 480 by
        // 800 rather than measured.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("model", model);
            jsonObject.put("system_name", system_name);
            jsonObject.put("system_version", system_version);
            jsonObject.put("screen_width", screen_width);
            jsonObject.put("screen_height", screen_height);
            jsonObject.put("localized_model", localized_model);
            
        }
        catch (JSONException e)
        {
            // On a JSONException the error is printed and the object filled so far is still
            // returned.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
