package com.lorrorix.receiver.debloat

/** Summary of one disable round. */
data class DebloatResult(
    val disabled: List<String>,
    val failed: Map<String, String>,
    val skipped: List<String>,
) {
    /**
     * Skipped packages don't count against success, and an empty round is ok.
     */
    val ok: Boolean get() = failed.isEmpty()
}
