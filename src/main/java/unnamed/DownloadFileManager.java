/*
 * Resolves a URL to a cached file under an external cache subdirectory. The file is named by the
 * hex MD5 digest of the URL bytes. On a hit it refreshes the file's modification time and returns
 * it. On a miss it checks the caller's network mask through DownloadInfo.isNetworkAllowed and, if
 * allowed, queues a DefaultDownloadFileTask on a shared thread pool with the caller's listener,
 * returning null. A static set of in-flight DownloadInfo entries is handed to each task and keeps
 * one url/path/tag combination from being queued twice.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ralvitix.openapi.AbstractGuruStatistics;

public final class DownloadFileManager {

	private static final String TAG = "Guru.DownloadFileManager";

	/**
	 * Membership is decided by DownloadInfo.compareTo, which orders by url|localPath|tag, since a
	 * skip-list set never consults equals or hashCode; the same set instance is passed to every
	 * task, so worker threads share it.
	 */
	private static ConcurrentSkipListSet<DownloadInfo> downloadingTasks = new ConcurrentSkipListSet<DownloadInfo>();
	
	/**
	 * Four core threads, at most eight, five-second keep-alive; with an unbounded deque as the
	 * queue, tasks beyond the running ones wait in the queue instead of starting extra threads.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 8, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
	
	/**
	 * Returns a file only on a cache hit. It returns null for a null url, for missing external
	 * storage, after starting a download, and when the current network is not allowed. checkNet is
	 * the bit mask read by DownloadInfo.isNetworkAllowed, where 7 means any network.
	 */
	public static File downloadFile(final Context context, final String url,final String cacheSubDirName, final int tag, DownloadListener listener, final int checkNet) {
		if (url == null) {
			Log.w(TAG, "下载地址为null。url+" + url);
			return null;
		}
		
		File dstFile = null;
		File downloadPath = GuluUtils.getExternalFile(context, cacheSubDirName);
        Log.i(TAG, "Cache path " + downloadPath +";checkNet="+checkNet + ";url="+url);
		if (downloadPath == null) {
			Log.w(TAG, "没有外部存储空间。downloadPath=" + downloadPath);
		} else {
			// The result of mkdirs is not checked; if the directory cannot be made, isFile below
			// is false and the download branch is taken.
			downloadPath.mkdirs();
			// url.getBytes() uses the platform default charset, so a given URL maps to the same
			// file name on every call.
			byte[] digest = GuluUtils.computeDigest("MD5", url.getBytes());
			String fileName = HexUtil.bytesToHex(digest);

			dstFile = new File(downloadPath, fileName);
			if (dstFile.isFile()) {
			   File dst = dstFile;
		        // if it exists, refresh its modification time
		        if(!dst.setLastModified(System.currentTimeMillis())){
		            Log.i(TAG, "值文件的修改时间失败。采用copy的方法实现。");
		            // Fallback when the timestamp cannot be set: move the file aside to name.tmp,
		            // copy it back under the original name so the copy carries a fresh time, then
		            // delete the temporary. If the copy fails, the partial copy is deleted and the
		            // original is renamed back.
		            File tmpFile = new File(downloadPath, fileName + ".tmp");
		            dst.renameTo(tmpFile);
                    dst =  new File(downloadPath, fileName);
		            boolean success = GuluUtils.copyFile(tmpFile,dst);
		            if(success){
		                tmpFile.delete();
		                Log.i(TAG, "copy的方法来值文件修改时间成功。");
		            }else{
		                dst.delete();//删除新建的文件
		                tmpFile.renameTo(dst);
		                Log.i(TAG, "copy的方法来值文件修改时间失败。");
		            }
	            }
                Log.i(TAG, "[Cache Hit] " + url + ": "
                        + dst.getAbsolutePath());
                // Returned whether or not the time refresh worked; the content is the same either
                // way.
                return dst;
			}else if (DownloadInfo.isNetworkAllowed(context, checkNet)) {
				Log.d(TAG, "[Caching] " + url + ": " + dstFile.getAbsolutePath());
				// The download runs asynchronously, so the file is not ready yet and the method
				// falls through to return null.
				startDownloadFile(context, dstFile, url, tag, checkNet, listener);
			} else {
			    // current network type is not allowed for this download
			    AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.FUNC_GURU_START_DOWNLOAD_NETWORK_ENV_ERR, null);
			    // The network-environment statistic is logged on every refusal; the second one
			    // only when there is no connection at all.
			    if(!GuluUtils.isNetworkConnected(context)){
			        AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.FUNC_GURU_START_DOWNLOAD_NETWORK_UNKNOWN, null);
			    }
			    Log.d(TAG, "不符合要求的网络环境 checkNet="+checkNet+";url="+url + ";curnetType=" + GuluUtils.getNetworkType(context));
			}
		}
		
		return null;
	}
	
	/**
	 * A task is submitted only if no compareTo-equal entry is already in flight. The int tag
	 * arrives boxed as an Integer and takes part in that identity.
	 */
	private static void startDownloadFile(Context context, File dst, String url, Object tag, int needNetwork, DownloadListener listener) {
	    Log.i(TAG,"startDownloadFile **start**");
		DownloadInfo downloadInfo = new DownloadInfo(url, dst.getAbsolutePath(), tag, needNetwork);
		Log.d(TAG, "downloadingTasks.contains(downloadInfo)= " + downloadingTasks.contains(downloadInfo));
		if (!downloadingTasks.contains(downloadInfo)) {
	        downloadingTasks.add(downloadInfo);
	        DefaultDownloadFileTask downloadFileTask = new DefaultDownloadFileTask(context, listener, downloadInfo, downloadingTasks);
	        executor.submit(downloadFileTask);
		}else{
		    Log.d(TAG, "已经有下载任务了，不用在创建新的下载任务。");
		}
        Log.i(TAG,"startDownloadFile **end**");
	}
}
