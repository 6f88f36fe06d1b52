/*
 * Builds a photo of a sheet in memory and feeds it to ImageRecognize. A white 2000 x 1200 bitmap
 * gets four finder marks near its corners, the bottom-right one larger, and a 116-pixel QR code at
 * the photo position of grid tile (0, 0). The test expects 60 tile results, the serial in that
 * tile, no serial in tile (3, 5), and a null result for a blank quarter-size photo.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ImageResultInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A photographed QR sheet: four corner marks, a 6 x 10 grid, one tile holding a QR code. */
@RunWith(RobolectricTestRunner.class)
public class ImageRecognizeTest {
    /**
     * Photo width and height in pixels, and the distance of each mark's centre from the nearest
     * edges.
     */
    private static final int W = 2000, H = 1200, M = 40;

    @Test
    public void sheetTileIsDecodedThroughOpenCvAndZxing() throws Exception {
        // The native OpenCV library must load before recognition runs, otherwise the test stops
        // here.
        assertTrue(OpenCVLoader.initDebug());
        int[] px = new int[W * H];
        Arrays.fill(px, 0xFFFFFFFF);
        mark(px, M, M, 20);
        mark(px, W - M, M, 20);
        mark(px, M, H - M, 20);
        mark(px, W - M, H - M, 24); // the largest mark fixes the orientation
        // A 116 x 116 code, so its half side of 58 is the offset used to centre it.
        BitMatrix qr = new QRCodeWriter().encode("OPT-SN-0001", BarcodeFormat.QR_CODE, 116, 116);
        // centre of tile (0, 0) of the straightened sheet, mapped back into the photo
        int cx = (int) (263.0 * (W - 2 * M) / (W - 1)) + M, cy = (int) (315.0 * (H - 2 * M) / (H - 1)) + M;
        // With W = 2000, H = 1200 and M = 40, cx = 252 + 40 = 292 and cy = 294 + 40 = 334. Black
        // modules are drawn from (234, 276), centring the code on that point.
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    px[(cy - 58 + y) * W + cx - 58 + x] = 0xFF000000;
                }
            }
        }
        // ARGB_8888 takes the int array as-is, with 0xFFFFFFFF as white and 0xFF000000 as black.
        Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        photo.setPixels(px, 0, W, 0, 0, W, H);

        PhotoUtils.isSLoading = true;
        ImageResultInfo info = new ImageRecognize(RuntimeEnvironment.getApplication()).imageRecognition(photo);
        // One entry per tile of the 6 x 10 grid, including tiles that hold no code.
        assertEquals(60, info.getPointResultInfoMap().size());
        assertEquals("OPT-SN-0001", info.getPointResultInfoMap().get(new Point(0, 0)).getSn());
        assertNull(info.getPointResultInfoMap().get(new Point(3, 5)).getSn());
        assertEquals(0, info.getMaxRow());

        // a photo without the four marks gives no result
        assertNull(new ImageRecognize(RuntimeEnvironment.getApplication())
                .imageRecognition(Bitmap.createBitmap(W / 4, H / 4, Bitmap.Config.ARGB_8888)));
    }

    /** A finder mark: black centre, white gap, black ring, all around (x, y). */
    private static void mark(int[] px, int x, int y, int centre) {
        // Drawn from the outside in. The black square of side centre + 32, covered by a white one
        // of side centre + 16, leaves an 8-pixel black ring and an 8-pixel gap around the centre;
        // for centre 20 the sides are 52, 36 and 20.
        square(px, x, y, centre + 32, 0xFF000000);
        square(px, x, y, centre + 16, 0xFFFFFFFF);
        square(px, x, y, centre, 0xFF000000);
    }

    private static void square(int[] px, int x, int y, int side, int color) {
        // Fills rows y - side/2 to y - side/2 + side - 1 with no bounds check. The largest mark
        // side is 56 and its half, 28, is below M = 40, so every mark stays inside the photo.
        for (int j = y - side / 2; j < y - side / 2 + side; j++) {
            Arrays.fill(px, j * W + x - side / 2, j * W + x - side / 2 + side, color);
        }
    }
}
