/*
 * Runs one queued download as a Callable. If the item's network requirement is met, it downloads
 * the item through batchDownload with a one-item list; otherwise it only logs statistics. Either
 * way the item leaves the shared pending set, and on the download path the finally block does the
 * removal, so an exception still clears it. The result is always 0.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Set;

import org.ralvitix.openapi.AbstractGuruStatistics;

public final class DefaultDownloadFileTask extends DownloadFileTask {

	private final DownloadInfo downloadInfo;
	private final Set<DownloadInfo> pendingDownloads;

	@Override
	public Integer call() throws Exception {
		Log.i("Guru.DownloadFileTask", "DefaultDownloadFileTask call **start** this=" + hashCode());
		// checkNet is the item's own requirement; copyStream checks it again if the network
		// changes during the transfer.
		boolean allowed = DownloadInfo.isNetworkAllowed(this.appContext, downloadInfo.checkNet);
		if (allowed) {
			LinkedList<DownloadInfo> downloadList = new LinkedList<DownloadInfo>();
			downloadList.add(downloadInfo);
			try {
				batchDownload(downloadList, 20 * 1000, 40 * 1000);
			} finally {
				//下载结束后从异步下载列表中移除
				this.pendingDownloads.remove(this.downloadInfo);
			}
		} else {
			this.pendingDownloads.remove(this.downloadInfo);
			Log.i("Guru.DownloadFileTask", "不满足网络环境." + hashCode());
            AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUN_DOWNLOAD_NETWORK_ENV_ERR, null);
			if(!GuluUtils.isNetworkConnected(appContext)) {
                AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUN_DOWNLOAD_NETWORK_UNKNOWN, null);
			}
		}
		Log.i("Guru.DownloadFileTask", "DefaultDownloadFileTask call **end** this=" + hashCode());
		return 0;
	}

	public DefaultDownloadFileTask(Context context, DownloadListener downloadListener, DownloadInfo downloadInfo, Set<DownloadInfo> pendingDownloads) {
		super(context);
		this.listener = downloadListener;
		this.downloadInfo = downloadInfo;
		this.pendingDownloads = pendingDownloads;
	}
	
}
