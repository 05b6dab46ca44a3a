/*
 * Downloads a list of files one after another over a single HTTP client. Each file goes to a
 * temporary file that replaces the target only after a complete, verified transfer. For the
 * duration of the batch, a connectivity receiver sets a flag that copyStream checks between
 * chunks; if the new network no longer meets the item's requirement, the copy is abandoned and the
 * item counts as failed. The listener may veto each file before it starts, hears about each file
 * it did not veto once that file is done, and gets onFinished once at the end, after which it is
 * dropped.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.obvabex.common.utils.Libs;

/**
 * [Task] Download file
 */
public abstract class DownloadFileTask implements Callable<Integer> {

	/**
	 * Always the application context, since the constructor converts whatever context it receives.
	 */
	protected final Context appContext;
	public DownloadListener listener;
	
	public DownloadFileTask(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Set by the receiver on any connectivity broadcast, and cleared by copyStream once it has
	 * confirmed the network still qualifies.
	 */
	private boolean networkChanged;
	private ConnectivityReceiver connectivityReceiver;
	
	/**
	 * Runs the whole batch on the calling thread and empties downloadList as it goes.
	 */
	public final void batchDownload(LinkedList<DownloadInfo> downloadList, int connTimeout, int soTimeout) {
		Log.i("Guru.DownloadFileTask", "batchDownload downloadList=" + downloadList);
		networkChanged = false;
		connectivityReceiver = new ConnectivityReceiver(this);
		try {
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// A registration failure is ignored, and the downloads then run without network-change
			// checks.
			appContext.registerReceiver(connectivityReceiver, intentFilter);
		} catch (Exception e) {
			
		}
		
		UpdateHttpClient httpClient = new UpdateHttpClient();
		httpClient.setTimeouts(20 * 1000, 40 * 1000);
		try {
			SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
			Scheme https = sr.getScheme("https");
			SSLSocketFactory ssf = (SSLSocketFactory)https.getSocketFactory();
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			Log.e("Guru.DownloadFileTask", "", e);
		}
		
		while(true) {
			// poll removes each item from the caller's list; null means the list is empty and ends
			// the loop.
			DownloadInfo downloadInfo = downloadList.poll();
			if (downloadInfo != null) {
				if (listener != null) {
					// A vetoed file gets no onFileDownloaded call.
					if (!listener.onStartFileDownload(downloadInfo)) {
						Log.i("Guru.DownloadFileTask", "onStartFileDownload 调用者不让继续下载.");
						continue;
					}
				}
				
				boolean speedTestOk = true;
				
				// Data goes to localPath + ".temp" first, so a failed or partial transfer never
				// replaces an existing file at localPath.
				File tempFile = new File(downloadInfo.localPath + ".temp");
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(tempFile);
				} catch (Exception e1) {
					Log.e("Guru.DownloadFileTask", "", e1);
				}
				// When the temp file cannot be opened, the item is still reported through
				// onFileDownloaded but is not marked downloaded.
				if (out == null) {
					Log.e("Guru.DownloadFileTask", "Skip " + downloadInfo.localPath + " <- " + downloadInfo.url);
					tempFile.delete();
					if (listener != null) {
						listener.onFileDownloaded(downloadInfo);
					}
					continue;
				}
				
				HttpGet request = new HttpGet(downloadInfo.url);
				UpdateHttpClient.setCommonHeaders(request);
				FilterInputStream in = null;
				try {
				    long tm1 = System.currentTimeMillis();
					HttpResponse response = httpClient.execute(request);
					StatusLine status = response.getStatusLine();
					if (status != null) {
						Log.i("Guru.DownloadFileTask", status.toString());
						Header[] allHeaders = response.getAllHeaders();
						for (Header header : allHeaders) {
							Log.i("Guru.DownloadFileTask", header.toString());
						}
                        int code = status.getStatusCode();
                        // Only 2xx responses are read; other codes leave the item unmarked, so its
                        // temp file is deleted below.
                        if (code >= 200 && code < 300) {
                            HttpEntity entity = response.getEntity();
                            CountingInputStream cis = new CountingInputStream(entity.getContent());
                            in = cis;
                            Header contentEncoding = response.getLastHeader("Content-Encoding");
                            // The gzip stream wraps the counting stream, so cis counts bytes as
                            // they arrive on the wire, which is what Content-Length describes for
                            // an encoded body.
                            boolean isGzip = contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue());
                            if (isGzip) {
                                //it is gzip entity.
                                Log.d("Guru.DownloadFileTask", "服务端返回的数据是gzip流");
                                in = new GZIPInputStream(cis);
                            }
                            // <<<<<<<<<<<<<<<<<<<< 下载downloadInfo
                            long downloadTm1 = System.currentTimeMillis();
                            downloadInfo.downloadedSize = copyStream(downloadInfo, in, out);
                            long downloadTm2 = System.currentTimeMillis();
                            // <<<<<<<<<<<<<<<<<<<< 下载downloadInfo
                            
                            long downloadTm = downloadTm2 - downloadTm1;
                            // At least 1 ms, so the rate division below never divides by zero.
                            if (downloadTm == 0) {
                                downloadTm = 1;
                            }
                            long totalTime = System.currentTimeMillis() - tm1;
                            Log.d("Guru.DownloadFileTask" , "[TestSpeed] cost " + totalTime);
                            // A total over 20 s from request to end of copy is reported after the
                            // listener callback; it does not fail the file.
                            if (totalTime > 20 * 1000) {
                                speedTestOk = false;
                            }
                            long contentLnegth = entity.getContentLength();
                            int speed = 0;
                            if (contentLnegth > 0) {
                                // KB/s from the declared length: 2,048,000 bytes in 1000 ms gives
                                // 2,048,000 / 1.0 = 2,048,000, shifted right by 10 to 2000. The
                                // value is only logged.
                                speed = (int)(contentLnegth / (downloadTm / 1000.0)) >> 10;
                                //compute the down load file size
                                long totalBytesRead = cis.getBytesRead();
                                // Receiving more than 1024 bytes fewer than declared sets the size
                                // to 0, which keeps the item unmarked and gets its temp file
                                // deleted; a shortfall of up to 1024 bytes is accepted.
                                if (contentLnegth - totalBytesRead > 1024) {
                                    Log.e("Guru.DownloadFileTask", "Content-Length = " + contentLnegth + ", downloaded = " + totalBytesRead);
                                    //要根据读取的总长度与Content-Length进行比较
                                    downloadInfo.downloadedSize = 0;
                                    AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_DOWNLOAD_CHECK_FIEL_FAILED, null);
                                }
                            } else {
                                Log.i("Guru.DownloadFileTask", "Download size = " + downloadInfo.downloadedSize);
                            }
                            Log.i("Guru.DownloadFileTask", contentLnegth + " bytes in " + downloadTm + "ms, " + speed + "KB/s");
                            // An empty body, or a copy that copyStream abandoned and returned as
                            // 0, is not marked.
                            if (downloadInfo.downloadedSize > 0) {
                                downloadInfo.markDownloaded(1);
                            }
                        }
					} else {
						Log.e("Guru.DownloadFileTask", downloadInfo.url + ": No Status Line");
					}
					
				} catch (Exception e) {
					Log.e("Guru.DownloadFileTask", "", e);
				} 
				
				// Both streams are closed before the outcome decides whether the temp file is
				// renamed or deleted.
				Libs.closeIO(in);
				Libs.closeIO(out);
				if(downloadInfo.isDownloaded()) {
					//下载成功，重命名
					File localFile = new File(downloadInfo.localPath);
					localFile.delete();
					tempFile.renameTo(localFile);
					Log.d("Guru.DownloadFileTask", "下载文件成功：downloadInfo=" + downloadInfo);
					Log.d("Guru.DownloadFileTask", "下载文件成功：重命名下载的临时文件=" + tempFile);
				} else {
					//下载失败，删除临时文件
					tempFile.delete();
					Log.w("Guru.DownloadFileTask", "下载文件失败：downloadInfo=" + downloadInfo);
					Log.w("Guru.DownloadFileTask", "下载文件失败：删除下载的临时文件=" + tempFile);
				}
				if (listener != null) {
					listener.onFileDownloaded(downloadInfo);
				}
				if (!speedTestOk) {
					AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_DOWNLOAD_TIMEOUT, null);
				}
			} else {
				break;
			}
		}
	
		// Once the list is drained the client is shut down, onFinished fires once and the listener
		// is dropped, so a second batchDownload on this task runs with no listener.
		httpClient.shutdown();
		
		if (listener != null) {
			listener.onFinished();
		}
		listener = null;
		
		try {
			appContext.unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			
		}
		// Detaching the task turns any broadcast still in flight into a no-op.
		connectivityReceiver.task = null;
		connectivityReceiver = null;
	}
	
	/**
	 * Copies from input stream to output stream.
	 * @return number of bytes copied, or 0 if copying stopped because the network no longer fits
	 * @throws IOException
	 */
	private long copyStream(DownloadInfo downloadInfo, InputStream in, OutputStream out) throws IOException {
		int count;
		byte[] buf = new byte[4096];
		long bytesCopied = 0L;
		// The loop also stops on a zero-length read, not only at end of stream.
		while ((count = in.read(buf)) > 0) {
			//check netwok
			if (networkChanged) {
				if (!DownloadInfo.isNetworkAllowed(appContext, downloadInfo.checkNet)) {
					//网络经改变，当前网络不符合要求
					Log.w("Guru.DownloadFileTask", "网络状态已经改变,当前网络环境，不符合下载要求的网络环境.downloadInfo=" + downloadInfo);
					AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_ENV_ERR, null);
					if(!GuluUtils.isNetworkConnected(appContext)) {
						AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_UNKNOWN, null);
					}
					// Returning 0 makes batchDownload treat the file as failed and delete the
					// partly written temp file.
					bytesCopied = 0L;
					break;
				} else {
					// Clearing the flag means the check runs once per change, not once per chunk.
					networkChanged = false;
				}
			}
			out.write(buf, 0, count);
			bytesCopied += count;
		}
		out.flush();
		return bytesCopied;
	}
	
	/**
	 * Holds a reference back to its task only while a batch runs; batchDownload sets it to null
	 * afterwards, hence the null check in onReceive.
	 */
	final static class ConnectivityReceiver extends BroadcastReceiver {
		
		private DownloadFileTask task;

		private ConnectivityReceiver(DownloadFileTask task) {
			this.task = task;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every connectivity broadcast, whether a connect or a disconnect, sets the flag;
			// copyStream decides whether it matters.
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean isNetworkConnected = GuluUtils.isNetworkConnected(context);
				Log.i("Guru.DownloadFileTask", "网络状态已经改变,当前网络是否有效=" + isNetworkConnected);
				int networkType = GuluUtils.getNetworkType(context);
				Log.i("Guru.DownloadFileTask", "网络状态已经改变,当前网络是:" + networkType);
				if (task != null) {
					task.networkChanged = true;
				}
			}
		}

	}

}
