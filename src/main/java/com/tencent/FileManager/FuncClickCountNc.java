/*
 * Sends the accumulated function click counts as a JSON request and handles the reply: on a ret
 * code equal to Ret_100 it stores today's date as yyyyMMdd in AppSetting and clears the counts and
 * their file.
 */
package com.tencent.FileManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FuncClickCountNc extends NetControl{

	public static final String COMMAND_FUNC_CLICK_COUNT = "";

	FuncClickCountData data = null;
	public FuncClickCountNc() {
		data = FuncClickCountData.getInstance();
	}

	@Override
	public void netPost(OutputStream strm) {

		// The JSON comes from the shared FuncClickCountData instance at send time, so it holds the
		// counts up to that moment.
		String str = transToUTF8(data.getJSONObject().toString());
		
		try {
			strm.write(str.getBytes());
			strm.flush();
		
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean netPostFinished(InputStream strm) {
		// Only a success code yields true; a null stream, empty reply, other code or any exception
		// returns false and leaves the counts as they are.
		boolean bResult = false;
		if (strm == null)
			return bResult;

		try {
			String str = getResponseStr(strm);
			if (str.length() > 0) {
				JSONObject json = new JSONObject(str);
				int ret = json.getInt("ret");
				if (ret == Ret_100)//表示请求成功
				{
					bResult = true;
					SimpleDateFormat ddf =new SimpleDateFormat("yyyyMMdd");
			        Date date = new Date(); 
			        String strDate = ddf.format(date);
					AppSetting.getInstance().setReport_data(strDate);
					FuncClickCountData.getInstance().deleteClickCountFile(); //删除文件
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bResult;

	}

	public void onDestory() {
	
	}

	@Override
	public void netDataReceive(InputStream strm) {
		
		
	}
}
