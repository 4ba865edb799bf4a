/*
 * Opens an HTTP connection per request, applies stored headers and cookies, and on a 2xx response
 * records the returned cookies and Content-Encoding. The body can then be read as text, cut out
 * between delimiters, or streamed to a file. The getParamFromUrl, getDataFromUrl and
 * saveContentFromUrl wrappers chain connect, a read and disconnect. The read methods use the
 * shared connection field, so a successful connect must come first. Cookies build up in one string
 * across calls and are sent on every later request. An optional progress listener receives the
 * total size, byte counts and errors, and can stop a download.
 */
package com.zendenia.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class HttpClient 
{
	private URL url;
	private HttpURLConnection connection;
	/**
	 * Only the connect timeout is set; reads wait as long as the platform default allows.
	 */
	private static final int DEFAULT_CONN_TIMEOUT = 5000;	//5sec
	private int buffSize = 4096;
	private int progressPeriod = 1000;
	private int currPeriod = 0;
	/**
	 * saveContents calls Thread.yield every yieldPeriod buffers, e.g. on cycles 0, 10, 20 with the
	 * default.
	 */
	private int yieldPeriod = 10;
	private String excludeCookie = null;
	private Properties mProp = null;
	private String encoding;
	/**
	 * Holds "name=value; " pairs gathered over every 2xx connect, sent as the Cookie header.
	 */
	private String cookies = "";
	private HttpProgressListener pl = null;
	
	/**
	 * Status code of the last connect, stored before the 2xx check so callers can inspect
	 * failures.
	 */
	public int result;
	
	public HttpClient()
	{
	}
	
	public HttpClient(Properties prop)
	{
		this.mProp = prop;
	}
	
	// 특정 cookie를 설정하고 싶지 않을때 사용 ex) session
	public void setExcludeCookie(String val)
	{
		this.excludeCookie = val;
	}
	
	public void setYeildPreiod(int val)
	{
		this.yieldPeriod = val; 
	}
	
	public int getProgressPeriod() 
	{
		return progressPeriod;
	}

	public void setProgressPeriod(int progressPeriod) 
	{
		this.progressPeriod = progressPeriod;
	}

	public int getBuffSize() 
	{
		return buffSize;
	}

	public void setBuffSize(int bufferSize) 
	{
		this.buffSize = bufferSize;
	}
	
	public void SetProgressListener(HttpProgressListener l)
	{
		pl = l;
	}
	
	public boolean connect(String _url) throws Exception
	{
		boolean connected = false;
		url = new URL(_url);
		// setFollowRedirects is static and affects every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(true);
		connection = (HttpURLConnection)url.openConnection();
		connection.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
		setProperties();
		
		// getResponseCode sends the request, so headers and cookies must already be set by
		// setProperties.
		result = connection.getResponseCode();		
		if (result >= 200 && result <300)
		{
			SetCookies();
			SetContentEncoding();
			
			int fileSize = connection.getContentLength();
			// A zero Content-Length is passed on as -1, the same value the connection gives for an
			// unknown length.
			if (fileSize == 0) fileSize = -1;
			if (pl != null)
				pl.setTotalBytes(fileSize);
			connected = true;
		}
		else
		{
			if (pl != null)
				pl.setError(new Exception("HTTP Response Error: " + result));
		}
		return connected;
	}
	
	private final void SetContentEncoding()
	{
		encoding = connection.getHeaderField("Content-Encoding");
	}
	
	/**
	 * Replaces the whole cookie string, e.g. with one saved from getCookiesFromUrl; it is sent on
	 * the next connect.
	 */
	public final void SetCookies(String _cookies)
	{
		cookies = _cookies;
	}
	
	private void SetCookies()
	{		
		Map headers = connection.getHeaderFields();
		List<String> headerCookies = (List<String>) headers.get("set-cookie");
		if (headerCookies != null)
		{
			for(int i = 0; i < headerCookies.size(); i++)
			{
				String stemp = headerCookies.get(i);
				// Only the part before the first ';' is kept, so "sid=42; Path=/" adds "sid=42; ".
				int end = stemp.indexOf(';');
				// Cookies are appended, never replaced, so repeated connects keep growing the
				// string.
				cookies += (end != -1 ? stemp.substring(0, end) : stemp) + "; ";
			}
		}
		if (excludeCookie != null)
		{
			// Every occurrence of the exact excluded text is removed, e.g. "sid=42; " drops that
			// pair.
			cookies = cookies.replace(excludeCookie, "");
		}
	}
	
	private void setProperties() 
	{
		if (mProp != null)
		{
			Enumeration<?> e = mProp.propertyNames();
			while (e.hasMoreElements()) 
			{
				String key = (String) e.nextElement();
				String value = mProp.getProperty(key);
				// Empty values are skipped, which is how removeHeader suppresses a header.
				if (value != null && value.length() != 0) {
					connection.setRequestProperty(key, value);
				}
			}
		}
		
		//add eagerly cookies			
		if (cookies.length() != 0)
		{
			connection.setRequestProperty("Cookie", cookies);
		}
	}
	
	/**
	 * Needs a prior connect; before that connection is null.
	 */
	public final void disconnect()
	{
		connection.disconnect();
	}
	
	/**
	 * Uses the platform default charset and does not unpack gzip, unlike parseData.
	 */
	public String readContents()
	{
		BufferedReader in = null;
		String data = "";
		try
		{
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null)
			{
				// Line breaks are dropped, and the listener gets a character count rather than
				// bytes.
				data += inputLine;
			}
			if (pl != null)
				pl.setCurrBytes(data.length());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Errors are returned in place of the data, prefixed "ERR : ".
			data =  "ERR : " + e.getLocalizedMessage();
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
		return data;
	}
	
	public void saveContents(File file) throws IOException
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		long lastTime = System.currentTimeMillis();
		int count = 0,  totalBytes = 0, cycleCount = 0;
		
		try 
		{
			in = new BufferedInputStream(connection.getInputStream());
			// A file with existing content is appended to, so an earlier partial file is extended,
			// not overwritten.
			FileOutputStream fos = new FileOutputStream(file, file.length() != 0);
			out = new BufferedOutputStream(fos);
			
			byte[] buf = new byte[buffSize];
			while (((count = in.read(buf)) != -1))
			{
				out.write(buf, 0, count);
				totalBytes += count;
				
				if (pl != null)
				{
					long now = System.currentTimeMillis();
					// Reports at most once per progressPeriod ms; the finally block sends the
					// final count.
					if (lastTime + progressPeriod < now)
					{
						//현재 진행사항 저장 
						pl.setCurrBytes(totalBytes);
						lastTime = now;
					}
					
					// A listener returning false stops after the current buffer is written; the
					// file keeps those bytes.
					if (!pl.isRunning()) {
						break;
					}
				}
				
				// throttle CPU down
				if (cycleCount++ % yieldPeriod == 0) {
					Thread.yield();
				}
			}
		}
		catch (Exception e) 
		{
			// Without a listener the error goes to the caller, so a partial file is not taken
			// as a whole one.
			if (pl != null)
				pl.setError(e);
			else
				throw e;
		}
		finally
		{
			// The byte count is reported even after an error or a stop.
			if (pl != null)
				pl.setCurrBytes(totalBytes);
			try { if (out != null) out.close(); } catch (IOException e) {}
			try { if (in != null) in.close(); } catch (IOException e) {}					
		}
	}
	
	public String[] parseData(String[] startDelimiter, String[] endDelimiter)
	{
		// parsed[i] is true while pair i is still sought and turns false once its end delimiter is
		// found.
		boolean[] parsed = new boolean[startDelimiter.length];
		String[] result = new String[startDelimiter.length];
		BufferedReader in = null;
		String inputLine ;
		
		for (int i = 0; i < parsed.length; ++i)
		{
			parsed[i] = true;
		}
		
		// index of the delimiter being processed; the error message is stored there
		int i = 0;
		try
		{						
			// Only a Content-Encoding of exactly "gzip" is unpacked; text is always decoded as
			// UTF-8.
			if ((encoding != null) && encoding.equals("gzip"))
			{
				in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "UTF8"));
			}
			else
			{
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
			}
			
			int notParsed = 0;
			String beforeStr = "";
			while ((inputLine = in.readLine()) != null)
			{				
				// Prefixing the previous line lets a pair split across two lines match, e.g. the
				// start on one line and the end on the next.
				String testStr = beforeStr + inputLine;
				for (i = 0; i < startDelimiter.length; ++i)
				{
					if (parsed[i] == false)
						continue;
						
					int index = testStr.indexOf(startDelimiter[i]);
					if (index != -1)
					{
						// With no end on this text, result[i] keeps the tail and the pair is tried
						// again on the next line.
						result[i] = testStr.substring(index + startDelimiter[i].length());
						index = result[i].indexOf(endDelimiter[i]);
						if (index != -1)
						{
							result[i] = result[i].substring(0, index);
							parsed[i] = false;
						}
					}
				}
				
				//check all parsed
				for (int j = 0; j < parsed.length; ++j)
				{
					notParsed += (parsed[j] ? 1 : 0);
				}
				if (notParsed != 0)
				{
					beforeStr = inputLine;
				}
				else
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			// An error while reading a later line leaves i at startDelimiter.length: the message
			// then goes to the first pair still searched for, and is dropped when all were found.
			if (i == result.length)
			{
				for (i = 0; i < parsed.length && !parsed[i]; ++i);
			}
			if (i < result.length)
				result[i] = "ERR : " + e.getLocalizedMessage();;
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
		return result;
	}
	
	public String parseData(String startDelimiter, String endDelimiter)
	{
		String result = "";
		BufferedReader in = null;
		String inputLine ;
		
		try
		{
			if ((encoding != null) && encoding.equals("gzip"))
				in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "UTF8"));
			else
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
			
			String beforeStr = "";
			while ((inputLine = in.readLine()) != null)
			{
				String testStr = beforeStr + inputLine;				
				int index = testStr.indexOf(startDelimiter);
				if (index != -1)
				{
					// beforeStr stays "" here, so each line is searched alone; without an end,
					// result keeps the last tail, or "" if the start never occurs.
					result = testStr.substring(index + startDelimiter.length());
					index = result.indexOf(endDelimiter);
					if (index != -1)
					{
						result = result.substring(0, index);
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result =  "ERR : " + e.getLocalizedMessage();
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
		return result;
	}
	
	public String getParamFromUrl(String _url, String startDelimiter, String endDelimiter) throws Exception
	{
		String param = null;
		if (connect(_url))
		{
			param = parseData(startDelimiter, endDelimiter);
		}
		// disconnect runs on a non-2xx result too, but an exception from connect skips it.
		disconnect();
		return param;
	}
	
	public String[] getParamFromUrl(String _url, String[] startDelimiter, String[] endDelimiter) throws Exception
	{
		String[] param = null;
		if (connect(_url))
		{
			// The result stays null when the response is not 2xx.
			param = parseData(startDelimiter, endDelimiter);
		}
		disconnect();
		return param;
		
	}
	
	public String getDataFromUrl(String _url) throws Exception
	{
		String data = null;
		if (connect(_url))
		{
			data = readContents();
		}
		disconnect();
		return data;
	}
	
	public void saveContentFromUrl(String _url, File file) throws Exception
	{
		if (connect(_url))
		{
			// The file is opened only on a 2xx response.
			saveContents(file);
		}
		disconnect();
	}
	
	public void addHeader(String key, String value)
	{
		// A client built with the no-argument constructor gets its properties here.
		if (mProp == null) mProp = new Properties();
		// Stored headers are applied on every later connect.
		mProp.setProperty(key, value);
	}
	
	public void removeHeader(String key)
	{
		if (mProp == null) mProp = new Properties();
		// The key is kept with an empty value, which setProperties skips, so the header is not
		// sent.
		mProp.setProperty(key, "");
	}
	
	/*
	 * 쿠키만 얻으려 할때 사용한다.
	 * 이 함수에서는 로그인을 하기 위한 파라미터를 Properties객체(mProp)에 넣지 않도록한다.
	 * login한 이후에 얻어진 쿠키는 다른 http함수사용시 쿠키를 넣어서 로그인정보를 유지할 수 있게 된다.
	 */
	public String getCookiesFromUrl(String _url) throws Exception
	{
		// The result is ignored: new cookies come only from a 2xx response, otherwise the earlier
		// string is returned.
		connect(_url);
		disconnect();
		return cookies;
	}
}
