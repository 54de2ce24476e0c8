/*
 * Runs peer-to-peer text and file exchange between Android devices over a Wi-Fi hotspot. One
 * device opens a hotspot whose SSID and password derive from a name; the others scan for it, join
 * it and open TCP sockets to one shared port. WSthread owns the listening socket and the list of
 * WSNode connections. Each WSNode runs a reader thread that cuts the byte stream into framed
 * commands, and a heartbeat thread that drops silent links. Outgoing data uses the same head, type
 * and length frame, written by WSNode or by the queued multi-file sender, which can hold a peer's
 * other traffic while file blocks go out. Worker threads post maps to WSACTREHandler, which
 * unpacks them into WSangel callbacks, and permission bits from a request/reply handshake gate
 * file traffic.
 */
package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiSocket {

	public static final String		WIFI_AP_STATE_CHANGED_ACTION		= "android.net.wifi.WIFI_AP_STATE_CHANGED";
	/**
	 * The WIFI_AP_STATE_* values are compared with the integer that getWifiApState reads by
	 * reflection. WIFI_AP_STATE_FAILED is also what getWifiApState returns when that call fails.
	 */
	public static final int			WIFI_AP_STATE_DISABLING				= 0;
	public static final int			WIFI_AP_STATE_DISABLED				= 1;
	public static final int			WIFI_AP_STATE_ENABLING				= 2;
	public static final int			WIFI_AP_STATE_ENABLED				= 3;
	public static final int			WIFI_AP_STATE_FAILED				= 4;

	/**
	 * These six bytes sit between the fixed SSID prefix and the name. init_wswifissidheadEX
	 * overwrites them for each instance, so a slot keeps its initial value only when its source is
	 * missing. GetWSname skips these six bytes without checking them.
	 */
	private byte					WS_wifissidheadEX[]					= { 'c', 'r', 'e', 'a', 't', 'e' };
	/**
	 * Both the listening ServerSocket and every outgoing Socket use this one port, so all devices
	 * must agree on it.
	 */
	public static final int			port								= 4567;

	private static final String		TAG									= "WifiSoftAP";

	/**
	 * Status codes used in UI messages and carried as raw ints inside WS_DT_FILESSTATUS frames, so
	 * both ends must use the same numbering.
	 */
	public class WS_STATUS
	{
		public static final int WS_STATUS_AGREE			= 11;
		public static final int WS_STATUS_COLOSE		= 10;
		public static final int WS_STATUS_NEW			= 9;
		public static final int WS_STATUS_FAIL			= 8;
		public static final int WS_STATUS_STOP			= 7;
		public static final int WS_STATUS_FINISH		= 6;
		public static final int WS_STATUS_RESTART		= 5;
		public static final int WS_STATUS_PAUSE			= 4;
		public static final int WS_STATUS_RUNNING		= 3;
		public static final int WS_STATUS_START			= 2;
		public static final int WS_STATUS_RESERVE		= 1;

		public static final int WS_STATUS_ERR			= 0;

		public static final int WS_STATUS_WAIT			= 12;
		public static final int WS_STATUS_DISAGREE		= 13;

		public static final int WS_STATUS_NOSPACE		= 14;
		public static final int WS_STATUS_BADFILES		= 15;
		public static final int WS_STATUS_BADOFFSET		= 16;
		public static final int WS_STATUS_TPYE4			= 17;
		public static final int WS_STATUS_TPYE5			= 18;
		public static final int WS_STATUS_TPYE6			= 19;
		public static final int WS_STATUS_TPYE7			= 20;
		
		public static final int WS_STATUS_TPYE8			= 21;
	}

	/**
	 * Permission bit flags held in Ipdate.fripermission and mypermission. Masks are combined with
	 * | and &, and the transfer code tests only WS_FP_NORMAL.
	 */
	public class WS_FRI_PERMISSION
	{
		public static final int WS_FP_NORMAL		= 0x1;
		public static final int WS_FP_2				= 0x2;
		public static final int WS_FP_3				= 0x4;
		public static final int WS_FP_4				= 0x8;
		public static final int WS_FP_NO			= 0x0;
		public static final int WS_FP_ALL			= 0x10;
	}

	/**
	 * Message.what codes for WSACTREHandler. Each code implies a fixed set of map keys that the
	 * handler unboxes.
	 */
	public class WS_ACT_RE
	{
		public static final int WS_ACT_OPENWIFI				= 0;
		public static final int WS_ACT_COLOSEWIFI			= 1;
		public static final int WS_ACT_SEARCHWIFI			= 2;
		public static final int WS_ACT_CONNETWIFI			= 3;
		public static final int WS_ACT_OPENWIFIAP			= 4;
		public static final int WS_ACT_COLOSEWIFIAP			= 5;
		public static final int WS_ACT_RECEICERSTR          = 6;
		public static final int WS_ACT_RECEIVEFILESTATUS    = 7;
		public static final int WS_ACT_SENGFILESTATUS       = 8;
		public static final int WS_ACT_CONNECTCHANGE        = 9;
		public static final int WS_ACT_CONNECTSTATUS        = 10;
		public static final int WS_ACT_PERMISSION           = 11;
		public static final int WS_ACT_PERMISSIONRET        = 12;
		public static final int WS_ACT_RECEIVEFILESEXSTATUS = 13;
		public static final int WS_ACT_SENGFILESEXSTATUS    = 14;

	}

	/**
	 * Frame type codes written right after the frame head. WSNode_ParseCmdRebuff dispatches on
	 * them, and it skips types it has no case for without replying.
	 */
	public class WS_DATE_TYPE
	{
		public static final int WS_DT_connectisok	= 0;
		public static final int WS_DT_NORMAL		= 1;
		public static final int WS_DT_STRING		= 2;
		public static final int WS_DT_PICTURE		= 3;
		public static final int WS_DT_VOICE			= 4;
		public static final int WS_DT_VIDEOSTREM	= 5;
		public static final int WS_DT_FILE			= 6;		

		public static final int WS_DT_PACH			= 7;
		public static final int WS_DT_ACT			= 8;

		public static final int WS_DT_MAP			= 9;
		public static final int WS_DT_SENDFILEABLE	= 10;		
		public static final int WS_DT_SENDFILEABLECENCEL	= 11;

		public static final int WS_DT_SENDFILEABLE_RET	= 12;
		public static final int WS_DT_COLOSESOCKET		= 13;
		public static final int WS_DT_COMMUNICATION		= 14;
		public static final int WS_DT_COMMUNICATION_RET	= 15;
		public static final int WS_DT_GETPERMISSION		= 16;
		public static final int WS_DT_GETPERMISSION_RET	= 17;
		public static final int WS_DT_FILES				= 18;	
		public static final int WS_DT_FILESTATUS		= 19;	
		public static final int WS_DT_FILESSTATUS		= 20;
		public static final int WS_DT_CONNETLIST		= 21;		
		
		public static final int WS_DT_COLOSEWIFI		= 22;
		public static final int WS_DT_HEARTBEAT		= 23;
		public static final int WS_DT_GETIPLIST			= 24;
		public static final int WS_DT_GETPERMISSION_RETEX	= 25;
	}

	/**
	 * Snapshot of one peer: name, id, SSID, address, port, reachability and two permission masks.
	 * fripermission is what this side grants the peer, and mypermission is what the peer has
	 * granted this side.
	 */
	public class Ipdate
	{
		String		friname				= null;
		int			frinameid			= 0;
		String		frissid				= null;
		String		friip				= null;
		int			friport				= 0;
		boolean		friable				= false;
		int			fripermission		= 0;
		int			mypermission		= 0;
		boolean     ispitchup           = false;

		public Ipdate (String _friname, int _frinameid, String _frissid, String _friip, int _friport, boolean _friable)
		{
			super();

			// Concatenating with "" turns a null argument into the text "null". So the default
			// node record has friip "null" until WSNode's constructor overwrites it.
			this.friname = "" + _friname;
			this.frinameid = _frinameid;
			this.frissid = "" + _frissid;
			this.friip = "" + _friip;
			this.friport = _friport;
			this.friable = _friable;
		}

	}

	/**
	 * One TCP connection to a peer, owning the socket streams, the receive parser, the heartbeat,
	 * the per-transfer cancel lists and the writers for incoming files. WSNode_run must be called
	 * once after construction to start the reader and heartbeat threads. WSNode_free tears
	 * everything down and reports back to the owning WSthread.
	 */
	private class WSNode
	{

		public Socket				WSNode_socket			= null;
		public InputStream			WSNode_theinputStream	= null;
		public OutputStream			WSNode_theoutputStream	= null;
		public WSangel				WSNode_calllistten		= null;

		public String				WSNode_myname			= null;
		public int					WSNode_mynameEXID		= -1;

		/**
		 * While iswatifor is true, WSNode_sendbuff queues packets in watilist instead of writing
		 * them. setwatifor(false), or any call to WSNode_sendbuffex, writes the queue out in
		 * order.
		 */
		private boolean				iswatifor				= false;
		private ArrayList <byte[]>	watilist				= new ArrayList <byte[]>();
		public String				WSNode_FriIpAdrss		= null;
		public String				WSNode_FriName			= null;
		
		public int					WSNode_FriNameEXID		= 0;
		public boolean				waitpermissionret		= false;
		public boolean				waitpermissionrecive	= false;
		
		public Ipdate				nodeIPdate				= new Ipdate(null, -1, null, null, 0, false);

		WSthread					wsthread				= null;

		/**
		 * Running byte totals for this socket. The heartbeat compares them second by second to
		 * detect silence and idle writing, and sends them to the peer.
		 */
		public int					WSNode_WriteFlow		= 0;
		public int					WSNode_ReadFlow			= 0;
		public int					WSNode_SocketLifeTime	= 0;
		public int					WSNode_SocketSpareTime	= 0;

		/**
		 * Set by WSNode_free; it ends the heartbeat loop.
		 */
		public boolean				isstop					= false;

		/**
		 * Streams one file as WS_DT_FILE frames from a start offset on its own thread, and reports
		 * progress through WS_ACT_SENGFILESTATUS.
		 */
		public class senfileRunnable implements Runnable
		{
			String thepath = null;
			/**
			 * One frame is built per read. The header fills the front of this 8192-byte buffer and
			 * file data fills the rest, so each frame fits in the receiver's 10 KB parse buffer.
			 */
			byte   sendbuffer[] = new byte[8192];
			long   fileoffset = 0;
			int    theid = 0;

			public senfileRunnable (String _path, long _fileoffset, int _id)
			{
				this.thepath = _path;
				this.theid = _id;
				this.fileoffset = _fileoffset;
			}

			/**
			 * Builds a standalone WS_DT_FILE frame, with its own header holding the path, the
			 * sizes and the block length, and writes it directly. A write failure frees the node
			 * and returns false.
			 */
			private boolean Sendfile_PakeBuff (byte[] buff, int buffSize, long filesize, long cursize)
			{

				byte[] _thepath = thepath.getBytes();

				byte[] sendbuff = new byte[WS_sockethead.length + 4 + 4 + 4 + _thepath.length + 8 + 8 + 4 + buffSize];

				System.arraycopy(WS_sockethead, 0, sendbuff, 0, WS_sockethead.length);

				int index = 0 + WS_sockethead.length;
				setInt(sendbuff, index, WS_DATE_TYPE.WS_DT_FILE);
				index += 4;
				// The length field counts only the payload after the 19-byte head, type and length
				// prefix: path length, path, two longs, the block size and the data.
				setInt(sendbuff, index, _thepath.length + 4 + 8 + 8 + 4 + buffSize);
				index += 4;

				int len = _thepath.length;

				setInt(sendbuff, index, len);
				index += 4;

				System.arraycopy(thepath.getBytes(), 0, sendbuff, index, len);
				index += len;

				setLong(sendbuff, index, filesize);
				index += 8;

				setLong(sendbuff, index, cursize);
				index += 8;

				setInt(sendbuff, index, buffSize);
				index += 4;

				System.arraycopy(buff, 0, sendbuff, index, buffSize);
				index += buffSize;

				boolean bret = true;
				try
				{
					WSNode_theoutputStream.write(sendbuff);
					WSwritebuff(sendbuff.length);
				}
				catch (IOException e)
				{
					WSNode_free();
					e.printStackTrace();
					bret = false;
				}
				return bret;
			}

			/**
			 * Posts a progress map in which "curseek" is the file offset after the block and
			 * "cursize" is the block length.
			 */
			private void senfilestatus (int status, String msg, long filesize, long cursize, int buffSize)
			{
				Message m = new Message();
				HashMap <String, Object> map = new HashMap <String, Object>();
				map.put("status", status);
				map.put("msg", msg);
				map.put("path", thepath);
				map.put("seq", theid);
				map.put("size", filesize);
				map.put("curseek", cursize);
				map.put("cursize", buffSize);
				map.put("name", WSNode_FriIpAdrss);

				m.what = WS_ACT_RE.WS_ACT_SENGFILESTATUS;
				m.obj = map;
				WSACTREHandler.sendMessage(m);
			}

			public void run ()
			{
				try
				{
					long	starttime = System.currentTimeMillis();
					int 	curbuffSize = 0;
					int maxCachesize = sendbuffer.length;
					long filesize = 0;
					// bufferOffset marks the end of usable buffer space. Each read fills from
					// dateoffset up to it and leaves the header area in front untouched.
					int bufferOffset = maxCachesize;

					RandomAccessFile thefile = null;

					thefile = new RandomAccessFile(thepath, "r");

					if (thefile != null)
					{
						filesize = thefile.length();

						// A negative start is clamped to 0. A start at or past the end fails at
						// once, since there would be nothing to send.
						if (fileoffset < 0)
						{
							fileoffset = 0;
						}
						else if (fileoffset >= filesize)
						{
							senfilestatus(WS_STATUS.WS_STATUS_FAIL, "fileoffset >= filesize", 0, 0, 0);
							thefile.close();
							return;
						}

						thefile.seek(fileoffset);

						// The header size depends on the path's byte length: 43 plus the path
						// bytes. A 10-byte path therefore leaves 8192 - 53 = 8139 data bytes per
						// frame.
						int dateoffset = Sendfile_GetBuffDateOffset(thepath);

						int curtask = 0;
						while ((curbuffSize = thefile.read(sendbuffer, dateoffset, bufferOffset - dateoffset)) != -1)
						{

							fileoffset = fileoffset + curbuffSize;
							// The header records fileoffset after this block has been added. The
							// receiver subtracts the block length to find where the block must be
							// written.
							Sendfile_PakeBuffhead(thepath, sendbuffer, dateoffset, curbuffSize, filesize, fileoffset);
							// WSNode_sendbuff queues instead of writing while the multi-file
							// sender holds the node. A false return means the socket failed and
							// the node was freed.
							if(!WSNode_sendbuff(sendbuffer, 0, dateoffset + curbuffSize))
							{
								break;
							}
							// Integer percent of bytes sent; for example, 81390 of 162780 bytes
							// gives 50.
							curtask = (int)(fileoffset*100/filesize);
							senfilestatus(WS_STATUS.WS_STATUS_RUNNING, "sendding file..." + curtask + "%", filesize, fileoffset, curbuffSize);
							
						}
						// Ending short of the file length means the loop stopped early on a send
						// failure, so FAIL is reported with the percent reached.
						if(fileoffset < filesize)
						{
							senfilestatus(WS_STATUS.WS_STATUS_FAIL,"sendding err:" + curtask + "%"+ "  task time :"+(int)(System.currentTimeMillis() -starttime), filesize, fileoffset,curbuffSize);
						}
						else
						{
							senfilestatus(WS_STATUS.WS_STATUS_FINISH,"Send complete " + curtask + "%"+ "  task time :"+(int)(System.currentTimeMillis() -starttime), filesize, fileoffset,curbuffSize);
						}
						thefile.close();
					}
					else
					{
						senfilestatus(WS_STATUS.WS_STATUS_FAIL, "open file err", 0, 0, 0);
					}
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads the socket into a fixed 10 KB buffer, cuts out complete frames, dispatches them
		 * and keeps any partial frame for the next read. It runs until the stream ends or fails.
		 */
		public class readwsbuffRunnable implements Runnable
		{

			/**
			 * WSNodeRebuffOffset is where the next read writes, and WSNodeRebuffNeedCount is how
			 * many bytes that read may take. WSNodeRebuffCmdLeftLeng is the number of bytes left
			 * over after the last complete frame. A frame longer than RebuffMaxSize cannot be held
			 * whole; the file senders' 8192-byte frames fit.
			 */
			volatile byte[]	WSNode_Rebuff			= new byte[10 * 1024];
			volatile int	WSNodeRebuffOffset		= 0;
			volatile int	WSNodeRebuffCmdOffset	= 0;
			volatile int	WSNodeRebuffCmdLeftLeng	= 0;
			volatile int	WSNodeRebuffNeedCount	= 0;
			static final int RebuffMaxSize			= 10 * 1024;

			/**
			 * The cast to long comes before the multiply, so a large card does not overflow int.
			 */
			private long WSNode_GetSdcardFree()
			{
				StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
				return (long) fs.getBlockSize() * fs.getFreeBlocks();
			}

			/**
			 * Decodes a frame payload handed over as a "date" byte array, handling only text and
			 * WS_DT_FILE. It mirrors the matching cases of WSNode_ParseCmdRebuff, which read
			 * offsets into the shared buffer instead.
			 */
			public void CmdParse (HashMap <String, Object> cmdsub)
			{
				if (cmdsub != null)
				{


					int cmd = (Integer) cmdsub.get("cmd");
					byte[] date = (byte[]) cmdsub.get("date");
					switch (cmd)
					{
						case WS_DATE_TYPE.WS_DT_STRING:
						{
							String ms = new String(date);
							receivestr(nodeIPdate.friname, ms, 0);
							break;
						}

						case WS_DATE_TYPE.WS_DT_FILE:
						{
							// File blocks are dropped unless this side has granted the peer
							// WS_FP_NORMAL.
							if ((nodeIPdate.fripermission & WS_FRI_PERMISSION.WS_FP_NORMAL) != WS_FRI_PERMISSION.WS_FP_NORMAL)
							{
								break;
							}

							int index = 0;

							int len = getInt(date, index);
							index += 4;

							String path = new String(date, index, len);
							index += len;

							long filesize = getLong(date, index);
							index += 8;

							long cursize = getLong(date, index);
							index += 8;

							long buffsize = getInt(date, index);
							index += 4;


							// The sender's cursize is the offset after the block. Subtracting the
							// block length gives the write position, which the local file must
							// already have reached.
							WSNode_svaefile(path, filesize, cursize - buffsize, date, index, (int) buffsize, 0);

							receivefile(nodeIPdate.friname, path, filesize, cursize, (int) buffsize, 0, WS_STATUS.WS_STATUS_RUNNING, "");

							break;
						}
					}

				}
			}
			
			
			
			/**
			 * Runs after each parse pass to prepare the next read. A negative offset marks a bad
			 * frame head, and everything buffered is discarded. Otherwise any leftover partial
			 * frame is moved to the buffer start and the next read appends after it. Example: with
			 * 40 bytes held, one 29-byte frame parsed and 11 bytes left, the 11 bytes are copied
			 * from offset 29 to 0, the offset becomes 11, and the next read may take 10240 - 11 =
			 * 10229 bytes.
			 */
			public void WSNode_TrimRebuff()
			{

					if(WSNodeRebuffOffset < 0)
					{
						WSNodeRebuffOffset = 0;
						WSNodeRebuffNeedCount = RebuffMaxSize -WSNodeRebuffOffset;
					}
					else if(WSNodeRebuffOffset == 0)
					{
						// When no frame was complete, the bytes already start at 0, so the offset
						// just moves past them. For example, 1000 bytes of a frame with a
						// 5000-byte payload give a need of 4038, and the next read lands at offset
						// 1000. If leftover plus needed bytes exceed 10240, the buffer is reset
						// and the partial frame is lost.
						WSNodeRebuffOffset = WSNodeRebuffCmdLeftLeng;

						if((WSNodeRebuffOffset+ WSNodeRebuffNeedCount > RebuffMaxSize))
						{
							WSNodeRebuffOffset = 0;
							WSNodeRebuffNeedCount = RebuffMaxSize -WSNodeRebuffOffset;
						}
					}
					else if(WSNodeRebuffOffset>0)
					{
						if(WSNodeRebuffCmdLeftLeng+ WSNodeRebuffNeedCount > RebuffMaxSize)
						{
							WSNodeRebuffOffset = 0;
							WSNodeRebuffNeedCount = RebuffMaxSize -WSNodeRebuffOffset;
						}
						else{
							if(WSNodeRebuffCmdLeftLeng > 0)
							{
								byte[] rebuff = new byte[WSNodeRebuffCmdLeftLeng];
								System.arraycopy(WSNode_Rebuff,WSNodeRebuffOffset,rebuff,0,WSNodeRebuffCmdLeftLeng);
								System.arraycopy(rebuff,0,WSNode_Rebuff,0,WSNodeRebuffCmdLeftLeng);
								WSNodeRebuffOffset = WSNodeRebuffCmdLeftLeng;
							}
							else
							{
								WSNodeRebuffOffset = 0;
								WSNodeRebuffNeedCount = RebuffMaxSize -WSNodeRebuffOffset;
							}

						}
					}
					
					if(WSNodeRebuffOffset < 0)
					{
						WSNodeRebuffOffset = 0;
					}
					if(WSNodeRebuffNeedCount <= 0)
					{
						WSNodeRebuffNeedCount = RebuffMaxSize -WSNodeRebuffOffset;
					}

			}
			

			/**
			 * Scans the first length bytes of WSNode_Rebuff for back-to-back frames. For each
			 * complete frame it returns the type, payload start and payload length. The payloads
			 * stay in the buffer, so the list must be handled before the next read overwrites it.
			 * On return WSNodeRebuffOffset is the first unparsed byte, or -1 after a bad head, and
			 * WSNodeRebuffNeedCount is how many more bytes a trailing partial frame needs.
			 */
			public ArrayList<HashMap <String, Object>>  WSNode_GetCmdRebuff(int length)
			{
				int date_leng_offset = 0;
				WSNodeRebuffOffset = 0;
				WSNodeRebuffNeedCount = 0;
				ArrayList<HashMap <String, Object>> list = new ArrayList<HashMap <String, Object>>();
				
				boolean iscmdate = true;
				while(iscmdate)
				{
					// The payload length field follows the head and the 4-byte type, and the
					// payload starts 4 bytes after that field.
					date_leng_offset = WSNodeRebuffOffset + WS_sockethead.length+ 4;
					
					WSNodeRebuffCmdLeftLeng = length - WSNodeRebuffOffset;

					// Fewer than 19 bytes cannot hold a head, type and length, so parsing stops
					// and those bytes are kept.
					if(WSNodeRebuffCmdLeftLeng >= WS_sockethead.length+4+4)
					{
						// Only the head bytes before its last four are compared, so frames that
						// differ only in those four bytes still parse.
						for(int n=0;n<WS_sockethead.length-4;n++)
						{
							if(WSNode_Rebuff[WSNodeRebuffOffset + n] != WS_sockethead[n])
							{
								// -1 tells WSNode_TrimRebuff to drop the whole buffer rather than
								// search for the next head.
								WSNodeRebuffOffset = -1;
								WSNodeRebuffCmdLeftLeng = 0;
								WSNodeRebuffNeedCount = 0;
								iscmdate = false;
								break;
							}	
						}
					}
					else
					{
						iscmdate = false;
					}
					
					if (iscmdate == true)
					{
						int date_leng = getInt(WSNode_Rebuff, date_leng_offset);
						// A frame counts as complete only when its whole payload lies within the
						// valid bytes. For example, a 10-byte payload whose length field starts at
						// 15 ends at 15 + 4 + 10 = 29.
						if(date_leng+ date_leng_offset+4<=length )
						{
							HashMap<String,Object> map = new HashMap<String,Object>();
							map.put("cmd", getInt(WSNode_Rebuff, WSNodeRebuffOffset + WS_sockethead.length));
							map.put("dateoffset", date_leng_offset+4);
							map.put("dateleng", date_leng);
							list.add(map);
							WSNodeRebuffOffset = date_leng_offset+4+date_leng;
						}
						else
						{
							// Missing payload bytes plus the 19 header bytes. For example, 1000
							// bytes held of a 5000-byte payload that starts at 19 gives 5000 - 981
							// + 19 = 4038.
							WSNodeRebuffNeedCount = date_leng - (length- (date_leng_offset+4));
							WSNodeRebuffNeedCount = WSNodeRebuffNeedCount + WS_sockethead.length + 4 + 4;
							
							iscmdate = false;
						}
					}
				}
				
				return list;
			}
			
			
			/**
			 * Dispatches one frame found by WSNode_GetCmdRebuff, reading its payload straight from
			 * WSNode_Rebuff at the given offset.
			 */
			public void WSNode_ParseCmdRebuff(HashMap <String, Object> cmdsub)
			{
				if (cmdsub != null)
				{


					int cmd = (Integer) cmdsub.get("cmd");
					int dateoffset = (Integer) cmdsub.get("dateoffset");
					int dateleng = (Integer) cmdsub.get("dateleng");
					
					switch (cmd)
					{
						case WS_DATE_TYPE.WS_DT_STRING:
						{
							// Text is decoded with the platform default charset, which matches the
							// getBytes call on the sending side.
							String ms = new String(WSNode_Rebuff, dateoffset, dateleng);
							receivestr(nodeIPdate.friname,ms, 0);
							break;
						}

						case WS_DATE_TYPE.WS_DT_FILE:
						{
							if ((nodeIPdate.fripermission & WS_FRI_PERMISSION.WS_FP_NORMAL) != WS_FRI_PERMISSION.WS_FP_NORMAL)
							{
								break;
							}

							int len = getInt(WSNode_Rebuff, dateoffset);
							dateoffset += 4;
							String path = new String(WSNode_Rebuff, dateoffset, len);
							dateoffset += len;
							long filesize = getLong(WSNode_Rebuff, dateoffset);dateoffset += 8;
							long cursize = getLong(WSNode_Rebuff, dateoffset);dateoffset += 8;
							long buffsize = getInt(WSNode_Rebuff, dateoffset);dateoffset += 4;

							WSNode_svaefile(path, filesize, cursize - buffsize, WSNode_Rebuff, dateoffset, (int) buffsize, 0);

							receivefile(nodeIPdate.friname, path, filesize, cursize, (int) buffsize, 0,WS_STATUS.WS_STATUS_RUNNING, "");

							break;
						}

						case WS_DATE_TYPE.WS_DT_GETPERMISSION:
						{
							parseCmd_WS_DT_GETPERMISSION(WSNode_Rebuff,dateoffset, dateleng);

							break;
						}
						
						case WS_DATE_TYPE.WS_DT_GETPERMISSION_RET:
						{
							parseCmd_WS_DT_GETPERMISSION_RET(WSNode_Rebuff, dateoffset, dateleng);
							// Clearing waitpermissionrecive marks the handshake reply as seen.
							// WS_DT_GETPERMISSION_RETEX clears it the same way.
							waitpermissionrecive = false;

							break;
						}
						
						case WS_DATE_TYPE.WS_DT_GETPERMISSION_RETEX:
						{
							waitpermissionrecive = false;		

							break;
						}

						case WS_DATE_TYPE.WS_DT_FILES:
						{
							// Multi-file blocks are written only when the peer holds WS_FP_NORMAL
							// from this side. Otherwise they are dropped without a reply.
							if ((nodeIPdate.fripermission & WS_FRI_PERMISSION.WS_FP_NORMAL) == WS_FRI_PERMISSION.WS_FP_NORMAL)
							{
								parseCmd_WS_DT_WS_DT_FILES(WSNode_Rebuff,dateoffset, dateleng);
							}

							break;
						}
						case WS_DATE_TYPE.WS_DT_FILESSTATUS:
						{
							parseCmd_WS_DT_WS_DT_FILESSTATUS(WSNode_Rebuff,dateoffset, dateleng);		
							break;
						}
						case WS_DATE_TYPE.WS_DT_CONNETLIST:
						{
							parseCmd_WS_DT_WS_DT_CONNETLIST(WSNode_Rebuff,dateoffset, dateleng);
							
							break;
						}
						// The peer closed the link. Freeing this node also removes it from the
						// WSthread list.
						case WS_DATE_TYPE.WS_DT_COLOSESOCKET:
						{
							WSNode_free();
							break;
						}	
						// The peer asked for Wi-Fi to be torn down. After the node is freed,
						// Destroy stops every thread and disables Wi-Fi on this device.
						case WS_DATE_TYPE.WS_DT_COLOSEWIFI:
						{
								WSNode_free();
								WifiSocket.this.Destroy();
							break;
						}	
					}

				}

			}

			/**
			 * Handles a peer's permission request. The payload holds a flag, the name length and
			 * name, the name id, the SSID length and SSID, then the requested mask; a zero length
			 * leaves that field unset. A WS_DT_GETPERMISSION_RETEX reply is sent first. The
			 * request is then granted at once when fripermission already covers it; otherwise it
			 * goes to the UI through WS_ACT_PERMISSION, whose decision arrives later through
			 * WSthread.permission.
			 */
			private void parseCmd_WS_DT_GETPERMISSION(byte[] date, int dateoffset, int dateleng)
			{
				int index_manme = dateoffset;
				// the leading flag field is not used here
				index_manme += 4;

				String userName = null;
				int len = getInt(date, index_manme);
				index_manme += 4;
				if(len > 0)
				{
					userName = new String(date,index_manme, len);
					index_manme += len;
				}
				int userNameEXID = getInt(date, index_manme);
				index_manme += 4;
				
				String userNameEX = null;
				len = getInt(date, index_manme);
				index_manme += 4;
				if(len > 0)
				{
					userNameEX = new String(date,index_manme, len);
					index_manme += len;
				}
				
				int permission = getInt(date, index_manme);
				index_manme += 4;
				
				WSNode_permissionEX(permission);

				if(userName != null){nodeIPdate.friname = userName;}
				// -1 means the peer has no id yet; it is stored as 0.
				if(userNameEXID == -1){userNameEXID = 0;} 
				nodeIPdate.frinameid = userNameEXID;
				if(userNameEX != null){nodeIPdate.frissid = userNameEX;}

				// Example: fripermission 1 with a request for 1 is granted at once, while
				// fripermission 0 asks the user.
				if(( nodeIPdate.fripermission & permission) == permission)
				{
					// isnew true adds the bits to fripermission before the WS_DT_GETPERMISSION_RET
					// reply is built, so the reply carries the updated mask.
					WSNode_permission(permission,0,true);

					Message m = new Message();
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("ipdate", nodeIPdate);
					map.put("seq", 0);
					map.put("msg", "");
					map.put("permission", permission);
					map.put("status", WS_STATUS.WS_STATUS_AGREE);

					m.what = WS_ACT_RE.WS_ACT_CONNECTCHANGE;
					m.obj = map;
					WSACTREHandler.sendMessage(m);
				}
				else
				{
					Message m = new Message();
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("ipdate", nodeIPdate);
					map.put("seq", 0);
					map.put("permission", permission);
					m.what = WS_ACT_RE.WS_ACT_PERMISSION;
					m.obj = map;
					WSACTREHandler.sendMessage(m);
				}
			}

			/**
			 * Handles the reply to this side's request, laid out as WSNode_permission writes it:
			 * return code, name, name id, SSID, requested mask, granted mask and an id for this
			 * side. A positive return code stores the granted mask as mypermission and adopts the
			 * offered id when this side has none. The UI hears the result only if this node was
			 * waiting for it.
			 */
			private void parseCmd_WS_DT_GETPERMISSION_RET(byte[] date, int dateoffset, int dateleng)
			{
				int index_manme = dateoffset;
				int returncode = getInt(date, index_manme);index_manme += 4;
				String userName = null;
				int len = getInt(date, index_manme);index_manme += 4;
				if(len > 0){userName = new String(date,index_manme, len);index_manme += len;}
				int userNameEXID = getInt(date, index_manme);index_manme += 4;
				len = getInt(date, index_manme);index_manme += 4;
				// the peer's ssid is skipped
				if(len > 0){index_manme += len;}
				int permission = getInt(date, index_manme);index_manme += 4;
				int grantedpermission = getInt(date, index_manme);index_manme += 4;
				int friEXID = getInt(date, index_manme);index_manme += 4;
				// The name and id are overwritten even on refusal. A zero name length stores null.
				nodeIPdate.friname = userName;
				nodeIPdate.frinameid = userNameEXID;
				
				boolean bok = true;
				if(returncode <= 0)
				{
					bok = false;
				}
				else
				{
					if(WSNode_mynameEXID == -1)
					{
						WSNode_mynameEXID = friEXID;
					}
					
					nodeIPdate.mypermission = grantedpermission;
				}
				
				// waitpermissionret is set only on nodes this side dialled, and it is cleared
				// here, so each outbound connection passes at most one result to the UI.
				if(waitpermissionret)
				{
					waitpermissionret = false;
				
					Message m = new Message();
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("ipdate", nodeIPdate);
					map.put("seq", 0);
					map.put("ret", bok);
					map.put("permission", permission);
					m.what = WS_ACT_RE.WS_ACT_PERMISSIONRET;
					m.obj = map;
					WSACTREHandler.sendMessage(m);
				}
			}

			/**
			 * Reads the peer list built by UpdateConnetList: a count, then an address, port and
			 * permission mask for each entry. Each entry goes to newconnect, which dials it only
			 * on a non-hotspot side that is not already linked to that address.
			 */
			private void parseCmd_WS_DT_WS_DT_CONNETLIST(byte[] date, int dateoffset, int dateleng)
			{
				int index = dateoffset;
				int count = getInt(date, index);index += 4;
				for(int n=0;n<count;n++)
				{
					int len = getInt(date, index);index += 4;
					String ip = new String(date, index, len);index += len;
					int friport = getInt(date, index);index += 4;
					int fripermission = getInt(date, index);index += 4;
					WSNode.this.wsthread.newconnect(ip, friport, fripermission);
				}
			}

			/**
			 * Handles one block of a multi-file job. The payload holds the seq, the job total, the
			 * job bytes sent, the path, the file size, the offset after this block and the block
			 * length, followed by the data. Blocks of a seq on the cancel list are ignored.
			 * Otherwise the block is written: a return of 1 from WSNode_svaefile posts progress,
			 * and a negative return reports the failure locally, tells the sender with flag 1 and
			 * cancels the seq.
			 */
			private void parseCmd_WS_DT_WS_DT_FILES(byte[] date, int dateoffset, int dateleng)
			{
				int index = dateoffset;
				int seq = getInt(date, index);index += 4;
				long allfilessize = getLong(date, index);index += 8;
				long allsendsize = getLong(date, index);index += 8;
				int len = getInt(date, index);index += 4;
				String path = new String(date, index, len);index += len;
				long filesize = getLong(date, index);index += 8;
				long cursize = getLong(date, index);index += 8;
				int buffsize = getInt(date, index);index += 4;

				if(!WSNode_IsCancelReceiveFilesID(seq))
				{
					// A file that fits in one block is opened before writing. WSNode_svaefile
					// closes and forgets a finished file, so its local path must be looked up
					// before that call. For larger files the first block has no entry yet, which
					// is why the path is looked up a second time after writing.
					if(filesize == buffsize && cursize == buffsize && filesize > 0)
					{
						WSNode_filerw.GetFileRW(path);
					}
					String newpath = WSNode_filerw.getLocalPath(path);
					int sveret = WSNode_svaefile(path, filesize, cursize - buffsize, date, index, buffsize, seq);
					if(newpath == null)
					{
						newpath = WSNode_filerw.getLocalPath(path);
					}

					if(sveret == 1)
					{
						receivefiles(nodeIPdate.friname, newpath, filesize, cursize, buffsize, seq, WS_STATUS.WS_STATUS_RUNNING, "", allfilessize, allsendsize);
					}
					else if(sveret < 0)
					{
						int status;
						if(sveret == -3)
						{
							status = WS_STATUS.WS_STATUS_NOSPACE;
						}
						else
						{
							status = WS_STATUS.WS_STATUS_FAIL;
						}
						receivefiles(nodeIPdate.friname, newpath, filesize, cursize, buffsize, seq, status, "", allfilessize, allsendsize);

						// The sender is told STOP for a plain failure, but NOSPACE is passed on as
						// it is so the sender can show the cause.
						int sendstatus = status == WS_STATUS.WS_STATUS_FAIL ? WS_STATUS.WS_STATUS_STOP : status;
						WSNode_sendfilesstaus(sendstatus, path, filesize, cursize, allfilessize, allsendsize, seq, 1);
						WSNode_AddCancelReceiveFilesID(seq);
					}
					// Remembered so that cancelRecive knows which seq to stop.
					WSNode_SetCurReceiveFilesID(seq);
				}
			}

			/**
			 * Handles a transfer status frame. Flag 0 comes from a sending peer about its own job:
			 * the UI is told, a FINISH is echoed back with flag 1 unless this side cancelled the
			 * seq, and STOP deletes the partial local file. Flag 1 comes from a receiving peer:
			 * STOP, NOSPACE and BADOFFSET put the seq on cancelsendfilesId so the sending loop
			 * drops this peer at its next block, and the last two are also shown in the UI.
			 */
			private void parseCmd_WS_DT_WS_DT_FILESSTATUS(byte[] date, int dateoffset, int dateleng)
			{
				int index = dateoffset;
				int seq = getInt(date, index);index += 4;
				int flag = getInt(date, index);index += 4;
				int status = getInt(date, index);index += 4;
				int len = getInt(date, index);index += 4;
				// A zero path length leaves path null, which is how cancelRecive sends it;
				// getLocalPath then returns null.
				String path = null;
				if(len > 0)
				{
					path = new String(date, index, len);
					index += len;
				}
				long filesize = getLong(date, index);index += 8;
				long cursize = getLong(date, index);index += 8;
				long allfilessize = getLong(date, index);index += 8;
				long allsendsize = getLong(date, index);index += 8;

				String newpath = WSNode_filerw.getLocalPath(path);
				if(flag == 0)
				{
					Message m = new Message();
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("seq", seq);
					map.put("path", "" + newpath);
					map.put("msg", "");
					map.put("status", status);
					map.put("size", filesize);
					map.put("curseek", cursize);
					map.put("cursize", 0);
					map.put("ipdate", nodeIPdate);
					map.put("allfilessize", allfilessize);
					map.put("sendsize", allsendsize);

					m.what = WS_ACT_RE.WS_ACT_RECEIVEFILESEXSTATUS;
					m.obj = map;
					WSACTREHandler.sendMessage(m);

					if(status == WS_STATUS.WS_STATUS_FINISH && !WSNode_IsCancelReceiveFilesID(seq))
					{
						WSNode_sendfilesstaus(WS_STATUS.WS_STATUS_FINISH, path, filesize, cursize, allfilessize, allsendsize, seq, 1);
					}
					if(status == WS_STATUS.WS_STATUS_STOP)
					{
						WSNode_filerw.delLocalPathFile(path);
					}
				}
				else if(flag == 1)
				{
					if(status == WS_STATUS.WS_STATUS_STOP && !cancelsendfilesId.contains(seq))
					{
						cancelsendfilesId.add(seq);
					}
					if(status == WS_STATUS.WS_STATUS_NOSPACE)
					{
						if(!cancelsendfilesId.contains(seq))
						{
							cancelsendfilesId.add(seq);
						}
						Message m = new Message();
						HashMap <String, Object> map = new HashMap <String, Object>();
						map.put("status", status);
						map.put("msg", "");
						map.put("path", newpath);
						map.put("seq", seq);
						map.put("size", filesize);
						map.put("curseek", cursize);
						map.put("cursize", 0);
						map.put("ipdate", nodeIPdate);
						map.put("allfilessize", allfilessize);
						map.put("allsendssize", allsendsize);

						m.what = WS_ACT_RE.WS_ACT_SENGFILESEXSTATUS;
						m.obj = map;
						WSACTREHandler.sendMessage(m);
					}
					if(status == WS_STATUS.WS_STATUS_BADOFFSET)
					{
						if(!cancelsendfilesId.contains(seq))
						{
							cancelsendfilesId.add(seq);
						}
						Message m = new Message();
						HashMap <String, Object> map = new HashMap <String, Object>();
						map.put("status", status);
						map.put("msg", "");
						map.put("path", newpath);
						map.put("seq", seq);
						map.put("size", filesize);
						map.put("curseek", cursize);
						map.put("cursize", 0);
						map.put("ipdate", nodeIPdate);
						map.put("allfilessize", allfilessize);
						map.put("allsendssize", allsendsize);

						m.what = WS_ACT_RE.WS_ACT_SENGFILESEXSTATUS;
						m.obj = map;
						WSACTREHandler.sendMessage(m);
					}
				}
			}

			/**
			 * Reports the new socket, starts the permission handshake when needed, then loops
			 * through read, parse, dispatch and trim until the stream ends.
			 */
			public void run ()
			{
				try
				{
					int countbuff = 0;

					reconnetstatus(WS_STATUS.WS_STATUS_NEW, "new socket");

					// A node this side dialled starts with fripermission NORMAL and mypermission
					// 0, so it asks the peer for WS_FP_NORMAL right away. Accepted nodes start the
					// other way round and wait to be asked.
					if((WSNode.this.nodeIPdate.mypermission & WS_FRI_PERMISSION.WS_FP_NORMAL) != WS_FRI_PERMISSION.WS_FP_NORMAL
							&& (WSNode.this.nodeIPdate.fripermission & WS_FRI_PERMISSION.WS_FP_NORMAL) == WS_FRI_PERMISSION.WS_FP_NORMAL)
					{
						waitpermissionrecive = true;
						WSNode_GetPermission(WS_FRI_PERMISSION.WS_FP_NORMAL);
					}

					WSNodeRebuffOffset = 0;
					WSNodeRebuffNeedCount = RebuffMaxSize - WSNodeRebuffOffset;
					// Each read appends at WSNodeRebuffOffset and is capped by
					// WSNodeRebuffNeedCount, so it never runs past the 10 KB buffer. The loop ends
					// on -1 at end of stream, or on an IOException once WSNode_free has shut the
					// socket.
					while ((countbuff = WSNode_theinputStream.read(WSNode_Rebuff, WSNodeRebuffOffset, WSNodeRebuffNeedCount)) != -1)
					{
						WSreadbuff(countbuff);
						
						// The parse length is the new bytes plus those kept from earlier reads.
						ArrayList<HashMap <String, Object>> clist = WSNode_GetCmdRebuff(countbuff+WSNodeRebuffOffset);
						for(HashMap <String, Object> cmd:clist)
						{
							WSNode_ParseCmdRebuff(cmd);
						}
						
						WSNode_TrimRebuff();
					}


				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{

					try
					{
						WSNode_theinputStream.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			/**
			 * Writes one received block at the local file's current end. It returns 1 when
			 * progress should be posted, and 0 when the block was written quietly or its offset
			 * did not match. It returns -1 when the file cannot be opened or written, -3 when a
			 * write failed with less free space than the block, and -2 on other errors. The writer
			 * for a path is created on first use, then closed and forgotten once its offset
			 * reaches filesize.
			 */
			public int WSNode_svaefile (String path, long filesize, long cursize, byte[] buff, int offset, int maxcache, int idcount)
			{
				String newpath = null;
				// A block starting at 0 begins the file again, so any earlier local copy for this
				// path is deleted first.
				if(cursize <=0)
				{
					WSNode_filerw.delLocalPathFile(path);
					cursize = 0;
				}
			

				WSfilerw.FileRW filerw = WSNode_filerw.GetFileRW(path);
				newpath = WSNode_filerw.getLocalPath(path);

				int ret = 0;
				if (filerw == null)
				{
					receivefile(null, newpath, filesize, cursize, maxcache, idcount,WS_STATUS.WS_STATUS_FAIL, "open file err");
					ret = -1;
				}
				else
				{
					try
					{
						// Blocks must arrive in order. A gap or a repeat is answered with
						// BADOFFSET to the sender, and receiveErr cancels the transfer and deletes
						// the file.
						if (filerw.offset != cursize)
						{
							receiveErr(path,filesize,cursize,-1,-1,idcount);
						}
						else
						{
							filerw.file.write(buff, offset, maxcache);
							filerw.offset = filerw.offset + maxcache;
							
							if (filesize == cursize + maxcache)
							{
								receivefile(null, newpath, filesize, cursize, maxcache, idcount, WS_STATUS.WS_STATUS_FINISH, "ok");
							}
							
							// report progress only every 300 KB and for the last block
							if ((filerw.lastRateOffset != 0) && (filerw.lastRateOffset <= (cursize + maxcache))
									&& (cursize <= filerw.lastRateOffset + 300 * 1024)
									&& (filesize != cursize + maxcache))
							{
								ret = 0;
							}
							else
							{
								// Example with 8124-byte blocks: the first block sets
								// lastRateOffset to 8124. Later blocks stay quiet until their
								// start passes 8124 + 307200, about 39 blocks later, and that
								// block sets a new point.
								filerw.lastRateOffset = cursize + maxcache;
								ret = 1;
							}
						}
					}
					catch (IOException e)
					{
						WSNode_filerw.delLocalPathFile(path);
						
						receivefile(null, newpath, filesize, cursize, maxcache, idcount,WS_STATUS.WS_STATUS_FAIL, "write file err");

						e.printStackTrace();

						ret = -1;
						// Low free space turns a write error into -3, so the caller can report
						// WS_STATUS_NOSPACE.
						if (WSNode_GetSdcardFree() < maxcache)
						{
							ret = -3;
						}
					}
					catch (Exception e)
					{
						receivefile(null, newpath, filesize, cursize, maxcache, idcount, 0, "err");
						e.printStackTrace();
						ret = -2;
					}
					finally
					{
						try
						{
							// Once the expected size is reached, the writer is closed and dropped.
							// A later block for the same path therefore opens a new, renamed file.
							if (filerw.offset >= filesize)
							{
								
								if(filerw.file != null)
									filerw.file.close();
								
								WSNode_filerw.DelFileRW(path);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				
				return ret;
			}
			
			/**
			 * Tells the sender with flag 1 that a block arrived at the wrong offset, and cancels
			 * the seq so later blocks are ignored. It then reports BADOFFSET to the UI and deletes
			 * the partial file.
			 */
			public void receiveErr(String path,long filesize, long cursize, long send_allfilessize,long send_allfilesendsize,int idcount)
			{
				WSNode_sendfilesstaus(WS_STATUS.WS_STATUS_BADOFFSET,path,filesize,cursize,send_allfilessize,send_allfilesendsize,idcount,1);
				
				WSNode_AddCancelReceiveFilesID(idcount);

				String newpath = WSNode_filerw.getLocalPath(path);
				receivefiles(nodeIPdate.friname, newpath, filesize, cursize, 0, idcount,WS_STATUS.WS_STATUS_BADOFFSET, "offset is wrong",send_allfilessize,send_allfilesendsize);

				WSNode_filerw.delLocalPathFile(path);
			}

			/**
			 * The "name" key carries the peer's address, not the name argument.
			 */
			private void receivestr (String name, String ms, int status)
			{
				Message m = new Message();
				HashMap <String, Object> map = new HashMap <String, Object>();
				map.put("status", status);
				map.put("msg", ms);
				map.put("name", WSNode_FriIpAdrss);
				

				m.what = WS_ACT_RE.WS_ACT_RECEICERSTR;
				m.obj = map;

				WSACTREHandler.sendMessage(m);
			}
			
			

			/**
			 * Posts WS_ACT_RECEIVEFILESTATUS. The sizes are long parameters, so they box as Long,
			 * which is the type the handler casts back to.
			 */
			private void receivefile (String name, String path, long filesize, long cursize, int buffsize, int idcount,
				int status, String msg)
			{
				Message m = new Message();
				HashMap <String, Object> map = new HashMap <String, Object>();

				map.put("seq", idcount);
				map.put("path", path);
				map.put("msg", "" + msg);
				map.put("status", status);
				map.put("size", filesize);
				map.put("curseek", cursize);
				map.put("cursize", buffsize);
				map.put("name", WSNode_FriIpAdrss);

				m.what = WS_ACT_RE.WS_ACT_RECEIVEFILESTATUS;
				m.obj = map;

				WSACTREHandler.sendMessage(m);
			}
			
			/**
			 * Like receivefile, but for multi-file jobs. It adds the peer record and the job
			 * totals under "allfilessize" and "sendsize", the keys the WS_ACT_RECEIVEFILESEXSTATUS
			 * case reads.
			 */
			private void receivefiles (String name, String path, long filesize, long cursize, int buffsize, int idcount,
					int status, String msg,long allfilessize,long allfilesendsize)
			{
				Message m = new Message();
				HashMap <String, Object> map = new HashMap <String, Object>();

				map.put("seq", idcount);
				map.put("path", path);
				map.put("msg", "" + msg);
				map.put("status", status);
				map.put("size", filesize);
				map.put("curseek", cursize);
				map.put("cursize", buffsize);
				map.put("ipdate", nodeIPdate);
				map.put("allfilessize", allfilessize);
				map.put("sendsize", allfilesendsize);

				m.what = WS_ACT_RE.WS_ACT_RECEIVEFILESEXSTATUS;
				m.obj = map;

				WSACTREHandler.sendMessage(m);
			}
			
			
			/**
			 * Posts WS_ACT_CONNECTSTATUS with the peer address as both ip and name.
			 */
			private void reconnetstatus (int status, String msg)
			{
				Message m = new Message();

				HashMap <String, Object> map = new HashMap <String, Object>();
				map.put("ip", "" + WSNode_FriIpAdrss);
				map.put("status", status);
				map.put("msg", msg);
				map.put("name", "" + WSNode_FriIpAdrss);

				m.what = WS_ACT_RE.WS_ACT_CONNECTSTATUS;
				m.obj = map;

				WSACTREHandler.sendMessage(m);
			}

		}

		/**
		 * Checks the link once a second and frees the node when it goes quiet or stays
		 * unauthorised. It also sends a small frame when nothing was written in the last second,
		 * so the peer's own silence timer keeps being fed.
		 */
		public class heartbeatRunnable implements Runnable
		{
			/**
			 * The 8-byte payload holds this side's read total, then its write total. The receiving
			 * parser has no case for this type, so only the byte count of its arrival matters
			 * there.
			 */
			public void HelloHB()
			{
				byte[] sendbuff = new byte[8];
				int index = 0;
				setInt(sendbuff,index,WSNode_ReadFlow);index += 4;
				setInt(sendbuff,index,WSNode_WriteFlow);index += 4;
				
				WSNode_send(WS_DATE_TYPE.WS_DT_HEARTBEAT,sendbuff);
			}
			
			public void run ()
			{
				try
				{

					int heartbeatTimer = 0;
					int hbtime = 0;
					int oldflush_read = 0;
					int newflush_read = 0;
					int oldflush_write = 0;
				  
					while (!isstop)
					{
						Sleep(1000);
						heartbeatTimer += 1;
							
						newflush_read = WSNode_ReadFlow;
						if(newflush_read == oldflush_read)
						{
							hbtime += 1;
						}
						else
						{
							hbtime = 0;
						}
						
						// Example: 11 seconds without a new byte read ends the link. So does
						// reaching 31 seconds while either side still lacks WS_FP_NORMAL.
						if((hbtime > 10) || (heartbeatTimer > 30 && ((nodeIPdate.mypermission & WS_FRI_PERMISSION.WS_FP_NORMAL) == 0 || (nodeIPdate.fripermission & WS_FRI_PERMISSION.WS_FP_NORMAL) == 0)))
						{
							break;
						}
						else if(WSNode.this.WSNode_WriteFlow == oldflush_write)
						{
							HelloHB();
						}
						
						oldflush_read = newflush_read;
						oldflush_write = WSNode_WriteFlow;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Any exit, including one by exception, frees the node.
					WSNode_free();
				}
			}
		}

		/**
		 * Reads the peer address and both streams from an already connected socket. WSNode_FriName
		 * is set to the address, while nodeIPdate.friname takes the friname argument. Stream
		 * errors are only logged, which leaves the streams null.
		 */
		public WSNode (
			WSthread _wsthread,
			Socket	 _thesocket, 
			WSangel  _WSNode_calllistten,
			int	_fripermission, 
			int  _mypermission,
			String myName,
			String friname
			)
		{
			wsthread = _wsthread;
			WSNode_socket = _thesocket;
			WSNode_calllistten = _WSNode_calllistten;

			try
			{
				WSNode_myname = myName;
				
				nodeIPdate.friable = false;
				nodeIPdate.friip = WSNode_socket.getInetAddress().getHostAddress();
				
				nodeIPdate.fripermission = _fripermission;
				nodeIPdate.mypermission = _mypermission;
				
				nodeIPdate.friname = friname;

				WSNode_theinputStream = WSNode_socket.getInputStream();
				WSNode_theoutputStream = WSNode_socket.getOutputStream();

				WSNode_FriIpAdrss = nodeIPdate.friip;
				WSNode_FriName = WSNode_FriIpAdrss;

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

		}
		
		/**
		 * Must run once per node; addtosockets calls it after the node joins the list.
		 */
		public void WSNode_run()
		{
			new Thread(new readwsbuffRunnable()).start();
			new Thread(new heartbeatRunnable()).start();
		}
		

		/**
		 * Marks the node stopped, shuts down both socket directions and closes the socket, closes
		 * any open writers, and then lets WSthread drop the node. It can be reached several times
		 * from different threads; the socket steps are skipped once the socket is closed.
		 */
		public void WSNode_free ()
		{
			isstop = true;
			// Shutting the socket makes the reader's blocking read return, which ends its loop.
			if (!(WSNode_socket == null || WSNode_socket.isClosed()))
			{
				try
				{
					WSNode_socket.shutdownOutput();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					WSNode_socket.shutdownInput();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					WSNode_socket.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if ((wsfilerw != null) && (wsfilerw.size() > 0))
			{
				for (RandomAccessFile filerw : wsfilerw.values())
				{
					if (filerw != null)
						try
						{
							filerw.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				}

				wsfilerw.clear();
			}
			
			wsthread.nodechang(this);
		}
		
		/**
		 * A node without a socket counts as closed.
		 */
		public boolean WSNode_isclose()
		{
			boolean ret = true;
			if(WSNode_socket != null)
			{
				ret = WSNode_socket.isClosed();
			}
			
			return ret;
		}
		
		/**
		 * Builds the WS_DT_GETPERMISSION payload that parseCmd_WS_DT_GETPERMISSION reads: flag 1,
		 * this side's name, the peer's name id, this side's SSID and the requested mask. Example:
		 * a 3-byte name with a 16-byte SSID gives 4+4+3+4+4+16+4 = 39 bytes.
		 */
		private void WSNode_GetPermission(int permission)
		{
			byte [] name = WSNode_myname.getBytes();
			String wsssid = GetWSssid(WSNode_myname);
			byte [] ssid = wsssid.getBytes();
			
			byte [] sendbuff = new byte[4+4+name.length +4+4+ssid.length+4];

			int index = 0;
			setInt(sendbuff,index,1);index += 4;
			
			setInt(sendbuff,index,name.length);index += 4;
			System.arraycopy(name,0,sendbuff,index,name.length);index += name.length;
			
			setInt(sendbuff,index,nodeIPdate.frinameid);index += 4;
			
			setInt(sendbuff,index,ssid.length);index += 4;
			System.arraycopy(ssid,0,sendbuff,index,ssid.length);index += ssid.length;

			setInt(sendbuff,index,permission);index += 4;

			WSNode_send(WS_DATE_TYPE.WS_DT_GETPERMISSION,sendbuff);
		}
		
		
		/**
		 * Sends the WS_DT_GETPERMISSION_RET reply. With isnew, the bits are added to fripermission
		 * and return code 1 is written; a refusal writes 0. Either way the reply carries the
		 * requested mask, the current fripermission as the granted mask, and the peer's id.
		 */
		public void WSNode_permission(int permission,int seq,boolean isnew)
		{
			if(isnew)
			{
				nodeIPdate.fripermission = nodeIPdate.fripermission | permission;
			}

			byte [] name = WSNode_myname.getBytes();
			String wsssid = GetWSssid(WSNode_myname);
			byte [] ssid = wsssid.getBytes();
			
			byte [] sendbuff = new byte[4+4+name.length+4 +4+ssid.length+4+4+4];

			int index = 0;
			if(isnew)
			{
				setInt(sendbuff,index,1);index += 4;
			}
			else
			{
				setInt(sendbuff,index,0);index += 4;
			}
			
			setInt(sendbuff,index,name.length);index += 4;
			System.arraycopy(name,0,sendbuff,index,name.length);index += name.length;
			
			setInt(sendbuff,index,WSNode_mynameEXID);index += 4;
			
			setInt(sendbuff,index,ssid.length);index += 4;
			System.arraycopy(ssid,0,sendbuff,index,ssid.length);index += ssid.length;

			setInt(sendbuff,index,permission);index += 4;
			
			setInt(sendbuff,index,nodeIPdate.fripermission);index += 4;
			
			setInt(sendbuff,index,nodeIPdate.frinameid);index += 4;

			WSNode_send(WS_DATE_TYPE.WS_DT_GETPERMISSION_RET,sendbuff);
		}
		
		/**
		 * Sends WS_DT_GETPERMISSION_RETEX with the mask and this side's address from getapip. A
		 * missing or empty address is sent as length 0.
		 */
		public void WSNode_permissionEX(int permission)
		{
			String ipstr = WifiSocket.this.getapip();
			byte [] bt = null;
			int len = 0;
			if(ipstr != null && ipstr.length()>0)
			{
				bt = ipstr.getBytes();
				len = bt.length;
			}

			byte [] sendbuff = new byte[4+4+len];
			int index = 0;

			setInt(sendbuff,index,permission);index += 4;
			
			setInt(sendbuff,index,len);index += 4;
			if(len > 0)
			{
				System.arraycopy(bt,0,sendbuff,index,len);index += len;
			}
			WSNode_send(WS_DATE_TYPE.WS_DT_GETPERMISSION_RETEX,sendbuff);
			
		}
		
		/**
		 * Wraps a payload in the 19-byte frame prefix (head, type and payload length) and sends it
		 * through WSNode_sendbuff, so it is queued while the node is held.
		 */
		public void WSNode_send(int type,byte [] buff)
		{
			byte [] sendbuff = new byte[WS_sockethead.length+4+4+ buff.length];
			int index = 0;
			System.arraycopy(WS_sockethead,0,sendbuff,index,WS_sockethead.length);
			index += WS_sockethead.length;
			
			setInt(sendbuff,index,type);
			index += 4;
			
			setInt(sendbuff,index,buff.length);
			index += 4;
			
			System.arraycopy(buff,0,sendbuff,index,buff.length);
			index += buff.length;

			WSNode_sendbuff(sendbuff,0,sendbuff.length);
		}
		
		public void WSreadbuff(int len)
		{
			WSNode_ReadFlow = WSNode_ReadFlow + len;
		}

		public void WSwritebuff(int len)
		{
			WSNode_WriteFlow = WSNode_WriteFlow + len;
		}
		
		/**
		 * Turning the hold off flushes the queued packets at once.
		 */
		public void setwatifor(boolean bVal)
		{
			iswatifor = bVal;
			
			if(!iswatifor)
			{
				WSNode_sendbuffex(null,0,0);
			}
		}

		/**
		 * Outside a hold, queued packets are written first so that frame order is kept. Any write
		 * failure frees the node and returns false.
		 */
		public boolean WSNode_sendbuff (byte [] buff, int offset,int len)
		{
			boolean bret = true;
			try
			{
				if(iswatifor)
				{
					// The bytes are copied because callers reuse their buffers after the call
					// returns.
					byte [] pack = new byte[len];
					System.arraycopy(buff,offset,pack,0,len);

					watilist.add(pack);
				}
				else
				{
					for( byte [] pack:watilist)
					{
						WSNode_theoutputStream.write(pack);
						WSwritebuff(pack.length);
					}
					watilist.clear();
					
					WSNode_theoutputStream.write(buff, offset, len);
					WSwritebuff(len);
					
				}
			}
			catch (IOException e)
			{
				WSNode_free();
				e.printStackTrace();
				bret = false;
			}
			return bret;
		}
		
		/**
		 * Writes the queued packets and then the given bytes, regardless of the hold. The
		 * multi-file sender uses it so file blocks pass while other traffic waits. A null buff
		 * only flushes the queue.
		 */
		public boolean WSNode_sendbuffex (byte [] buff, int offset,int len)
		{
			
			boolean bret = true;
			try
			{
				Iterator iterator=watilist.iterator();
				
				while(iterator.hasNext())
				{
					byte [] pack = (byte [])iterator.next();
					WSNode_theoutputStream.write(pack);

					WSwritebuff(pack.length);
				}
				watilist.clear();
					
				if(buff != null)
				{
					WSNode_theoutputStream.write(buff, offset, len);
					WSwritebuff(len);
				}
			}
			catch (IOException e)
			{
				WSNode_free();
				e.printStackTrace();
				bret = false;
			}
			return bret;
		}

		public void WSNode_sendstr (String strcmd, int idcount)
		{
			byte[] sendstr = strcmd.getBytes();
			WSNode_send(WS_DATE_TYPE.WS_DT_STRING,sendstr);
		}

		/**
		 * Builds a WS_DT_FILESSTATUS frame matching parseCmd_WS_DT_WS_DT_FILESSTATUS: seq, flag,
		 * status, path, file size, offset, job total and job bytes sent. The 16 in the length
		 * covers the four ints before the path. The sending side uses flag 0 and the receiving
		 * side flag 1. The frame goes through WSNode_sendbuff, so it is queued during a hold.
		 */
		public void WSNode_sendfilesstaus (int status,String path,long filesize, long cursize, long send_allfilessize,long send_allfilesendsize,int seq,int flag)
		{
			byte [] pathbuff = null;
			int pathlen = 0;
			if(path != null)
			{
				pathbuff = path.getBytes();
				pathlen = pathbuff.length;
			}

			int cmdleng = WS_sockethead.length +4+4+4+4+4+4+pathlen+ 8+8+8+8;
			byte [] sendbuff = new byte[cmdleng];

			System.arraycopy(WS_sockethead,0,sendbuff,0,WS_sockethead.length);

			int index = 0 + WS_sockethead.length;
			setInt(sendbuff,index,WS_DATE_TYPE.WS_DT_FILESSTATUS);index += 4;
			setInt(sendbuff,index,16+pathlen+ 8+8+8+8);index += 4;
			
			setInt(sendbuff,index,seq);index += 4;
			setInt(sendbuff,index,flag);index += 4;
			setInt(sendbuff,index,status);index += 4;
			setInt(sendbuff,index,pathlen);index += 4;
			if(pathlen > 0)
			{
				System.arraycopy(pathbuff,0,sendbuff,index,pathlen);index += pathlen;
			}
			setLong(sendbuff,index,filesize);index += 8;
			
			setLong(sendbuff,index,cursize);index += 8;
			
			setLong(sendbuff,index,send_allfilessize);index += 8;
			setLong(sendbuff,index,send_allfilesendsize);index += 8;

			WSNode_sendbuff(sendbuff,0,sendbuff.length);
		}

		public void WSNode_sendfile (String path, long fileoffset, int idcount)
		{
			new Thread(new senfileRunnable(path, fileoffset, idcount)).start();
		}

		/**
		 * When the receiver has cancelled this seq, it consumes that mark and returns false, which
		 * makes the sending loop drop this peer. Otherwise it writes past any hold.
		 */
		public boolean WSNode_sendfilesbuff (byte [] buff, int offset, int len, int idcount)
		{
			boolean bret = true;
			if (!cancelsendfilesId.contains(idcount))
			{
				bret = WSNode_sendbuffex(buff, offset, len);
			}
			else
			{
				cancelsendfilesId.remove(new Integer(idcount));
				bret = false;
			}
			return bret;
		}

		/**
		 * Writes a zero-length WS_DT_COLOSESOCKET frame directly, bypassing the queue, and then
		 * frees the node even if that write failed.
		 */
		public void closesocket()
		{
			try
			{
	
				byte [] sendbuff = new byte[WS_sockethead.length + 4+4];

				System.arraycopy(WS_sockethead,0,sendbuff,0,WS_sockethead.length);

				int index = 0 + WS_sockethead.length;
				setInt(sendbuff,index,WS_DATE_TYPE.WS_DT_COLOSESOCKET);
				index += 4;
				
				setInt(sendbuff,index,0);
				index += 4;
				
				WSNode_theoutputStream.write(sendbuff);
				
				WSwritebuff(sendbuff.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			WSNode_free();
		}
		
		/**
		 * Stops the most recently received multi-file seq on this node. The sender is told STOP
		 * with flag 1, and later blocks of that seq are ignored.
		 */
		public void cancelRecive(boolean all)
		{
			{
				int fileID = WSNode_GetCurReceiveFilesID();
				WSNode_sendfilesstaus(WS_STATUS.WS_STATUS_STOP,null,0,0,0,0,fileID,1);

				WSNode_AddCancelReceiveFilesID(fileID);
			}
		}
		
		/**
		 * Like closesocket, but sends WS_DT_COLOSEWIFI, which makes the peer free its node and
		 * call Destroy.
		 */
		public void closeFriwifi()
		{
			try
			{
	
				byte [] sendbuff = new byte[WS_sockethead.length + 4+4];

				System.arraycopy(WS_sockethead,0,sendbuff,0,WS_sockethead.length);

				int index = 0 + WS_sockethead.length;
				setInt(sendbuff,index,WS_DATE_TYPE.WS_DT_COLOSEWIFI);
				index += 4;
				
				setInt(sendbuff,index,0);
				index += 4;
				
				WSNode_theoutputStream.write(sendbuff);
				
				WSwritebuff(sendbuff.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			WSNode_free();
		}
		
		/**
		 * Cancelled seqs are kept for the life of the node, and duplicates are not added twice.
		 */
		private void WSNode_AddCancelReceiveFilesID(int id)
		{
			if(!CancelReceiveFilesID.contains(id))
			{
				CancelReceiveFilesID.add(id);
			}
		}
		
		private boolean WSNode_IsCancelReceiveFilesID(int id)
		{
			return CancelReceiveFilesID.contains(id);
		}

		private void WSNode_SetCurReceiveFilesID(int curReceiveId)
		{
			curReceiveFilesID = curReceiveId;
		}

		private int curReceiveFilesID = 0;
		
		private int WSNode_GetCurReceiveFilesID()
		{
			return curReceiveFilesID;
		}
		
		/**
		 * CancelReceiveFilesID holds seqs this side refuses to receive. cancelsendfilesId holds
		 * seqs a receiver has refused; each mark is consumed by the next WSNode_sendfilesbuff call
		 * for that seq.
		 */
		private List<Integer> CancelReceiveFilesID			= new ArrayList<Integer>();
		private List<Integer> cancelsendfilesId				= new ArrayList<Integer>();
		private HashMap<String,RandomAccessFile>	wsfilerw	= new HashMap<String,RandomAccessFile>();
		/**
		 * Per-node writers for incoming files, keyed by the sender's path.
		 */
		private WSfilerw							WSNode_filerw	= new WSfilerw();

	}

	/**
	 * Runs queued multi-file jobs one after another on a single thread, sending each file to every
	 * connected peer in the job. While a job runs, its peers are held, so their other outgoing
	 * frames wait in the queue until the job ends. isfinish tells WSthread whether a new thread
	 * must be started, and stop aborts the current job and the rest of the queue.
	 */
	public class WSthreadSendFilesEXRunnable implements Runnable 
	{
		boolean isfinish = true;
		volatile boolean stop = false;
		WSthread parentwsthread = null;
		
		/**
		 * One job: the files, the target peers, each file's recorded size, and running totals of
		 * all file bytes and bytes sent.
		 */
		public class Node
		{
			ArrayList <String>	paths = null;
			ArrayList <Ipdate>	toips = null;
			HashMap<String,Long>pathssize = new HashMap<String,Long>();

			int nodeid = 0;
			
			long allfilessize = 0;
			long allsendssize = 0;
			
			public Node(ArrayList <String> _paths,ArrayList <Ipdate>	_toips,int _seq)
			{
				paths = _paths;
				toips = _toips;
				nodeid = _seq;
			}
		}
		
		ConcurrentLinkedQueue <Node> filesnode = new ConcurrentLinkedQueue <Node>();
		public WSthreadSendFilesEXRunnable (WSthread _wsthread)
		{
			parentwsthread = _wsthread;
		}

		/**
		 * Posts WS_ACT_SENGFILESEXSTATUS with the job's id and totals under "allfilessize" and
		 * "allsendssize". A null ipdate marks a message about the whole job rather than one peer.
		 */
		private void pushmsg (int status, String ms,Node node,String path,long filesize,long cursize,int buffsize)
		{
			int fileID = node.nodeid;
			long allfilessize = node.allfilessize;
			long allsendssize = node.allsendssize;
			
			Message m = new Message();
			HashMap <String, Object> map = new HashMap <String, Object>();
			map.put("status", status);
			map.put("msg", ms);
			map.put("path", path);
			map.put("seq", fileID);
			map.put("size", filesize);
			map.put("curseek", cursize);
			map.put("cursize", buffsize);
			map.put("ipdate", null);
			map.put("allfilessize", allfilessize);
			map.put("allsendssize", allsendssize);

			m.what = WS_ACT_RE.WS_ACT_SENGFILESEXSTATUS;
			m.obj = map;

			WSACTREHandler.sendMessage(m);
		}
		
		/**
		 * Same as pushmsg, but tagged with one peer's record.
		 */
		private void pushmsgEx (int status, String ms,Node node,String path,long filesize,long cursize,int buffsize,Ipdate dt)
		{
			int fileID = node.nodeid;
			long allfilessize = node.allfilessize;
			long allsendssize = node.allsendssize;
			
			Message m = new Message();
			HashMap <String, Object> map = new HashMap <String, Object>();
			map.put("status", status);
			map.put("msg", ms);
			map.put("path", path);
			map.put("seq", fileID);
			map.put("size", filesize);
			map.put("curseek", cursize);
			map.put("cursize", buffsize);
			map.put("ipdate", dt);
			map.put("allfilessize", allfilessize);
			map.put("allsendssize", allsendssize);

			m.what = WS_ACT_RE.WS_ACT_SENGFILESEXSTATUS;
			m.obj = map;

			WSACTREHandler.sendMessage(m);
		}
		

		
		/**
		 * The job gets a fresh id from GetSeqOrId, and that id, not _seq, is what status messages
		 * and frames carry.
		 */
		public void addsendfilesEX (ArrayList <String> _paths, ArrayList <Ipdate> _toips,int _seq)
		{
			filesnode.add(new Node(_paths,_toips,GetSeqOrId()));
		}

		/**
		 * Only the all form acts: it stops the running job and drops the queued ones.
		 */
		public void dissendfilesEX (boolean all)
		{
			
			if(all)
			{
				stop = true;
				filesnode.clear();
			}
			
		}

		/**
		 * Records each file's length, sums them into allfilessize, and removes missing or empty
		 * files from the job. If any were removed, one BADFILES message is posted carrying the
		 * path count, missing count and empty count in the size, offset and block fields. Example:
		 * 5 paths with one missing and one empty post size 5, curseek 1 and cursize 1, and 3 files
		 * stay. If no file remains, stop is set, which also fails later queued jobs; the return
		 * value is the number removed.
		 */
		public int getallsize(Node sendnodes)
		{
			sendnodes.allfilessize = 0;
			sendnodes.allsendssize = 0;
			
			ArrayList <String> eflist = new ArrayList <String>();
			int allerrnum = sendnodes.paths.size();
			int emptynum = 0;
			int errnum = 0;
			long filesize = 0;
			for(String filepath:sendnodes.paths)
			{
				try
				{
					RandomAccessFile thefile = new RandomAccessFile(filepath, "r");
					
					if(thefile != null)
					{
						filesize = thefile.length();	
						if(filesize <= 0)
						{
							eflist.add(filepath);
							emptynum += 1;
						}
					}
					else
					{
						eflist.add(filepath);
						errnum += 1;
					}
					
					sendnodes.pathssize.put(filepath, filesize);
					sendnodes.allfilessize = sendnodes.allfilessize + thefile.length();
					
					thefile.close();
					
				}
				catch (FileNotFoundException e)
				{
					eflist.add(filepath);
					errnum += 1;
					
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			
			if(!eflist.isEmpty())
			{
				
				for(String enewpath:eflist)
				{
					sendnodes.paths.remove(enewpath);
				}
				
			}
			

			if(errnum > 0 || emptynum > 0)
			{
				pushmsg(WS_STATUS.WS_STATUS_BADFILES,"some file is exception: "+ " empty or not exit" ,sendnodes,"",allerrnum,errnum,emptynum);
				if(sendnodes.paths.isEmpty())
				{
					stop = true;
				}
			}
			

			return eflist.size();
		}
		
		/**
		 * Drains the queue. Each job holds its peers, sizes its files, sends them and releases the
		 * peers, then posts FINISH or STOP. Once stop is set, the next job is failed and the loop
		 * ends. At the end the queue is cleared and stop reset, so later calls start cleanly.
		 */
		public void run ()
		{
			isfinish = false;
			for(Node node = filesnode.poll(); node != null; node = filesnode.poll())
			{
				if(stop)
				{
					pushmsg(WS_STATUS.WS_STATUS_FAIL,"filetask stop",node,"",-1,-1,-1);
					break;
				}
				else if(node != null && node.paths != null && node.paths.size() > 0 && node.toips != null && node.toips.size() > 0)
				{
					ArrayList <Ipdate> ipnode = node.toips;
					waitfor(ipnode);
					
					getallsize(node);
					sendnode(node);
					
					unwaitfor(ipnode);
				}
				
				if(!stop)
				{
					pushmsg(WS_STATUS.WS_STATUS_FINISH,"filetask end",node,"",-1,-1,-1);
				}
				else
				{
					pushmsg(WS_STATUS.WS_STATUS_STOP,"filetask end",node,"",-1,-1,-1);
				}
			}
			
			filesnode.clear();
			
			isfinish = true;
			stop = false;
		}

		/**
		 * Releasing the hold flushes each peer's queued frames.
		 */
		public void unwaitfor(ArrayList <Ipdate>	ipnode)
		{
			for(Ipdate idate:ipnode)
			{
				WSNode node = parentwsthread.getwsnodebyip(idate.friip);
				if(node != null)
				{
					node.setwatifor(false);
				}
			}
		}
		public void waitfor(ArrayList <Ipdate>	ipnode)
		{
			for(Ipdate idate:ipnode)
			{
				WSNode node = parentwsthread.getwsnodebyip(idate.friip);
				if(node != null)
				{
					node.setwatifor(true);
				}
			}
		}

		/**
		 * Only peers whose socket is open and that hold WS_FP_NORMAL in both directions take part.
		 * With no such peer, the first file fails and the job ends; otherwise each file is sent in
		 * turn, with a begin message and an end message.
		 */
		public void sendnode(Node sendnodes)
		{
			ArrayList <WSNode> sendednodes = new ArrayList<WSNode>();
			for(Ipdate idate:sendnodes.toips)
			{
				WSNode node = parentwsthread.getwsnodebyip(idate.friip);
				if(node != null && !node.WSNode_socket.isClosed() && ((node.nodeIPdate.mypermission & WS_FRI_PERMISSION.WS_FP_NORMAL) > 0 && (node.nodeIPdate.fripermission & WS_FRI_PERMISSION.WS_FP_NORMAL) > 0))
				{
					sendednodes.add(node);
				}
			}
			
			for(String filepath:sendnodes.paths)
			{
				pushmsg(WS_STATUS.WS_STATUS_RUNNING,"send begin",sendnodes,filepath,-1,-1,-1);

				if(!sendednodes.isEmpty() && !stop)
				{
					sendfile(filepath,sendnodes,sendednodes);
					pushmsg(WS_STATUS.WS_STATUS_FINISH,"node",sendnodes,filepath,-1,-1,-1);
				}
				else
				{
					if(!stop)
					{
						pushmsg(WS_STATUS.WS_STATUS_FAIL,"node",sendnodes,filepath,-1,-1,-1);
						break;
					}
				}
			}
		}
		
		/**
		 * Reads one file into frames whose header is rewritten in place, and writes each frame to
		 * every remaining peer. A peer whose write fails, or whose receiver cancelled, is dropped,
		 * and when none remain the runner stops. In every case each remaining peer then gets a
		 * flag 0 status of STOP or FINISH, and its queue is flushed.
		 */
		public void sendfile(String _restorepath, Node sendnodes,ArrayList <WSNode> sendednodes)
		{
			ArrayList <WSNode> errnode = new ArrayList <WSNode>();

			byte sendbuffer[] = new byte[8192];

			int maxCachesize = sendbuffer.length;
			int bufferOffset = maxCachesize;
			RandomAccessFile thefile = null;
			long filesize = 0;

			int  curbuffSize = 0;
			long seek = 0;
			try
			{
				thefile = new RandomAccessFile(_restorepath, "r");
				filesize = thefile.length();

				seek = 0;

				int curtask = 0;
				int lasttask = 0;
				// The header is 63 bytes plus the path; a 5-byte path leaves 8192 - 68 = 8124 data
				// bytes per frame.
				int dateoffset = Sendfiles_GetBuffDateOffset(_restorepath);
				while (!stop && ((curbuffSize = thefile.read(sendbuffer, dateoffset, bufferOffset - dateoffset)) != -1))
				{
					seek = seek + curbuffSize;
					sendnodes.allsendssize = sendnodes.allsendssize + curbuffSize;
					// The same buffer goes to every peer, and its header carries job totals that
					// already include this block.
					Sendfiles_PakeBuffhead(_restorepath, sendbuffer, dateoffset, curbuffSize, filesize, seek,sendnodes.allfilessize,sendnodes.allsendssize,sendnodes.nodeid);
					
					for(WSNode node:sendednodes)
					{
						if(!node.WSNode_sendfilesbuff(sendbuffer, 0, dateoffset + curbuffSize,sendnodes.nodeid))
						{
							errnode.add(node);
						}
					}

					curtask = (int) (seek * 100 / filesize);
					// Progress is posted only when the whole percent rises, so a file produces at
					// most about 100 running messages.
					if(curtask > lasttask)
					{
						lasttask = curtask;
						pushmsg(WS_STATUS.WS_STATUS_RUNNING, "running", sendnodes, _restorepath, filesize, seek,curbuffSize);
					}
					
					if(!errnode.isEmpty())
					{
						for (WSNode node:errnode)
						{
							sendednodes.remove(node);
						}
						errnode.clear();
					}
					
					if(sendednodes.isEmpty())
					{
						stop = true;
						break;
					}
				}
				
				if(!stop)
				{
					long ofsetaval =0;
					try
					{
						// Tops allsendssize up to the size recorded earlier, so job totals still
						// add up when the file shrank after sizing. For example, 10000 bytes
						// recorded and 9000 read adds 1000.
						ofsetaval = sendnodes.pathssize.get(_restorepath) - seek;
						sendnodes.allsendssize += ofsetaval;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				
			}
			catch (FileNotFoundException e)
			{
				try
				{
					// A file that vanished after sizing still counts its recorded size as sent.
					sendnodes.allsendssize += sendnodes.pathssize.get(_restorepath);
				}
				catch (Exception ex)
				{
					if(ex != null)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				for(WSNode node:sendednodes)
				{
					if(stop)
					{
						node.WSNode_sendfilesstaus(WS_STATUS.WS_STATUS_STOP,_restorepath,filesize,seek,sendnodes.allfilessize,sendnodes.allsendssize,sendnodes.nodeid,0);
					}
					else
					{
						node.WSNode_sendfilesstaus(WS_STATUS.WS_STATUS_FINISH,_restorepath,filesize,seek,sendnodes.allfilessize,sendnodes.allsendssize,sendnodes.nodeid,0);
					}
					
					node.WSNode_sendbuffex(null,0,0);

					if(!stop)
					{
						pushmsgEx(WS_STATUS.WS_STATUS_FINISH,"finish",sendnodes,_restorepath,filesize,seek,curbuffSize,node.nodeIPdate);
					}
				}

				if (thefile != null)
				{
					try
					{
						thefile.close();
					}
					catch (Exception e)
					{
						if(e != null)
						{
							e.printStackTrace();
						}
					}
				}

			}
		}
		
	}


	/**
	 * One session on this device. In client mode it first connects to the hotspot owner; in both
	 * modes it then listens on the shared port and accepts peers. It owns the WSNode list and the
	 * multi-file runner. statue moves from RESERVE to RUNNING once listening, and is FAIL when run
	 * returns. isap is true when no hotspot address was given.
	 */
	public class WSthread implements Runnable 
	{
		volatile boolean WSthreadStop = false;
		volatile ServerSocket serverSocket = null;
		int statue = WS_STATUS.WS_STATUS_RESERVE;
		private String mywifiname = null;
		private int mywifinameid = 0;
		private String MyIpAddress = null;
		private String APIpAddress = null;
		private String APWifiName  = null;
		public  ArrayList <WSNode> sockets = new ArrayList<WSNode>();
		private WSthreadSendFilesEXRunnable sendfilesexrunable = new WSthreadSendFilesEXRunnable(this);
		private InputStream theinputStream = null;
		private OutputStream theoutputStream = null;

		private CIpListEx ipListEx = new CIpListEx();

		/**
		 * Remembers the addresses already tried for the hotspot, so retries can move on to other
		 * ARP entries.
		 */
		public class CIpListEx 
		{
			public ArrayList <String> oldList = new ArrayList <String>();
			
			/**
			 * Returns cur_ip the first time it is seen and records it. After that it returns the
			 * first address in the ARP table not yet tried, recording it, or null when all have
			 * been tried or the table cannot be read. An address outside 7 to 15 characters is
			 * never matched, so it is returned as if new.
			 */
			public String GetNext(String cur_ip)
			{
				String ip = null;
				boolean cantfind_cur_ip = true;
				if(cur_ip != null && cur_ip.length()>= 7 && cur_ip.length()<= 15)
				{
					Iterator iterator=oldList.iterator(); 
					while(iterator.hasNext())
					{
						if(iterator.next().equals(cur_ip))
						{
							cantfind_cur_ip = false;
							break;
						}
					}
				}
				
				if(cantfind_cur_ip)
				{
					oldList.add(cur_ip);
					ip = cur_ip;
				}
				else
				{
					ArrayList<String> arpipList = GetIpList();
					if(arpipList != null)
					{
						// stays true when no untried address is found
						cantfind_cur_ip = true;
						Iterator iterator=arpipList.iterator(); 
						while(iterator.hasNext())
						{
							cantfind_cur_ip = false;
							ip = (String)iterator.next();
							if(ip != null)
							{
								Iterator iteratoroldList = oldList.iterator(); 
								while(iteratoroldList.hasNext())
								{
									if(((String)iteratoroldList.next()).equals(ip))
									{
										cantfind_cur_ip = true;
										break;
									}
								}
							}
							if(!cantfind_cur_ip)
							{
								break;
							}
						}
						if(cantfind_cur_ip)
						{
							ip = null;
						}
						else
						{
							oldList.add(ip);
						}
					}
				}
				return ip;
			}

		}

		/**
		 * In client mode the hotspot address is recorded as already tried. Both locks are taken
		 * here, so every WSthread keeps the device awake until the locks are released.
		 */
		public WSthread(boolean _isap, String _apip, String _mywifiname, String _apwifiname)
		{
			if(!_isap)
			{
				try
				{
					APWifiName = _apwifiname;
					if(_apip != null)
					{
						APIpAddress = ipListEx.GetNext(_apip);
					}
					else
					{
						APIpAddress = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			mywifiname = _mywifiname;
			WStakeWakeLock();
			WStakeWifiLock();
		}

		private void WSthread_reconnetstatus (int status, String msg, String ip)
		{
			if(!WSthreadStop)
			{
				Message m = new Message();

				HashMap <String, Object> map = new HashMap <String, Object>();
				map.put("ip", "" + ip);
				map.put("status", status);
				map.put("msg", msg);
				map.put("name", "" + ip);

				m.what = WS_ACT_RE.WS_ACT_CONNECTSTATUS;
				m.obj = map;

				WSACTREHandler.sendMessage(m);
			}
		}

		/**
		 * Returns a copy, so callers can free nodes while iterating; freeing a node removes it
		 * from sockets.
		 */
		public ArrayList <WSNode> Getsockets()
		{
			ArrayList <WSNode> ret = new ArrayList <WSNode> ();
			
			for(WSNode node:sockets)
			{
				ret.add(node);
			}
			
			return ret;
		}
		
		public void disReceiveFilesEX(boolean all)
		{
			if(all)
			{
				
				for(WSNode node:sockets)
				{
					if(node != null)
					{
						node.cancelRecive(true);
					}
				}
			}
		}
		
		
		public void dissendfilesEX(boolean all)
		{
			sendfilesexrunable.dissendfilesEX(all);
		}
		

		/**
		 * A new thread is started only when the runner is idle. Otherwise the running loop picks
		 * the job up from the queue.
		 */
		public void sendfilesEX(ArrayList <String> _paths, ArrayList <Ipdate> _toips, int _seq)
		{
			sendfilesexrunable.addsendfilesEX(_paths,_toips,_seq);
			if(sendfilesexrunable.isfinish)
			{
				new Thread(sendfilesexrunable).start();
			}
		}
		
		public void unConnect(ArrayList <Ipdate> _toips)
		{
			closeFriwifi(_toips, false);
		}



		/**
		 * Only the hotspot side tells peers to drop Wi-Fi; on a client this does nothing.
		 */
		public void closeFriwifi(ArrayList <Ipdate> _toips,boolean isall)
		{
			if(isap())
			{
				if(isall)
				{
					for(WSNode node:Getsockets())
					{
						if(node != null)
						{
							node.closeFriwifi();
						}
					}
				}
				else
				{
					if(_toips != null)
					{
						for(Ipdate ipd:_toips)
						{
							WSNode node = getwsnodebyip(ipd.friip);
							if(node != null)
							{
								node.closeFriwifi();
							}
						}			
					}
				}
				Sleep(200);
			}
		}
		
		public void closesocket(ArrayList <Ipdate> _toips,boolean isall)
		{
			if(isall)
			{
				for(WSNode node:Getsockets())
				{
					if(node != null)
					{
						node.closesocket();
					}
				}
			}
			else
			{
				for(Ipdate ipd:_toips)
				{
					WSNode node = getwsnodebyip(ipd.friip);
					if(node != null)
					{
						node.closesocket();
					}
				}
			}
			Sleep(200);
		}
		
		public boolean isap()
		{
			return APIpAddress == null;
		}
		
		/**
		 * True when an open node for newip already exists, or when newip is this device's own
		 * address; in either case no new connection is needed.
		 */
		public boolean isIpable(String newip)
		{
			boolean isable = false;
			for(WSNode node:sockets)
			{
				if(node != null && node.nodeIPdate.friip.equals(newip))
				{
					if(!node.WSNode_isclose())
					{
						isable = true;
						break;
					}
				}
			}

			if(!isable)
			{
				if(newip != null && MyIpAddress != null && MyIpAddress.equals(newip))
				{
					isable = true;
				}
			}

			return isable;
		}

		/**
		 * Clients dial the peers in a hotspot's list; the hotspot itself never dials.
		 */
		public void newconnect(String _newip,int _friport,int _friPermission)
		{
			if(!(isap() || _newip == null || isIpable(_newip)))
			{
				newsocket(_newip,_friport,_friPermission);
			}
		}
		
		
		/**
		 * Connects to newip on the shared port, marks the node as waiting for a permission reply,
		 * and adds it. Failures are only logged.
		 */
		public void newsocket(String _newip,int _friport,int _friPermission)
		{
			Socket socket = null;
			try
			{
				socket = new Socket(_newip, port);

				int conttime = 0;
				while (socket == null && conttime < 100 && !WSthreadStop)
				{
					Thread.currentThread().sleep(100);
					conttime += 1;
					socket = new Socket(APIpAddress, port);
				}

				if (socket != null)
				{
					WSNode node = new WSNode(this, socket, WifiSocket.this.angel,_friPermission,0,mywifiname,null);
					node.waitpermissionret = true;

					addtosockets(node);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Answers or changes a permission. WSNode_permission sends the reply, then both masks are
		 * narrowed. Granting 1 on masks fri 0 and my 1 leaves both at 1. Revoking 1 leaves both at
		 * 0 and, on the hotspot, also tells the peer to drop Wi-Fi. The UI then gets AGREE or
		 * DISAGREE.
		 */
		public void permission(Ipdate _toip,int _permission,int _seq,boolean isnew)
		{
			if(_toip != null)
			{
				WSNode node = getwsnodebyip(_toip.friip);
				if (node != null)
				{
					node.WSNode_permission(_permission,0,isnew);
					
					if(isnew)
					{
						node.nodeIPdate.fripermission = node.nodeIPdate.fripermission & _permission;
						node.nodeIPdate.mypermission = node.nodeIPdate.mypermission & _permission;
					}
					else
					{
						node.nodeIPdate.fripermission = node.nodeIPdate.fripermission & ~_permission;
						node.nodeIPdate.mypermission = node.nodeIPdate.mypermission & ~_permission;
						
						if(isap())
						{
							node.closeFriwifi();
						}
					}
					

					Message m = new Message();
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("ipdate", node.nodeIPdate);
					map.put("seq", 0);
					map.put("msg", "");
					map.put("permission", _permission);
					if(isnew)
					{
						map.put("status", WS_STATUS.WS_STATUS_AGREE);
					}
					else
					{
						map.put("status", WS_STATUS.WS_STATUS_DISAGREE);
					}
					m.what = WS_ACT_RE.WS_ACT_CONNECTCHANGE;
					m.obj = map;

					WSACTREHandler.sendMessage(m);
				}
			}
		}
		
		/**
		 * Called from WSNode_free. It drops a closed node and, if no other node for that address
		 * remains, reports CLOSE. A client with no nodes left shuts down: the current session
		 * through Destroy, and an older one through end.
		 */
		public void nodechang(WSNode node)
		{
			if(node != null && node.nodeIPdate.friip != null && (node == null || node.WSNode_socket == null || node.WSNode_socket.isClosed()))
			{
				sockets.remove(node);

				if (getwsnodebyip(node.nodeIPdate.friip) == null)
				{
					Message m = new Message();
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("ipdate", node.nodeIPdate);
					map.put("seq", 0);
					map.put("msg", "");
					map.put("permission", node.nodeIPdate.fripermission);
					map.put("status", WS_STATUS.WS_STATUS_COLOSE);

					m.what = WS_ACT_RE.WS_ACT_CONNECTCHANGE;
					m.obj = map;

					WSACTREHandler.sendMessage(m);
					
					if(Getsockets().isEmpty())
					{
						if(!isap())
						{
							
							{
								if(this.equals(WifiSocket.this.wsthread))
								{
									WifiSocket.this.Destroy();
								}
								else
								{
									end();
								}
							}
						}
					}
				}
				
			}
		}

		
		/**
		 * A new node for an address that is already connected replaces the old node, inheriting
		 * its permission bits by OR. The new node is then added and its threads started. A node
		 * without an address is neither added nor started.
		 */
		public void addtosockets (WSNode socket)
		{
			if (socket != null)
			{

				String ip = null;
				try
				{
					ip = socket.WSNode_FriIpAdrss;
					if (ip != null)
					{
						for(WSNode wsn:Getsockets())
						{
							if (wsn.WSNode_FriIpAdrss.equalsIgnoreCase(ip))
							{
								socket.nodeIPdate.mypermission = socket.nodeIPdate.mypermission | wsn.nodeIPdate.mypermission;
								socket.nodeIPdate.fripermission = socket.nodeIPdate.fripermission | wsn.nodeIPdate.fripermission;
								
								wsn.WSNode_free();
								
								sockets.remove(wsn);
							}
						}

						sockets.add(socket);
						socket.WSNode_run();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		
		/**
		 * In client mode it makes up to three tries 500 ms apart to reach the hotspot, then three
		 * more to the next untried ARP address; success creates the first node with fripermission
		 * NORMAL, so that node asks for permission. Both modes then open the ServerSocket and
		 * accept connections until end closes it; accepted nodes start with mypermission NORMAL
		 * and fripermission 0. The finally block always sets FAIL, and it frees all nodes if the
		 * server socket was opened.
		 */
		public void run ()
		{

			try
			{

				try
				{
					if (APIpAddress != null)
					{
						statue = WS_STATUS.WS_STATUS_RESERVE;
						WSthread_reconnetstatus(WS_STATUS.WS_STATUS_START,"connetting ip begin " + APIpAddress,"" + APIpAddress);

						Socket socket = null;
						{
							int conttime = 0;
							while (socket == null && conttime < 3 && !WSthreadStop)
							{
								try
								{

									Thread.currentThread().sleep(500);

									conttime = conttime + 1;
									socket = new Socket(APIpAddress, port);
								}
								catch (Exception e)
								{
									if(e != null)
									{
										e.printStackTrace();
									}
								}
							}
						}

						if(socket == null)
						{
							String newapip = ipListEx.GetNext(APIpAddress);
							if(newapip != null)
							{
								int conttime = 0;
								while (socket == null && conttime < 3 && !WSthreadStop)
								{
									try
									{
										Thread.currentThread().sleep(500);
										conttime = conttime + 1;
										socket = new Socket(newapip, port);
									}
									catch (Exception e)
									{
										if(e != null)
										{
											e.printStackTrace();
										}
									}
								}
							}

							// A fallback that worked replaces the stored hotspot address, so
							// getapip reports the address actually in use.
							if(socket != null)
							{
								APIpAddress = newapip;
							}
							
						}


						if (socket == null)
						{
							statue = WS_STATUS.WS_STATUS_FAIL;
							WSthread_reconnetstatus(WS_STATUS.WS_STATUS_FAIL,"connet fali " + APIpAddress,"" + APIpAddress);
							return;
						}
						else
						{
							{
								// The local address of the connected socket is this device's
								// address on the hotspot network.
								InetAddress netaddess = socket.getLocalAddress();
								MyIpAddress = netaddess.getHostAddress();
							
								WSthread_reconnetstatus(WS_STATUS.WS_STATUS_FINISH,"connet success " + APIpAddress,"" + APIpAddress);

								WSNode node = new WSNode(this,socket,WifiSocket.this.angel,WS_FRI_PERMISSION.WS_FP_NORMAL,0,mywifiname,APWifiName);
								node.waitpermissionret = true;
								
								{
									addtosockets(node);
								}
							}
						}
							
					}

					{
						serverSocket = new ServerSocket(port);
						
						int conttime = 0;
						while (serverSocket == null && conttime < 20 && !WSthreadStop)
						{
							try
							{

								Thread.currentThread().sleep(100);
								conttime += 1;
								serverSocket = new ServerSocket(port);
							}
							catch (Exception e)
							{
								if(e != null)
								{
									e.printStackTrace();
								}
							}
						}

						if (serverSocket == null)
						{
							WSthread_reconnetstatus(WS_STATUS.WS_STATUS_FAIL,"ServerSocket Err " + APIpAddress,"" + APIpAddress);
							statue = WS_STATUS.WS_STATUS_FAIL;
							return;
						}

						statue = WS_STATUS.WS_STATUS_RUNNING;


						while (WSthreadStop != true)
						{
							// accept blocks. end closes the server socket, which makes accept
							// throw and leads into the cleanup below.
							Socket socket = serverSocket.accept();

							InetAddress netaddess = socket.getLocalAddress();
							MyIpAddress = netaddess.getHostAddress();
							
							
							WSNode node = new WSNode(this,socket,WifiSocket.this.angel,0,1,mywifiname,null);					
							{
								addtosockets(node);
							}

						}

					}
				}
				catch (IOException e)
				{

					statue = WS_STATUS.WS_STATUS_FAIL;
					WSthread_reconnetstatus(WS_STATUS.WS_STATUS_ERR,"err IP:" + APIpAddress,"");
					e.printStackTrace();
				}

			}
			finally
			{


				try
				{
					statue = WS_STATUS.WS_STATUS_FAIL;
					
					if(serverSocket != null)
					{
						serverSocket.close();

						ArrayList <WSNode> olist = Getsockets();
						for(int index=0;index<olist.size();index++)
						{
							WSNode wsn = olist.get(index);
							if(wsn != null)
								wsn.WSNode_free();
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}


		}
		
		/**
		 * Case-insensitive match on the stored peer address. Unlike getwsnodebyname, it iterates
		 * the live list.
		 */
		public WSNode getwsnodebyip (String ip)
		{
			WSNode ret = null;
			if (sockets.size() > 0 && ip != null)
			{
				for (WSNode node : sockets)
				{
					if (node.nodeIPdate.friip.equalsIgnoreCase(ip))
					{
						ret = node;
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * Peers are looked up by address here, since WSNode_FriIpAdrss holds the address.
		 */
		public WSNode getwsnodebyname (String name)
		{
			WSNode ret = null;
			ArrayList <WSNode> olist = Getsockets();
			if (olist.size() > 0 && name != null)
			{
				for (WSNode node : olist)
				{
					if (node.WSNode_FriIpAdrss.equalsIgnoreCase(name))
					{
						ret = node;
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * Stops the multi-file runner and the accept loop, and reports STOP. Nodes are freed by
		 * run's cleanup once accept fails.
		 */
		public void end ()
		{
			try
			{
				sendfilesexrunable.stop = true;
				WSthreadStop = true;
				serverSocket.close();
				
				statue = WS_STATUS.WS_STATUS_FAIL;
				Message m = new Message();
				HashMap <String, Object> map = new HashMap <String, Object>();
				map.put("ipdate", null);
				map.put("seq", 0);
				map.put("msg", "");
				map.put("permission", 0);
				map.put("status", WS_STATUS.WS_STATUS_STOP);

				m.what = WS_ACT_RE.WS_ACT_CONNECTCHANGE;
				m.obj = map;

				WSACTREHandler.sendMessage(m);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

		}

		public void sendstr (String name, String strsend, int idcount)
		{
			WSNode node = getwsnodebyname(name);
			if (node != null)
			{
				node.WSNode_sendstr(strsend, idcount);
			}
		}

		public void sendfile (String name, String _restorepath, long fileoffset, int idcount)
		{
			WSNode node = getwsnodebyname(name);
			if (node != null)
			{
				node.WSNode_sendfile(_restorepath, fileoffset, idcount);
			}
		}

	}

	
	/**
	 * Turns each scan-results broadcast into a list of SSIDs that carry the shared prefix, one
	 * entry per SSID, and posts it to the handler.
	 */
	class WifiReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive (Context context, Intent intent)
		{
			wifiList = wifiManager.getScanResults();

			if (wifiList != null)
			{
				ArrayList <HashMap <String, Object>> resultListmap = new ArrayList <HashMap <String, Object>>();
				for (int i = 0; i < wifiList.size(); i++)
				{
					WifiArrayListadd(resultListmap, wifiList.get(i));
				}
				SearchReceiverMsg(resultListmap);
			}
		}
	}

	/**
	 * Turns this device into a hotspot whose SSID and password derive from apname, then starts a
	 * WSthread in hotspot mode. Wi-Fi client mode is switched off first. setWifiApEnabled and
	 * isWifiApEnabled are reached by reflection; a missing method throws, and that is reported as
	 * WS_STATUS_ERR.
	 */
	public class newapRunnable implements Runnable
	{
		volatile boolean stop = false;
		String	apname;

		public newapRunnable(String _apname)
		{
			apname = _apname;
		}
		
		private void newapmsg(int status,String ms)
		{
			Message m = new Message();
			HashMap <String, Object> map = new HashMap <String, Object>();
			map.put("status", status);
			map.put("msg", ms);
			map.put("name", apname);
			m.what = WS_ACT_RE.WS_ACT_OPENWIFIAP;
			m.obj = map;

			WSACTREHandler.sendMessage(m);
		}

		/**
		 * On models whose name contains a certain vendor string, copies the SSID and key by
		 * reflection into a private profile object, and sets it to open with DHCP on and 8
		 * clients. Any reflection failure is only logged, so other devices are unaffected.
		 */
		private void htcSetWifiConfig(WifiConfiguration wifiConfig)
		{
			String deviceModel = Build.MODEL;
			if (deviceModel.toLowerCase().indexOf("htc") >= 0)
			{
				try
				{
					Field wifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
					wifiApProfileField.setAccessible(true);
					Object profile = wifiApProfileField.get(wifiConfig);
					wifiApProfileField.setAccessible(false);
					if (profile != null)
					{
						Field ssidField = profile.getClass().getDeclaredField("SSID");
						ssidField.setAccessible(true);
						ssidField.set(profile, wifiConfig.SSID);
						ssidField.setAccessible(false);

						Field secureTypeField = profile.getClass().getDeclaredField("secureType");
						secureTypeField.setAccessible(true);
						secureTypeField.set(profile, "open");
						secureTypeField.setAccessible(false);

						Field keyField = profile.getClass().getDeclaredField("key");
						keyField.setAccessible(true);
						keyField.set(profile, wifiConfig.preSharedKey);
						keyField.setAccessible(false);

						Field dhcpEnableField = profile.getClass().getDeclaredField("dhcpEnable");
						dhcpEnableField.setAccessible(true);
						dhcpEnableField.set(profile, 1);
						dhcpEnableField.setAccessible(false);

						Field maxDhcpClientsField = profile.getClass().getDeclaredField("maxDhcpClients");
						maxDhcpClientsField.setAccessible(true);
						maxDhcpClientsField.set(profile, 8);
						maxDhcpClientsField.setAccessible(false);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		public void run ()
		{
			try
			{

				if (wsthread != null)
				{
					wsthread.end();
					wsthread = null;
				}
				newapmsg(WS_STATUS.WS_STATUS_RESERVE,"wait to colose wifi");
				wifiManager.setWifiEnabled(false);
				
				newapmsg(WS_STATUS.WS_STATUS_START,"create apConfig");
				WifiConfiguration apConfig = new WifiConfiguration();
				apConfig.SSID = GetWSssid(apname);
				apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				// The password depends only on the name, so a joining device recomputes it from
				// the SSID through WSgetpasswordeBySSID.
				apConfig.preSharedKey = WSgetpasswordeByNAME(apname);
				htcSetWifiConfig(apConfig);
				
		
				Method wifimethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,boolean.class);
				if (wifimethod == null)
				{
					newapmsg(WS_STATUS.WS_STATUS_FAIL,"Err setWifiApEnabled,Mobile phone does not support the establishment of hot spot");
				}
				else
				{
					
					boolean ret = (Boolean) wifimethod.invoke(wifiManager, apConfig, true);
					if (ret)
					{
						Method isEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
						if(isEnabledMethod != null)
						{
							newapmsg(WS_STATUS.WS_STATUS_RUNNING,"open ap");						
							
							int oktime = 0;
							// Polls every 200 ms. After 101 polls, about 20 seconds, the hotspot
							// is switched back off and failure is reported. stop ends the wait
							// without a message.
							while ((Boolean) isEnabledMethod.invoke(wifiManager) == false)
							{
								if(stop)
								{
									return;
								}
								
								try
								{
									if(oktime > 100)
									{
										newapmsg(WS_STATUS.WS_STATUS_FAIL,"Err timeout,Mobile phone does not support the establishment of hot spot");
										wifimethod.invoke(wifiManager, apConfig, false);
										return;
									}
									
									Thread.currentThread().sleep(200);
									oktime = oktime +1;
								}
								catch (InterruptedException e)
								{
									newapmsg(WS_STATUS.WS_STATUS_ERR,"err");
									e.printStackTrace();
									return;
								}
								
							}
							
							wsthread = new WSthread(true, null, apname,null);
							new Thread(wsthread).start();
							
							newapmsg(WS_STATUS.WS_STATUS_FINISH,"create wifiap success");			
						}
						else
						{
							newapmsg(WS_STATUS.WS_STATUS_FAIL,"Err isWifiApEnabled,Mobile phone does not support the establishment of hot spot");
						}
						
					}
					else
					{
						newapmsg(WS_STATUS.WS_STATUS_FAIL,"err");					
					}
				}
			}
			catch (Exception e)
			{
				newapmsg(WS_STATUS.WS_STATUS_ERR,"err");					
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins a scanned hotspot. It ends any session, turns Wi-Fi on, and adds and enables a network
	 * entry with the derived password. It then waits for an address and starts a client WSthread
	 * toward the hotspot.
	 */
	public class connectAPRunnable implements Runnable
	{
		volatile boolean stop = false;
		ScanResult wifiSR = null;
		String mywifiname = null;
		String friwifiname = null;
		BroadcastReceiver broadcastreceiver = null;
		String ssid = null;
		String apip = null;
		String myip = null;

		/**
		 * friwifiname is the name left after the prefix and the six-byte segment. It becomes the
		 * initial friname of the hotspot node.
		 */
		public connectAPRunnable(Object result,String _mywifiname)
		{
			mywifiname = _mywifiname;
			wifiSR = (ScanResult)result;
			friwifiname = GetWSname(wifiSR.SSID);
		}
		
		private void connectAPmsg(int status,String msg)
		{
			if(!stop)
			{
				Message m = new Message();
				HashMap <String, Object> map = new HashMap <String, Object>();
				map.put("status", status);
				map.put("msg", msg);
				map.put("name", GetWSname(wifiSR.SSID));

				m.what = WS_ACT_RE.WS_ACT_CONNETWIFI;
				m.obj = map;
				WSACTREHandler.sendMessage(m);
			}
		}
		
		public void run ()
		{

			boolean connet = false;
			if(wsthread != null)
			{
				wsthread.end();
			}

			boolean isopen = wifiManager.isWifiEnabled();
			boolean ret = false;

			if (isopen == false)
			{
				if ((ret = wifiManager.setWifiEnabled(true)) != true)
				{
					connectAPmsg(WS_STATUS.WS_STATUS_FAIL,"ERR OPEN WIFI");
				}
			}

			if (ret || isopen == true)
			{
				int openoktime = 0;
				// Waits at most 51 polls of 200 ms, about 10 seconds, for Wi-Fi to leave the
				// enabling state.
				while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
				{
					try
					{
						if(stop)
						{
							return;
						}

						if(openoktime > 50)
						{
							connectAPmsg(WS_STATUS.WS_STATUS_FAIL,"TIMEOUT OPEN WIFI");
							return;
						}
						
						Thread.currentThread().sleep(200);
						openoktime = openoktime +1;
					}
					catch (InterruptedException e)
					{
						connectAPmsg(WS_STATUS.WS_STATUS_ERR,"ERR");
						return;
					}
				}

				connectAPmsg(WS_STATUS.WS_STATUS_START,null);
								
				WifiConfiguration apconfig = CreateWifiInfo(wifiSR.SSID, wifiSR.capabilities, WSgetpasswordeBySSID(wifiSR.SSID));
				// Every saved network with the shared prefix is removed first, so only the new
				// entry matches.
				removessidEX(wifiSR.SSID);
				// addNetwork returns -1 on failure, which is reported as a full or bad
				// configuration list.
				apconfig.networkId = wifiManager.addNetwork(apconfig);
				if (apconfig.networkId < 0)
				{
					connectAPmsg(WS_STATUS.WS_STATUS_FAIL,"wifiConfig is full or err");
				}
				else
				{

					connet = wifiManager.enableNetwork(apconfig.networkId, true);
					if (connet)
					{
						connectAPmsg(WS_STATUS.WS_STATUS_RUNNING,"password pass");

						apip = null;
						myip = null;
						int waitCount = 0;
						// Makes up to 70 checks 400 ms apart, about 28 seconds, for the connection
						// to report this SSID. Once it does, this device's address and the
						// hotspot's address from the ARP table are taken.
						while (waitCount < 70)
						{
							if (stop)
							{
								return;
							}

							if (apip != null)
							{
								break;
							}
							else
							{
								try
								{
									waitCount = waitCount + 1;
									Thread.currentThread().sleep(400);
									ssid = wifiManager.getConnectionInfo().getSSID();
									// getSSID may wrap the name in quotes, so the quotes are
									// removed before comparing.
									if (ssid != null && ssid.replace("\"", "").equals(wifiSR.SSID))
									{
										myip = intToIp(wifiManager.getConnectionInfo().getIpAddress());
										apip = getAPIPEx();
									}

								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}

						if (apip == null)
						{
							connectAPmsg(WS_STATUS.WS_STATUS_FAIL,"get ip fail,please refer to");
						}
						else
						{
							if (stop)
							{
								return;
							}

							String ms = "connet ap success ,wait for connet ip:" + apip + "\nand my ip is\uff1a" + myip;
							connectAPmsg(WS_STATUS.WS_STATUS_FINISH,ms);

							wsthread = new WSthread(false, apip, mywifiname, friwifiname);
							new Thread(wsthread).start();
						}
					}
					else
					{
						connectAPmsg(WS_STATUS.WS_STATUS_FAIL,"Err password ; Perhaps the other version wrong ");
					}
				}
			}
		}
	}

	/**
	 * Closes any hotspot, turns Wi-Fi on and registers the scan receiver once, then asks for a
	 * scan, retrying up to five times 100 ms apart. With dt > 0 this repeats every dt ms until
	 * stop is set; otherwise only one round runs.
	 */
	public class searchRunnable implements Runnable
	{
		boolean stop = false;
		int dt = 0;

		public searchRunnable(int _dT)
		{
			dt = _dT;
		}

		public void run ()
		{
			if (stop)
				return;

			ColoseWifiAp();

			if (stop)
				return;

			if (wifiManager.isWifiEnabled() != true)
			{
				wifiManager.setWifiEnabled(true);
				// beOpenWifi records that this object turned Wi-Fi on, which lets Destroy turn it
				// off again.
				beOpenWifi = true;
			}

			if (stop)
				return;
			if (receiverWifi == null)
			{
				receiverWifi = new WifiReceiver();
				WSActivity.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			}

			while (!stop)
			{
				for (int searchTime = 0; searchTime < 5 && stop != true; searchTime = searchTime + 1)
				{

					ColoseWifiAp();
					if (wifiManager.isWifiEnabled() != true)
					{
						wifiManager.setWifiEnabled(true);
						beOpenWifi = true;
					}

					if (wifiManager.startScan() == true)
					{
						break;
					}
					else
					{
						Sleep(100);
					}
				}


				if (dt > 0)
				{
					Sleep(dt);
				}
				else
				{
					break;
				}
			}
		}
	}



	/**
	 * The Wi-Fi lock is static, so all instances share it. Both locks are created without
	 * reference counting, so one release undoes any number of acquires.
	 */
	protected static WifiManager.WifiLock wifiLock = null;
	
	PowerManager.WakeLock wakeLock;
	public static final String WAKE_LOCK_TAG = "ftp";

	private Activity	WSActivity			= null;
	WifiManager	wifiManager			= null;
	boolean		beOpenWifi			= false;
	WifiReceiver	receiverWifi	= null;
	List<ScanResult> wifiList		= null;
	WSangel		angel				= null;
	private connectAPRunnable connectapRunnable = null;
	private newapRunnable newaprunnable = null;
	private searchRunnable searchrunnable = null;

	public static final String RECONNECTLISTNAME					= "wsname";
	public static final String RECONNECTLISTIP					= "wsip";

	public static final String REWIFINAME						= "wsname";
	public static final String REWIFISSID						= "wsssid";
	public static final String REWIFIBSSID						= "wsbssid";
	public static final String REWIFIPASSWORD					= "wspassword";
	public static final String REWIFIDATE						= "wsdate";


	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * this object; every worker posts here, and every WSangel callback runs on that thread. Each
	 * case unboxes fixed keys. A posting site must supply every key with the boxed type cast here,
	 * for example Long for "size" and "curseek".
	 */
	private Handler WSACTREHandler = new Handler()
	{
		public void handleMessage (Message msg)
		{
			switch (msg.what)
			{
				case WS_ACT_RE.WS_ACT_SEARCHWIFI:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					ArrayList <HashMap <String, Object>> theresultListmap = (ArrayList <HashMap <String, Object>>) map.get("resultListmap");

					angel.WifiSearchReceiver(theresultListmap);
					
					break;
				}
				case WS_ACT_RE.WS_ACT_CONNETWIFI:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					String wsip = (String) map.get("name");
					int status = (Integer) map.get("status");
					String msgre = (String) map.get("msg");

					angel.connectAPstatus(wsip,status,msgre);

					break;
				}
				case WS_ACT_RE.WS_ACT_OPENWIFIAP:
				{

					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					String wsip = (String) map.get("name");
					int status = (Integer) map.get("status");
					String msgre = (String) map.get("msg");

					angel.newapstatus(wsip,status,msgre);

					break;
				}
				case WS_ACT_RE.WS_ACT_RECEICERSTR:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					String strsend = (String) map.get("msg");
					String restorename = (String) map.get("name");
					int status = (Integer) map.get("status");

					angel.receivestr(restorename,strsend,status);
					break;
				}
				case WS_ACT_RE.WS_ACT_SENGFILESTATUS:
				{

					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					String restorename = (String) map.get("name");
					int status = (Integer) map.get("status");
					String path = (String) map.get("path");
					String msgre = (String) map.get("msg");
					int id = (Integer) map.get("seq");
					long file_size = (Long) map.get("size");
					long cur_seek = (Long) map.get("curseek");
					int cur_size = (Integer) map.get("cursize");
					angel.sendfilestatus(status,msgre,restorename,path,file_size,cur_seek,cur_size,id);

					break;
				}
				case WS_ACT_RE.WS_ACT_RECEIVEFILESTATUS:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					String restorename = (String) map.get("name");
					String path = (String) map.get("path");
					int status = (Integer) map.get("status");
					String restorestr = (String) map.get("msg");
					
					int id = (Integer) map.get("seq");
					long file_size = (Long) map.get("size");
					long cur_seek = (Long) map.get("curseek");
					int cur_size = (Integer) map.get("cursize");
					
					angel.receivefilestatus(status,restorestr,restorename,path,file_size,cur_seek,cur_size,id);

					break;
				}
				case WS_ACT_RE.WS_ACT_RECEIVEFILESEXSTATUS:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					Ipdate ipdate = (Ipdate) map.get("ipdate");
					
					int status = (Integer) map.get("status");
					String path = (String) map.get("path");
					String msgre = (String) map.get("msg");
					int id = (Integer) map.get("seq");
					long file_size = (Long) map.get("size");
					long cur_seek = (Long) map.get("curseek");
					int cur_size = (Integer) map.get("cursize");
					
					long allfilessize = (Long) map.get("allfilessize");
					long sendsize = (Long) map.get("sendsize");

					angel.receivefilesEXstatus(status,msgre,ipdate,path,file_size,cur_seek,cur_size,id,allfilessize,sendsize);

					break;
				}
				case WS_ACT_RE.WS_ACT_CONNECTCHANGE:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					int permission = (Integer) map.get("permission");
					String msgre = (String) map.get("msg");
					Ipdate ipdate = (Ipdate) map.get("ipdate");
					int status = (Integer) map.get("status");

					angel.connectchange(status,permission,msgre,ipdate);
					break;
				}
				case WS_ACT_RE.WS_ACT_CONNECTSTATUS:
				{

					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					String restorename = (String) map.get("name");
					String restorestr = (String) map.get("msg");
					int status = (Integer) map.get("status");


					angel.reconnects(status,restorestr,restorename);
					
					break;
				}
				case WS_ACT_RE.WS_ACT_PERMISSION:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;
					
					Ipdate ipdate = (Ipdate) map.get("ipdate");
					int seq = (Integer) map.get("seq");
					int permission = (Integer) map.get("permission");

					angel.askpermission(ipdate, permission, seq);
					break;
				}
				case WS_ACT_RE.WS_ACT_PERMISSIONRET:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;

					Ipdate ipdate = (Ipdate) map.get("ipdate");
					int seq = (Integer) map.get("seq");
					boolean ret = (Boolean) map.get("ret");
					int permission = (Integer) map.get("permission");

					angel.askpermissionret(ipdate, permission, seq, ret);
					break;
				}
				case WS_ACT_RE.WS_ACT_SENGFILESEXSTATUS:
				{
					HashMap <String, Object> map = (HashMap <String, Object>) msg.obj;

					Ipdate ipdate = (Ipdate) map.get("ipdate");
					int status = (Integer) map.get("status");
					String path = (String) map.get("path");
					String msgre = (String) map.get("msg");
					int id = (Integer) map.get("seq");
					long file_size = (Long) map.get("size");
					long cur_seek = (Long) map.get("curseek");
					int cur_size = (Integer) map.get("cursize");
					
					long allfilessize = (Long) map.get("allfilessize");
					// This case reads "allsendssize", while WS_ACT_RECEIVEFILESEXSTATUS reads
					// "sendsize"; the posting sites follow that split.
					long sendsize = (Long) map.get("allsendssize");

					angel.sendfilesEXstatus(status,msgre,ipdate,path,file_size,cur_seek,cur_size,id,allfilessize,sendsize);
					break;
				}
			}
		}
	};

	/**
	 * Callback set with empty defaults; callers subclass it and override only what they need. All
	 * calls arrive through WSACTREHandler.
	 */
	public static class WSangel
	{
		public void WifiSearchReceiver(ArrayList<HashMap<String, Object>> theresultListmap){};
		public void connectAPstatus(String name,int status,String msg){};
		public void newapstatus(String name,int status,String msg){};
		public void receivestr(String restorename,String msg,int status){};
		public void receivefilestatus(int status,String msg,String restorename,String path,long size,long filesize,int buffsize,int seq){};
		public void sendfilestatus(int status,String msg,String restorename,String path,long size,long filesize,int buffsize,int seq){};
		public void connectchange(int status,int permission,String msg,Ipdate ipdate){};
		public void reconnects(int status,String msg,String name){};
		public void askpermission(Ipdate ipdate,int permission,int seq){};
		protected void WSreceivebuff(byte[] data,int len){};
		public int WSgetbuff(byte[] data){return 0;};
		public void askpermissionret(Ipdate ipdate,int permission,int seq,boolean isok){};
		public boolean sendfileask(String ipfrom,long offset,long datalen,int al,int seq){return true;};
		public void receivefilesEXstatus(int status,String msg,Ipdate ipdate,String path,long size,long filesize,int buffsize,int seq,long allfilessize,long sendsize){};
		public void sendfilesEXstatus(int status,String msg,Ipdate ipdate,String path,long size,long filesize,int buffsize,int seq,long allfilessize,long allsendssize){};
		
	}

	/**
	 * Download states as bit flags.
	 */
	public class WS_DOWN_STATUS
	{
		public static final int WS_DS_WAIT			= 0x0;
		public static final int WS_DS_CONNECT		= 0x1;
		public static final int WS_DS_RUN			= 0x2;
		public static final int WS_DS_PAUSE			= 0x4;
		public static final int WS_DS_OK			= 0x8;
		
		
		public static final int WS_ERR				= 0x10;
	}

	/**
	 * Adds a scan result only when its SSID has the shared prefix and is not listed yet. The map
	 * holds the name, SSID, BSSID and the ScanResult itself, which connectAP later receives.
	 */
	public boolean WifiArrayListadd (ArrayList <HashMap <String, Object>> resultListmap, ScanResult sr)
	{
		if (resultListmap != null && sr != null)
		{
			String wsname = GetWSname(sr.SSID);
			if (wsname != null)
			{
				if (isexist(resultListmap, sr) != true)
				{
					HashMap <String, Object> infomap = new HashMap <String, Object>();
					infomap.put(REWIFINAME, wsname);
					infomap.put(REWIFISSID, sr.SSID);
					infomap.put(REWIFIBSSID, sr.BSSID);
					infomap.put(REWIFIDATE, sr);
					resultListmap.add(infomap);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a network entry from an SSID, its capability string and a password. The SSID and key
	 * are quoted, and the key type from getkeytype picks open, WEP shared or WPA-PSK. The entry is
	 * marked hidden and allows all common ciphers and both WPA protocols.
	 */
	private WifiConfiguration CreateWifiInfo (String SSID, String Capabilities, String passwd)
	{
		int type = 2;
		WifiConfiguration config = new WifiConfiguration();
		if (config != null)
		{
			type = 2;
			type = getkeytype(Capabilities);
		}

		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		if (SSID != null)
		{
			config.SSID = "\"" + SSID + "\"";
		}

		if (type == 0)
		{
			config.wepKeys[0] = "";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (type == 1)
		{
			config.wepKeys[0] = "\"" + passwd + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;

		}
		if (type == 2)
		{
			config.preSharedKey = "\"" + passwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}

		config.hiddenSSID = true;
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		config.status = WifiConfiguration.Status.ENABLED;
		return config;
	}

	/**
	 * Returns 0 for open, 1 for WEP and 2 for WPA. A tag found at index 1 wins; otherwise
	 * whichever of wep or wpa occurs later decides. For example, "[ESS][WPA-PSK]" has wpa at 6 and
	 * no wep, which gives 2. Null or empty input gives 0.
	 */
	private int getkeytype (String capabilities)
	{
		int type = 0;

		if (capabilities != null)
		{
			if (capabilities.length() > 0)
			{
				int wepnum = capabilities.toLowerCase().indexOf("wep");
				int wpanum = capabilities.toLowerCase().indexOf("wpa");

				if (capabilities.toLowerCase().indexOf("wep") == 1)
				{
					type = 1;
				}
				else if (capabilities.toLowerCase().indexOf("wpa") == 1)
				{
					type = 2;
				}
				else if (wepnum > wpanum)
				{
					if (wepnum >= 0)
					{
						type = 1;
					}
					else
					{
						type = 0;
					}
				}
				else if (wpanum > wepnum)
				{
					if (wpanum >= 0)
					{
						type = 2;
					}
					else
					{
						type = 0;
					}
				}
				else
					type = 0;
			}
			else
				type = 0;
		}
		return type;
	}

	/**
	 * The int holds the first octet in its low byte, so 0x04030201 gives 1.2.3.4. Zero yields
	 * null.
	 */
	private String intToIp (int ip)
	{
		if (ip == 0)
		{
			return null;
		}
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * Duplicates are judged by SSID only.
	 */
	public boolean isexist (ArrayList <HashMap <String, Object>> resultListmap, ScanResult sr)
	{

		boolean bexit = false;
		Iterator iterator = resultListmap.iterator();
		HashMap <String, Object> map = null;
		while (iterator.hasNext())
		{
			map = (HashMap <String, Object>) iterator.next();
			if ((sr != null) && (map != null) && map.get(REWIFISSID).equals(sr.SSID))
			{
				bexit = true;
				break;
			}
		}
		return bexit;
	}

	/**
	 * SSID layout: the fixed prefix, this instance's six-byte segment, then the name; GetWSname
	 * reverses it. Example: a 3-byte name gives a 16-byte SSID.
	 */
	public String GetWSssid(String name)
	{
		return (new String(WS_wifissidhead)) + (new String(WS_wifissidheadEX)) + (name);
	}
	
	/**
	 * Sends one peer a WS_DT_CONNETLIST frame listing every open node, each with its address, port
	 * and fripermission. The length and count are filled in after the loop. Example: one peer with
	 * a 12-byte address gives a 24-byte entry, a 28-byte payload and 47 bytes sent. Addresses of 4
	 * bytes or fewer are skipped, and the 5 KB buffer bounds the list.
	 */
	public void UpdateConnetList(WSthread _WSthread,Ipdate _thenode)
	{
		byte [] sendbuff = new byte[1024*5];
		
		System.arraycopy(WS_sockethead,0,sendbuff,0,WS_sockethead.length);

		int index = 0 + WS_sockethead.length;
		setInt(sendbuff,index,WS_DATE_TYPE.WS_DT_CONNETLIST);
		index += 4;
		
		setInt(sendbuff,index,0);
		index += 4;
		
		setInt(sendbuff,index, 0);
		index += 4;

		int count = 0;
		Iterator iterator = _WSthread.Getsockets().iterator();
		WSNode _node = null;
		while(iterator.hasNext())
		{
			
			_node = (WSNode)iterator.next();
			
			if(_node != null && !_node.WSNode_isclose())
			{
				byte [] tempbuff = _node.WSNode_socket.getInetAddress().getHostAddress().getBytes();
				if(tempbuff != null && tempbuff.length > 4)
				{
					setInt(sendbuff,index,tempbuff.length);
					index += 4;
					System.arraycopy(tempbuff,0,sendbuff,index,tempbuff.length);
					index += tempbuff.length;

					setInt(sendbuff,index,_node.nodeIPdate.friport);
					index += 4;
					
					setInt(sendbuff,index,_node.nodeIPdate.fripermission);
					index += 4;
					
					count = count + 1;
				}
			}
		}
		setInt(sendbuff,WS_sockethead.length+4,index-(WS_sockethead.length+4+4));
		setInt(sendbuff,WS_sockethead.length+4+4,count);

		_node = _WSthread.getwsnodebyip(_thenode.friip);
		if (_node != null && !_node.WSNode_isclose())
		{
			_node.WSNode_sendbuff(sendbuff,0,index);
		}

	}

	/**
	 * Writes the 19-byte prefix into an existing buffer; len should count only the bytes that
	 * follow the prefix.
	 */
	public void WSNode_Packhead(byte[] buff, int type, int len)
	{
		System.arraycopy(WS_sockethead,0,buff,0,WS_sockethead.length);

		int index = 0 + WS_sockethead.length;
		setInt(buff,index,type);
		index += 4;

		setInt(buff,index,len);
	}
	
	/**
	 * An earlier join attempt is told to stop before the new one starts. It stops only at its next
	 * check, so both can run for a short time.
	 */
	public void connectAP (Object _wifiSR, String ipstr)
	{
		if (connectapRunnable != null)
		{
			connectapRunnable.stop = true;
		}

		connectapRunnable = new connectAPRunnable(_wifiSR,ipstr);
		new Thread(connectapRunnable).start();
	}

	public void search (int dt)
	{
		if (searchrunnable != null)
		{
			searchrunnable.stop = true;
		}
		searchrunnable = new searchRunnable(dt);
		new Thread(searchrunnable).start();
	}

	/**
	 * Scanning is stopped and beOpenWifi is set, so Destroy will later turn Wi-Fi off.
	 */
	public void newap (String apname)
	{
		unsearch();
		beOpenWifi = true;
		
		if (newaprunnable != null)
		{
			newaprunnable.stop = true;
		}
		
		newaprunnable = new newapRunnable(apname);
		new Thread(newaprunnable).start();
	}

	private void SearchReceiverMsg (ArrayList <HashMap <String, Object>> resultListmap)
	{
		Message m = new Message();
		HashMap <String, Object> map = new HashMap <String, Object>();

		map.put("resultListmap", resultListmap);

		m.what = WS_ACT_RE.WS_ACT_SEARCHWIFI;
		m.obj = map;

		WSACTREHandler.sendMessage(m);
	}

	/**
	 * Interruptions are logged and swallowed, so a caller cannot tell that the sleep was cut
	 * short.
	 */
	public static void Sleep (int time)
	{
		try
		{
			Thread.currentThread();
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Derives the hotspot password from a name, using a shift-and-xor hash over fixed text around
	 * the name. The hash is then folded into ten digits, between 1000000000 and 1999999999 for
	 * non-negative hashes. The same name gives the same password on every device.
	 */
	public static String WSgetpasswordeByNAME (String myname)
	{
		String str_ssid_password_key = "7107";
		String str = "13600" + myname + str_ssid_password_key;
		byte[] thestr = str.getBytes();

		long hash = 136007107;

		for (int index = 0, n = thestr.length; index < n; index++)
		{
			hash ^= (hash << 5) + thestr[index] + (hash >> 2);

		}

		if (hash < 0)
		{
			hash = -hash;
		}

		if (hash > 999999999)
		{
			hash = hash % 999999999;
		}
		hash += 1000000000;

		return hash + "";
	}

	/**
	 * The name is taken from the SSID first, so the six-byte segment does not affect the password.
	 * A foreign SSID gives a null name, which is hashed as the text "null".
	 */
	public String WSgetpasswordeBySSID (String _ssid)
	{
		String password = null;
		String name =GetWSname(_ssid);
		password = WSgetpasswordeByNAME(name);


		return password;
	}

	/**
	 * Returns the part of an SSID that follows the 7-byte prefix and the 6-byte segment. It
	 * returns null if the prefix does not match or the SSID is shorter than 13 bytes. Only the
	 * prefix is checked; the segment may hold anything. It works on bytes, so a multibyte name
	 * comes back whole.
	 */
	public String GetWSname (String ssid)
	{
		String wsname = null;

		try
		{
			if (ssid != null)
			{
				byte[] ssidbt = ssid.getBytes();
				if (ssidbt != null && ssidbt.length >= (WS_wifissidhead.length + WS_wifissidheadEX.length))
				{
					boolean isleyong = true;
					for (int index = 0; index < WS_wifissidhead.length; index++)
					{
						if (WS_wifissidhead[index] != ssidbt[index])
						{
							isleyong = false;
							break;
						}
					}

					if (isleyong == true)
					{
						wsname = new String(ssidbt, WS_wifissidhead.length + WS_wifissidheadEX.length, ssidbt.length -
								 WS_wifissidhead.length - WS_wifissidheadEX.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return wsname;
	}


	/**
	 * The SSID segment is set before the Wi-Fi service is fetched. Any failure is only logged,
	 * which can leave wifiManager null.
	 */
	public WifiSocket(Activity ac, WSangel wsang)
	{
		try
		{
			angel = wsang;
			init_wswifissidheadEX(ac);

			WSActivity = ac;
			wifiManager = (WifiManager) WSActivity.getSystemService(WSActivity.WIFI_SERVICE);
			
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * Fills the six-byte segment with the first and last byte of the device id, then the first and
	 * last byte of the subscriber id, then two random digits seeded from the clock. A missing id
	 * leaves its two bytes at their initial values.
	 */
	public void init_wswifissidheadEX(Activity ac)
	{
		TelephonyManager tm = (TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		String subscriberid = tm.getSubscriberId();

		if (deviceid != null)
		{
			byte[] tempEX = deviceid.getBytes();
			if (tempEX != null && tempEX.length > 0)
			{
				WS_wifissidheadEX[0] = tempEX[0];
				WS_wifissidheadEX[1] = tempEX[tempEX.length - 1];
			}
		}

		if (subscriberid != null)
		{
			byte[] tempEX = subscriberid.getBytes();
			if (tempEX != null && tempEX.length > 0)
			{
				WS_wifissidheadEX[2] = tempEX[0];
				WS_wifissidheadEX[3] = tempEX[tempEX.length - 1];
			}
		}

		Random generator = new Random(System.currentTimeMillis());
		int digit = generator.nextInt(10);
		WS_wifissidheadEX[4] = (byte) (digit + '0');
		digit = (generator.nextInt(10));
		WS_wifissidheadEX[5] = (byte) (digit + '0');
	}

	/**
	 * Stops the scan loop and unregisters the receiver. A second call finds nothing left to do.
	 */
	public void unsearch ()
	{
		if (searchrunnable != null)
		{
			searchrunnable.stop = true;
			searchrunnable = null;
		}

		try
		{
			if (receiverWifi != null)
			{
				WSActivity.unregisterReceiver(receiverWifi);
				receiverWifi = null;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless a session exists or this object turned Wi-Fi on. Otherwise it releases
	 * both locks, stops scanning, hotspot and join work, closes the hotspot and turns Wi-Fi off.
	 */
	public void   Destroy()
	{
		if(wsthread != null || beOpenWifi)
		{
			WSreleaseWakeLock();
			WSreleaseWifiLock();
		
			unsearch();
			unnewap();
			unconnectAP();
			ColoseWifiAp();
			wifiManager.setWifiEnabled(false);
			
			beOpenWifi = false;
			wsthread = null;
		}
		
	}
			

	/**
	 * Releases the locks, closes every peer socket, stops the join attempt and ends the session,
	 * in that order. It then removes the joined network entry if that entry carries the shared
	 * prefix.
	 */
	public void unconnectAP ()
	{
		WSreleaseWakeLock();
		WSreleaseWifiLock();
		
		closesocket(null,true);

		if (connectapRunnable != null)
		{
			connectapRunnable.stop = true;
			connectapRunnable = null;
		}

		if (wsthread != null)
		{
			wsthread.end();
			wsthread = null;
		}
		
		closewifiandap();
	}

	/**
	 * The first line of /proc/net/arp is a header and is skipped. The first row with at least four
	 * columns gives the address.
	 */
	private String getAPIP ()
	{
		String ip = null;

		try
		{


			BufferedReader bufferedreader = new BufferedReader(new FileReader("/proc/net/arp"));

			String line = null;
			bufferedreader.readLine();

			while ((line = bufferedreader.readLine()) != null)
			{
				String[] data = line.split(" +");
				if ((data != null) && (data.length >= 4))
				{
					ip = data[0];
					break;
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return ip;

	}
	
	/**
	 * Lists the first-column entries of /proc/net/arp that look like dotted numbers; the header
	 * row fails IsIpStr. A read error returns null rather than an empty list.
	 */
	private ArrayList<String> GetIpList()
	{
		ArrayList<String>  iplist = null;
		
		try
		{

			BufferedReader bufferedreader = new BufferedReader(new FileReader("/proc/net/arp"));

			String line = null;
			iplist = new ArrayList<String>();
			while ((line = bufferedreader.readLine()) != null)
			{
				String[] data = line.split(" +");
				if ((data != null) && (data.length >= 4))
				{
					String ip = data[0];
					if(IsIpStr(ip))
					{
						iplist.add(ip);
					}
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			iplist = null;
		}
		return iplist;
	}
	
	
	/**
	 * Accepts 7 to 15 characters made only of digits and dots; it does not check octet ranges.
	 */
	private boolean IsIpStr(String ip)
	{
		boolean Isip = false;
		if(ip != null)
		{
			byte[] ips = ip.getBytes();
			if(ips.length >= 7 && ips.length <= 15)
			{
				for(byte ipsval:ips)
				{
					if((ipsval >= '0' && ipsval <= '9') || ipsval =='.' )
					{
						Isip = true;
						continue;
					}
					else
					{
						Isip = false;
						break;
					}
				}
			}
		}
		
		return Isip;
	}
	

	/**
	 * Prefers the first ARP entry whose text starts with '1' and '9' followed by a character other
	 * than a dot, and otherwise returns the first entry. It returns null when the table is empty
	 * or unreadable.
	 */
	private String getAPIPEx ()
	{
		ArrayList<String>  iplist = GetIpList();
		if(iplist != null)
		{
			if(iplist.size() == 0)
			{
				return null;
			}		
			
			for(String ip:iplist)
			{
				byte[] ips = ip.getBytes();
				if(ips[0] =='1' && ips[1] =='9' && ips[2] !='.')
				{
					return ip;
				}
			}
		}
		else
		{
			return null;
		}
		

		return iplist.get(0);
	}

	/**
	 * A client session reports the hotspot address, and a hotspot session reports its own address
	 * taken from the last accepted socket. Without a session it returns null.
	 */
	public String getapip ()
	{
		String ip = null;
		if (wsthread != null)
		{
			if (wsthread.APIpAddress != null)
			{
				ip = wsthread.APIpAddress;
			}
			else
			{
				ip = wsthread.MyIpAddress;
			}
		}
		return ip;
	}
	
	/**
	 * Connected means a session exists and its statue is not FAIL, so a session that is still
	 * connecting counts.
	 */
	public boolean isconnect ()
	{
		boolean ret = false;
		if (wsthread != null)
		{
			if (wsthread.statue != WS_STATUS.WS_STATUS_FAIL)
			{
				ret = true;
			}
		}
		return ret;
	}

	public int getwifistatue ()
	{
		int ret = WS_STATUS.WS_STATUS_FAIL;
		if (wsthread != null)
		{
			ret = wsthread.statue;
		}

		return ret;
	}

	/**
	 * True while the runner is busy or has jobs queued.
	 */
	public boolean issendfiles ()
	{
		boolean ret = false;
		if (wsthread != null)
		{
			ret = !wsthread.sendfilesexrunable.isfinish || !wsthread.sendfilesexrunable.filesnode.isEmpty();
			
		}
		return ret;
	}

	public boolean isap ()
	{
		boolean isap = false;
		if (wsthread != null)
		{
			isap = wsthread.isap();
		}
		return isap;
	}
	
	
	/**
	 * Both values are the peer address, since WSNode_FriName is set from it.
	 */
	public ArrayList<HashMap <String, Object>> getconnectlist ()
	{

		ArrayList<HashMap <String, Object>> onlineList = new ArrayList<HashMap <String, Object>>();

		if (wsthread != null)
		{
			ArrayList <WSNode> olist = wsthread.Getsockets();

			if (wsthread != null && olist.size() > 0)
			{
				for(WSNode wsn:olist)
				{
					HashMap <String, Object> map = new HashMap <String, Object>();
					map.put("wsname", wsn.WSNode_FriName);
					map.put("wsip", wsn.WSNode_FriIpAdrss);

					onlineList.add(map);
				}
			}

		}
		return onlineList;
	}
	
	
	
	/**
	 * Each match becomes a fresh Ipdate with the socket's remote port. Its friable flag is true
	 * only if the socket is open and connected.
	 */
	public ArrayList<Ipdate> GetConnectIplistWithMyPermisson(int permission)
	{
		ArrayList<Ipdate> onlineList = new ArrayList<Ipdate>();
		if (wsthread != null)
		{
			ArrayList <WSNode> olist = wsthread.Getsockets();

			if (wsthread != null && olist.size() > 0)
			{
				for(WSNode wsn:olist)
				{
					boolean bit = (wsn.nodeIPdate.mypermission & permission) == permission;
					if(bit)
					{
						onlineList.add(new Ipdate(wsn.nodeIPdate.friname,wsn.nodeIPdate.frinameid,wsn.nodeIPdate.frissid,wsn.nodeIPdate.friip,wsn.WSNode_socket.getPort(),!wsn.WSNode_socket.isClosed() && wsn.WSNode_socket.isConnected()));
					}
				}
			}

		}
		return onlineList;
	}
	
	/**
	 * Same as GetConnectIplistWithMyPermisson, but filtered on what this side grants the peer.
	 */
	public ArrayList<Ipdate> GetConnectIplistWithFriPermisson(int permission)
	{
		ArrayList<Ipdate> onlineList = new ArrayList<Ipdate>();
		if (wsthread != null)
		{
			ArrayList <WSNode> olist = wsthread.Getsockets();

			if (wsthread != null && olist.size() > 0)
			{
				for(WSNode wsn:olist)
				{
					boolean bit = (wsn.nodeIPdate.fripermission & permission) == permission;
					if(bit)
					{
						onlineList.add(new Ipdate(wsn.nodeIPdate.friname,wsn.nodeIPdate.frinameid,wsn.nodeIPdate.frissid,wsn.nodeIPdate.friip,wsn.WSNode_socket.getPort(),!wsn.WSNode_socket.isClosed() && wsn.WSNode_socket.isConnected()));
					}
				}
			}

		}
		return onlineList;
	}	
	
	
	
	/**
	 * Same, but a peer must hold the mask in both directions.
	 */
	public ArrayList<Ipdate> GetConnectIplistWithPermisson(int permission)
	{
		ArrayList<Ipdate> onlineList = new ArrayList<Ipdate>();
		if (wsthread != null)
		{
			ArrayList <WSNode> olist = wsthread.Getsockets();

			if (wsthread != null && olist.size() > 0)
			{
				for(WSNode wsn:olist)
				{
					boolean bit = ((wsn.nodeIPdate.mypermission & permission) == permission) && ((wsn.nodeIPdate.fripermission & permission) == permission);
					if(bit)
					{
						onlineList.add(new Ipdate(wsn.nodeIPdate.friname,wsn.nodeIPdate.frinameid,wsn.nodeIPdate.frissid,wsn.nodeIPdate.friip,wsn.WSNode_socket.getPort(),!wsn.WSNode_socket.isClosed() && wsn.WSNode_socket.isConnected()));
					}
				}
			}

		}
		return onlineList;

	}	
		
			
	/**
	 * Same snapshot with no filter.
	 */
	public ArrayList<Ipdate> getconnectIplist ()
	{

		ArrayList<Ipdate> onlineList = new ArrayList<Ipdate>();

		if (wsthread != null)
		{
			ArrayList <WSNode> olist = wsthread.Getsockets();

			if (wsthread != null && olist.size() > 0)
			{
				for(WSNode wsn:olist)
				{
					onlineList.add(new Ipdate(wsn.nodeIPdate.friname,wsn.nodeIPdate.frinameid,wsn.nodeIPdate.frissid,wsn.nodeIPdate.friip,wsn.WSNode_socket.getPort(),!wsn.WSNode_socket.isClosed() && wsn.WSNode_socket.isConnected()));
				}
			}

		}
		return onlineList;

	}		


	/**
	 * Every session SSID starts with these bytes; GetWSname and removessidEX match on them.
	 */
	private static final byte WS_wifissidhead[] = { 'l', 'e', 'y', 'o', 'n', 'g', '_' };
	/**
	 * Starts every frame on the wire. It is 11 bytes long, which makes the head, type and length
	 * prefix 19 bytes.
	 */
	private static final byte WS_sockethead[] = { 84, 101, 110, 99, 101, 110, 116, 0, 0, 0, 1 };
	private int Listenerport = 0;
	WSthread		wsthread	= null;
	/**
	 * Job ids for multi-file sends, counted per WifiSocket from 0.
	 */
	private int seqOrId = 0;

	private int GetSeqOrId ()
	{
		return seqOrId++;
	}

	/**
	 * Maps a sender's path to an open local file in the "filedown" folder on external storage,
	 * tracking the write offset and the last progress point. Local files are never overwritten,
	 * because an existing name gets a (n) suffix.
	 */
	public class WSfilerw
	{
		private HashMap<String,FileRW> nodelist = new HashMap<String,FileRW>();

		/**
		 * Splits off the extension at the last dot and adds (1), (2) and so on before it until the
		 * name is free; for example, a taken a.txt becomes a(1).txt. A name whose only dot is the
		 * first character is treated as having no extension.
		 */
		private String getFileNewName (String path)
		{
			String savepath = null;
			if (path != null)
			{
				String[] temp = path.split("/");
				String filepath = null;
				String filename = null;

				if (temp != null && temp.length > 1)
				{
					filename = temp[temp.length - 1];
					filepath = temp[0];

					for (int i = 1; i < temp.length - 1; i++)
					{
						filepath = filepath + "/" + temp[i];
					}

					filepath = filepath + "/";
				}
				else
					savepath = path;

				String exname = null;
				if (filename != null)
				{
					int pos = filename.lastIndexOf(".");
					if (pos > 0)
					{
						exname = filename.substring(pos, filename.length());
						String name = filename.substring(0, pos - 0);

						savepath = filepath + name;
					}
					else
					{
						if (temp.length > 0)
							savepath = filepath + filename;
					}
				}

				if (savepath != null)
				{
					String basepath = savepath;
					int filenum = 0;
					if (exname != null)
					{
						savepath = basepath + exname;
					}
					while (new File(savepath).exists())
					{
						filenum = filenum + 1;
						if (exname != null)
							savepath = basepath + "(" + filenum + ")" + exname;
						else
							savepath = basepath + "(" + filenum + ")";
					}
				}

			}
			return savepath;
		}

		public class FileRW
		{
			String			formpath	= null;
			String			localPath	= null;
			String			filepath	= null;
			String			filename	= null;
			long			offset		= 0;
			long			lastRateOffset	= 0;
			RandomAccessFile file = null;
		}

		

		/**
		 * Closes and forgets the writer; the file stays on disk.
		 */
		public void DelFileRW (String path)
		{
			if (path != null)
			{
				FileRW filerw = nodelist.get(path);
				if (filerw != null)
				{
					if (filerw.file != null)
					{
						try
						{
							filerw.file.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					nodelist.remove(path);
				}
			}
		}

		/**
		 * Returns the open writer for path, or creates one. Creating it makes the folder if
		 * needed, takes the last path part as the file name, and opens a free local name for
		 * read-write at offset 0. It returns null when the folder or the file cannot be made.
		 */
		public FileRW GetFileRW(String path)
		{
			FileRW ret = nodelist.get(path);

			if (ret != null)
			{
				if (ret.file != null)
					return ret;
				else
					nodelist.remove(path);
			}

			ret = new FileRW();

			ret.formpath = "" + path;
			ret.filepath = Environment.getExternalStorageDirectory().getPath() + "/filedown/";
			File dir = new File(ret.filepath);
			if (dir != null && !(!dir.exists() && !dir.mkdir()) || dir.isDirectory())
			{
				String[] temp = ret.formpath.split("/");
				String newpath = null;
				RandomAccessFile thefile = null;

				if (temp.length > 0)
				{
					ret.filename = "" + temp[temp.length - 1];
					newpath = getFileNewName(ret.filepath + ret.filename);

					try
					{
						thefile = new RandomAccessFile(newpath, "rw");
					}
					catch (FileNotFoundException e)
					{
						
						e.printStackTrace();
					}
				}

				if ((thefile != null))
				{
					ret.offset = 0;
					ret.file = thefile;
					ret.localPath = newpath;
					nodelist.put(path, ret);
				}
				else
					ret = null;
			}
			else
				ret = null;

			return ret;
		}

		/**
		 * Looks up the local name before DelFileRW forgets it, then deletes that file.
		 */
		public void delLocalPathFile(String path)
		{
			String lpath = getLocalPath(path);

			DelFileRW(path);

			if (lpath != null)
			{
				File file = new File(lpath);
				if (file.isFile())
				{
					if(file.exists())
					{
						file.delete();
					}
				}
			}
		}


		public String getLocalPath(String path)
		{
			String ret = null;
			if(path == null)
			{
				ret = null;
			}
			else
			{
				FileRW filerw = nodelist.get(path);
				if (filerw != null)
				{
					ret = filerw.localPath;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Big-endian; for example, 300 is written as 00 00 01 2C.
	 */
	public void setInt(byte[] data,int offset,int val)
	{
		int tempval=0;tempval = val >> 24;data[offset++] = (byte)tempval; 
		tempval = val >> 16;data[offset++]=(byte)tempval;tempval = val>>8;data[offset++] = (byte)tempval;
		data[offset++] = (byte)val;
	}
	
	/**
	 * Big-endian eight bytes, most significant first.
	 */
	public void setLong(byte[] data,int offset,long val)
	{
		long tempval= val >> 56;data[offset++]=(byte)tempval;tempval= val >> 48;data[offset++]=(byte)tempval;
		tempval= val >> 40;data[offset++]=(byte)tempval;tempval= val >> 32;data[offset++]=(byte)tempval;
		
		tempval= val >> 24;data[offset++] = (byte)tempval;
		tempval= val >> 16;data[offset++] = (byte)tempval;tempval= val >> 8;data[offset++] = (byte)tempval;
		data[offset++] = (byte)val;
	}
	
	/**
	 * Each byte is masked with 0xFF so that bytes above 127 do not sign-extend; this reverses
	 * setInt.
	 */
	public int getInt(byte[] data,int offset)
	{
		int val = 0;
		val = val | ((int)data[offset++] & 0xFF);val = val << 8;
		val = val | ((int)data[offset++] & 0xFF);val = val << 8;
		val = val | ((int)data[offset++] & 0xFF);val = val << 8;
		val = val | ((int)data[offset++] & 0xFF);
		return val;
	}
	
	/**
	 * Reverses setLong with the same masking.
	 */
	public long getLong(byte[] data,int offset)
	{
		long val = 0;
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		val = val | ((long)data[offset++] & 0xFF);val = val << 8;
		val = val | ((long)data[offset++] & 0xFF);
		return val;
	}
	
	/**
	 * Returns a new array holding dtf followed by dts.
	 */
	public byte [] bytecombination(byte[] dtf,byte[] dts)
	{
		byte [] ret = new byte[dtf.length+dts.length];
		System.arraycopy(dtf,0,ret,0,dtf.length);
		System.arraycopy(dts,0,ret,dtf.length,dts.length);
		return ret;
	}
	
	/**
	 * Disables and removes the current network only when its SSID parses with GetWSname; other
	 * networks are left alone.
	 */
	public void closewifiandap()
	{
		try
		{
			WifiInfo	wi = wifiManager.getConnectionInfo();
			
			if(wi != null)
			{
				int id = wi.getNetworkId();
				
				if(id >= 0)
				{
					if(GetWSname(wi.getSSID()) != null)
					{
						wifiManager.disableNetwork(id);
						wifiManager.removeNetwork(id);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void sendfilesEX(ArrayList<String> paths,ArrayList<Ipdate> ips,int seq)
	{
		if(wsthread != null)
		{
			wsthread.sendfilesEX(paths,ips,seq);
		}
	}

	
	public void closeFriwifi(ArrayList<Ipdate> ips,boolean isall)
	{
		if(wsthread != null)
		{
			wsthread.closeFriwifi(ips,isall);
		}
	}
	


	public void closesocket(ArrayList<Ipdate> ips,boolean isall)
	{
		if(wsthread != null)
		{
			wsthread.closesocket(ips,isall);
		}
	}
	
	public void disReceiveFilesEX(boolean all)
	{
		if(wsthread != null)
		{
			wsthread.disReceiveFilesEX(all);
		}
	}
	
	public void dissendfilesEX(boolean all)
	{
		if(wsthread != null)
		{
			wsthread.dissendfilesEX(all);
		}
	}
	
	public void sendfile(String ipname,String presonpath,long offset,int idcount)
	{
		if(wsthread != null)
		{
			wsthread.sendfile(ipname,presonpath,offset,idcount);
		}	
	}
	
	public void sendstr(String restorename,String strsend,int idcout )
	{
		
		if(wsthread != null)
		{
			wsthread.sendstr(restorename,strsend,idcout);
		}

	}
	
	public void permission(Ipdate dt,int wspermission,int seq,boolean isadd)
	{
		if(wsthread != null)
		{
			wsthread.permission(dt,wspermission,seq,isadd);
		}
	}
	
	public void unConnect(ArrayList <Ipdate> _toips)
	{
		if(wsthread != null)
		{
			wsthread.unConnect(_toips);
		}
	}
	
	/**
	 * Matches on a quote plus the shared prefix rather than on ssid, so every saved session
	 * network is removed.
	 */
	public void removessidEX(String ssid)
	{
		List<WifiConfiguration> wifiConfiguration=wifiManager.getConfiguredNetworks();
		String ss = "\""+new String(WS_wifissidhead);
		byte [] wifissidh = ss.getBytes();
		if(wifiConfiguration!=null)
		{
			for(WifiConfiguration thewificonf:wifiConfiguration)
			{
				if(thewificonf != null && thewificonf.SSID != null)
				{
					boolean bset = false;
					byte [] ssidbt = thewificonf.SSID.getBytes();
					
					if(ssidbt != null && ssidbt.length> wifissidh.length)
					{
						bset = true;
						for(int index=0;index<wifissidh.length;index++)
						{
							if(ssidbt[index] != wifissidh[index])
							{
								bset = false;
								break;
							}
						}
					}
					
					if(bset == true)
					{
						wifiManager.removeNetwork(thewificonf.networkId);
					}
					
				}
			}
		}
	}
	
	/**
	 * Removes saved networks whose quoted SSID equals ssid exactly.
	 */
	public void removessid(String ssid)
	{
		List<WifiConfiguration> wifiConfiguration=wifiManager.getConfiguredNetworks();
		String ss = "\""+ssid+"\"";
		if(wifiConfiguration!=null && ssid != null)
		{
			for(WifiConfiguration thewificonf:wifiConfiguration)
			{
				if(thewificonf != null && thewificonf.SSID != null)
				{
					if(thewificonf.SSID.equals(ss))
					{
						wifiManager.removeNetwork(thewificonf.networkId);
					}
				}
			}
		}
	}
	
	/**
	 * Peers are told to drop Wi-Fi before the sockets are closed. Then the hotspot runner and the
	 * session end, and the hotspot is turned off.
	 */
	public void unnewap()
	{
		WSreleaseWakeLock();
		WSreleaseWifiLock();
		
		closeFriwifi(null,true);
		closesocket(null,true);
		
		if(newaprunnable != null)
		{
			newaprunnable.stop = true;
			newaprunnable = null;
		}
		
		if(wsthread != null)
		{
			wsthread.end();
			wsthread = null;
		}
		
		ColoseWifiAp();
		closewifiandap();
		
	}
	
	
	/**
	 * 43 bytes plus the path for a WS_DT_FILE header; file data starts here.
	 */
	private int Sendfile_GetBuffDateOffset (String _thepath)
	{
		int offset = 0 + WS_sockethead.length + 4 + 4 + 4 + _thepath.getBytes().length + 8 + 8 + 4;
		return offset;
	}
	
	/**
	 * 63 bytes plus the path for a WS_DT_FILES header, which adds the seq and the two job totals.
	 */
	private int Sendfiles_GetBuffDateOffset (String _thepath)
	{
		int offset = 0 + WS_sockethead.length + 4 + 4 + 4 + 8 + 8 + 
				 4 + _thepath.getBytes().length + 8+8 + 4;
		return offset;
	}

	/**
	 * Start of the payload, after the head, type and length.
	 */
	private int Sendfile_GetBuffHeahOffset ()
	{
		int offset = WS_sockethead.length + 4 + 4;
		return offset;
	}

	/**
	 * Fills in the header in front of data already read into buff. The length field is the header
	 * after the prefix plus the data; for example, a 10-byte path with 8139 data bytes gives 53 -
	 * 19 + 8139 = 8173.
	 */
	private void Sendfile_PakeBuffhead (String _thepath, byte[] buff, int dateoffset, int buffSize, long filesize, long cursize)
	{
		byte[] pathbuff = _thepath.getBytes();
		WSNode_Packhead(buff, WS_DATE_TYPE.WS_DT_FILE, dateoffset - Sendfile_GetBuffHeahOffset() + buffSize);

		int index = Sendfile_GetBuffHeahOffset();
		setInt(buff, index, pathbuff.length);
		index += 4;

		System.arraycopy(pathbuff, 0, buff, index, pathbuff.length);
		index += pathbuff.length;

		setLong(buff, index, filesize);
		index += 8;

		setLong(buff, index, cursize);
		index += 8;

		setInt(buff, index, buffSize);
	}

	/**
	 * Same as Sendfile_PakeBuffhead for WS_DT_FILES, in the field order that
	 * parseCmd_WS_DT_WS_DT_FILES reads.
	 */
	private void Sendfiles_PakeBuffhead (String _thepath, byte[] buff, int dateoffset, int buffSize, long filesize, long cursize, long allfilessize, long allsendssize, int seq)
	{
		byte[] pathbuff = _thepath.getBytes();
		WSNode_Packhead(buff, WS_DATE_TYPE.WS_DT_FILES, dateoffset - Sendfile_GetBuffHeahOffset() + buffSize);

		int index = Sendfile_GetBuffHeahOffset();
		setInt(buff, index, seq);
		index += 4;

		setLong(buff, index, allfilessize);
		index += 8;

		setLong(buff, index, allsendssize);
		index += 8;

		setInt(buff, index, pathbuff.length);
		index += 4;

		System.arraycopy(pathbuff, 0, buff, index, pathbuff.length);
		index += pathbuff.length;

		setLong(buff, index, filesize);
		index += 8;

		setLong(buff, index, cursize);
		index += 8;

		setInt(buff, index, buffSize);
	}
	
	private void WSreleaseWakeLock() 
	{	
		if (wakeLock != null) 
		{	
			wakeLock.release();	
			wakeLock = null;	
			}
		} 

	private void WSreleaseWifiLock() 
	{
		if (wifiLock != null) 
		{	
			wifiLock.release();	
			wifiLock = null;	
		}	
	}

	/**
	 * FULL_WAKE_LOCK keeps the screen and CPU on. The lock is created once and acquired again for
	 * each new session.
	 */
	private void WStakeWakeLock() 
	{	
		if(wakeLock==null)
		{	
			PowerManager pm = (PowerManager) WSActivity.getSystemService(WSActivity.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKE_LOCK_TAG);
			wakeLock.setReferenceCounted(false);
		}
		
		wakeLock.acquire();	
	}

	private void WStakeWifiLock()
	{	
		if (wifiLock == null) 
		{	
			wifiLock = wifiManager.createWifiLock(WAKE_LOCK_TAG);
			wifiLock.setReferenceCounted(false);
		}

		wifiLock.acquire();
	}


	/**
	 * Any reflection failure falls back to WIFI_AP_STATE_FAILED, which isApEnabled reads as off.
	 */
	public int getWifiApState ()
	{
		int ret = WIFI_AP_STATE_FAILED;
		try
		{
			Method getStateMethod = wifiManager.getClass().getMethod("getWifiApState");
			ret = ((Integer) getStateMethod.invoke(wifiManager)).intValue();
		}
		catch (Exception e)
		{
		}

		return ret;

	}

	public boolean isApEnabled ()
	{
		int state = getWifiApState();
		return (state == WIFI_AP_STATE_ENABLING || state == WIFI_AP_STATE_ENABLED || state == 13 || state == 12);
	}

	/**
	 * Acts only when the hotspot reads as on, and turns it off by passing a blank configuration
	 * with false. Returns false when nothing was done or the call failed.
	 */
	public boolean ColoseWifiAp ()
	{
		boolean ret = false;
		if (isApEnabled() == true)
		{
			try
			{
				WifiConfiguration apConfig = new WifiConfiguration();
				Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				ret = (Boolean) method.invoke(wifiManager, apConfig, false);
			}
			catch (Exception e)
			{
				ret = false;
			}
		}
		return ret;
	}

}
