// Stand-in for androidx.media3.datasource.HttpDataSource: holds HttpDataSourceException, the failure of
// an HTTP data source, with its PlaybackException error code (reason) and where it failed (type).
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.net.SocketTimeoutException;

public interface HttpDataSource extends DataSource {

    class HttpDataSourceException extends IOException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;

        public final DataSpec dataSpec;
        public final int type;
        /** The PlaybackException error code. */
        public final int reason;

        private HttpDataSourceException(String message, Throwable cause, DataSpec dataSpec, int reason, int type) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.reason = reason;
            this.type = type;
        }

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            this(message, null, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, type);
        }

        /** An HTTP response with an unusable status. */
        public HttpDataSourceException(String message, DataSpec dataSpec, int type, int responseCode) {
            this(message, null, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, type);
        }

        public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
            int reason = cause instanceof SocketTimeoutException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            return new HttpDataSourceException(String.valueOf(cause.getMessage()), cause, dataSpec, reason, type);
        }
    }
}
