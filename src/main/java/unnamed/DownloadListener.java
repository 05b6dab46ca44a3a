package unnamed;

/**
 * 下载回调
 */
public interface DownloadListener {
	/** 下载指定文件前
	 * @return 如果结果为false,表示不会下载指定的文件
	 */
	boolean onStartFileDownload(DownloadInfo downloadInfo);

	/** 下载指定文件完成后
	 */
	void onFileDownloaded(DownloadInfo downloadInfo);

	/** 下载完成 
	 * */
	void onFinished();

}
