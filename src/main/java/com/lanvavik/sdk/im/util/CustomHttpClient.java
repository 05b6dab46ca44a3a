package com.lanvavik.sdk.im.util;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Contains some enhancements over the stock DefaultHttpClient.
 *
 */
public final class CustomHttpClient extends DefaultHttpClient {

  /**
   * Holds the director from the most recent createClientRequestDirector call.
   */
  private ManagedRequestDirector requestDirector = null;

  /**
   * Waits 1 s for a pooled connection, and the given times (ms) to connect and for socket reads.
   * They go into this client's shared params, so every later request uses them.
   */
  public final void applyDefaultParams(int soTimeout,
                                       int connectionTimeout) {
    String userAgent = UserAgentHelper.getUserAgent();
    
    HttpParams httpParams = getParams();

    // 1. Set user agent header to tell server who we are
    HttpProtocolParams.setUserAgent(httpParams, userAgent);

    // 2. Don't accept expected response before sending body to server.
    HttpProtocolParams.setUseExpectContinue(httpParams, false);

    // 3. Wait at most 1 second in connection pool
    ConnManagerParams.setTimeout(httpParams, 1000);
    // 5. Set connection timeout
    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);

    // 4. Set socket timeout
    HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
    // 6. Turn on stale connection check
    HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);

  }

  /**
   * Helper method to add standard headers.
   *
   * @param request
   */
  public static void addCommonHeaders(HttpUriRequest request) {
    // gzip is only requested here. A reader has to check Content-Encoding before treating the body
    // as plain text.
    request.setHeader("Accept-Encoding", "gzip");
    request.setHeader("Accept-Charset", "utf-8");
    request.setHeader("Accept", "*/*");
    request.setHeader("Cache-Control", "no-cache");
    request.setHeader("Pragma", "no-cache");
  }

  /**
   * Shuts down the connection manager.
   */
  public final void shutdownConnections() {
    // After shutdown this client's pooled connections are closed and it cannot be used for further
    // requests.
    getConnectionManager().shutdown();
  }

  @Override
  protected final RequestDirector createClientRequestDirector(final HttpRequestExecutor requestExec,
                                                              final ClientConnectionManager conman,
                                                              final ConnectionReuseStrategy reustrat,
                                                              final ConnectionKeepAliveStrategy kastrat,
                                                              final HttpRoutePlanner rouplan,
                                                              final HttpProcessor httpProcessor,
                                                              final HttpRequestRetryHandler retryHandler,
                                                              final RedirectHandler redirectHandler,
                                                              final AuthenticationHandler targetAuthHandler,
                                                              final AuthenticationHandler proxyAuthHandler,
                                                              final UserTokenHandler userTokenHandler,
                                                              final HttpParams params) {
    // Replaces the stock director so every request from this client runs through
    // ManagedRequestDirector.execute.
    requestDirector = new ManagedRequestDirector(requestExec, conman, reustrat, kastrat, rouplan,
        httpProcessor, retryHandler, redirectHandler, targetAuthHandler, proxyAuthHandler,
        userTokenHandler, params);
    return requestDirector;
  }

}
