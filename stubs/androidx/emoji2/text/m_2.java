/*
 * Stand-in for an emoji library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;
import loading.LoaderCallback;
public class m_2 {
    public final LoaderCallback listener;
    public final ThreadPoolExecutor executor;
    public m_2(LoaderCallback listener, ThreadPoolExecutor executor) { this.listener = listener; this.executor = executor; }
}
