/*
 * Base for a network request: subclasses declare how a request body is written (netPost) and how a
 * response is read (netDataReceive, netPostFinished). A listener set through setListener can be
 * told that a response arrived, and shared helpers decode text as UTF-8.
 */
package com.tencent.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class NetControl {
	
	public static final int Ret_100 = 100;
	public static final int Ret_400 = 400;
	public static final int Ret_111 = 111;
	public static final int Ret_700 = 700;
	
	public static final String Ret_Str_100 =  Ret_100 + "";
	public static final String Ret_Str_111 =  Ret_111 + "";
	public static final String Ret_Str_700 =  Ret_700 + "";
	
	public static final String IP = "http://update-server.example";
	public String urlPost = IP;
	public String urlGet = "";
	
	public static final int REQUEST_RESULT_STORY = 101;
	
	/**
	 * utf-8转化
	 * @param str 带转化的字符串
	 * @return 转化后字符串
	 */
    public static String transToUTF8(String str){
    	// Encodes and decodes through UTF-8; if the charset were unsupported, the input is
    	// returned unchanged.
    	String result = str;
    	try {
			result = new String(str.getBytes("utf-8"), "utf-8");
		} catch (UnsupportedEncodingException e) { 	}
    	return result;
    }
    
    public OnNetReceiveListener mListener;
    
    /**
     * Returns this so the call can be chained.
     */
    public NetControl setListener(OnNetReceiveListener l){
    	mListener = l;
    	return this;
    }
    
    public abstract void netDataReceive(InputStream stream);
    public abstract void netPost(OutputStream os);
    public abstract boolean netPostFinished(InputStream is);

    /**
     * 数据正常接收完成的回调
     *
     */
    public static interface OnNetReceiveListener{
    	public void netResponse();
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns less than 1, then decodes all
     * collected bytes as UTF-8; on an I/O error it returns an empty string.
     */
    protected String getResponseStr(InputStream is){
		String str = "";
		try {
			ByteArrayOutputStream baops = new ByteArrayOutputStream();
			byte[] bb = new byte[1024];
			int len = 0;
			while (true) {
				if ((len=is.read(bb))<1)
					return new String(baops.toByteArray(), "utf-8");
				baops.write(bb, 0, len);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} 

    	return str;
    }


}
