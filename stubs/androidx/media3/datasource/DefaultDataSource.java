// Stand-in for androidx.media3.datasource.DefaultDataSource: opens file and content URIs (or bare paths)
// itself and hands every other URI to the network data source its factory was given.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource.Factory network;
    private DataSource remote;
    private InputStream local;
    private Uri uri;

    private DefaultDataSource(Context context, DataSource.Factory network) {
        this.context = context;
        this.network = network;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (scheme != null && !scheme.equals("file") && !scheme.equals("content")) {
            remote = network.createDataSource();
            return remote.open(dataSpec);
        }
        long size = C.LENGTH_UNSET;
        if ("content".equals(scheme)) {
            local = context.getContentResolver().openInputStream(dataSpec.uri);
            if (local == null) throw new IOException("No content at " + dataSpec.uri);
        } else {
            File file = new File(dataSpec.uri.getPath());
            local = new FileInputStream(file);
            size = file.length() - dataSpec.position;
        }
        uri = dataSpec.uri;
        local.skip(dataSpec.position);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : size;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remote != null) return remote.read(buffer, offset, length);
        int read = local.read(buffer, offset, length);
        return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public Uri getUri() { return remote != null ? remote.getUri() : uri; }

    @Override
    public void close() throws IOException {
        try {
            if (remote != null) remote.close();
            if (local != null) local.close();
        } finally {
            remote = null;
            local = null;
            uri = null;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory network;

        public Factory(Context context) { this(context, new DefaultHttpDataSource.Factory()); }

        public Factory(Context context, DataSource.Factory network) {
            this.context = context.getApplicationContext();
            this.network = network;
        }

        @Override
        public DataSource createDataSource() { return new DefaultDataSource(context, network); }
    }
}
