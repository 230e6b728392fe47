package com.lorrorix.receiver.debloat

import android.content.Context
import android.util.Log
import com.lorrorix.receiver.AdbKeyImport
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 「本机 ADB」后端 —— 连本机的 ADB 端口（127.0.0.1:5555），用本地生成的 ADB key 认证，
 * 拿到一个本机 ADB shell。连不上或认证被拒时 [connect] 返回 null。
 *
 * 依赖 dadb：自带 adbkey 生成、认证与 shell 协议。
 */
class AdbShell private constructor(private val dadb: Dadb) : DebloatShell {

    override val tier: PermissionTier = PermissionTier.ADB

    override fun run(command: String, timeoutSeconds: Long): ShellResult {
        // dadb.shell() 是同步阻塞调用；timeoutSeconds 未使用。
        return try {
            val r = dadb.shell(command)
            ShellResult(output = r.output, error = r.errorOutput, exitCode = r.exitCode)
        } catch (t: Throwable) {
            Log.w(TAG, "ADB shell 失败: $command", t)
            ShellResult("", "ADB shell 失败: ${t.message}", -1)
        }
    }

    override fun close() {
        runCatching { dadb.close() }
    }

    companion object {
        private const val TAG = "NearboDebloatAdb"
        private const val HOST = "127.0.0.1"
        private const val PORT = 5555

        /**
         * 试把本机 ADB（localhost:5555）连上，返回已连接的 [AdbShell]；无法建 key 目录、连接失败、
         * 认证失败或探测不通过时返回 null（不抛）。
         */
        fun connect(context: Context): AdbShell? {
            // 先导入可能已有的 ADB key
            AdbKeyImport.run(context)
            // The key directory is created on demand. If it cannot be created, no connection is
            // attempted.
            val dir = File(context.filesDir, "adb")
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "无法创建 ADB key 目录: $dir")
                return null
            }
            val priv = File(dir, "adbkey")
            val pub = File(dir, "adbkey.pub")
            return try {
                // An empty private key file counts as missing, and a new pair is generated into
                // both paths.
                if (!priv.exists() || priv.length() == 0L) {
                    AdbKeyPair.generate(priv, pub)
                    Log.i(TAG, "已生成 ADB key: $dir")
                }
                val keyPair = AdbKeyPair.read(priv, pub)
                val dadb = Dadb.Companion.create(HOST, PORT, keyPair)
                // 最小探测：跑一条 id，验通断
                val probe = try { dadb.shell("id") } catch (t: Throwable) { runCatching { dadb.close() }; throw t }
                // Success requires both exit code 0 and `uid=` in the output. Anything else closes
                // the connection and returns null.
                if (probe.exitCode == 0 && probe.output.contains("uid=")) {
                    Log.i(TAG, "本机 ADB 已连接: ${probe.output.trim()}")
                    AdbShell(dadb)
                } else {
                    Log.w(TAG, "adbd 拒绝: ${probe.errorOutput} ${probe.output}")
                    dadb.close()
                    null
                }
            } catch (t: Throwable) {
                // 连接 / 认证 / 读 key 失败 —— 不抛，返回 null
                Log.w(TAG, "本机 ADB 连接失败", t)
                null
            }
        }

        /**
         * 检测本机 ADB 端口（5555）是否开放（1.5 秒连接超时）。
         */
        fun portOpen(): Boolean {
            return try {
                // The socket is closed right after the connect succeeds. A timeout, a refusal or
                // any other exception gives false.
                Socket().use { s ->
                    s.connect(InetSocketAddress(HOST, PORT), 1500)
                }
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
