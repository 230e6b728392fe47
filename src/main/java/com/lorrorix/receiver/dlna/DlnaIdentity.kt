package com.lorrorix.receiver.dlna

/** TV 模式下的 nearbo 设备标识，未设置时为空串。 */
object DlnaIdentity {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @JvmField @Volatile var nearboId: String = ""
}
