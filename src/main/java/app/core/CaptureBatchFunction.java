/*
 * Turns a list of capture specs into one batch of still-capture requests. Each spec is copied into
 * a builder and given either the capture result of a queued reprocess image or a template
 * override, plus an AE mode override when it applies, and it is paired with its own future. All
 * built requests go to the control in one submission, and the returned future combines the
 * per-request futures. index is this batch's position, and only batch 0 can receive the AE
 * override.
 */
package app.core;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageWriter;

import async.PendingFuture;

import camera.ImageDetails;
import camera.QueuedImage;

import futures.AsyncTransform;
import futures.FutureOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import options.RequestOptions;

import pipeline.CaptureSpec;
import pipeline.CaptureSpecBuilder;
import pipeline.FrozenOptions;
import pipeline.MutableOptions;

import quirks.AeModeQuirk;

import state.CaptureImageDetails;

import util.AsyncHelpers;

public final class CaptureBatchFunction implements AsyncTransform {
    public final StillCaptureRunner owner;
    public final List results;
    public final int index;

    public CaptureBatchFunction(StillCaptureRunner owner, List results, int index) {
        this.owner = owner;
        this.results = results;
        this.index = index;
    }

    @Override
    public final PendingFuture buildBatch(Object captureResult) {
        StillCaptureRunner runner = owner;
        List configs = results;
        ArrayList futures = new ArrayList();
        ArrayList tagBundles = new ArrayList();
        Iterator itr = configs.iterator();
        while (itr.hasNext()) {
            CaptureSpec block = (CaptureSpec) itr.next();
            CaptureSpecBuilder builder = CaptureSpecBuilder.from(block);
            CaptureResultHolder imageResult = null;
            int specTemplate = block.templateType;
            // Only zero-shutter-lag specs try to take a queued image. remove() throws on an
            // empty queue, and that is caught so the spec falls back to a template below.
            if (specTemplate == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG) {
                ImageRequeueQueue imageQueue = runner.control.imageQueue;
                QueuedImage queued = null;
                try {
                    queued = (QueuedImage) imageQueue.images.remove();
                } catch (NoSuchElementException e) {
                    // an empty queue leaves the capture without a reprocess image
                }
                if (queued != null) {
                    Image image = queued.getImage();
                    ImageWriter imageWriter = runner.control.imageQueue.writer;
                    // The image is queued to the writer only when both the writer and the image
                    // exist. Its capture result is reused only when the details are
                    // CaptureImageDetails; otherwise the template fallback still applies even
                    // though the image was queued.
                    if (imageWriter != null && image != null) {
                        imageWriter.queueInputImage(image);
                        ImageDetails details = queued.getDetails();
                        if (details instanceof CaptureImageDetails) {
                            imageResult = ((CaptureImageDetails) details).result;
                        }
                    }
                }
            }
            if (imageResult != null) {
                builder.imageResult = imageResult;
            } else {
                // Worked cases: mode 3 without keepTemplate gives video snapshot for any spec;
                // otherwise a spec of type -1 or zero shutter lag gets still capture; a spec of
                // type preview in mode 0 keeps its own type, because -1 here means no override.
                int templateType = -1;
                if (runner.mode == 3 && !runner.keepTemplate) {
                    templateType = CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
                } else if (specTemplate == -1 || specTemplate == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG) {
                    templateType = CameraDevice.TEMPLATE_STILL_CAPTURE;
                }
                if (templateType != -1) {
                    builder.templateType = templateType;
                }
            }
            AeModeQuirk aeQuirk = runner.aeQuirk;
            // The always-flash AE mode is added only when the quirk is both required and supported
            // and this is batch 0.
            if (aeQuirk.required && index == 0 && aeQuirk.supported) {
                MutableOptions aeOptions = MutableOptions.create();
                aeOptions.put(RequestOptions.keyFor(CaptureRequest.CONTROL_AE_MODE),
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.addOptions(new RequestOptions(FrozenOptions.copyOf(aeOptions)));
            }
            // Each spec gets its own future from a kind 0 callback holding its builder, so futures
            // and built requests line up by position in the two lists.
            futures.add(AsyncHelpers.future(new TaggedCallback(runner, 0, builder)));
            tagBundles.add(builder.build());
        }
        runner.control.submitCaptureRequests(tagBundles);
        return FutureOps.allOf(futures);
    }
}
