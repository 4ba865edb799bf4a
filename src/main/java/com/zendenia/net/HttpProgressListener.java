/*
 * Callback for download size, progress, errors and cancellation.
 */
package com.zendenia.net;

public interface HttpProgressListener 
{
	public void setTotalBytes(long value);
	public void setCurrBytes(long value);
	public boolean isRunning();
	public void setError(Exception err);
}
