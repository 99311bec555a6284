/*
 * Bundles a task selector with two untyped inputs, so that one Runnable class can carry many small
 * callbacks to executors, handlers and future listeners. The constructor stores kind, target and
 * arg. run() switches on kind, casts target and arg to the types that branch expects, and acts on
 * them. A mismatched pairing of kind and inputs fails only at run time, with a ClassCastException.
 * Any kind value without its own case falls through to the barcode scanner plugin call at the end.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.webkit.WebView;

import androidx.camera.view.PreviewView;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import io.capawesome.capacitorjs.plugins.mlkit.barcodescanning.BarcodeScannerPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Future;

import adapter.FutureCompleter;

import app.core.CameraControlHandler;
import app.core.CameraHandler;
import app.core.CaptureCallbackSet;
import app.core.CaptureFailure;
import app.core.ResultListener;
import app.core.SessionResultCallback;
import app.core.SessionUpdateWaiter;
import app.core.StreamFunction;
import app.core.StreamStateObserver;

import cameracore.AnalysisConfig;
import cameracore.CameraInfo;
import cameracore.CameraStatus;
import cameracore.CaptureCallback;
import cameracore.CaptureConfig;
import cameracore.ManagedSurface;
import cameracore.ObservedResult;
import cameracore.ObserverAdapter;
import cameracore.PreviewConfig;

import compat.AsyncHandlers;

import concurrent.ListeningFuture;

import executor.DirectExecutor;

import futures.ChainedFuture;
import futures.FunctionAdapter;
import futures.FutureOps;
import futures.TransformedFuture;

import logging.CameraLog;

import observable.LiveDataHolder;

import preview.PreviewCallback;
import preview.StreamStatus;
import preview.SurfaceRequestCallback;
import preview.SurfaceViewController;
import preview.TextureViewController;

import shared.MergedCallback;

import strictmode.PolicyViolation;

import threads.ThreadChecks;

import usecase.AnalysisUseCase;
import usecase.CameraUseCase;
import usecase.CaptureUseCase;
import usecase.PreviewSurfaceRequest;
import usecase.PreviewUseCase;
import usecase.ResetListener;

import util.AsyncHelpers;
import util.NullChecks;

// Runs one of several small tasks; kind selects the task, target and arg are its inputs.
public final class RunnableDispatcher implements Runnable {
    /**
     * Selects the switch branch in run(); the fields are final and set once, so one instance
     * always runs the same task.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    /**
     * The argument order (target, kind, arg) differs from the field order; callers must pass the
     * selector second.
     */
    public RunnableDispatcher(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SerialExecutor serialExecutor = (SerialExecutor) target;
                Runnable runnable = (Runnable) arg;
                // Calling getClass() on the executor makes a null target throw a
                // NullPointerException before the task runs.
                serialExecutor.getClass();
                // The finally block makes scheduleNext() run even when the task throws, so one
                // failing task cannot stall the tasks queued behind it.
                try {
                    runnable.run();
                } finally {
                    serialExecutor.scheduleNext();
                }
                break;
            }

            case 1: {
                CameraControlHandler control = (CameraControlHandler) target;
                CaptureCallback callback = (CaptureCallback) arg;

                // A callback is stored in two places, a set and an executor map keyed by the same
                // callback; both removals are needed so no stale executor entry is left behind.
                CaptureCallbackSet callbackSet = control.captureCallbacks;

                Set set = (Set) callbackSet.callbacks;
                set.remove(callback);
                Map map = (Map) callbackSet.callbackExecutors;
                map.remove(callback);
                break;
            }

            case 2: {
                CameraControlHandler control = (CameraControlHandler) target;
                FutureCompleter completer = (FutureCompleter) arg;

                // Pushes the current session config and takes back an id; the waiter uses that id
                // to tell when this particular update has taken effect.
                long sessionUpdateId = control.updateSessionConfig();

                SessionUpdateWaiter waiter = new SessionUpdateWaiter(control, sessionUpdateId);
                DirectExecutor directExecutor = AsyncHelpers.directExecutor();

                // Forwards the waiter's future into the caller's completer on the direct executor,
                // so completion is passed on in whichever thread finishes the waiter.
                FutureOps.propagate(true, AsyncHelpers.getFuture(waiter), completer, directExecutor);
                break;
            }

            case 3: {
                ((CaptureCallback) target).onCaptureCompleted((MergedCallback) arg);
                break;
            }
            case 4: {
                ((CaptureCallback) target).onCaptureFailed((CaptureFailure) arg);
                break;
            }

            case 5: {
                SessionResultCallback sessionCallback = (SessionResultCallback) target;
                TotalCaptureResult result = (TotalCaptureResult) arg;

                // Listeners that report completion are removed after this result.
                HashSet satisfied = new HashSet();
                Set listeners = (Set) sessionCallback.resultListeners;
                for (ResultListener listener : (Set<ResultListener>) listeners) {
                    if (listener.onCaptureResult(result)) {
                        satisfied.add(listener);
                    }
                }
                // Calls removeAll only when at least one listener returned true.
                if (!satisfied.isEmpty()) {
                    listeners.removeAll(satisfied);
                }

                break;
            }

            case 6: {
                CameraHandler cameraHandler = (CameraHandler) target;
                String useCaseId = (String) arg;

                // The debug message is built with string concatenation each time, whether or not
                // the log is printed.
                cameraHandler.debugLog("Use case " + useCaseId + " INACTIVE", null);

                // The use case is marked inactive before the session config is refreshed, so the
                // rebuilt config already reflects the new attach state.
                cameraHandler.attachState.setInactive(useCaseId);
                cameraHandler.updateCaptureSessionConfig();
                break;
            }

            case 7: {
                // Rebuilds the session of a use case after a session error, if it is still bound to the same camera.
                ResetListener resetListener = (ResetListener) target;
                int useCaseKind = resetListener.kind;
                Size resolution = resetListener.resolution;
                String cameraId = resetListener.cameraId;

                Object config = resetListener.config;
                CameraUseCase useCase = resetListener.useCase;

                // The kind stored on the listener picks the use case type: 0 for analysis, 1 for
                // capture, anything else for preview. A wrong kind would fail on the casts below.
                switch (useCaseKind) {
                    case 0: {
                        AnalysisUseCase analysisUseCase = (AnalysisUseCase) useCase;
                        AnalysisConfig analysisConfig = (AnalysisConfig) config;

                        analysisUseCase.getClass();
                        // Surface teardown below must happen on the main thread; this check
                        // enforces that before anything is closed.
                        ThreadChecks.checkMainThread();

                        // The old surface is closed and the analyzer cache cleared even when the
                        // rebuild is then skipped, so stale frames and surfaces never outlive a
                        // session error.
                        ManagedSurface surface = analysisUseCase.surface;
                        if (surface != null) {
                            surface.close();
                            analysisUseCase.surface = null;
                        }

                        analysisUseCase.analyzer.clearCache();
                        // The rebuild runs only if the use case is still bound to the camera that
                        // reported the error. For example, an error from camera "0" after a rebind
                        // to camera "1" leaves the session untouched.
                        if (analysisUseCase.getCamera() != null && Objects.equals(cameraId, analysisUseCase.getCameraId())) {
                            analysisUseCase.updateSessionConfig(analysisUseCase.createPipeline(cameraId, analysisConfig, resolution).build());
                            analysisUseCase.notifyReset();
                        }
                        break;
                    }

                    case 1: {
                        CaptureUseCase captureUseCase = (CaptureUseCase) useCase;
                        CaptureConfig captureConfig = (CaptureConfig) config;

                        // As with analysis, the old pipeline is cleared first, whether or not a
                        // rebuild follows.
                        captureUseCase.clearPipeline();

                        if (captureUseCase.getCamera() != null && Objects.equals(cameraId, captureUseCase.getCameraId())) {
                            // The new builder is stored in sessionConfigBuilder before build(), so
                            // later changes to the capture session start from this pipeline.
                            captureUseCase.updateSessionConfig((captureUseCase.sessionConfigBuilder = captureUseCase.createPipeline(cameraId, captureConfig, resolution)).build());
                            captureUseCase.notifyReset();
                        }
                        break;
                    }

                    default: {
                        PreviewUseCase previewUseCase = (PreviewUseCase) useCase;
                        PreviewConfig previewConfig = (PreviewConfig) config;

                        // Preview has no teardown step; when the camera check fails nothing
                        // happens.
                        if (previewUseCase.getCamera() != null && Objects.equals(cameraId, previewUseCase.getCameraId())) {
                            previewUseCase.updateSessionConfig(previewUseCase.createPipeline(cameraId, previewConfig, resolution).build());
                            previewUseCase.notifyReset();
                        }
                        break;
                    }
                }
                break;
            }

            case 8: {
                Surface surface = (Surface) target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) arg;

                // The Surface is released before the SurfaceTexture it was created from.
                surface.release();
                surfaceTexture.release();
                break;
            }

            case 9: {
                ManagedSurface surface = (ManagedSurface) target;
                String stackTrace = (String) arg;
                surface.getClass();

                int totalCount;
                try {
                    // get() blocks until the surface's termination future completes, so this task
                    // must not run on a thread that the termination itself depends on.
                    surface.terminationFuture.get();
                    // totalCount is a shared counter across all surfaces; it is decremented only
                    // after a normal termination, so a failed termination leaves the count
                    // unchanged.
                    totalCount = ManagedSurface.totalCount.decrementAndGet();
                    surface.logCounts(totalCount, ManagedSurface.usedCount.get(), "Surface terminated");
                } catch (Exception e) {
                    // The stack-trace string passed in as arg is included, so the log shows where
                    // this surface came from.
                    CameraLog.error("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace);
                    // closed and useCount are read under the surface's lock, so the message shows
                    // a consistent pair. The exception thrown from this task carries the original
                    // failure as its cause.
                    synchronized (surface.lock) {
                        throw new IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", surface, surface.closed, surface.useCount), e);
                    }
                }
                break;
            }

            case 10: {
                LiveDataHolder holder = (LiveDataHolder) target;
                ObserverAdapter observerAdapter = (ObserverAdapter) arg;
                ((androidx.lifecycle.b0_2) holder.liveData).h(observerAdapter);
                break;
            }

            case 11: {
                ObserverAdapter observerAdapter = (ObserverAdapter) target;
                ObservedResult result = (ObservedResult) arg;
                // Once the adapter has been deactivated, any late status updates are dropped.
                if (observerAdapter.active.get()) {
                    CameraStatus status = (CameraStatus) result.value;
                    StreamStateObserver observer = observerAdapter.observer;
                    observer.getClass();

                    // The four closing and released states send the stream to idle. Other statuses
                    // start the flow only if they are one of the three opening states.
                    if (status != CameraStatus.CLOSING && status != CameraStatus.CLOSED
                            && status != CameraStatus.RELEASING && status != CameraStatus.RELEASED) {
                        // Start the preview stream flow once, when the camera begins opening.
                        if ((status == CameraStatus.OPENING || status == CameraStatus.OPEN
                                || status == CameraStatus.PENDING_OPEN) && !observer.startedStreamFlow) {
                            CameraInfo cameraInfo = (CameraInfo) observer.cameraInfo;
                            // The state is set to IDLE first, so the stream state is reset before
                            // the new flow begins.
                            observer.updateStreamState(StreamStatus.IDLE);

                            // The list is shared by the resolver and the final callback, so the
                            // callback can see the entries collected while the flow ran.
                            ArrayList arrayList = new ArrayList();
                            PreviewCallback resolver = new PreviewCallback(observer, cameraInfo, arrayList);
                            ChainedFuture chain = ChainedFuture.from(AsyncHelpers.getFuture(resolver));

                            StreamFunction firstStep = new StreamFunction(2, observer);
                            DirectExecutor directExecutor = AsyncHelpers.directExecutor();
                            chain.getClass();
                            // The two steps run in order on the direct executor: step 2 runs once
                            // the resolver's future completes, then step 17 runs on its result.
                            // Each step runs in whichever thread finishes the one before it.
                            TransformedFuture firstFuture = FutureOps.transformAsync(chain, firstStep, directExecutor);

                            StreamFunction secondStep = new StreamFunction(17, observer);
                            DirectExecutor secondExecutor = AsyncHelpers.directExecutor();
                            TransformedFuture flowFuture = FutureOps.transformAsync(firstFuture, new FunctionAdapter(secondStep), secondExecutor);
                            // The future is kept so that a later closing status can cancel it.
                            observer.flowFuture = flowFuture;

                            CallbackDispatcher callback = new CallbackDispatcher(observer, arrayList, cameraInfo, 11);
                            DirectExecutor callbackExecutor = AsyncHelpers.directExecutor();
                            FutureOps.addCallback(flowFuture, callback, callbackExecutor);

                            // The flag is set after the chain is built. For example, OPENING
                            // followed by OPEN starts the flow only once, because the second
                            // status sees startedStreamFlow already true.
                            observer.startedStreamFlow = true;
                        }
                    } else {
                        // The camera is closing or released: go idle and cancel a running flow.
                        observer.updateStreamState(StreamStatus.IDLE);
                        // Cancellation happens only if a flow was started; a second CLOSED in a
                        // row only sets the state to idle again.
                        if (observer.startedStreamFlow) {
                            observer.startedStreamFlow = false;

                            Future future = (ListeningFuture) observer.flowFuture;
                            if (future != null) {
                                // Passing false cancels without interrupting a step that is
                                // already running, and the reference is cleared so it is not
                                // cancelled twice.
                                future.cancel(false);
                                observer.flowFuture = null;
                            }
                        }
                    }
                }
                break;
            }

            case 12: {
                MergedCallback surfaceProvider = (MergedCallback) target;
                PreviewSurfaceRequest request = (PreviewSurfaceRequest) arg;

                ((PreviewView) surfaceProvider.owner).I.d(request);
                break;
            }

            case 13: {
                SurfaceViewController controller = (SurfaceViewController) target;
                PreviewSurfaceRequest request = (PreviewSurfaceRequest) arg;

                SurfaceRequestCallback callback = controller.surfaceCallback;
                // Any earlier pending request is cancelled before the new one is stored, so only
                // the latest request can be completed.
                callback.cancelPreviousRequest();
                callback.surfaceRequest = request;
                Size resolution = request.resolution;

                callback.targetSize = resolution;
                // The flag is reset because a surface provided for the earlier request must not
                // count toward this one.
                callback.surfaceProvided = false;

                // If an existing surface can already satisfy the request, the request completes at
                // once. Otherwise the holder is resized to the requested resolution, for example
                // 1920x1080, and the request waits for a surface of that size.
                if (!callback.tryToComplete()) {
                    CameraLog.debug("SurfaceViewImpl", "Wait for new Surface creation.");

                    callback.owner.surfaceView.getHolder().setFixedSize(resolution.getWidth(), resolution.getHeight());
                }
                break;
            }

            case 14: {
                TextureViewController controller = (TextureViewController) target;
                PreviewSurfaceRequest request = (PreviewSurfaceRequest) arg;

                PreviewSurfaceRequest current = controller.surfaceRequest;

                // The controller's stored request is cleared only when it is the same object as
                // the released one; a newer request that replaced it is kept.
                if (current != null && current == request) {
                    controller.surfaceRequest = null;
                    controller.surfaceReleaseFuture = null;
                }

                // The not-in-use listener fires no more than once: it is cleared right after it is
                // called, whichever request was released.
                PreviewCallback listener = controller.notInUseListener;
                if (listener != null) {
                    listener.onSurfaceNotInUse();
                    controller.notInUseListener = null;
                }
                break;
            }

            case 15: {
                androidx.activity.result.j_2 fontCallback = (androidx.activity.result.j_2) target;
                Typeface typeface = (Typeface) arg;

                fontCallback.c(typeface);
                break;
            }

            case 16: {
                androidx.fragment.app.g_2 transitionInfo = (androidx.fragment.app.h_2) target;
                androidx.fragment.app.r1_2 operation = (androidx.fragment.app.r1_2) arg;

                // Both parameters are checked for null before transitionInfo.a() is called.
                NullChecks.checkParameter("$transitionInfo", transitionInfo);
                NullChecks.checkParameter("$operation", operation);

                transitionInfo.a();
                // The completion message is built and written only when verbose logging is enabled
                // for the FragmentManager tag.
                if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                    Log.v("FragmentManager", "Transition for operation " + operation + " has completed");
                }

                break;
            }

            case 18: {
                String fragmentName = (String) target;
                PolicyViolation violation = (PolicyViolation) arg;

                NullChecks.checkParameter("$violation", violation);

                // The violation is logged with its stack trace, then rethrown, so it propagates
                // out of run() into the thread executing this task.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + fragmentName, violation);
                throw violation;
            }

            case 19: {
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) target;
                Context context = (Context) arg;
                profileInstallerInitializer.getClass();

                Handler handler;
                // On API 28 and above the handler comes from AsyncHandlers.createAsync on the main
                // looper; older versions use a plain main-looper Handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = AsyncHandlers.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }

                // nextInt returns 0 to 999, so the delay is 5000 to 5999 ms.
                int delay = new Random().nextInt(1000) + 5000;

                // The delayed task runs on the main looper with the given context.
                handler.postDelayed(new ContextTask(context, 1), delay);

                break;
            }

            case 20: {
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode capacitorEvalBridgeMode = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) target;
                org.apache.cordova.NativeToJsMessageQueue message = (org.apache.cordova.NativeToJsMessageQueue) arg;

                // Hands the message to the bridge mode's static helper, together with the bridge
                // instance.
                capacitorEvalBridgeMode.onNativeToJsMessageAvailable(message);
                break;
            }

            case 21: {
                WebView webView = (WebView) target;
                String script = (String) arg;
                // A null callback discards the script's result. evaluateJavascript has to be
                // called on the WebView's UI thread, so this task must be posted there.
                webView.evaluateJavascript(script, null);
                break;
            }

            default: {
                // Every kind not matched above ends up here; target must be the plugin and arg its
                // PluginCall.
                BarcodeScannerPlugin.c((BarcodeScannerPlugin) target, (PluginCall) arg);
                break;
            }
        }
    }
}
