package com.lorrorix.receiver

import android.widget.EditText
import com.lorrorix.receiver.companion.TextFocus

/**
 * The app's own text fields (dialog inputs) report their focus here, so a paired phone's remote
 * offers its keyboard for them as it does for other apps' fields.
 */
object RemoteTextField {
    /** Gets the focused field, or null once no own field has focus. */
    fun interface Listener {
        fun onField(field: EditText?)
    }

    @JvmStatic
    var listener: Listener? = null

    private var current: EditText? = null

    /** Reports [field] whenever it gains or loses focus. */
    fun attach(field: EditText) {
        field.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) focused(field) else left(field) }
    }

    /** Stops reporting [field]; if it had focus, the remote is told that it is gone. */
    fun detach(field: EditText?) {
        field ?: return
        field.onFocusChangeListener = null
        left(field)
    }

    private fun focused(field: EditText) {
        current = field
        TextFocus.changed(true, own = true)
        listener?.onField(field)
    }

    private fun left(field: EditText) {
        if (current !== field) return
        current = null
        TextFocus.changed(false, own = true)
        listener?.onField(null)
    }
}
