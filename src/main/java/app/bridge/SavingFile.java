/*
 * A save in progress: its MediaStore row or plain file, the open stream and the name or path to
 * report.
 */
package app.bridge;

import android.net.Uri;

import java.io.File;
import java.io.OutputStream;

public final class SavingFile {
    public final Uri uri;
    public final File file;
    public final OutputStream stream;
    public final String location;

    public SavingFile(Uri uri, File file, OutputStream stream, String location) {
        this.uri = uri;
        this.file = file;
        this.stream = stream;
        this.location = location;
    }
}
