// Stand-in for androidx.media3.datasource.DataSpec: which URI (and byte range, with request headers) a
// DataSource is to open. This player always opens from the start, whole.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) {
        this.uri = uri;
        position = 0;
        length = C.LENGTH_UNSET;
        httpRequestHeaders = Collections.emptyMap();
    }
}
