// Stand-in for androidx.media3.exoplayer.trackselection.DefaultTrackSelector: holds the renderer-level
// selection parameters (tunnelling) the app sets.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

public final class DefaultTrackSelector {
    private Parameters parameters = new Parameters(false);

    public DefaultTrackSelector(Context context) {}

    public Parameters.Builder buildUponParameters() {
        Parameters.Builder b = new Parameters.Builder();
        b.tunnelingEnabled = parameters.tunnelingEnabled;
        return b;
    }

    public void setParameters(Parameters parameters) { this.parameters = parameters; }

    public static final class Parameters {
        public final boolean tunnelingEnabled;

        private Parameters(boolean tunnelingEnabled) { this.tunnelingEnabled = tunnelingEnabled; }

        public static final class Builder {
            private boolean tunnelingEnabled;

            public Builder setTunnelingEnabled(boolean enabled) { tunnelingEnabled = enabled; return this; }

            public Parameters build() { return new Parameters(tunnelingEnabled); }
        }
    }
}
