/*
 * Packs one deferred action into a Runnable so a caller can hand it to an executor: the
 * constructor stores up to three objects and a kind, and run() switches on kind, casts the objects
 * to the types that branch expects and does the work, mostly by delegating to a camera helper or a
 * plugin's static method. Kinds 0 through 14 have their own branches, and any other value takes
 * the barcode scanner branch. The creator must pair each kind with arguments of matching types,
 * because each branch casts without checking and a mismatch throws ClassCastException when the
 * task runs, not when it is built.
 */
package app.core;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.webkit.ValueCallback;

import camera.InactiveCameraException;
import camera.ZoomValue;

import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.norbelio.mobile.FileOpenerPlugin;
import com.norbelio.mobile.LanFilesPlugin;
import com.norbelio.mobile.PhoneClipboardPlugin;
import com.norbelio.mobile.SpeechPlugin;
import com.norbelio.mobile.TransferPlugin;

import completer.ResultCompleter;

import emoji.FontConfigFactory;

import io.capawesome.capacitorjs.plugins.mlkit.barcodescanning.BarcodeScannerPlugin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import lan.LanChannel;

import loading.LoaderCallback;

import observers.SourceMediator;

import pipeline.CaptureListener;
import pipeline.LiveSource;

import scanning.ScanTask;

import session.SessionCallbacks;
import session.SurfaceSessionHolder;

import state.ZoomSnapshot;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); target, param and extra are read by position and change meaning
     * with it, e.g. kind 1 expects a ZoomHandler, a ResultCompleter and a ZoomValue.
     */
    public final int kind;
    public final Object target;
    public final Object param;
    public final Object extra;

    public DispatchRunnable(Object target, Object param, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.param = param;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    CameraControlCore session = (CameraControlCore) this.target;
                    Executor executor = (Executor) this.param;
                    CaptureListener listener = (CaptureListener) this.extra;
                    // The registry keeps the listener in a set and its executor in a map keyed by
                    // that listener, and both are written together. Registering the same listener
                    // again leaves one set entry and replaces its executor.
                    CallbackSet registry = session.captureListeners;
                    ((Set) registry.listeners).add(listener);
                    ((Map) registry.executors).put(listener, executor);
                    return;
                }
            case 1:
                {
                    ZoomHandler handler = (ZoomHandler) this.target;
                    ResultCompleter completer = (ResultCompleter) this.param;
                    ZoomValue request = (ZoomValue) this.extra;
                    // An inactive camera cannot zoom, so the shared zoom state is reset to ratio
                    // 1.0 and the caller's future is failed instead of forwarded.
                    if (!handler.active) {
                        ZoomSnapshot failure;
                        // The reset and the snapshot share one lock, so the posted snapshot shows
                        // the 1.0 written here and not a value another thread sets in between.
                        synchronized ((ZoomStateHolder) handler.zoomState) {
                            ((ZoomStateHolder) handler.zoomState).setZoomRatio(1.0f);
                            failure = ZoomSnapshot.of((ZoomStateHolder) handler.zoomState);
                        }
                        handler.postZoomState(failure);
                        completer.fail(new InactiveCameraException("Camera is not active."));
                    } else {
                        // The requested value is posted before the camera acts on it. The
                        // requester gets the completer, so it finishes the caller's future, not
                        // this branch, and updateSessionConfig runs only after the request is
                        // issued.
                        handler.postZoomState(request);
                        ((ZoomRequester) handler.zoomRequester).requestZoom(request.getRatio(), completer);
                        ((CameraControlCore) handler.control).updateSessionConfig();
                    }
                    return;
                }
            case 2:
                {
                    SurfaceSessionHolder helper = (SurfaceSessionHolder) this.target;
                    CameraCaptureSession session = (CameraCaptureSession) this.param;
                    Surface surface = (Surface) this.extra;
                    SessionCallbacks.onSurfacePrepared(helper.callback, session, surface);
                    return;
                }
            case 3:
                {
                    SourceMediator mediator = (SourceMediator) this.target;
                    LiveSource oldSource = (LiveSource) this.param;
                    LiveSource newSource = (LiveSource) this.extra;
                    // A null old source skips the call to h, so only the new source is passed to
                    // e.
                    if (oldSource != null) {
                        ((androidx.lifecycle.b0_2) mediator.liveData).h(oldSource);
                    }
                    ((androidx.lifecycle.b0_2) mediator.liveData).e(newSource);
                    return;
                }
            case 4:
                {
                    androidx.emoji2.text.n_2 service = (androidx.emoji2.text.n_2) this.target;
                    LoaderCallback listener = (LoaderCallback) this.param;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                    try {
                        androidx.emoji2.text.h_2 config = FontConfigFactory.create(service.a);
                        // A missing config is turned into an exception so that it reaches the same
                        // catch as every other failure.
                        if (config == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        androidx.emoji2.text.s_2 loader = config.a;
                        // The executor is stored on the loader under its lock d before loading
                        // starts, so the load begun on the next line already sees it.
                        synchronized (loader.d) {
                            loader.f = executor;
                        }
                        config.a.a(new androidx.emoji2.text.m_2(listener, executor));
                    } catch (Throwable e) {
                        // Any Throwable, including the missing-provider exception above, is
                        // reported once to the listener, and the executor is shut down so its
                        // threads are released.
                        listener.onFailed(e);
                        executor.shutdown();
                    }
                    return;
                }
            case 5:
                {
                    List container = (List) this.target;
                    androidx.fragment.app.r1_2 op = (androidx.fragment.app.r1_2) this.param;
                    // The operation is removed and passed on only while the list still holds it.
                    // If another path has already removed it, nothing happens, so running this
                    // task twice has no second effect.
                    if (container.contains(op)) {
                        container.remove(op);
                        androidx.fragment.app.k_2.a(op);
                    }
                    return;
                }
            case 6:
                {
                    // Only param and extra are read here; target is unused.
                    View v = (View) this.param;
                    Rect rect = (Rect) this.extra;
                    androidx.fragment.app.m1.b(v, rect);
                    return;
                }
            case 7:
                {
                    androidx.fragment.app.k_2 runnable = (androidx.fragment.app.k_2) this.target;
                    View view = (View) this.param;
                    androidx.fragment.app.g_2 info = (androidx.fragment.app.f_2) this.extra;
                    // The view's transition is ended before info.a() is called.
                    runnable.a.endViewTransition(view);
                    info.a();
                    return;
                }
            case 8:
                {
                    MockCordovaWebViewImpl webView = (MockCordovaWebViewImpl) this.target;
                    String message = (String) this.param;
                    ValueCallback callback = (ValueCallback) this.extra;
                    webView.eval(message, callback);
                    return;
                }
            case 9:
                {
                    FileOpenerPlugin plugin = (FileOpenerPlugin) this.target;
                    Intent intent = (Intent) this.param;
                    PluginCall call = (PluginCall) this.extra;
                    FileOpenerPlugin.openWithIntent(plugin, intent, call);
                    return;
                }
            case 10:
                {
                    LanChannel server = (LanChannel) this.target;
                    String content = (String) this.param;
                    ValueHolder binding = (ValueHolder) this.extra;
                    try {
                        // The text goes out as UTF-8 bytes with type code 1, and the pending call
                        // kept in binding.value is resolved true once send returns.
                        server.send(1, content.getBytes(StandardCharsets.UTF_8));
                        LanFilesPlugin.settleSend((PluginCall) binding.value, true);
                    } catch (Exception e) {
                        // Any exception from send resolves the same call false and closes the
                        // channel.
                        LanFilesPlugin.settleSend((PluginCall) binding.value, false);
                        server.close();
                    }
                    return;
                }
            case 11:
                {
                    PhoneClipboardPlugin clipboard = (PhoneClipboardPlugin) this.target;
                    PluginCall call = (PluginCall) this.param;
                    String clipboardText = (String) this.extra;
                    PhoneClipboardPlugin.copyText(clipboard, call, clipboardText);
                    return;
                }
            case 12:
                {
                    PhoneClipboardPlugin clipboard = (PhoneClipboardPlugin) this.target;
                    PluginCall call = (PluginCall) this.param;
                    Uri uri = (Uri) this.extra;
                    PhoneClipboardPlugin.copyUri(clipboard, call, uri);
                    return;
                }
            case 13:
                {
                    SpeechPlugin plugin = (SpeechPlugin) this.target;
                    String lang = (String) this.param;
                    PluginCall call = (PluginCall) this.extra;
                    SpeechPlugin.startListening(plugin, lang, call);
                    return;
                }
            case 14:
                {
                    TransferPlugin plugin = (TransferPlugin) this.target;
                    Intent intent = (Intent) this.param;
                    PluginCall call = (PluginCall) this.extra;
                    TransferPlugin.runStartChooser(plugin, intent, call);
                    return;
                }
            default:
                {
                    // Every kind not matched above lands here, not only 15.
                    BarcodeScannerPlugin plugin = (BarcodeScannerPlugin) this.target;
                    ScanTask result = (ScanTask) this.param;
                    PluginCall call = (PluginCall) this.extra;
                    BarcodeScannerPlugin.d(plugin, result, call);
                    return;
                }
        }
    }
}
