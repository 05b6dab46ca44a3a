package com.lanvavik.sdk.im.util;

import java.io.IOException;
import java.io.InterruptedIOException;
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

/**
 * Executes one request, including redirect and auth follow-ups and retries on I/O failure. When
 * the response body is streamed, releasing the connection is left to that body.
 */
public final class ManagedRequestDirector extends DefaultRequestDirector {

  public ManagedRequestDirector(final HttpRequestExecutor requestExec,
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
    super(requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, retryHandler,
        redirectHandler, targetAuthHandler, proxyAuthHandler, userTokenHandler, params);
    // Used after each round to bind a user token to the connection.
    this.userTokenHandler = userTokenHandler;

  }

  private final UserTokenHandler userTokenHandler;

  public final HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
      throws HttpException, IOException {

    HttpRequest orig = request;
    RequestWrapper origWrapper;
    if (orig instanceof HttpEntityEnclosingRequest) {
      origWrapper = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) orig);
    } else {
      origWrapper = new RequestWrapper(orig);
    }
    origWrapper.setParams(params);
    // The route is computed from the original target; follow-ups carry their own route.
    HttpRoute origRoute = determineRoute(target, origWrapper, context);

    RoutedRequest roureq = new RoutedRequest(origWrapper, origRoute);

    // Maximum wait for a pooled connection, in milliseconds.
    long timeout = ConnManagerParams.getTimeout(params);

    HttpResponse response = null;
    boolean reuse = false;
    boolean done = false;
    try {
      while (!done) {

        // In this loop, the RoutedRequest may be replaced by a
        // followup request and route. The request and route passed
        // in the method arguments will be replaced. The original
        // request is still available in 'orig'.

        RequestWrapper wrapper = roureq.getRequest();
        HttpRoute route = roureq.getRoute();
        response = null;

        // See if we have a user token bound to the execution context
        Object userToken = context.getAttribute(ClientContext.USER_TOKEN);

        // Allocate connection if needed
        if (managedConn == null) {
          // Registering the pending request lets abort() on the request cancel the wait.
          ClientConnectionRequest connRequest = connManager.requestConnection(route,
              userToken);
          if (orig instanceof AbortableHttpRequest) {
            ((AbortableHttpRequest) orig).setConnectionRequest(connRequest);
          }

          try {
            // An interrupt during the wait is rethrown as an InterruptedIOException with the cause
            // kept, so callers only handle IOException.
            managedConn = connRequest.getConnection(timeout, TimeUnit.MILLISECONDS);
          } catch (InterruptedException interrupted) {
            InterruptedIOException iox = new InterruptedIOException();
            iox.initCause(interrupted);
            throw iox;
          }

          // A pooled connection the server has already dropped is closed here and reopened below,
          // rather than failing on the first write.
          if (HttpConnectionParams.isStaleCheckingEnabled(params)) {
            // validate connection
            if (managedConn.isOpen()) {
              if (managedConn.isStale()) {
                managedConn.close();
              }
            }
          }

        }

        // Lets an abort on the request release this connection.
        if (orig instanceof AbortableHttpRequest) {
          ((AbortableHttpRequest) orig).setReleaseTrigger(managedConn);
        }

        // Reopen connection if needed
        if (!managedConn.isOpen()) {
          // open applies the params' socket timeout; an already-open reused connection needs it
          // set explicitly.
          managedConn.open(route, context, params);
        } else {
                    /* Set the socket timeout if endpoint is already connected */
          managedConn.setSocketTimeout(HttpConnectionParams.getSoTimeout(params));
        }

        try {
          // If the proxy refuses the tunnel, the loop ends and the proxy's response is returned.
          establishRoute(route, context);
        } catch (TunnelRefusedException ex) {
          response = ex.getResponse();
          break;
        }

        // Reset headers on the request wrapper
        wrapper.resetHeaders();

        // Re-write request URI if needed
        rewriteRequestURI(wrapper, route);

        // Use virtual host if set
        target = (HttpHost) orig.getParams().getParameter(ClientPNames.VIRTUAL_HOST);

        // A VIRTUAL_HOST parameter overrides the route's target host.
        if (target == null) {
          target = route.getTargetHost();
        }

        HttpHost proxy = route.getProxyHost();

        // Populate the execution context
        context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, target);
        context.setAttribute(ExecutionContext.HTTP_PROXY_HOST, proxy);
        context.setAttribute(ExecutionContext.HTTP_CONNECTION, managedConn);

        // Run request protocol interceptors
        requestExec.preProcess(wrapper, httpProcessor, context);
        context.setAttribute(ExecutionContext.HTTP_REQUEST, wrapper);

        boolean retrying = true;
        IOException retryReason = null;
        while (retrying) {
          // Increment total exec count (with redirects)
          wrapper.incrementExecCount();
          if (wrapper.getExecCount() > 1 && !wrapper.isRepeatable()) {
            if (retryReason != null) {
              throw new NonRepeatableRequestException(
                  "Cannot retry request "
                      + "with a non-repeatable request entity.  The cause lists the "
                      + "reason the original request failed: " + retryReason);
            } else {
              throw new NonRepeatableRequestException(
                  "Cannot retry request " + "with a non-repeatable request entity.");
            }

          }

          try {
            response = requestExec.execute(wrapper, managedConn, context);
            retrying = false;
          } catch (IOException ex) {
            retryReason = ex;
            // The connection is closed before the retry handler is asked, so any retry starts on a
            // fresh open.
            managedConn.close();
            // The exec count includes executions for earlier redirects.
            if (!retryHandler.retryRequest (ex, wrapper.getExecCount (), context)) {
              throw ex;
            }

            // If we have a direct route to the target host
            // just re-open connection and re-try the request
            if (!route.isTunnelled()) {
              managedConn.open(route, context, params);
            } else {
              // otherwise give up
              retrying = false;
            }

          }

        }

        // Reached when a tunnelled route's attempt failed. The next round reopens the connection
        // and re-establishes the tunnel before trying again.
        if (response == null) {
          // No response, go round again
          continue;
        }

        response.setParams(params);
        requestExec.postProcess(response, httpProcessor, context);

        // Check for entity, release connection if possible
        reuse = reuseStrategy.keepAlive(response, context);
        if (reuse) {
          // Set the idle duration of this connection
          long duration = keepAliveStrategy.getKeepAliveDuration(response, context);
          // Idle duration in milliseconds, from the keep-alive strategy.
          managedConn.setIdleDuration(duration, TimeUnit.MILLISECONDS);
        }

        // A redirect or auth challenge yields a follow-up; null means this is the final response.
        RoutedRequest followup = handleResponse(roureq, response, context);
        if (followup == null) {
          done = true;
        } else {

          // The previous body must be read fully before the connection is reused, or the next
          // response would be parsed from leftover bytes.
          if (reuse) {

            // Make sure the response body is fully consumed, if present
            HttpEntity entity = response.getEntity();
            if (entity != null) {
              entity.consumeContent();
            }
            // entity consumed above is not an auto-release entity,
            // need to mark the connection re-usable explicitly
            managedConn.markReusable();

          } else {
            managedConn.close();
          }

          // check if we can use the same connection for the followup
          if (!followup.getRoute().equals(roureq.getRoute())) {
            // Different route: the connection goes back to the manager and a new one is allocated
            // next round.
            releaseConnection();
          }
          roureq = followup;

        }

        if (managedConn != null) {
          // The token is resolved once, after the first response, and stored on the connection so
          // pool lookups can match it to the same user.
          if (userToken == null) {
            userToken = userTokenHandler.getUserToken(context);
            context.setAttribute(ClientContext.USER_TOKEN, userToken);
            if (userToken != null) {
              managedConn.setState(userToken);
            }
          }
        }

      } // while not done

      // check for entity, release connection if possible
      if ((response == null) || (response.getEntity() == null) ||
          !response.getEntity().isStreaming()) {

        // Check whether we are supposed to keep it alive
        if (reuse) {
          // No streamed body remains, so the connection can go back to the pool now.
          managedConn.markReusable();
        }
        releaseConnection();

      } else {
        // The current connection is wrapped, to take care of managing
        // the connection lifecycle outside this class
        HttpEntity entity = response.getEntity();
        // For a streamed body, the entity owns the connection and releases it when the content is
        // consumed or closed. Callers must do one of these, or the connection is never returned.
        response.setEntity(new BasicManagedEntity(entity,
            managedConn, reuse));
      }

      return response;

    } catch (HttpException ex) {
      // On any failure the connection is aborted and released, so it never returns to the pool
      // half-used.
      abortManagedConnection();
      throw ex;
    } catch (IOException ex) {
      abortManagedConnection();
      throw ex;
    } catch (RuntimeException ex) {
      abortManagedConnection();
      throw ex;
    }
  }

  private void abortManagedConnection() {
    // The field is cleared first, so a second call does nothing. Each IOException is ignored, so
    // release still runs after a failed abort.
    ManagedClientConnection managedConn = this.managedConn;
    if (managedConn != null) {
      this.managedConn = null;
      try {
        managedConn.abortConnection();
      } catch (IOException ignore) {
      }

      try {
        managedConn.releaseConnection();
      } catch (IOException ignore) {
      }

    }
  }
}
