/*
 * Runs a POST on one shared background thread, with the body, the decision to send, the response
 * parsing and the result handling all supplied by subclass hooks. submitAsync queues the task, and
 * call runs performRequest. performRequest asks shouldRequest, builds an UpdateHttpClient with 5 s
 * connect and 10 s read timeouts, and sends the entity from buildRequestEntity. A 2xx body goes to
 * parseResponse, gunzipped first when marked gzip, and a TransferResult holding the status,
 * result, speed and client goes to onResult before the client is shut down. The Future yields 0
 * when no request was made, otherwise the result code.
 */
package unnamed;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpTransferTask implements Callable<Integer> {

	/**
	 * A single static thread, so tasks from every instance run one at a time in submission order.
	 */
	private static final ExecutorService executor = Executors
			.newSingleThreadExecutor();

	private final String url;
	private String host;

	@Override
	public Integer call() throws Exception {
		return this.performRequest();
	}

	public static final class TransferResult {
		/**
		 * Stays -99 when no response arrives, the status line is missing or reading the body
		 * throws; -3 for a non-2xx status, otherwise whatever parseResponse returns.
		 */
		public int result = -99;
        /**
         * Stays -1 unless the body was read to the speed step, and becomes 0 when the byte count
         * is 0.
         */
        public int speed = -1;
        public int statusCode;
        public UpdateHttpClient client;
    }

	public HttpTransferTask(final String url) {
		this(url, null);
	}

	private HttpTransferTask(final String url, final String host) {
		this.url = url;
		this.host = null;
	}

	public final Future<Integer> submitAsync() {
		return executor.submit(this);
	}

	private Integer performRequest() throws Exception {
		int ret = 0;
		// Zero or less skips everything, so onResult is not called and the Future yields 0.
		if (this.shouldRequest() > 0) {
			final UpdateHttpClient client = new UpdateHttpClient();
			client.setTimeouts(5 * 1000, 10 * 1000);
			final HttpPost request = new HttpPost(this.url);
			final HttpEntity entity = this.buildRequestEntity();
			request.setEntity(entity);
			UpdateHttpClient.setCommonHeaders(request);
			request.setHeader("Content-Type", "application/octet-stream");
			request.setHeader("Connection", "Close");
			if (!TextUtils.isEmpty(this.host)) {
			    request.setHeader("Host", this.host);
			}
			final TransferResult result = new TransferResult();
			result.client = client;
			final HttpResponse response = executeRequest(client, request);
			if (response != null) {
				try {
					final StatusLine statusLine = response.getStatusLine();
					if (statusLine != null) {
						result.statusCode = statusLine.getStatusCode();
						if (result.statusCode >= 200 && result.statusCode < 300) {
							final HttpEntity responseEntity = response.getEntity();
							CountingInputStream contentStream = null;
							InputStream input = null;
							try {
								// The counter wraps the raw entity stream, beneath any gzip
								// decoding.
								contentStream = new CountingInputStream(responseEntity.getContent());
								input = contentStream;
								final Header contentEncodingHeader = response
										.getLastHeader("Content-Encoding");
								final boolean gzipped = contentEncodingHeader != null 
								      && "gzip".equalsIgnoreCase(contentEncodingHeader.getValue());
								if (gzipped) {
									input = new GZIPInputStream(input);
								}
								// The timing covers only parseResponse, so the speed reflects
								// reading the body, not connecting.
								final long startTime = System.currentTimeMillis();
                                long roundTime = 1;
								result.result = parseResponse(input);
								roundTime = System.currentTimeMillis() - startTime;
								// Clamped to 1 ms so the speed division below never divides by
								// zero.
								if (roundTime == 0) {
								    roundTime = 1;
								}
								long byteCount = contentStream.getBytesRead();
                                final long responseLength = responseEntity.getContentLength();
                                // A non-negative Content-Length replaces the counted bytes.
                                // Example: 204800 bytes in 400 ms gives 512000 bytes/s, and
                                // shifting right by 10 gives 500 KB/s.
                                if (responseLength >= 0L) {
                                    byteCount = responseLength;
                                }
                                // transfer speed in KB/s
                                result.speed = (byteCount > 0) ?
                                        (int) ((byteCount) / ((double) roundTime / 1000)) >> 10 : 0;
								input.close();
								responseEntity.consumeContent();
							} catch (final Exception ignore) { }
						} else {
						    result.result = -3;
						}				}
				} catch (final Exception ignore) { }
			}
			// onResult runs before shutdown so the hook can still read the client's timing and
			// remote address.
			onResult(result);
            client.shutdown();
			ret = result.result;
		}
		return Integer.valueOf(ret);
	}

	/**
	 * Returns null instead of throwing when execution fails, which leaves the result at -99.
	 */
	private static HttpResponse executeRequest(final HttpClient httpClient,	final HttpUriRequest request) {
		HttpResponse response = null;
		try {
			response = httpClient.execute(request);
		} catch (final Exception ignore) {
		}
		return response;
	}

	protected abstract int shouldRequest();

	protected abstract int parseResponse(final InputStream input);

	protected abstract void onResult(final TransferResult transferResult);

	protected abstract HttpEntity buildRequestEntity();
}
