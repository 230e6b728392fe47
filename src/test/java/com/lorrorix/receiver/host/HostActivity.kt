package com.lorrorix.receiver.host

import android.app.Activity
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/**
 * Robolectric answers getCurrentFocus with a view set beforehand; Android answers with the view
 * focused in the activity's window, as this does.
 */
@Implements(Activity::class)
class HostActivity : ShadowActivity() {
    @Implementation
    override fun getCurrentFocus(): View? = realActivity.window?.currentFocus
}
