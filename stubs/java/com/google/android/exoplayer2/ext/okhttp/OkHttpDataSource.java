/*
 * Stand-in for ExoPlayer's OkHttp extension (extension-okhttp), which no registry serves.
 * Written here from LivePlayer's one call: new Factory(OkHttpClient).setUserAgent(ua), handed to
 * DefaultDataSource.Factory. The data source does a real GET through the given OkHttp client (so
 * its proxy and proxy authenticator apply), with the User-Agent, the DataSpec's headers and a
 * Range for position/length, and reports the transfer to ExoPlayer's listeners.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    /**
     * Unlike the real factory, this one has no content-type predicate or cache control, so no
     * response is refused for its content type.
     */
    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory callFactory;
        private final RequestProperties defaults = new RequestProperties();
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> props) {
            defaults.clearAndSet(props);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            OkHttpDataSource s = new OkHttpDataSource(callFactory, userAgent);
            s.props.set(defaults.getSnapshot());
            return s;
        }
    }

    private final Call.Factory callFactory;
    private final String userAgent;
    private final RequestProperties props = new RequestProperties();
    private DataSpec dataSpec;
    private Response response;
    private InputStream body;
    private long bytesLeft;
    private boolean opened;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec spec) throws HttpDataSourceException {
        dataSpec = spec;
        transferInitializing(spec);
        // Always a GET with no body: the DataSpec's HTTP method and body are ignored, and no
        // Accept-Encoding: identity is added when gzip is not allowed, all of which the real
        // extension honours.
        Request.Builder rb = new Request.Builder().url(spec.uri.toString());
        for (Map.Entry<String, String> e : props.getSnapshot().entrySet()) rb.header(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : spec.httpRequestHeaders.entrySet()) rb.header(e.getKey(), e.getValue());
        if (userAgent != null) rb.header("User-Agent", userAgent);
        if (spec.position != 0 || spec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + spec.position + "-";
            if (spec.length != C.LENGTH_UNSET) range += (spec.position + spec.length - 1);
            rb.header("Range", range);
        }
        try {
            response = callFactory.newCall(rb.build()).execute();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, spec, HttpDataSourceException.TYPE_OPEN);
        }
        int code = response.code();
        if (code < 200 || code > 299) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            closeQuietly();
            // The exception carries an empty body here, whereas the real extension reads the error
            // response body into it.
            throw new InvalidResponseCodeException(code, response.message(), null, headers, spec, new byte[0]);
        }
        body = response.body().byteStream();
        // A 200 to a ranged request carries the whole resource: skip to the position asked for.
        long skip = code == 200 && spec.position != 0 ? spec.position : 0;
        try {
            while (skip > 0) {
                long n = body.skip(skip);
                if (n <= 0) throw new IOException("unexpected end of body while skipping");
                skip -= n;
            }
        } catch (IOException e) {
            closeQuietly();
            throw HttpDataSourceException.createForIOException(e, spec, HttpDataSourceException.TYPE_OPEN);
        }
        long contentLength = response.body().contentLength();
        if (spec.length != C.LENGTH_UNSET) bytesLeft = spec.length;
        else bytesLeft = contentLength < 0 ? C.LENGTH_UNSET : contentLength - (code == 200 ? spec.position : 0);
        opened = true;
        transferStarted(spec);
        return bytesLeft;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) return 0;
        if (bytesLeft == 0) return C.RESULT_END_OF_INPUT;
        int want = bytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesLeft);
        int n;
        try {
            n = body.read(buffer, offset, want);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (n == -1) return C.RESULT_END_OF_INPUT;
        if (bytesLeft != C.LENGTH_UNSET) bytesLeft -= n;
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public void close() {
        closeQuietly();
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    private void closeQuietly() {
        if (response != null) response.close();
        body = null;
    }

    @Override public void setRequestProperty(String name, String value) { props.set(name, value); }
    @Override public void clearRequestProperty(String name) { props.remove(name); }
    @Override public void clearAllRequestProperties() { props.clear(); }
    @Override public int getResponseCode() { return response == null ? -1 : response.code(); }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.<String, List<String>>emptyMap() : response.headers().toMultimap();
    }
}
