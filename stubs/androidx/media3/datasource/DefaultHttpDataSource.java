// Stand-in for androidx.media3.datasource.DefaultHttpDataSource: reads http(s) media over
// HttpURLConnection with the factory's user agent and request properties, following redirects (across
// http/https only when allowed); a status outside 2xx fails with HttpDataSourceException.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final Map<String, String> requestProperties;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream input;
    private Uri uri;
    private boolean started;

    private DefaultHttpDataSource(String userAgent, Map<String, String> requestProperties, boolean allowCrossProtocolRedirects) {
        super(true);
        this.userAgent = userAgent;
        this.requestProperties = requestProperties;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        URL url = new URL(dataSpec.uri.toString());
        try {
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                connection = conn;
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(8_000);
                conn.setReadTimeout(8_000);
                for (Map.Entry<String, String> e : requestProperties.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
                for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
                if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                    String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                    conn.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
                }
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if ((code >= 300 && code <= 303 || code == 307 || code == 308) && location != null && redirects < MAX_REDIRECTS) {
                    URL next = new URL(url, location);
                    if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                        throw new HttpDataSourceException("Disallowed cross-protocol redirect", dataSpec, HttpDataSourceException.TYPE_OPEN);
                    }
                    conn.disconnect();
                    url = next;
                    continue;
                }
                if (code < 200 || code > 299) {
                    throw new HttpDataSourceException("HTTP " + code + " for " + url, dataSpec, HttpDataSourceException.TYPE_OPEN, code);
                }
                input = conn.getInputStream();
                // A 200 answer to a ranged request starts at byte 0: skip to the position asked for.
                if (code == 200 && dataSpec.position > 0 && input.skip(dataSpec.position) < dataSpec.position) {
                    throw new HttpDataSourceException("Range not satisfiable", dataSpec, HttpDataSourceException.TYPE_OPEN, code);
                }
                uri = Uri.parse(url.toString());
                long contentLength = conn.getContentLengthLong();
                transferStarted(dataSpec);
                started = true;
                if (dataSpec.length != C.LENGTH_UNSET) return dataSpec.length;
                if (contentLength < 0) return C.LENGTH_UNSET;
                return code == 200 ? contentLength - dataSpec.position : contentLength;
            }
        } catch (HttpDataSourceException e) {
            close();
            throw e;
        } catch (IOException e) {
            close();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        int read;
        try {
            read = input.read(buffer, offset, length);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, new DataSpec(uri), HttpDataSourceException.TYPE_READ);
        }
        if (read < 0) return C.RESULT_END_OF_INPUT;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() { return uri; }

    @Override
    public void close() {
        try {
            if (input != null) input.close();
        } catch (IOException ignored) {
            // Closing a finished response has nothing left to report.
        }
        if (connection != null) connection.disconnect();
        input = null;
        connection = null;
        uri = null;
        if (started) {
            started = false;
            transferEnded();
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> requestProperties = new HashMap<>();
        private String userAgent;
        private boolean allowCrossProtocolRedirects;

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, new HashMap<>(requestProperties), allowCrossProtocolRedirects);
        }
    }
}
