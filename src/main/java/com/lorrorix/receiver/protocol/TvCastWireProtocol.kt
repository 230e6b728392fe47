/*
 * Frames messages on a byte stream and encodes or decodes the payloads of the handshake, video,
 * rotation and audio message types. readMessage and writeMessage handle only the framing: a
 * big-endian u32 length that counts the type byte, then the type, then the payload. A caller reads
 * a Message, checks its type against the TYPE_ constants and hands the payload to the matching
 * decode function. Every multi-byte field is big-endian because it goes through DataInputStream or
 * DataOutputStream, and the object keeps no mutable state.
 */
package com.lorrorix.receiver.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

/**
 * TV 投屏协议。
 *
 * 帧格式：
 * ```
 *   u32 BE    totalLen    // 含 type 字节
 *   u8        type
 *   bytes     payload     // totalLen - 1 字节
 * ```
 * 读取时 totalLen 超出 1..MAX_PAYLOAD_BYTES 视为协议错位并抛出 IOException。
 */
object TvCastWireProtocol {

    const val PORT: Int = 57123
    const val SERVICE_TYPE: String = "_tvcast._tcp"
    const val PROTOCOL_VERSION: Byte = 1

    // 单条消息（含 type 字节）的长度上限，readMessage 据此校验。
    const val MAX_PAYLOAD_BYTES: Int = 16 * 1024 * 1024

    // 帧类型
    const val TYPE_HELLO: Byte = 1
    const val TYPE_HELLO_ACK: Byte = 2
    const val TYPE_CONFIG: Byte = 3
    const val TYPE_VIDEO_FRAME: Byte = 4
    const val TYPE_KEYFRAME_REQUEST: Byte = 5
    const val TYPE_PING: Byte = 6
    const val TYPE_PONG: Byte = 7
    const val TYPE_BYE: Byte = 8
    const val TYPE_SET_ROTATION: Byte = 9
    const val TYPE_AUDIO_CONFIG: Byte = 10
    const val TYPE_AUDIO_FRAME: Byte = 11

    data class Hello(val protocolVersion: Byte, val senderName: String)
    data class Config(val sps: ByteArray, val pps: ByteArray, val width: Int, val height: Int)
    data class Message(val type: Byte, val payload: ByteArray)
    // 音频配置：样本率、通道数与 csd-0
    data class AudioConfig(val sampleRate: Int, val channelCount: Int, val csd0: ByteArray)

    fun readMessage(input: DataInputStream): Message? {
        /**
         * An EOFException while reading the length means the stream ended between frames, so it
         * returns null. An EOFException while reading the type byte or the payload is not caught
         * and reaches the caller.
         */
        val totalLen = try { input.readInt() } catch (_: EOFException) { return null }
        /**
         * The length is checked before the payload array is allocated, so a misaligned stream
         * cannot request a huge buffer. A value of 1 is valid and gives an empty payload, while 0
         * or a negative value is rejected.
         */
        if (totalLen < 1 || totalLen > MAX_PAYLOAD_BYTES) {
            throw IOException("非法消息长度 $totalLen（协议错位，断开连接）")
        }
        val type = input.readByte()
        val payload = ByteArray(totalLen - 1)
        input.readFully(payload)
        return Message(type, payload)
    }

    fun writeMessage(output: DataOutputStream, type: Byte, payload: ByteArray = EMPTY) {
        // The length includes the type byte, so a 10-byte payload is written with a length of 11.
        output.writeInt(1 + payload.size)
        output.writeByte(type.toInt())
        if (payload.isNotEmpty()) output.write(payload)
        // Each frame is flushed as soon as it is written, so a buffered output stream does not
        // hold it back.
        output.flush()
    }

    fun encodeHello(name: String): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream(1 + 2 + nameBytes.size)
        val data = DataOutputStream(out)
        data.writeByte(PROTOCOL_VERSION.toInt())
        // The name length is written as a u16, which decodeHello reads back with
        // readUnsignedShort.
        data.writeShort(nameBytes.size)
        data.write(nameBytes)
        return out.toByteArray()
    }

    fun decodeHello(payload: ByteArray): Hello {
        val data = DataInputStream(ByteArrayInputStream(payload))
        val version = data.readByte()
        val nameLen = data.readUnsignedShort()
        val nameBytes = ByteArray(nameLen).also { data.readFully(it) }
        return Hello(version, String(nameBytes, Charsets.UTF_8))
    }
    /**
     * The HELLO_ACK payload is the version byte followed by the panel width and height as ints, 9
     * bytes in all.
     */
    fun encodeHelloAck(panelW: Int, panelH: Int): ByteArray {
        val out = ByteArrayOutputStream(1 + 4 + 4)
        val data = DataOutputStream(out)
        data.writeByte(PROTOCOL_VERSION.toInt())
        data.writeInt(panelW)
        data.writeInt(panelH)
        return out.toByteArray()
    }

    fun decodeConfig(payload: ByteArray): Config {
        val data = DataInputStream(ByteArrayInputStream(payload))
        // The SPS and PPS are each preceded by a u16 length, and two ints for width and height
        // follow. A payload that ends before these fields throws EOFException.
        val spsLen = data.readUnsignedShort()
        val sps = ByteArray(spsLen).also { data.readFully(it) }
        val ppsLen = data.readUnsignedShort()
        val pps = ByteArray(ppsLen).also { data.readFully(it) }
        val width = data.readInt()
        val height = data.readInt()
        return Config(sps, pps, width, height)
    }

    fun decodeVideoFrame(payload: ByteArray): Pair<Long, ByteArray> {
        val data = DataInputStream(ByteArrayInputStream(payload))
        // The first 8 bytes hold the timestamp and the rest is the NAL data, so a 108-byte payload
        // yields 100 NAL bytes.
        val ptsUs = data.readLong()
        val nal = ByteArray(payload.size - 8)
        data.readFully(nal)
        return ptsUs to nal
    }

    /**
     * 判断一个 VIDEO_FRAME 的 NAL 单元是否为 IDR 关键帧（nal_unit_type == 5）。
     * 兼容 4 字节与 3 字节 Annex-B 起始码。
     */
    fun isKeyframeNal(nal: ByteArray): Boolean {
        // o is the offset of the NAL header byte just after the start code. Data without a 00 00
        // 01 or 00 00 00 01 prefix returns false.
        val o = when {
            nal.size >= 4 && nal[0] == 0.toByte() && nal[1] == 0.toByte()
                && nal[2] == 0.toByte() && nal[3] == 1.toByte() -> 4
            nal.size >= 3 && nal[0] == 0.toByte() && nal[1] == 0.toByte()
                && nal[2] == 1.toByte() -> 3
            else -> return false
        }
        if (nal.size <= o) return false
        // The low five bits of the header byte hold nal_unit_type. For example, 0x65 and 0x1F
        // gives 5, which returns true, while 0x41 gives 1, which returns false.
        return (nal[o].toInt() and 0x1F) == 5
    }

    /**
     * 解码 SetRotation 帧的 payload：首字节为旋转档位。
     *   - 1: 90°
     *   - 2: 180°
     *   - 3: 270°
     * 其余值（含空 payload）回退到 0°。
     */
    fun decodeRotationDegrees(payload: ByteArray): Int = when (payload.getOrNull(0)?.toInt()) {
        1 -> 90
        2 -> 180
        3 -> 270
        else -> 0
    }

    /** 解码 AudioConfig：u32 BE sampleRate + u8 channelCount + u16 BE csd0Len + csd0 裸数据 */
    fun decodeAudioConfig(payload: ByteArray): AudioConfig {
        val data = DataInputStream(ByteArrayInputStream(payload))
        val sampleRate = data.readInt()
        // channelCount is read unsigned, so it ranges from 0 to 255.
        val channelCount = data.readUnsignedByte()
        val csd0Len = data.readUnsignedShort()
        val csd0 = ByteArray(csd0Len).also { data.readFully(it) }
        return AudioConfig(sampleRate, channelCount, csd0)
    }

    /** 解码 AudioFrame：u64 BE 时间戳 + 音频裸数据 */
    fun decodeAudioFrame(payload: ByteArray): Pair<Long, ByteArray> {
        val data = DataInputStream(ByteArrayInputStream(payload))
        val tsUs = data.readLong()
        val pcm = ByteArray(payload.size - 8)
        data.readFully(pcm)
        return tsUs to pcm
    }

    /**
     * This is the default payload for writeMessage, shared so that messages with no body need no
     * new array.
     */
    private val EMPTY = ByteArray(0)
}
