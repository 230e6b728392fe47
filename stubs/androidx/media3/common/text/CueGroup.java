// Stand-in for androidx.media3.common.text.CueGroup: the subtitle cues shown at one moment.
package androidx.media3.common.text;

import java.util.List;

public final class CueGroup {
    public final List<Cue> cues;

    public CueGroup(List<Cue> cues) { this.cues = List.copyOf(cues); }

    /** One subtitle cue (media3's text.Cue), reduced to its text. */
    public static final class Cue {
        public final CharSequence text;

        public Cue(CharSequence text) { this.text = text; }
    }
}
