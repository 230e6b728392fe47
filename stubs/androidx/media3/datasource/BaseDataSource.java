// Stand-in for androidx.media3.datasource.BaseDataSource: base of data sources that report their
// transfers. In media3 these reports go to registered TransferListeners; this player registers none,
// so the hooks only mark the points a subclass reaches.
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    protected final boolean isNetwork;

    protected BaseDataSource(boolean isNetwork) { this.isNetwork = isNetwork; }

    protected final void transferInitializing(DataSpec dataSpec) {}

    protected final void transferStarted(DataSpec dataSpec) {}

    protected final void bytesTransferred(int bytes) {}

    protected final void transferEnded() {}
}
