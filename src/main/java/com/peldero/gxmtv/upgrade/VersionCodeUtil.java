/*
 * Converts an x.y.z versionName into a single integer, so versions can be compared numerically, as
 * the repository does against the server's versionCode.
 */
package com.peldero.gxmtv.upgrade;

/**
 * 将 Android {@code x.y.z} 三段 versionName 派生为整数 {@code versionCode}
 * （各段左侧补零至 3 位后拼接，例如 0.1.40 → 000001040，即 1040）。
 */
public final class VersionCodeUtil {
    private static final int SEG_WIDTH = 3;
    /**
     * 999, the largest value a three-digit segment can hold. The largest packed result, 999999999,
     * still fits in an int.
     */
    private static final int MAX_SEG = (int) Math.pow(10, SEG_WIDTH) - 1;

    private VersionCodeUtil() {
    }

    /**
     * @param versionName 形如 {@code 0.1.40}
     * @return 拼包后的整数 versionCode；非标准 x.y.z 返回 {@code null}
     */
    public static Integer derivePackedVersionCode(String versionName) {
        if (versionName == null || versionName.isEmpty()) {
            return null;
        }
        // Splitting on dots drops trailing empty parts, so "1.2." gives two parts and returns
        // null. Segments containing spaces fail to parse and also return null.
        String[] parts = versionName.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = Integer.parseInt(parts[2]);
            if (major > MAX_SEG || minor > MAX_SEG || patch > MAX_SEG
                    || major < 0 || minor < 0 || patch < 0) {
                return null;
            }
            // 1.2.3 becomes "001002003", which parses to 1002003, because the major segment's
            // leading zeros vanish in the int.
            String packed = pad(major) + pad(minor) + pad(patch);
            return Integer.parseInt(packed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String pad(int value) {
        String s = String.valueOf(value);
        while (s.length() < SEG_WIDTH) {
            s = "0" + s;
        }
        return s;
    }
}
