/*
 * Tracks the device's current network in static fields and opens HTTP connections that go through
 * a carrier proxy when one is set. apnTrying and getConnectionType look up the active NetworkInfo
 * and pass it to apnConnected, which fills the M_APN_* fields, M_USE_PROXY and M_PROXY_TYPE.
 * getConnection reads those fields to decide how to build each connection. The Context comes from
 * FileManager.ct first and from init otherwise, so init only matters while FileManager.ct is null.
 * isNetConnected and checkNetworkInfo answer simpler questions without touching the shared fields.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class ConnectionTypeUtil {
	private static final String TAG = ConnectionTypeUtil.class.getSimpleName();

	/** 网络类型 **/
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_NET = 1;
	public static final int TYPE_WAP = 2;
	public static final int TYPE_WIFI = 4;

	private static Context mCtx;
	/** IP **/
	private static final String PROXY_CTWAP = "10.0.0.200";

	/**
	 * Shared static state: apnConnected, apnTrying and getConnectionType write these fields, and
	 * getConnection reads them.
	 */
	public static boolean M_APN_CONNECTED = false;
	public static int M_APN_TYPE = TYPE_WIFI;
	public static String M_APN_PROXY = null;
	public static int M_APN_PORT = 80;

	/** 0=cm, 1=ct **/
	public static final byte PROXY_TYPE_CM = 0;
	public static final byte PROXY_TYPE_CT = 1;

	public static byte M_PROXY_TYPE = PROXY_TYPE_CM;
	public static boolean M_USE_PROXY = false;
	
	public static void init(Context ctx){
		mCtx = ctx;
	}

	/**
	 * Get APN Type
	 * 
	 * @param info
	 *            NetworkInfo
	 */
	public static void apnConnected(NetworkInfo info, boolean connected) {
		// The connected flag is stored before the null check, so a null info still records it
		// while the type and proxy fields keep their old values.
		M_APN_CONNECTED = connected;
		if (info == null) {
			return;
		}
		try {
			int type = info.getType();
			String extra = info.getExtraInfo();
			
			if (extra == null) {
				M_APN_TYPE = TYPE_UNKNOWN;
			}else {
				extra.trim();
			}

			if (type == ConnectivityManager.TYPE_WIFI) {
				M_APN_TYPE = TYPE_WIFI;
				M_USE_PROXY = false;
			} else {
				// On a non-WiFi network the system default proxy decides the mode: no host means a
				// direct TYPE_NET connection, and any host means TYPE_WAP with the proxy turned
				// on.
				M_APN_PROXY = Proxy.getDefaultHost();
				M_APN_PORT = Proxy.getDefaultPort();
				if (M_APN_PROXY == null || "".equals(M_APN_PROXY)) {
					M_APN_TYPE = TYPE_NET;
					M_USE_PROXY = false;
				} else {
					M_APN_TYPE = TYPE_WAP;
					M_USE_PROXY = true;
					
					//ct:10.0.0.200
					if (PROXY_CTWAP.equals(M_APN_PROXY)) {
						M_PROXY_TYPE = PROXY_TYPE_CT;
					}else {
						M_PROXY_TYPE = PROXY_TYPE_CM;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public static void apnTrying() {
		ConnectivityManager connMgr = null;
		// If no ConnectivityManager or no active network is found, only M_APN_CONNECTED is
		// cleared; the type and proxy fields keep their previous values.
		if (FileManager.ct != null) {
			connMgr = (ConnectivityManager) FileManager.ct
					.getSystemService(Context.CONNECTIVITY_SERVICE);			
		}else if(mCtx != null){
			connMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (connMgr != null) {
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null) {
				apnConnected(info, info.isConnected());
			} else {
				M_APN_CONNECTED = false;
			}
		} else {
			M_APN_CONNECTED = false;
		}
	}

	public static boolean isNetConnected(Context ctx) {
		ConnectivityManager connMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo mActive = connMgr.getActiveNetworkInfo();

		final NetworkInfo mMobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// The device counts as online if either the active network or the mobile network reports
		// connected.
		if ((mActive != null && mActive.isConnected()) || (mMobile != null && mMobile.isConnected())) {
			return true;
		}
		return false;
	}
	
	/**
	 * 网络连接类型
	 * 
	 */
	public enum NetState {
		/**
		 * WIFI状态
		 */
		NET_BY_WIFI,
		/**
		 * 流量状态
		 */
		NET_BY_MOBILE,
		/**
		 * 无网络
		 */
		NET_NONE
	}
	
	/**
	 * 检查当前网络
	 * 
	 * @param context
	 * @return 当前网络连接类型
	 */
	public static NetState checkNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 判断Wifi
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// WiFi is checked first, so when both WiFi and mobile are connected the result is
		// NET_BY_WIFI.
		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
			return NetState.NET_BY_WIFI;
		}
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			return NetState.NET_BY_MOBILE;
		}
		return NetState.NET_NONE;
	}
	
	
	public static HttpURLConnection getConnection(String urlPath) throws IOException
	{
		HttpURLConnection connection = null;
		// One refresh is tried before giving up; a null return means no network, so callers must
		// check for it.
		if(!M_APN_CONNECTED ){
			apnTrying();
			if(!M_APN_CONNECTED){
				return null;
			}
		}		
		if(M_USE_PROXY)
		{
			URL url = null;
			String host;
			String path = "";
			int index = urlPath.indexOf('/', 7);
			if(index < 0)
			{
				host = urlPath.substring(7);
			}
			else
			{
				host = urlPath.substring(7, index);
				path = urlPath.substring(index);
			}

			// A proxy equal to PROXY_CTWAP is used as an ordinary HTTP proxy on port 80, carrying
			// the full original URL.
			if(M_PROXY_TYPE == PROXY_TYPE_CT){
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, 
						new InetSocketAddress(M_APN_PROXY, 80));
				url = new URL(urlPath);
				connection = (HttpURLConnection)url.openConnection(proxy);
			}else{
				// Other proxies are addressed directly: the URL becomes the proxy host plus the
				// original path, and the real host travels in the X-Online-Host header.
				url = new URL("http://"+M_APN_PROXY+path);
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestProperty("X-Online-Host", host);
			}

		}
		else
		{
			URL url = new URL(urlPath);
			connection = (HttpURLConnection)url.openConnection();
		}
		return connection;
	}
	
	public static int getConnectionType(){
		ConnectivityManager connMgr = null;
		if (FileManager.ct != null) {
			connMgr = (ConnectivityManager) FileManager.ct
					.getSystemService(Context.CONNECTIVITY_SERVICE);			
		}else if(mCtx != null){
			connMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Unlike apnTrying, this refreshes the shared fields only when the active network is
		// connected and then returns M_APN_TYPE; otherwise it returns TYPE_UNKNOWN.
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			apnConnected(info, info.isConnected());
			return M_APN_TYPE;
		} else {
			M_APN_CONNECTED = false;		
		}
		return TYPE_UNKNOWN;
		
	}
}
