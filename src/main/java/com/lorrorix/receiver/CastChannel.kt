package com.lorrorix.receiver

/**
 * Vỏ kênh cho một giao thức truyền: quảng bá, rút lại, kết thúc phiên
 * và giải phóng tài nguyên.
 */
public interface CastChannel {
    public val id: String
    public val tileId: String
    public val available: Boolean
    public fun advertise()
    public fun withdraw()
    public fun endSession()
    /**
     * This is a var, so implementations must accept a new name after creation.
     */
    public var displayName: String
    // Giải phóng tài nguyên riêng của kênh.
    public fun release()
    // Trả về chuỗi hướng dẫn cách kết nối tới kênh này.
    public fun howTo(): String
}
