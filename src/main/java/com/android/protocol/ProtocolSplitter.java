/*
 * Cuts a received byte buffer into complete messages framed as "[length=N]" followed by N GBK
 * bytes, and appends each body, trimmed, to parsedProtocolList. The return value is the byte count
 * of an unfinished tail that the caller should keep. It is 0 when everything was consumed or the
 * input was empty, invalid or not decodable.
 */
package com.android.protocol;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolSplitter
{
	public static int split(byte[] responseBytes, int bytesLen, ArrayList parsedProtocolList)
	{
		int iResult = 0;
		
		if((responseBytes == null) || (bytesLen == 0) || (parsedProtocolList == null))
		{
			return iResult;
		}

		try
		{	
			String strResponse = new String(responseBytes, 0, bytesLen, "GBK").trim();
			byte[] src = strResponse.getBytes("GBK");
			int iStrSrcLen = src.length;
			Log.i("ProtocolSplitter", "strLen = " + iStrSrcLen + " " + strResponse);
			
			Pattern p = Pattern.compile("(?<=^\\[length=)(\\d+)(?=\\])");
			Matcher m = p.matcher(strResponse);
			byte[] dst = new byte[src.length];
			Arrays.fill(dst, (byte)0);		// 初始化
			String strProtocol = null;		// 解析出来的消息内容
			
			// 如果有长度格式需要匹配
			while(m.find())
			{
				Log.i("ProtocolSplitter", "========group count " + m.groupCount() + "==========");
				Log.i("ProtocolSplitter", "========Protocol length : " + m.group() + "====================");
				int iCurrentProtocolLen = Integer.parseInt(m.group());
				
				// 获得消息开始的index（从0开始）
				int iProtocolIndex = m.end() + 1;
				Log.i("ProtocolSplitter", " char = " + iProtocolIndex);

				// 消息不完整时返回剩余部分的长度（包括前缀“[length=消息内容长度]”）
				if(iCurrentProtocolLen > iStrSrcLen - iProtocolIndex)
				{
					String strLeft = String.format("[length=%d]", iCurrentProtocolLen);
					iResult = iStrSrcLen - (iProtocolIndex - strLeft.length());
					return iResult;
				}

				int iProtocolEndIndex = iProtocolIndex + iCurrentProtocolLen - 1;

				if(dst.length < iCurrentProtocolLen)
				{
					dst = new byte[src.length];
				}

				// 把一个完整的协议复制到一个临时字节数组,然后拼接处一个消息,并且记录在返回的参数列表里面
				System.arraycopy(src, iProtocolIndex, dst, 0, iCurrentProtocolLen);
				strProtocol = new String(dst, "GBK").trim();
				Log.i("ProtocolSplitter", "====== strProtocol= " + strProtocol + "===========");

				parsedProtocolList.add(strProtocol);

				// 里面内容重置为0
				Arrays.fill(dst, (byte)0);
				
				// 如果还没到最末尾，就取剩余的内容，然后重复循环
				if(iProtocolEndIndex < iStrSrcLen - 1)
				{
					System.arraycopy(src, iProtocolEndIndex + 1, dst, 0, iStrSrcLen - iProtocolEndIndex - 1);
					strResponse = new String(dst, 0, iStrSrcLen - iProtocolEndIndex - 1, "GBK");
					// Matching restarts on the remainder, which is re-encoded so that src and the
					// lengths refer to it.
					m.reset(strResponse);

					// 里面内容重置为0
					Arrays.fill(dst, (byte)0);
					
					// 按照剩余内容重新计算字节数组和长度
					src = strResponse.getBytes("GBK");
					iStrSrcLen = src.length;
					if(dst.length < iStrSrcLen)
					{
						dst = new byte[iStrSrcLen];
					}
				}
				else
				{
					strResponse = "";
				}
			}

			// 末尾只剩下一条消息长度前缀的一部分时，同样返回剩余部分的长度
			if(strResponse.length() > 0 && ("[length=".startsWith(strResponse) || strResponse.matches("\\[length=\\d+")))
			{
				iResult = strResponse.getBytes("GBK").length;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			iResult = 0;
			return iResult;
		}
		catch(NullPointerException e)
		{
			return iResult;
		}
		catch(NumberFormatException e)
		{
			return iResult;
		}
		
		return iResult;
	}
}
