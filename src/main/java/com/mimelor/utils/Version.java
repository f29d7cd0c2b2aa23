package com.mimelor.utils;

/**
 * Dotted version number such as "1.2.10"; missing parts count as 0. A part that is not a number
 * throws NumberFormatException.
 */
public class Version implements Comparable<Version> {

    private final int[] mParts;

    public Version(String version) {
        String[] parts = version.trim().split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mParts[i] = Integer.parseInt(parts[i].trim());
        }
    }

    /**
     * Returns exactly -1, 0 or 1.
     */
    @Override
    public int compareTo(Version other) {
        int count = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < count; i++) {
            int a = i < mParts.length ? mParts[i] : 0;
            int b = i < other.mParts.length ? other.mParts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
