package com.lorrorix.receiver

import android.content.Context
import java.util.Locale

/**
 * Overlay "đang kết nối". Tên sender ưu tiên theo thứ tự: danh bạ → deviceName của
 * owner nếu là tên có nghĩa (không rỗng, không phải địa chỉ, không chứa ':', không phải
 * tên giao thức/hệ điều hành chung) → không có tên thì dùng [text] làm tiêu đề.
 */
public object CastConnectingOverlay {
    /**
     * show and dismiss pass the same owner key to CastStatusScreen.
     */
    private const val OWNER: String = "connect"
    // Tên giao thức / hệ điều hành, không phải tên máy.
    private val GENERIC: Set<String> = setOf(
        "linux", "android", "dalvik", "unknown",
        "dlna", "upnp", "airplay"
    )

    public fun show(context: Context, text: String) {
        // With no owner, no name is found and text becomes the title.
        val owner = SessionArbiter.get(context).owner
        var name: String? = null
        if (owner != null) {
            name = IncomingCast.nameOf(context, owner.address)
            if (name == null) {
                val d = owner.deviceName
                // Reject blank names, the raw address, and anything containing ':', such as
                // address-like strings.
                if (!d.isBlank() && d != owner.address && !d.contains(':')) {
                    // Locale.ROOT keeps the comparison independent of the device language.
                    if (d.lowercase(Locale.ROOT) !in GENERIC) name = d
                }
            }
        }
        val n = name ?: ""
        val title =
            if (n.isBlank())
                text
            else context.getString(R.string.cast_home_connecting_title, n)
        val eyebrow = context.getString(R.string.cast_home_eyebrow_connecting)
        // Có tên thì text xuống dòng phụ; không có tên thì text đã là tiêu đề.
        CastStatusScreen.show(
            context,
            OWNER,
            eyebrow,
            title,
            if (n.isBlank()) "" else text
        )
    }

    public fun dismiss() {
        CastStatusScreen.dismiss(OWNER)
    }
}
