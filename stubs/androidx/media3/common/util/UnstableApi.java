// Stand-in for androidx.media3.common.util.UnstableApi: marks media3 API that may change; the app opts in.
package androidx.media3.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface UnstableApi {}
