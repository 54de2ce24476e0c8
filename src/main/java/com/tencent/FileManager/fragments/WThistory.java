/*
 * Keeps two append-only binary logs of file transfers, one for received and one for sent files, in
 * the app's files directory. The save methods first check that the named file exists; SaveList
 * then bumps the record count in the 4-byte header and appends a length-prefixed record holding
 * the friend string, the file name and the current time. ReadList walks the records back into
 * WThistoryNode objects. The get and set helpers use big-endian order, matching RandomAccessFile's
 * readInt and writeInt, so the hand-packed record body and the header share one byte order.
 */
package com.tencent.FileManager.fragments;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class WThistory {

	/**
	 * These bare names are only initial values; the constructor replaces both with absolute paths.
	 */
	private String RELIST = "receive.list";
	private String SENDLIST = "send.list";
	/**
	 * Set to a list's header count plus one by SaveList, and by ReadList when the file holds a
	 * header; one field serves both lists.
	 */
	int ReceiveNum = 0;
	
	// 保存信息到文件的格式如下
	//0-4   : 数据总个数
	//[4-...:单个数据区]
	// 单个数据区的内容
	//|一个int，表明随后数据区所占的字节总数
	//	数据区[
	//		4 ：发送者信息对应的长度值
	//		... ：发送者的信息
	//		4 ：文件名对应的长度值
	//		... ：文件名
	//		8 ：long，代表System.currentTimeMillis()时刻的值
	//		4 ：结尾空余的4个字节
	// 单个数据区 结束]

	public WThistory(Context ctx)
	{
		RELIST = ctx.getFilesDir().getAbsolutePath()+"/receive.list";
		SENDLIST = ctx.getFilesDir().getAbsolutePath()+"/send.list";
	}
	
	/**
	 * After this, the next save recreates a file whose count starts at 1.
	 */
	public void DelAll()
	{
		new File(RELIST).delete();
		new File(SENDLIST).delete();
	}
	
	public ArrayList<WThistoryNode> ReadReceivefileList()
	{
		return ReadList(RELIST);
	}
	
	public ArrayList<WThistoryNode> ReadSendfileList()
	{
		return ReadList(SENDLIST);
	}

	/**
	 * Nothing is recorded when the name is null or no file exists at that path.
	 */
	public void SaveReceivefileList(String filename, String fri)
	{
		if(filename!=null)
		{
			File NewFile = new File(filename);
			if(NewFile.exists())
				SaveList(filename,fri,RELIST);
		}
	}

	public void SaveSendfileList(String filename, String fri)
	{
		if(filename!=null)
		{
			File NewFile = new File(filename);
			if(NewFile.exists())
				SaveList(filename,fri,SENDLIST);
		}
	}	

	private void SaveList(String filename,String fri,String listPath)
	{
		if(filename==null || fri==null)
			return;

		RandomAccessFile randFile = null;
		try {
			randFile = new RandomAccessFile(listPath, "rw");
			if (randFile != null) {
				long lengthWhenopen = randFile.length();
				
				int recordCount=0;
				
				randFile.seek(0);
				// An empty file starts at count 1; otherwise the stored count is read, incremented
				// and written back over the header.
				if(lengthWhenopen==0){
					ReceiveNum=1;
				}
				else{
					recordCount = randFile.readInt();
					ReceiveNum=recordCount+1;
				}
				randFile.seek(0);
				randFile.writeInt(ReceiveNum);
				// New records always go after the existing data, so rewriting the header never
				// moves them.
				randFile.seek(randFile.length());
				
				// getBytes uses the platform default charset, and ReadList decodes with the same
				// default, so both must run under the same one.
				byte[] arryfilename = filename.getBytes();
				byte[] arryfri = fri.getBytes();
				long NowTime = System.currentTimeMillis();
				// Example: friend "ab" and file "x.txt" give 4+2+4+5+8+4 = 27 bytes; the last 4
				// stay zero because a new byte array starts zeroed.
				int TotleLength = 4+arryfri.length+4+arryfilename.length+8+4; 
				randFile.writeInt(TotleLength);
				
				byte[] dataNode = new byte[TotleLength];
				
				setInt(dataNode,0,arryfri.length);
				System.arraycopy(arryfri,0,dataNode,0+4,arryfri.length);
				
				setInt(dataNode,0+4+arryfri.length,arryfilename.length);
				System.arraycopy(arryfilename,0,dataNode,0+4+arryfri.length+4,arryfilename.length);
				
				setLong(dataNode,0+4+arryfri.length+4+arryfilename.length,NowTime);

				randFile.write(dataNode);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (randFile != null)
					randFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public class WThistoryNode
	{
		int id = 0;
		int sendOrReceive = 0; //发送or接收
		String filename = null; //文件名
		String fri = null; //好友编号
		long time = 0;
		
		public WThistoryNode(int id , int sendOrReceive , String filename , String fri, long time)
		{
			this.id = id ; 
			this.sendOrReceive = sendOrReceive ; 
			this.filename = filename ; 
			this.fri = fri ;
			this.time = time ;
		}
		
		
		
	}
	
	public ArrayList<WThistoryNode> ReadList(String listPath)
	{
		
		ArrayList<WThistoryNode> ret = new ArrayList<WThistoryNode>();
		
		if(listPath==null)
			return ret;

		RandomAccessFile randFile = null;
		try {
			
			File listFile = new File(listPath);
		
			if(listFile.exists())
			{
				randFile = new RandomAccessFile(listPath, "r");
			
				if (randFile != null) {
					long lengthWhenopen = randFile.length();
					
					// A file shorter than the header plus one record length yields an empty list.
					if(lengthWhenopen >= 8)
					{
						int recordCount=0;
						recordCount = randFile.readInt();//recordCount表示总共的记录个数
						ReceiveNum = recordCount+1;
						
						randFile.seek(4);//跳过总记录个数占用的4个字节
					
						int loop_index = 0 ;
						
						// The stored count does not bound this loop; it ends at a non-positive
						// length, a short read, or the EOFException from readInt, which the
						// IOException handler absorbs while keeping the records already added.
						for(int i=0; i<Integer.MAX_VALUE; i++)
						{
							int dataNodeLength = randFile.readInt() ; 
							if(dataNodeLength>0)
							{
								byte[] dataNode = new byte[dataNodeLength];
								int readlen = randFile.read(dataNode , 0 , dataNodeLength);
								if(readlen == -1 || readlen!=dataNodeLength) 
									break;
								else
								{
//									解析发送者信息对应的长度值
									int read_index = 0 ;
									int fri_len = getInt(dataNode, read_index); 
									read_index += 4 ; //move the reading ptr to the position after field1
									
									String fri = null ; 
									// A zero length leaves the field null and advances past no
									// bytes.
									if(fri_len > 0)
//									解析发送者的信息
									{
										fri = new String(dataNode, read_index, fri_len);
										read_index += fri_len;
										
									}									
									
									
//									解析文件名对应的长度值
									int filename_len = getInt(dataNode, read_index); 
									read_index += 4 ; //move the reading ptr to the position after field2's length
									
									String filename = null;
									if(filename_len > 0)
//									解析文件名
									{
										filename = new String(dataNode, read_index, filename_len);
										read_index += filename_len;
										
									}

																		
									// The 4 trailing bytes after the timestamp stay unread in the
									// array; the whole record was already consumed from the file.
									long time = getLong(dataNode, read_index);
									
									// Ids are positions in the file starting at 0, and the
									// direction is always -1 here.
									ret.add(new WThistoryNode(loop_index,-1,filename,fri,time));
									
									loop_index++;
								}
							}
							else
								break;
						}
					}
				}
			}
	
		} catch (FileNotFoundException e1) {
			try{
			e1.printStackTrace();
			}
			catch(Throwable t){}
		} catch (IOException e1) {
			try{
				e1.printStackTrace();
				}
				catch(Throwable t){}
		}
		catch(Throwable t)
		{
			
		}
		finally
		{
			try {
				if (randFile != null)
					randFile.close();
			} catch (IOException e) {
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Example: bytes 00 00 01 02 give 258; masking with 0xFF keeps negative bytes from
	 * sign-extending.
	 */
	public int getInt(byte[] bytes , int readStartPos)
	{
	      int value = 0;
	      value |= bytes[readStartPos++] & 0xFF;
	      value <<= 8;
	      value |= bytes[readStartPos++] & 0xFF;
	      value <<= 8;
	      value |= bytes[readStartPos++] & 0xFF;
	      value <<= 8;
	      value |= bytes[readStartPos++] & 0xFF;
	      return value;
	}
	
	public long getLong(byte[] bytes , int readStartPos)
	{
		long time ;
		time = 0;
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		time <<= 8 ; 
		time |= bytes[readStartPos++] & 0xFF;
		
		return time; 
	}
	
	/**
	 * Writes the high byte first, the inverse of getInt.
	 */
	public void setInt(byte[] bytes , int setStartPos , int value)
	{
		bytes[setStartPos++] = (byte) (value >> (8 * 3));
		bytes[setStartPos++] = (byte) (value >> (8 * 2));
		bytes[setStartPos++] = (byte) (value >> (8 * 1));
		bytes[setStartPos++] = (byte)  value;
	}
	
	
	public void setLong(byte[] bytes , int setStartPos, long value)
	{
		bytes[setStartPos++] = (byte) (value >> (8 * 7));
		bytes[setStartPos++] = (byte) (value >> (8 * 6));
		bytes[setStartPos++] = (byte) (value >> (8 * 5));
		bytes[setStartPos++] = (byte) (value >> (8 * 4));
		bytes[setStartPos++] = (byte) (value >> (8 * 3));
		bytes[setStartPos++] = (byte) (value >> (8 * 2));
		bytes[setStartPos++] = (byte) (value >> (8 * 1));
		bytes[setStartPos++] = (byte)  value;

	}

}
