/*
 * SHA-256 checks for downloaded updates: normalising a given hash, hashing a file, a sidecar that
 * records the hash a file was checked against, and whether a source may be used at all.
 */
package update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class ChecksumUtil {
    private ChecksumUtil() {}

    /** Lower-case 64 hex digits, or null for anything else. */
    public static String normalizeSha256(String value) {
        if (value == null) return null;
        String hex = value.trim().toLowerCase(Locale.ROOT);
        return hex.matches("[0-9a-f]{64}") ? hex : null;
    }

    /** An https source is always allowed; any other needs a hash to check it against. */
    public static boolean isAllowedSource(String url, String sha256) {
        if (url == null || url.isEmpty()) return false;
        return url.startsWith("https://") || sha256 != null;
    }

    /** The file's SHA-256 in lower-case hex, or null when it can't be read. */
    public static String sha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** True when no hash is expected, or the file's hash equals it. */
    public static boolean matchesSha256(File file, String expected) {
        if (expected == null) return true;
        return expected.equals(sha256(file));
    }

    /** The sidecar beside a file that records its checked hash. */
    public static File hashFile(File file) {
        return new File(file.getPath() + ".sha256");
    }

    public static void storeSha256(File file, String sha256) {
        try (FileOutputStream out = new FileOutputStream(hashFile(file))) {
            out.write(sha256.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
            // The sidecar is a record only.
        }
    }
}
