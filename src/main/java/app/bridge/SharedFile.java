/*
 * A file another app shared in: its URI, name, media type and size in bytes.
 */
package app.bridge;

import android.net.Uri;

public final class SharedFile {
    public final Uri uri;
    public final String name;
    public final String mediaType;
    public final long bytes;

    public SharedFile(Uri uri, String name, String mediaType, long bytes) {
        this.uri = uri;
        this.name = name;
        this.mediaType = mediaType;
        this.bytes = bytes;
    }
}
