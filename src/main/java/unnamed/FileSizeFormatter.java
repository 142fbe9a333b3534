/*
 * Converts byte counts for display, and format() builds its text on the value and unit from
 * split().
 */
package unnamed;

import java.text.DecimalFormat;

/**
 * Turns a byte count into a number and the largest unit (steps of 1024) that keeps the number at 1
 * or more, e.g. 50000 bytes give 48.83 KB.
 */
public class FileSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static class Size {
        public final float value;
        public final String unit;

        Size(float value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }

    public static Size split(long bytes) {
        double value = bytes;
        int unit = 0;
        // The loop stops at TB, so 2^50 bytes give 1024 TB, and zero or negative counts stay in
        // bytes.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new Size((float) value, UNITS[unit]);
    }

    /** At most two decimals, a space and the unit. */
    public static String format(long bytes) {
        Size size = split(bytes);
        // The #.## pattern drops trailing zeros, so 1536 bytes give 1.5 KB and 1024 bytes give 1
        // KB. The decimal separator follows the default locale.
        return new DecimalFormat("#.##").format(size.value) + " " + size.unit;
    }
}
