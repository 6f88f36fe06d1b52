/*
 * Fixed, shared sets of ZXing barcode formats, grouped as one-dimensional codes, QR codes and Data
 * Matrix.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The barcode formats a tile of a QR sheet is decoded with, grouped as ZXing's decoders are.
 */
public final class DecodeFormatManager {
    /**
     * The set is wrapped as unmodifiable, so callers can share it but cannot add or remove
     * formats.
     */
    public static final Set<BarcodeFormat> ONE_D_FORMATS = Collections.unmodifiableSet(EnumSet.of(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));

    public static final Set<BarcodeFormat> QR_CODE_FORMATS = Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.QR_CODE));

    public static final Set<BarcodeFormat> DATA_MATRIX_FORMATS = Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.DATA_MATRIX));

    /**
     * The private constructor means only the static sets are used and no instance is ever made.
     */
    private DecodeFormatManager() {
    }
}
