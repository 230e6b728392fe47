package com.lorrorix.receiver

/**
 * App-switcher ordering: usable [recents] first; if none are usable, fall back to
 * [usage] and then [history], which are only queried in that case. The current
 * package leads when it is usable. Self, HOME packages and unknown packages are
 * excluded.
 */
fun switcherOrder(
    recents: List<String>,
    currentPkg: String,
    self: String,
    homePkgs: Set<String>,
    known: Set<String>,
    usage: () -> List<String>,
    history: () -> List<String>,
): List<String> {
    fun usable(p: String) = p != self && p !in homePkgs && p in known
    val combined = LinkedHashSet<String>()
    combined.addAll(recents.filter(::usable))
    if (combined.isEmpty()) {
        combined.addAll(usage().filter(::usable))
        combined.addAll(history().filter(::usable))
    }
    if (currentPkg.isNotEmpty() && usable(currentPkg)) {
        val withCurrent = LinkedHashSet<String>()
        withCurrent.add(currentPkg)
        withCurrent.addAll(combined)
        combined.clear()
        combined.addAll(withCurrent)
    }
    return combined.toList()
}
