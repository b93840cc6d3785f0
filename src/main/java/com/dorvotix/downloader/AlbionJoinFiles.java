/*
 * Concatenates the downloaded split files, in array order, into one output file on a worker
 * thread, deleting each split after it is copied. It publishes percent progress through an atomic
 * counter that other threads poll. After all splits are written it compares the joined file's
 * length with the expected size and throws if they differ.
 */
package com.dorvotix.downloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbionJoinFiles implements Callable<Object>
{
	/**
	 * The array order is the byte order of the output; each entry's receiver supplies the split's
	 * local path.
	 */
	AlbionFileDownload[] pInFileDownloads;
	String sOutFilePath;	
	long iExpectedSize = 0;
	private final AtomicInteger iProgress;
	public AtomicInteger iError;
	
	public AlbionJoinFiles(String sOutFilePath, AlbionFileDownload[] pInFileDownloads, long iExpectedSize)
	{
		this.sOutFilePath = sOutFilePath;
		this.pInFileDownloads = pInFileDownloads;
		this.iProgress = new AtomicInteger(0);
		this.iError = new AtomicInteger(0);
		this.iExpectedSize = iExpectedSize;
	}
	
	@Override
	public Object call() throws Exception 
	{
		try 
        {
			byte[] buffer = new byte[8192];
			FileOutputStream pOutput = new FileOutputStream(sOutFilePath);
			BufferedOutputStream bos = new BufferedOutputStream(pOutput);

			long iTotalBytes = 0;

			for (AlbionFileDownload pDownload : pInFileDownloads)
			{
				String inFilePath = pDownload.pFileReceiver.getLocalFilePath();
				try
				{
					long iCurrentBytes = 0;
					File pFile = new File(inFilePath);
					FileInputStream fs = new FileInputStream(pFile);
				
					// Used only as a gate: a split whose stream reports nothing available gets no
					// progress updates while it is copied.
					long iAvailable = fs.available();
					int iWritten = 0;
					while ((iWritten = fs.read(buffer)) != -1)
				    {
				    	// write complete File to our new big fat file.
				    	bos.write(buffer, 0, iWritten);
				    	iTotalBytes += iWritten;
				    	iCurrentBytes += iWritten;
				    	
				    	// Do not update every time
						if (iAvailable > 0 && iCurrentBytes > (10 * 4096))
						{
							// Progress is the running total across all splits over the expected
							// size, updated about every 40 KiB; e.g. 12.5 MiB written of 25 MiB
							// expected gives 50.
							double dPercent = 100.0 * iTotalBytes / this.iExpectedSize;
							this.iProgress.set((int) dPercent);
							iCurrentBytes = 0L;
						}
				    }
					
					// remove tmp. file
					fs.close();
					pFile.delete();
				}
				catch (IOException e)
				{
					// A split that fails to open or read is logged and skipped, so the join goes
					// on and the size check below sees the shortfall.
					e.printStackTrace();
				}
			}

			// The buffered stream is flushed but never closed, so this flush is what gets the last
			// partial buffer into the file before the underlying stream closes.
			bos.flush();
            pOutput.close();


            File pMergedFile = new File(sOutFilePath);
            if(pMergedFile.length() != this.iExpectedSize)
            {
            	throw new AlbionDownloadException(this.sOutFilePath, "Wrong filesize after join!");
            }
        } 
        catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		}
		
		return null;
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
