/*
 * Permission level a debloat shell runs with; NONE means there is no shell.
 */
package com.lorrorix.receiver.debloat

/** 三层权限：root、ADB，或两者都没有。 */
enum class PermissionTier {
    ROOT,
    ADB,
    NONE,
}
