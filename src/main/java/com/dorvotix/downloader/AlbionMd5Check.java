/*
 * Computes a file's MD5 as uppercase hex and, when run as a task, compares it case-insensitively
 * with an expected hash, returning the Boolean result. While it runs it raises a shared counter of
 * active checksum tasks and publishes percent and byte progress for pollers. The static
 * computation can also be called directly with counters, buffer and digest that the caller owns.
 */
package com.dorvotix.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AlbionMd5Check implements Callable<Object>
{

	File pFile;
	public String sMd5Result;
	String sCompareMd5;
	private final AtomicInteger iProgress;
	private final AtomicLong iProgressBytes;
	public AtomicInteger iError;
	/**
	 * Stays null if MD5 is unavailable; this digest and the buffer below are reused by every
	 * call() on this instance.
	 */
	MessageDigest digest = null;
	byte[] buffer = new byte[8192];

	public AlbionMd5Check(File aFile, String aExistingMD5)
	{
		this.pFile = aFile;
		this.sCompareMd5 = aExistingMD5;
		this.iProgress = new AtomicInteger(0);
		this.iProgressBytes = new AtomicLong(0);
		this.iError = new AtomicInteger(0);
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object call() throws Exception
	{
		Log.v("AlbionMd5Check", this.pFile.getName());
		AlbionDownloadServiceHandler.pRunningChecksums.incrementAndGet();
		this.sMd5Result = ComputeMd5(this.pFile, this.iProgress, this.iProgressBytes, this.buffer, this.digest);
		// A null result from a failed computation compares unequal, so the task returns false.
		boolean bResult = this.sCompareMd5.equalsIgnoreCase(this.sMd5Result);
		AlbionDownloadServiceHandler.pRunningChecksums.decrementAndGet();
		return bResult;
	}

	public static String ComputeMd5(File pInFile, AtomicInteger iInProgress, AtomicLong iInProgressBytes, byte[] buffer, MessageDigest pInDigest)
	{
		FileInputStream is = null;
		String sReturnValue = null;
		try
		{
			long iTotalSize = pInFile.length();
			is = new FileInputStream(pInFile);

			// Reset first because the digest passed in may already hold data from an earlier use.
			pInDigest.reset();
			int iBytesRead = 0;
			long iTotalBytes = 0;
			while (iBytesRead != -1)
			{
				// Interruption is checked before every read; the exception is swallowed by the
				// catch below, so an interrupted check returns null.
				if (Thread.interrupted())
				{
					throw new InterruptedException();
				}

				iBytesRead = is.read(buffer);
				if (iBytesRead > 0)
				{
					pInDigest.update(buffer, 0, iBytesRead);
					// An empty file publishes no progress, which avoids dividing by zero; e.g. 3
					// MiB read of 4 MiB sets 75.
					if (iTotalSize > 0)
					{
						iTotalBytes = iTotalBytes + iBytesRead;
						int iPercent = (int) ((double) iTotalBytes / iTotalSize * 100.0);
						iInProgress.set(iPercent);
						iInProgressBytes.set(iTotalBytes);
					}
				}
			}

			byte[] aHash = pInDigest.digest();
			sReturnValue = convertHashToString(aHash);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return sReturnValue;
	}

	private static String convertHashToString(byte[] md5Bytes)
	{
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++)
		{
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, leaving a
			// zero-padded pair: byte 0x0A gives 266, then "10a", then "0a".
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal.toUpperCase();
	}

	public long getProgressBytes()
	{
		return this.iProgressBytes.get();
	}

	public int getProgress()
	{
		return this.iProgress.get();
	}

	public int getErrorCode()
	{
		return this.iError.get();
	}
}
