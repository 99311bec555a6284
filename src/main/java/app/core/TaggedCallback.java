/*
 * Bundles an owner, a payload and a kind so that one object can serve as any of four callback
 * interfaces. The method the caller invokes decides how owner and payload are cast. Only the
 * completer-resolving method consults kind, which picks one of several camera tasks to start with
 * the given completer and returns a label naming it. The other callbacks end an animation, release
 * image resources or filter barcode detections, and each assumes the object was built for that
 * role.
 */
package app.core;

import android.animation.Animator;
import android.graphics.Point;
import android.media.Image;
import android.util.Log;
import android.view.Surface;

import barcode.DetectedBarcode;

import callbacks.MultiCallback;

import camera.CameraSetup;
import camera.QueuedImage;
import camera.ZoomValue;

import cancel.CancelListener;

import completer.Resolver;
import completer.ResultCompleter;

import detection.BarcodeSource;

import encoding.BarcodeEntry;
import encoding.BarcodeRecord;

import executor.TaskExecutor;

import futures.ChainedFuture;
import futures.FutureOps;

import io.capawesome.capacitorjs.plugins.mlkit.barcodescanning.BarcodeScannerPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import parcel.ParcelData;

import pipeline.CaptureSpecBuilder;

import preview.CompleterConsumer;
import preview.TextureSurfaceView;

import scanning.BarcodeAnalyzer;

import support.BarcodeInfo;
import support.CameraLog;

import app.tasks.CompletionListener;
import tasks.ResultListener;

import util.AsyncHelpers;

public final class TaggedCallback implements Resolver, CancelListener, ResultListener, CompletionListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public TaggedCallback(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void cancel() {
        Animator animator = (Animator) this.owner;
        androidx.fragment.app.r1_2 operation = (androidx.fragment.app.r1_2) this.payload;
        // The animator is ended at once; the verbose log fires only when the FragmentManager tag
        // is loggable at verbose level.
        animator.end();
        if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
            Log.v("FragmentManager", "Animator from operation " + operation + " has been canceled.");
        }
    }

    @Override
    public final void onComplete(async.Operation reason) {
        try {
            AutoCloseable closeable = (QueuedImage) this.owner;
            Image image = (Image) this.payload;
            // Both the queued image and its Image are closed. Checked exceptions from close are
            // wrapped in RuntimeException, and runtime ones pass through unchanged.
            closeable.close();
            image.close();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public final void onSuccess(Object result) {
        BarcodeAnalyzer analyzer = (BarcodeAnalyzer) this.owner;
        Point imageDimensions = (Point) this.payload;
        List barcodesList = (List) result;

        // With no scanner attached, the whole result list is dropped.
        if (analyzer.scanner != null) {
            List barcodesToNotify = new ArrayList();
            Iterator itr = barcodesList.iterator();
            while (itr.hasNext()) {
                DetectedBarcode barcode = (DetectedBarcode) itr.next();
                BarcodeSource source = (BarcodeSource) barcode.source;
                String fingerprint;
                ParcelData data = source.data;
                // The fingerprint is the value of whichever record type the source's kind names;
                // kinds other than 0 and 1 are read as BarcodeInfo.
                switch (source.kind) {
                    case 0: fingerprint = ((BarcodeRecord) data).value; break;
                    case 1: fingerprint = ((BarcodeEntry) data).value; break;
                    default: fingerprint = ((BarcodeInfo) data).value; break;
                }
                // Counts build up across calls in analyzer.counts, and a barcode is reported only
                // after its value has been seen at least 10 times. The tenth frame with a value is
                // the first to report it, and every later frame reports it again. A null value
                // keeps the count at 1, so it is never reported.
                Integer barcodeCount = 1;
                if (fingerprint != null) {
                    if (analyzer.counts.containsKey(fingerprint)) {
                        analyzer.counts.put(fingerprint, ((Integer) analyzer.counts.get(fingerprint)).intValue() + 1);
                    } else {
                        analyzer.counts.put(fingerprint, barcodeCount);
                    }
                    barcodeCount = (Integer) analyzer.counts.get(fingerprint);
                }
                if (barcodeCount.intValue() < 10) continue;
                barcodesToNotify.add(barcode);
            }
            // Each passing barcode goes to the single-barcode listener first, then all of them go
            // once to the batch listener; nothing is sent when none passed.
            Iterator itr2 = barcodesToNotify.iterator();
            while (itr2.hasNext()) {
                DetectedBarcode barcode = (DetectedBarcode) itr2.next();

                BarcodeScannerPlugin pluginInstance = (BarcodeScannerPlugin) analyzer.plugin;
                pluginInstance.notifyBarcodeScannedListener(barcode, imageDimensions);
            }
            if (barcodesToNotify.size() > 0) {
                // Convert the result to an array
                DetectedBarcode[] barcodesToNotifyArray = (DetectedBarcode[]) barcodesToNotify.toArray(new DetectedBarcode[0]);
                BarcodeScannerPlugin pluginInstance = (BarcodeScannerPlugin) analyzer.plugin;
                pluginInstance.notifyBarcodesScannedListener(barcodesToNotifyArray, imageDimensions);
            }
        }
    }

    @Override
    public final String operationName(ResultCompleter completer) {
        // Kind 2 has no branch of its own and, like any other unmatched kind, takes the default.
        switch (this.kind) {
            case 0:
                {
                    StillCaptureRunner runner = (StillCaptureRunner) this.owner;
                    CaptureSpecBuilder builder = (CaptureSpecBuilder) this.payload;
                    // The callback added to the builder holds the runner and the completer, which
                    // ties the completer to the request later built from this builder.
                    builder.addCallback(new CallbackSet(runner, completer));
                    return "submitStillCapture";
                }
            case 1:
                {
                    ZoomHandler handler = (ZoomHandler) this.owner;
                    ZoomValue zoomState = (ZoomValue) this.payload;
                    ((Executor) handler.executor).execute(new DispatchRunnable(handler, completer, zoomState, 1));
                    return "setZoomRatio";
                }
            case 3:
                {
                    androidx.camera.lifecycle.c_2 provider = (androidx.camera.lifecycle.c_2) this.owner;
                    CameraSetup cameraInfoCallback = (CameraSetup) this.payload;
                    // The chain over provider.c is built while holding provider.a. It is
                    // transformed by a kind 1 ValueHolder, and a kind 10 MultiCallback carries the
                    // completer.
                    synchronized (provider.a) {
                        ChainedFuture chain = ChainedFuture.from(provider.c);
                        ValueHolder transform = new ValueHolder(1, cameraInfoCallback);
                        TaskExecutor executor = AsyncHelpers.executor();
                        FutureOps.addCallback(
                                FutureOps.transform(chain, transform, executor),
                                new MultiCallback(provider, completer, cameraInfoCallback, 10),
                                AsyncHelpers.executor());
                        return "ProcessCameraProvider-initializeCameraX";
                    }
                }
            default:
                {
                    TextureSurfaceView texture = (TextureSurfaceView) this.owner;
                    Surface surface = (Surface) this.payload;
                    CameraLog.debug("TextureViewImpl", "Surface set on Preview.");
                    // The surface is handed over with a kind 1 CompleterConsumer wrapping the
                    // completer; the label includes the request and the surface.
                    texture.surfaceRequest.provideSurface(surface, AsyncHelpers.executor(), new CompleterConsumer(1, completer));
                    return "provideSurface[request=" + texture.surfaceRequest + " surface=" + surface + "]";
                }
        }
    }

}
