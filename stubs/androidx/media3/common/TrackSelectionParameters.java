// Stand-in for androidx.media3.common.TrackSelectionParameters: the player's track choices (preferred
// subtitle languages, disabled track types, per-type overrides), immutable and edited via buildUpon().
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final List<String> preferredTextLanguages;
    public final boolean selectUndeterminedTextLanguage;
    public final Set<Integer> disabledTrackTypes;
    /** Overrides by track type. */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder b) {
        preferredTextLanguages = List.copyOf(b.preferredTextLanguages);
        selectUndeterminedTextLanguage = b.selectUndeterminedTextLanguage;
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabledTrackTypes));
        overrides = Collections.unmodifiableMap(new HashMap<>(b.overrides));
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.preferredTextLanguages = preferredTextLanguages;
        b.selectUndeterminedTextLanguage = selectUndeterminedTextLanguage;
        b.disabledTrackTypes.addAll(disabledTrackTypes);
        b.overrides.putAll(overrides);
        return b;
    }

    public static final class Builder {
        private List<String> preferredTextLanguages = List.of();
        private boolean selectUndeterminedTextLanguage;
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder setPreferredTextLanguages(String... languages) {
            preferredTextLanguages = List.of(languages);
            return this;
        }

        public Builder setSelectUndeterminedTextLanguage(boolean select) {
            selectUndeterminedTextLanguage = select;
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.remove(trackType);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup.type, override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
