// Stand-in for androidx.media3.datasource.DataSource: opens a DataSpec, reads its bytes, closes.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;

public interface DataSource {
    /** Opens the source; returns the bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes; returns C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
