/*
 * Encodes a string as a PDF417 barcode and returns it as a ZXing BitMatrix. The public encode
 * checks the format and reads optional hints into a PDF417 encoder, plus a local margin and error
 * correction level. It then hands off to encodeToMatrix, which builds the barcode logic, picks an
 * orientation and the largest integer scale that fits the requested size. renderBitMatrix copies
 * the modules into a bordered matrix, and rotateMatrix turns the module array whenever the
 * requested shape disagrees with the barcode's own shape.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

public final class Pdf417Writer implements Writer {
    @Override
    public BitMatrix encode(String str, BarcodeFormat barcodeFormat, int width, int height) throws WriterException {
        // Passing null hints means the defaults apply: a margin of 30 and error correction level
        // 2.
        return encode(str, barcodeFormat, width, height, null);
    }

    @Override
    public BitMatrix encode(String str, BarcodeFormat barcodeFormat, int width, int height, Map<EncodeHintType, ?> map) throws WriterException {
        if (barcodeFormat != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + barcodeFormat);
        }
        PDF417 encoder = new PDF417();
        int margin = 30;
        int errorCorrectionLevel = 2;
        if (map != null) {
            if (map.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // The hint is read through toString, so either a Boolean or the text "true"
                // enables compact mode; any other text gives false.
                encoder.setCompact(Boolean.valueOf(map.get(EncodeHintType.PDF417_COMPACT).toString()).booleanValue());
            }
            if (map.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                // The hint's text must match a Compaction constant name exactly, or valueOf throws
                // IllegalArgumentException.
                encoder.setCompaction(Compaction.valueOf(map.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (map.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // The hint value must be a Dimensions instance, or this cast throws
                // ClassCastException.
                Dimensions dimensions = (Dimensions) map.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (map.containsKey(EncodeHintType.MARGIN)) {
                // Margin and error correction hints are parsed from text, so a non-numeric value
                // throws NumberFormatException.
                margin = Integer.parseInt(map.get(EncodeHintType.MARGIN).toString());
            }
            if (map.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(map.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (map.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(map.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        return Pdf417Writer.encodeToMatrix(encoder, str, errorCorrectionLevel, width, height, margin);
    }

    private static BitMatrix encodeToMatrix(PDF417 encoder, String str, int errorCorrectionLevel, int width, int height, int margin) throws WriterException {
        encoder.generateBarcodeLogic(str, errorCorrectionLevel);
        // This unscaled matrix is one pixel per module wide and four pixels per row tall, and is
        // used only to measure the barcode's shape.
        byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        // Rotate when the requested orientation does not match the barcode's own orientation
        boolean rotated = height > width;
        // For example, width 100 and height 300 ask for a tall image; if the matrix is wider than
        // tall, the two flags differ and the matrix is rotated.
        if (rotated != (matrix[0].length < matrix.length)) {
            matrix = Pdf417Writer.rotateMatrix(matrix);
            rotated = true;
        } else {
            rotated = false;
        }
        // Use the largest common scale that fits both dimensions
        int scaleX = width / matrix[0].length;
        int scale = height / matrix.length;
        if (scaleX < scale) {
            scale = scaleX;
        }
        // At scale 1 or below, the 1x4 matrix (already rotated if needed) is returned plus
        // margins, whatever size was requested.
        if (scale <= 1) {
            return Pdf417Writer.renderBitMatrix(matrix, margin);
        }
        // The barcode is regenerated at the new scale in its own orientation, keeping the 1:4
        // module-to-row ratio, so it must be rotated again if the first pass rotated.
        byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
        if (rotated) {
            scaledMatrix = Pdf417Writer.rotateMatrix(scaledMatrix);
        }
        return Pdf417Writer.renderBitMatrix(scaledMatrix, margin);
    }

    private static BitMatrix renderBitMatrix(byte[][] matrix, int margin) {
        int doubleMargin = margin * 2;
        // The margin is added on all four sides.
        BitMatrix output = new BitMatrix(matrix[0].length + doubleMargin, matrix.length + doubleMargin);
        output.clear();
        // Rows are written bottom-up, so array row 0 lands on the lowest row inside the margin.
        int y = (output.getHeight() - margin) - 1;
        int row = 0;
        while (row < matrix.length) {
            byte[] rowBits = matrix[row];
            for (int x = 0; x < matrix[0].length; x++) {
                // Only cells equal to 1 are set; every other cell stays clear after clear().
                if (rowBits[x] == (byte) 1) {
                    output.set(x + margin, y);
                }
            }
            row++;
            y--;
        }
        return output;
    }

    // Rotates the matrix by 90 degrees
    private static byte[][] rotateMatrix(byte[][] matrix) {
        // The result swaps dimensions: rows become the old column count, and columns become the
        // old row count.
        byte[][] rotated = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{matrix[0].length, matrix.length});
        for (int i = 0; i < matrix.length; i++) {
            // Row i becomes column rows-1-i, so in a 2x3 input, row 0 fills column 1 and row 1
            // fills column 0 of the 3x2 result.
            int column = (matrix.length - i) - 1;
            for (int j = 0; j < matrix[0].length; j++) {
                rotated[j][column] = matrix[i][j];
            }
        }
        return rotated;
    }
}
