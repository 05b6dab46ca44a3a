/*
 * Runs an HTTP exchange like the default Apache director, following redirect and authentication
 * follow-ups and retrying on I/O errors. Along the way it records how long connecting took, how
 * long the request took once connected, and the peer's address. execute gets or reuses a managed
 * connection, opens it, establishes the route, then rewrites, pre-processes and sends the request
 * with retries. It post-processes the response and asks handleResponse for a follow-up; when none
 * remains it releases the connection or ties it to the response entity. UpdateHttpClient reads the
 * recorded fields, and any failure aborts and releases the connection before rethrowing.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.client.RoutedRequest;
import org.apache.http.impl.client.TunnelRefusedException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

public final class UpdateRequestDirector extends DefaultRequestDirector {

    /**
     * Not cleared at the start of execute; set each pass once the route is ready.
     */
    protected InetAddress remoteAddress = null;
    /**
     * Milliseconds from entering execute until the route is ready, covering the pool wait, opening
     * and tunnel setup. A follow-up pass overwrites it but still measures from the first start. It
     * stays -1 when that point is never reached, including when a tunnel is refused.
     */
    protected long connectDuration = -1L;
    /**
     * Milliseconds from the route being ready until requestExec.execute returns, including retries
     * but not the body, which the caller reads later; -1 when no response arrived.
     */
    protected long totalDuration = -1L;
    
    /** The user token handler to identify users. */
    private final UserTokenHandler userTokenHandler;
    
    public UpdateRequestDirector(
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
        super(requestExec, conman, reustrat, kastrat,
                rouplan, httpProcessor, retryHandler,
                redirectHandler, targetAuthHandler, proxyAuthHandler,
                stateHandler, params);
        // Kept for the user token lookup done after each response.
        this.userTokenHandler = stateHandler;
    }
    
    @SuppressWarnings({"deprecation", "unchecked"})
    public final HttpResponse execute(final HttpHost target, HttpRequest request,
                                final HttpContext context)
        throws HttpException, IOException {

        // Reset on every call so a failed call cannot report the previous call's times.
        connectDuration = -1L;
        totalDuration = -1L;

        RequestWrapper wrapper;
        // Entity-enclosing requests get a wrapper that carries the body, so the isRepeatable check
        // below can consult the entity.
        if (request instanceof HttpEntityEnclosingRequest) {
            wrapper = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
        } else {
            wrapper = new RequestWrapper(request);
        }
        wrapper.setParams(params);
        HttpRoute route = determineRoute(target, wrapper, context);
        
        RoutedRequest roureq = new RoutedRequest(wrapper, route);
        
        HttpResponse response = null;
        boolean releaseConnection = false;

        // The pool wait limit, which is 1000 ms when UpdateHttpClient.setTimeouts configured the
        // params.
        long timeout = ConnManagerParams.getTimeout(params);

        // Start point for connectDuration; it is not reset on follow-ups.
        long startTime = System.currentTimeMillis();

        try {

            boolean done = false;
            while (!done) {

                // In this loop, the RoutedRequest may be replaced by a
                // followup request and route. The request and route passed
                // in the method arguments will be replaced. The original
                // request is still available in 'request'.

                wrapper = roureq.getRequest();
                // A follow-up replaces both the request and the route used by this pass.
                route = roureq.getRoute();
                response = null;

                // See if we have a user token bound to the execution context
                Object userToken = context.getAttribute(ClientContext.USER_TOKEN);

                // Allocate connection if needed
                if (managedConn == null) {
                    // Requested with the current user token so a connection bound to the same user
                    // state can be reused.
                    ClientConnectionRequest connRequest = connManager.requestConnection(
                            route, userToken);
                    // Lets an abort of the original request cancel the pending wait for a
                    // connection.
                    if (request instanceof AbortableHttpRequest) {
                        ((AbortableHttpRequest) request).setConnectionRequest(connRequest);
                    }

                    try {
                        managedConn = connRequest.getConnection(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interrupted) {
                        // Interruption becomes an InterruptedIOException that keeps its cause, so
                        // the IOException handler below aborts the connection.
                        InterruptedIOException iox = new InterruptedIOException();
                        iox.initCause(interrupted);
                        throw iox;
                    }

                    // check for stale connection
                    if (HttpConnectionParams.isStaleCheckingEnabled(params)) {
                        // A stale connection is closed here so the open check below reopens it.
                        if (managedConn.isOpen() && managedConn.isStale()) {
                            managedConn.close();
                        }
                    }
                }

                // From here on, aborting the request releases this connection.
                if (request instanceof AbortableHttpRequest) {
                    ((AbortableHttpRequest) request).setReleaseTrigger(managedConn);
                }

                // Reopen connection if needed
                if (!managedConn.isOpen()) {
                    // Closed connections are opened for the current route, whether fresh, stale,
                    // closed after a failed attempt or closed by a follow-up; open ones only get
                    // the configured socket timeout.
                    managedConn.open(route, context, params);
                } else {
                    managedConn.setSocketTimeout(HttpConnectionParams.getSoTimeout(params));
                }

                try {
                    // establishRoute may build a proxy tunnel; a refused tunnel ends the outer
                    // loop with the proxy's response as the result.
                    establishRoute(route, context);
                } catch (TunnelRefusedException ex) {
                    response = ex.getResponse();
                    break;
                }
                
                // Also the start point of totalDuration.
                long connectTime = System.currentTimeMillis();
                connectDuration = connectTime - startTime;
                remoteAddress = managedConn.getRemoteAddress();

                // Restores the original request headers before the interceptors run again, so
                // headers added on an earlier pass do not pile up.
                wrapper.resetHeaders();
                // Adjusts the request URI to the form the route needs, relative for direct routes
                // and absolute through a proxy.
                rewriteRequestURI(wrapper, route);

                // Use virtual host if set
                HttpHost virtualHost = (HttpHost) request.getParams().getParameter(ClientPNames.VIRTUAL_HOST);

                // Without a configured virtual host, the route's target host is what interceptors
                // see.
                if (virtualHost == null) {
                    virtualHost = route.getTargetHost();
                }

                HttpHost proxy = route.getProxyHost();

                // Populate the execution context
                context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, virtualHost);
                context.setAttribute(ExecutionContext.HTTP_PROXY_HOST, proxy);
                context.setAttribute(ExecutionContext.HTTP_CONNECTION, managedConn);

                // Run request protocol interceptors
                requestExec.preProcess(wrapper, httpProcessor, context);

                context.setAttribute(ExecutionContext.HTTP_REQUEST, wrapper);

                boolean retrying = true;
                Exception retryReason = null;

                // Each pass of this loop counts as one execution; the count also includes earlier
                // passes for redirects.
                while (retrying) {
                    // Increment total exec count (with redirects)
                    wrapper.incrementExecCount();
                    // A request whose body cannot be replayed fails on its second execution,
                    // quoting the earlier IOException when there was one.
                    if (wrapper.getExecCount() > 1 && !wrapper.isRepeatable()) {
                        if (retryReason != null) {
                            throw new NonRepeatableRequestException(
                                    "Cannot retry request "
                                    + "with a non-repeatable request entity.  The cause lists the "
                                    + "reason the original request failed: " + retryReason);
                        } else {
                            throw new NonRepeatableRequestException(
                                    "Cannot retry request "
                                    + "with a non-repeatable request entity.");
                        }
                    }

                    try {

                        response = requestExec.execute(wrapper, managedConn, context);
                        retrying = false;

                    } catch (IOException ex) {
                    	// The connection is closed before the retry handler is asked, so every
                    	// retry starts on a freshly opened connection.
                    	retryReason = ex;
                        managedConn.close();
                        boolean canRetry = retryHandler.retryRequest(ex, wrapper.getExecCount(), context);
                        
                        if (canRetry) {
                            // A tunnelled route cannot simply be reopened. Leaving this loop with
                            // no response makes the outer loop reopen the connection and call
                            // establishRoute again.
                            if (route.isTunnelled()) {
                                retrying = false;
                                continue;
                            } else {
                                managedConn.open(route, context, params);
                            }
                        } else {
                            // The rethrown exception reaches the IOException handler below, which
                            // aborts the connection.
                            throw ex;
                        }
                    }
                }

                if (response != null) {
                    // Example: connectTime 5120 and a response at 5480 give totalDuration 360.
                    long downloadTimeMs = System.currentTimeMillis() - connectTime;
                    totalDuration = downloadTimeMs;
                    
                    response.setParams(params);
                    // Run response protocol interceptors
                    requestExec.postProcess(response, httpProcessor, context);

                    // The connection is in or can be brought to a re-usable state.
                    releaseConnection = reuseStrategy.keepAlive(response, context);
                    if (releaseConnection) {
                        long duration = keepAliveStrategy.getKeepAliveDuration(response, context);
                        managedConn.setIdleDuration(duration, TimeUnit.MILLISECONDS);
                    }

                    // check for a followup request (redirect or authentication)
                    RoutedRequest followup = handleResponse(roureq, response, context);
                    if (followup == null) {
                        done = true;
                    } else {
                        // On a kept-alive connection the rest of the body is consumed so the next
                        // request can use the same socket; otherwise the connection is closed.
                        if (releaseConnection) {
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                entity.consumeContent();
                            }
                            managedConn.markReusable();
                        } else {
                            managedConn.close();
                        }

                        // check if we can use same connection
                        if (!followup.getRoute().equals(roureq.getRoute())) {
                            // A follow-up to a different route hands this connection back to the
                            // manager before the loop continues on the new route.
                            releaseConnection();
                        }

                        roureq = followup;
                    }

                    if (managedConn != null) {
                        // Only when no token existed: the handler's token is stored in the context
                        // and attached to the connection so later requests with that token can
                        // reuse it.
                        if (userToken == null) {
                            userToken = userTokenHandler.getUserToken(context);
                            context.setAttribute(ClientContext.USER_TOKEN, userToken);
                            if (userToken != null) {
                                managedConn.setState(userToken);
                            }
                        }
                    }
                }
            }


            // With no body stream, the connection is no longer needed; it is marked reusable only
            // when keep-alive was allowed, then released.
            if ((response == null) || (response.getEntity() == null) ||
                (!response.getEntity().isStreaming())) {
                // connection not needed and (assumed to be) in re-usable state
                if (releaseConnection)
                    managedConn.markReusable();
                releaseConnection();
            } else {
                // install an auto-release entity
                HttpEntity entity = response.getEntity();
                // A streaming body keeps the connection until the caller consumes or closes the
                // entity, and the wrapper then releases it, for reuse only if keep-alive was
                // allowed.
                entity = new BasicManagedEntity(entity, managedConn, releaseConnection);
                response.setEntity(entity);
            }

            return response;

        } catch (HttpException ex) {
            // Each of the three handlers aborts the connection so it does not go back to the pool
            // in an unknown state, then rethrows the exception unchanged.
            abortConnection();
            throw ex;
        } catch (IOException ex) {
            abortConnection();
            throw ex;
        } catch (RuntimeException ex) {
            abortConnection();
            throw ex;
        }
    }
    
    /**
     * Clears managedConn first, then aborts and releases the connection, ignoring I/O errors from
     * either step so the original exception is the one that propagates.
     */
    private void abortConnection() {
        ManagedClientConnection mcc = managedConn;
        if (mcc != null) {
            managedConn = null;
            try {
                mcc.abortConnection();
            } catch (IOException ignored) {
            }
            try {
                mcc.releaseConnection();
            } catch (IOException ignored) {
            }
        }
    }
}
