/*
 * Supplies the fixed channel number that CheckInData sends with every check-in request.
 */
package com.tencent.FileManager;

public class ChannelManager 
{
	private static final int QQ_Mobile = 211005;
	public static final int CHANNEL = QQ_Mobile;
}
