package net.pelvevik.android.ips;

public final class BuildConfig {

    public static final String PACKAGE_NAME = "net.pelvevik.android.ips";

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    // XOR-decodes a string, alternating two keys from the last character backwards
    public static String decode(Object obj) {
        String data = (String) obj;
        char[] chars = new char[data.length()];
        for (int i = chars.length - 1; i >= 0; i--) {
            chars[i] = (char) (data.charAt(i) ^ 124);
            if (i - 1 < 0) {
                break;
            } else {
                chars[i - 1] = (char) (data.charAt(i - 1) ^ 12);
            }
            i--;
        }
        return new String(chars);
    }
}
