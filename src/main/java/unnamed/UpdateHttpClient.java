/*
 * Extends the Apache default client with a preset configuration, shared request headers and a
 * custom request director whose timing and peer address it exposes. setTimeouts should be called
 * before execute so the user agent, timeouts and stale checking apply. The base client calls
 * createClientRequestDirector during execute, so the getters report -1 or null until then and
 * afterwards describe the latest director's request. shutdown closes the connection manager.
 */
package unnamed;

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

public final class UpdateHttpClient extends DefaultHttpClient {

    /**
     * Set by createClientRequestDirector; null until the base client has created a director.
     */
    private UpdateRequestDirector director = null;
    
    public UpdateHttpClient() {
        super();
    }
    
    public final void setTimeouts(final int connTimeout, final int soTimeout) {
        final HttpParams params = this.getParams();
        final String userAgent = UserAgentProvider.getUserAgent();
        HttpProtocolParams.setUserAgent(params, userAgent);
        // The body is sent at once instead of waiting for a 100-continue reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Caps at 1000 ms the wait for a connection from the manager, separate from the connect
        // and socket timeouts below.
        ConnManagerParams.setTimeout(params, 1000L);
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        // Pooled connections are tested before reuse, and UpdateRequestDirector closes a stale one
        // so it gets reopened.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
    }
    
    public static void setCommonHeaders(final HttpUriRequest req) {
            // Advertises gzip; HttpTransferTask decodes the body when the response declares gzip
            // encoding.
            req.setHeader("Accept-Encoding", "gzip");
            req.setHeader("Accept-Charset", "utf-8");
            req.setHeader("Accept", "*/*");
            req.setHeader("Cache-Control", "no-cache");
            req.setHeader("Pragma", "no-cache"); 
    }
    
    public final void shutdown() {
        this.getConnectionManager().shutdown();
    }
    
    @Override 
    protected final RequestDirector createClientRequestDirector(
            final HttpRequestExecutor requestExec,
            final ClientConnectionManager conman,
            final ConnectionReuseStrategy reustrat,
            final ConnectionKeepAliveStrategy kastrat,
            final HttpRoutePlanner rouplan, 
            final HttpProcessor httpProcessor,
            final HttpRequestRetryHandler retryHandler,
            final RedirectHandler redirectHandler,
            final AuthenticationHandler targetAuthHandler,
            final AuthenticationHandler proxyAuthHandler,
            final UserTokenHandler stateHandler, 
            final HttpParams params) {
        // Kept so its connectDuration, totalDuration and remoteAddress can be read after execute
        // returns.
        director = new UpdateRequestDirector(requestExec,
                conman, reustrat, kastrat,
                rouplan, httpProcessor, retryHandler,
                redirectHandler, targetAuthHandler, proxyAuthHandler,
                stateHandler, params);
        return director;
    }
    
    public final String getRemoteHostAddress() {
        return director != null && director.remoteAddress != null ? 
        		director.remoteAddress.getHostAddress()
                : null;
    }
    
    public final long getConnectTime() {
        return director != null ? director.connectDuration : -1L;
    }
    
    public final long getTotalTime() {
        return director != null ? director.totalDuration : -1L;
    }
}
