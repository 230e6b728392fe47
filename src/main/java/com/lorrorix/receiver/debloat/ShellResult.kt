package com.lorrorix.receiver.debloat

/** 一次 shell 调用的结果。output/error 分开收，allOutput 把两者拼起来。 */
data class ShellResult(val output: String, val error: String, val exitCode: Int) {
    /**
     * Plain concatenation, output first, with no separator between the two.
     */
    val allOutput: String get() = output + error
}
