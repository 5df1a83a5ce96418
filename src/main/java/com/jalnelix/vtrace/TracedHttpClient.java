/*
 * Wraps an Apache HttpClient so that each request runs in a child span of the configured trace
 * type. Each execute overload calls enterTrace, which opens the span through Vtrace.enter and adds
 * trace headers, and then hands the call to the delegate. endTrace closes the span after the
 * response arrives, or inside TracedResponseHandler before the caller's handler runs, or with the
 * IOException if the call fails. endTrace also passes the span's status on to Vtrace's current
 * tracer.
 */
package com.jalnelix.vtrace;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class TracedHttpClient implements HttpClient {
    protected final HttpClient delegate;
    protected TraceType traceType = TraceType.HTTP;
    /**
     * Context attribute that getTargetHost reads as the request's target host.
     */
    public final static String HTTP_TARGET_HOST = "http.target_host";

    public TracedHttpClient(HttpClient delegate) {
        this.delegate = delegate;
    }

    public TracedHttpClient(HttpClient delegate, TraceType traceType) {
        this.delegate = delegate;
        this.traceType = traceType;
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * The span is named by the URI without its query, so "/api/item?id=3" becomes "/api/item".
     * Headers are set only if the tracer has a trace id, so an untraced call sends none, and the
     * user-ip header is set only when one is known.
     */
    protected Tracer enterTrace(HttpRequest request) {
        String uri = request.getRequestLine().getUri();
        int i = uri.indexOf("?");
        if (i > 0) {
            uri = uri.substring(0, i);
        }
        Tracer tracer = Vtrace.enter(traceType, uri);
        if (tracer.getTraceId() != null) {
            request.setHeader(Vtrace.TRACE_HEAD_ID, tracer.getTraceId());
            request.setHeader(Vtrace.TRACE_HEAD_RPC_ID, tracer.getRpcId());
            request.setHeader(Vtrace.TRACE_HEAD_SAMPLED, String.valueOf(tracer.isSampled()));
            if(!Utils.isEmpty(tracer.getUserIp())){
                request.setHeader(Vtrace.TRACE_HEAD_USER_IP, tracer.getUserIp());
            }
        }
        return tracer;
    }

    /**
     * When e is set, the status is TIMEOUT for a SocketTimeoutException and ERROR otherwise, and
     * the message is the exception's class name. The early return then goes straight to finally,
     * so response is never read. Otherwise the remote ip comes from the response header, then from
     * the target's host name, and falls back to "-".
     */
    protected void endTrace(Tracer tracer, HttpHost target, HttpResponse response, IOException e) {
        TraceStatus traceStatus = TraceStatus.OK;
        TraceStatus remoteStatus = TraceStatus.OK;
        String message = null;
        try {
            if (e != null) {
                message = e.getClass().getName();
                if (e instanceof SocketTimeoutException) {
                    traceStatus = TraceStatus.TIMEOUT;
                } else {
                    traceStatus = TraceStatus.ERROR;
                }
                return;
            }
            String remoteIp = "-";
            Header remoteIpHeader = response.getLastHeader(Vtrace.TRACE_HEAD_REMOTE_IP);
            if (remoteIpHeader != null) {
                remoteIp = remoteIpHeader.getValue();
            } else if (target != null) {
                remoteIp = target.getHostName();
            }
            tracer.remoteIp(remoteIp);
            Header status = response.getLastHeader(Vtrace.TRACE_HEAD_STATUS);
            if (status != null) {
                // A status header that is not a number throws here, and the finally block still
                // ends the span.
                remoteStatus = TraceStatus.parse(Integer.valueOf(status.getValue()));
            }
            message = String.valueOf(response.getStatusLine().getStatusCode());
            // An HTTP code of 400 or more marks both the local and the remote status ERROR. The
            // code is also the message.
            if (response.getStatusLine().getStatusCode() >= 400) {
                remoteStatus = TraceStatus.ERROR;
                traceStatus = TraceStatus.ERROR;
            }
            // getContentLength is negative when the length is unknown, and that value is stored as
            // the size.
            if (response.getEntity() != null) {
                tracer.size((int) response.getEntity().getContentLength());
            }
        } finally {
            // Runs on every path through this method. Tracer.remoteStatus ignores OK, so a clean
            // response never clears an earlier failure.
            tracer.remoteStatus(remoteStatus);
            tracer.endTrace(traceStatus, message);
            // Passes the span's merged status to the tracer that Vtrace now reports as current.
            // There too, only a non-OK value has any effect.
            Vtrace.getCurrentTracer().remoteStatus(tracer.getStatus());
        }
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return execute(request, new HttpClientContext(new BasicHttpContext()));
    }

    /**
     * The same context is passed to the delegate and read afterwards by getTargetHost, for the
     * remote-ip fallback.
     */
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        Tracer tracer = enterTrace(request);
        try {
            HttpResponse response = delegate.execute(request, context);
            endTrace(tracer, getTargetHost(context), response, null);
            return response;
        } catch (IOException e) {
            endTrace(tracer, null, null, e);
            throw e;
        }
    }

    private HttpHost getTargetHost(final HttpContext context) {
        if (context == null) {
            return null;
        }
        Object o = context.getAttribute(HTTP_TARGET_HOST);
        return o instanceof HttpHost ? (HttpHost) o : null;
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        Tracer tracer = enterTrace(request);
        try {
            HttpResponse response = delegate.execute(target, request);
            endTrace(tracer, target, response, null);
            return response;
        } catch (IOException e) {
            endTrace(tracer, target, null, e);
            throw e;
        }
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        Tracer tracer = enterTrace(request);
        try {
            HttpResponse response = delegate.execute(target, request, context);
            endTrace(tracer, target, response, null);
            return response;
        } catch (IOException e) {
            endTrace(tracer, target, null, e);
            throw e;
        }
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        // As in execute(HttpUriRequest), a fresh context lets the handler read the target the
        // client resolved.
        return execute(request, responseHandler, new HttpClientContext(new BasicHttpContext()));
    }

    /**
     * The wrapped handler ends the span before the caller's handler reads the response, so the
     * caller's own processing is outside the span. An IOException after that, including one from
     * the caller's handler, reaches the catch and calls endTrace again, which Tracer.endTrace only
     * logs as a warning.
     */
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
        Tracer tracer = enterTrace(request);
        try {
            return delegate.execute(request, new TracedResponseHandler<T>(tracer, responseHandler, context), context);
        } catch (IOException e) {
            endTrace(tracer, null, null, e);
            throw e;
        }
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        Tracer tracer = enterTrace(request);
        try {
            return delegate.execute(target, request, new TracedResponseHandler<T>(tracer, responseHandler, target));
        } catch (IOException e) {
            endTrace(tracer, target, null, e);
            throw e;
        }
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
        Tracer tracer = enterTrace(request);
        try {
            return delegate.execute(target, request, new TracedResponseHandler<T>(tracer, responseHandler, target), context);
        } catch (IOException e) {
            endTrace(tracer, target, null, e);
            throw e;
        }
    }

    /**
     * The delegate calls this adapter with the response. It holds either a fixed target, or a
     * context from which the target is looked up when the response arrives.
     */
    class TracedResponseHandler<T> implements ResponseHandler<T> {
        private final Tracer tracer;
        private final ResponseHandler<? extends T> handler;
        private HttpHost target;
        private HttpContext context;

        public TracedResponseHandler(Tracer tracer, ResponseHandler<? extends T> handler) {
            this.tracer = tracer;
            this.handler = handler;
        }

        public TracedResponseHandler(Tracer tracer, ResponseHandler<? extends T> handler, HttpHost target) {
            this(tracer, handler);
            this.target = target;
        }

        public TracedResponseHandler(Tracer tracer, ResponseHandler<? extends T> handler, HttpContext context) {
            this(tracer, handler);
            this.context = context;
        }

        @Override
        public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // Looked up once; later calls reuse the stored target.
            if (target == null && context != null) {
                target = getTargetHost(context);
            }
            TracedHttpClient.this.endTrace(tracer, target, response, null);
            return handler.handleResponse(response);
        }
    }
}
