/*
 * Downloads one large remote file as consecutive byte-range splits of a fixed size, each handled
 * by its own plain download, and then joins them into the target path. Splits move from a waiting
 * queue to a running list when StartDownload or CheckDownloads runs, and into a fixed slot array
 * by index once done; Retry puts running ones back in the queue. CheckDownloads must be polled: it
 * collects finished splits and, once none is queued or running, submits one join task to the
 * thread pool, whose completion makes IsDone true. Progress counts downloading and joining as one
 * half each.
 */
package com.dorvotix.downloader;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Vector;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

public class AlbionMultiFileDownload extends AlbionFileDownload
{
	/**
	 * Splits that have been started and not yet collected as done.
	 */
	private Vector<AlbionFileDownload> pRunningSplittedDownloads = new Vector<AlbionFileDownload>();
	/**
	 * Splits waiting to start, including ones put back after a cancel; StartDownload takes them
	 * from the front.
	 */
	private Vector<AlbionFileDownload> pSplittedDownloads = new Vector<AlbionFileDownload>();
	/**
	 * Slot i holds the split whose UserIndex is i once it is done; sized to the split count so the
	 * join reads splits in byte order.
	 */
	private final AlbionFileDownload[] pFinishedSplittedDownloads;
	private AlbionJoinFiles pRunningJoinFilesTask;
	private Future pRunningJoinFiles;
	private String sError;

	/**
	 * GetSizeOfPartlyDownloaded uses this value to rebuild split file names, so it must match the
	 * value used when the splits were created.
	 */
	public static long iSplitSize = 10 * 1024 * 1024;

	public AlbionMultiFileDownload(AlbionThreadPoolManager aInThreadPoolManager, String sInRemoteFilePath, String sInLocalFilePath,
			int iInRetryCount, boolean bInResume, long iInSize, int iInAlreadyRetries, long iInStart, long iInEnd, OkHttpClient pInOkHttpClient, String sInUserAgent)
	{
		super(aInThreadPoolManager, sInRemoteFilePath, sInLocalFilePath, iInRetryCount, bInResume, iInSize, iInAlreadyRetries, iInStart, iInEnd, pInOkHttpClient, sInUserAgent);
		// A size of zero or less creates no splits and leaves an empty finished array.
		if (this.iSize > 0)
		{
			long iStart = 0;
			long iEnd = 0;
			// Example with 25 MiB: two full splits cover bytes 0 to 10485759 and 10485760 to
			// 20971519, then a 5 MiB remainder split covers 20971520 to 26214399; a file under 10
			// MiB becomes a single remainder split.
			long iSplitCount = this.iSize / iSplitSize;
			this.pSplittedDownloads = new Vector<AlbionFileDownload>((int)iSplitCount);
			this.pRunningSplittedDownloads = new Vector<AlbionFileDownload>((int)iSplitCount);
			for (int i = 0; i < iSplitCount; i++)
			{
				String LocalFilePath = this.sLocalFilePath + ".split" + i;
				// Ranges are inclusive at both ends, hence the minus one.
				iEnd = iStart + iSplitSize - 1;
				AlbionFileDownload pDownloadSplit = new AlbionFileDownload(aInThreadPoolManager, this.sRemoteFilePath, LocalFilePath, iInRetryCount, bInResume, iSplitSize, iInAlreadyRetries, iStart, iEnd, pInOkHttpClient, this.sUserAgent);
				pDownloadSplit.UserIndex = i;
				this.pSplittedDownloads.add(pDownloadSplit);
				iStart = iEnd + 1;
			}

			long iLeftBytes = this.iSize % iSplitSize;
			if (iLeftBytes > 0)
			{
				String LocalFilePath = this.sLocalFilePath + ".split" + this.pSplittedDownloads.size();
				// The remainder split starts its retry count at 0 rather than at the caller's
				// value.
				AlbionFileDownload pDownloadSplit = new AlbionFileDownload(aInThreadPoolManager, this.sRemoteFilePath, LocalFilePath, iInRetryCount, bInResume, iLeftBytes, 0, iStart, iStart + iLeftBytes - 1, pInOkHttpClient, this.sUserAgent);
				pDownloadSplit.UserIndex = this.pSplittedDownloads.size();
				this.pSplittedDownloads.add(pDownloadSplit);
			}
		}

		this.pFinishedSplittedDownloads = new AlbionFileDownload[this.pSplittedDownloads.size()];
		this.sError = null;
	}

	/**
	 * Sums the on-disk sizes of finished ".splitN" files and in-progress ".splitN.part" files with
	 * the same split arithmetic as the constructor; below one split size only the base path's
	 * ".part" file is counted.
	 */
	public static long GetSizeOfPartlyDownloaded(long iInSize, String pInLocalPath)
	{
		long iResult = 0;
		if (iSplitSize <= iInSize)
		{
			long iSplitCount = iInSize / iSplitSize;
			int i = 0;
			for (; i < iSplitCount; i++)
			{
				String LocalFilePath = pInLocalPath + ".split" + i + ".part";
				iResult = GetExistingSize(iResult, LocalFilePath);

				String FinishedFilePath = pInLocalPath + ".split" + i;
				iResult = GetExistingSize(iResult, FinishedFilePath);
			}

			long iLeftBytes = iInSize % iSplitSize;
			if (iLeftBytes > 0)
			{
				// After the loop i equals the full split count, which is the remainder split's
				// index.
				String LocalFilePath = pInLocalPath + ".split" + i + ".part";
				iResult = GetExistingSize(iResult, LocalFilePath);

				String FinishedFilePath = pInLocalPath + ".split" + i;
				iResult = GetExistingSize(iResult, FinishedFilePath);
			}
		}
		else
		{
			String LocalFilePath = pInLocalPath + ".part";
			iResult = GetExistingSize(iResult, LocalFilePath);
		}
		return iResult;
	}

	private static long GetExistingSize(long iResult, String LocalFilePath)
	{
		// Expects a path that contains "/"; creates the parent directories as a side effect.
		String sDir = LocalFilePath.substring(0, LocalFilePath.lastIndexOf("/"));
		String sFileName = LocalFilePath.substring(LocalFilePath.lastIndexOf("/") + 1, LocalFilePath.length());
		File aDir = new File(sDir);
		aDir.mkdirs();

		File aFile = new File(aDir, sFileName);
		if (aFile.exists())
		{
			long iCurrentSize = aFile.length();
			// Files shorter than the control byte count add nothing to the sum.
			if(AlbionHttpGetFileCallable.iNumControlBytes <= iCurrentSize)
			{
				iResult += iCurrentSize;
			}
		}
		return iResult;
	}


	@Override
	public int StartDownload(int count) throws MalformedURLException
	{
		// Starts up to count queued splits from the front and returns how many actually started;
		// e.g. with 2 running, count 3 and one queued, it starts one and returns 1. The timestamp
		// is what Retry waits on.
		int iRunningBefore = pRunningSplittedDownloads.size();
		iLastStartDownloadTimestamp = System.currentTimeMillis();
		while (pRunningSplittedDownloads.size() < (iRunningBefore + count) && pSplittedDownloads.size() > 0)
		{
			AlbionFileDownload pSplit = pSplittedDownloads.firstElement();
			pSplit.StartDownload(-1);
			pRunningSplittedDownloads.add(pSplit);
			pSplittedDownloads.remove(pSplit);
		}
		int iRunningAfter = pRunningSplittedDownloads.size();
		return iRunningAfter - iRunningBefore;
	}

	@Override
	public boolean Retry() throws MalformedURLException
	{
		// Running splits that have a future are cancelled and put at the back of the queue; since
		// the loop runs from the end, they rejoin it in reverse order.
		CancelAllRunningDownloads();
		if (iRetries < iRetryCount)
		{
			// Returns true while retries remain even if the delay has not passed and nothing
			// restarted, so a later call can restart a split.
			if (System.currentTimeMillis() > iLastStartDownloadTimestamp + iRetryDelayMS)
			{
				iRetries++;
				StartDownload(1);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	private void CancelAllRunningDownloads()
	{
		for (int i = pRunningSplittedDownloads.size() - 1; i >= 0; i--)
		{
			AlbionFileDownload pSplit = pRunningSplittedDownloads.get(i);
			if (pSplit.pFuture != null)
			{
				pSplit.Cancel();
				pSplittedDownloads.add(pSplit);
				pRunningSplittedDownloads.remove(i);
			}
		}
	}

	@Override
	public int CheckDownloads(int count) throws MalformedURLException, AlbionDownloadException
	{
		// The loop runs backwards so removals do not shift entries it has yet to visit; any split
		// with an error ends the pass with 0 and starts nothing.
		for (int i = pRunningSplittedDownloads.size() - 1; i >= 0; i--)
		{
			AlbionFileDownload pDownload = pRunningSplittedDownloads.get(i);
			if (pDownload.HasError())
			{
				return 0;
			}
			if (pDownload.IsDone())
			{
				// Put download into right index
				if (pDownload.UserIndex >= 0 && pDownload.UserIndex < pFinishedSplittedDownloads.length)
				{
					this.pFinishedSplittedDownloads[pDownload.UserIndex] = pDownload;
					pRunningSplittedDownloads.remove(pDownload);
				}
				else
				{
					// An index outside the array is stored in sError, which GetErrorMessage
					// returns but HasError does not report.
					this.sError = "Wrong index in target array!";
					return 0;
				}
			}
		}

		// The null check lets the join task be submitted only once; it gets the finished array, so
		// it receives the splits in index order.
		if (pRunningJoinFiles == null && pRunningSplittedDownloads.size() == 0 && pSplittedDownloads.size() == 0)
		{
			pRunningJoinFilesTask = new AlbionJoinFiles(this.sLocalFilePath, this.pFinishedSplittedDownloads, this.iSize);
			pRunningJoinFiles = this.pThreadPoolManager.addCallable(pRunningJoinFilesTask);
		}

		// Once the join has started the queue is empty, so this returns 0.
		return StartDownload(count);
	}

	@Override
	public long GetActualBytesToDownload() throws Exception
	{
		// Sums over queued, running and finished splits, skipping empty finished slots.
		long iBytes = 0;
		for (AlbionFileDownload pDownload : this.pSplittedDownloads)
		{
			iBytes += pDownload.GetActualBytesToDownload();
		}
		for (AlbionFileDownload pDownload : this.pRunningSplittedDownloads)
		{
			iBytes += pDownload.GetActualBytesToDownload();
		}
		for (AlbionFileDownload pDownload : this.pFinishedSplittedDownloads)
		{
			if(pDownload != null)
			{
				iBytes += pDownload.GetActualBytesToDownload();
			}
		}
		return iBytes;
	}

	@Override
	public int GetProgress()
	{
		// Returns 100 as soon as no split is queued or running, even while the join is still
		// going.
		if (pRunningSplittedDownloads.size() == 0 && pSplittedDownloads.size() == 0)
		{
			return 100;
		}
		float fProgress = 0;
		for (AlbionFileDownload pDownload : pSplittedDownloads)
		{
			int iPart = pDownload.GetProgress();
			fProgress = fProgress + iPart;
		}
		for (AlbionFileDownload pDownload : pRunningSplittedDownloads)
		{
			int iPart = pDownload.GetProgress();
			fProgress = fProgress + iPart;
		}
		int iFinishedParts = 0;
		for (AlbionFileDownload pDownload : this.pFinishedSplittedDownloads)
		{
			if(pDownload != null)
			{
				int iPart = pDownload.GetProgress();
				fProgress = fProgress + iPart;
				iFinishedParts++;
			}
		}
		
		float fTotalSplits = pSplittedDownloads.size() + pRunningSplittedDownloads.size() + iFinishedParts;
		if (fTotalSplits > 0)
		{
			fProgress = fProgress / fTotalSplits;
		}
		// Example: three splits at 100, 50 and 0 average 50, halved to 25; a join at 40 adds 20,
		// giving 45.
		fProgress /= 2;
		
		if (this.pRunningJoinFilesTask != null)
		{
			fProgress += (this.pRunningJoinFilesTask.getProgress() / 2.0f);
		}
		return (int) fProgress;
	}

	@Override
	public String GetErrorMessage()
	{
		// Only running splits are checked; finished ones have already left this list.
		for (AlbionFileDownload pDownload : pRunningSplittedDownloads)
		{
			if (pDownload.HasError())
			{
				return pDownload.GetErrorMessage();
			}
		}
		return sError;
	}

	@Override
	public String GetCDNNodeIds()
	{
		for (AlbionFileDownload pDownload : pRunningSplittedDownloads)
		{
			if (pDownload.HasError())
			{
				return pDownload.GetCDNNodeIds();
			}
		}
		return null;
	}

	@Override
	public boolean HasError()
	{
		for (AlbionFileDownload pDownload : pRunningSplittedDownloads)
		{
			if (pDownload.HasError())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int GetCurrentDownloadCount()
	{
		return pRunningSplittedDownloads.size();
	}

	@Override
	public boolean IsDone()
	{
		if (pSplittedDownloads.size() == 0 && pRunningSplittedDownloads.size() == 0)
		{
			// Future.isDone is also true when the join threw or was cancelled, so done does not by
			// itself mean the joined file is complete.
			if (this.pRunningJoinFiles != null && this.pRunningJoinFiles.isDone())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean IsCancelled()
	{
		// Only the join future's cancellation counts here.
		if (this.pRunningJoinFiles != null && this.pRunningJoinFiles.isCancelled())
		{
			return true;
		}
		return false;
	}

	@Override
	public long GetAvgDownloadSpeed()
	{
		// Returns the sum, not the mean, of the running splits' speeds, and 0 when none is
		// running.
		int iCurrentDownloadCount = pRunningSplittedDownloads.size();
		if (iCurrentDownloadCount == 0)
		{
			return 0;
		}
		long iResult = 0;
		for (AlbionFileDownload pDownload : pRunningSplittedDownloads)
		{
			iResult += pDownload.GetAvgDownloadSpeed();
		}
		return iResult;
	}
}
