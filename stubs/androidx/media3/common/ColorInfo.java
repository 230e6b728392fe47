// Stand-in for androidx.media3.common.ColorInfo: the colour transfer of a video format.
package androidx.media3.common;

public final class ColorInfo {
    public final int colorTransfer;

    public ColorInfo(int colorTransfer) { this.colorTransfer = colorTransfer; }

    /** True for a known transfer other than SDR (PQ, HLG and the like). */
    public static boolean isTransferHdr(ColorInfo info) {
        return info != null && info.colorTransfer != Format.NO_VALUE && info.colorTransfer != C.COLOR_TRANSFER_SDR;
    }
}
