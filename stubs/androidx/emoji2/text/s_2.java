/*
 * Stand-in for an emoji library: part of a camera, barcode-scanner, logging or UI library that can't run here;
 * it holds only the members this app's code calls.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;
public class s_2 {
    public final Object d = new Object();
    public Executor f;
    public m_2 started;
    public void a(m_2 callback) { started = callback; }
}
