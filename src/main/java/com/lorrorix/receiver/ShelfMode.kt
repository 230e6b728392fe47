/*
 * Selects which of three display layouts a shelf frame uses.
 */
package com.lorrorix.receiver

/**
 * 货架的展示模式。
 */
enum class ShelfMode {
    APP,
    NEARBO,
    CASTING,
}
