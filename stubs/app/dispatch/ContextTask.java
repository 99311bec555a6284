/*
 * Stand-in for a profile installer: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package app.dispatch;

import android.content.Context;
public class ContextTask implements Runnable {
    public final Context context;
    public final int kind;
    public boolean ran;
    public ContextTask(Context context, int kind) { this.context = context; this.kind = kind; }
    public void run() { ran = true; }
}
