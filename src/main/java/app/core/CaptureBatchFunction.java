/*
 * Turns a list of capture specs into one batch of still-capture requests. Each spec is copied into
 * a builder and given either the capture result of a queued reprocess image or a template
 * override, plus an AE mode override when it applies, and it is paired with its own future. All
 * built requests go to the control in one submission, and the returned future combines the
 * per-request futures. index is this batch's position, and only batch 0 can receive the AE
 * override.
 */
package app.core;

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
            CaptureResultHolder outputImage = null;
            int i = block.templateType;
            // Only specs with template type 5 try to take a queued image. remove() throws on an
            // empty queue, and that is caught so the spec falls back to a template below.
            if (i == 5) {
                ImageRequeueQueue advancedOutputImageReader = runner.control.imageQueue;
                QueuedImage outputImagePackage = null;
                try {
                    outputImagePackage = (QueuedImage) advancedOutputImageReader.images.remove();
                } catch (NoSuchElementException e) {
                    // an empty queue leaves the capture without a reprocess image
                }
                if (outputImagePackage != null) {
                    ImageRequeueQueue advancedOutputImageReader2 = runner.control.imageQueue;
                    Image outputImage2 = outputImagePackage.getImage();
                    ImageWriter imageWriter = advancedOutputImageReader2.writer;
                    // The image is queued to the writer only when both the writer and the image
                    // exist. Its capture result is reused only when the details are
                    // CaptureImageDetails; otherwise the template fallback still applies even
                    // though the image was queued.
                    if (imageWriter != null && outputImage2 != null) {
                        imageWriter.queueInputImage(outputImage2);
                        ImageDetails imageProxy2 = outputImagePackage.getDetails();
                        if (imageProxy2 instanceof CaptureImageDetails) {
                            outputImage = ((CaptureImageDetails) imageProxy2).result;
                        }
                    }
                }
            }
            if (outputImage != null) {
                builder.imageResult = outputImage;
            } else {
                // Worked cases: mode 3 without keepTemplate gives 4 for any spec; otherwise a spec
                // of type -1 or 5 gets 2; a spec of type 1 in mode 0 keeps its own type, because
                // -1 here means no override.
                int templateType = -1;
                if (runner.mode == 3 && !runner.keepTemplate) {
                    templateType = 4;
                } else if (i == -1 || i == 5) {
                    templateType = 2;
                }
                if (templateType != -1) {
                    builder.templateType = templateType;
                }
            }
            AeModeQuirk aeQuirk = runner.aeQuirk;
            // The AE mode value 3 is added only when the quirk is both required and supported and
            // this is batch 0.
            if (aeQuirk.required && index == 0 && aeQuirk.supported) {
                MutableOptions aeOptions = MutableOptions.create();
                CaptureRequest.Key<Integer> key = CaptureRequest.CONTROL_AE_MODE;
                Integer aeMode = 3;
                aeOptions.put(RequestOptions.keyFor(key), aeMode);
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
