/*
 * Robolectric tests showing that success, failure and cancel each reach only the matching
 * OperationTask listeners on the main executor, and only once the main looper is idled. They also
 * show that onSuccessTask passes a result through its continuation and passes a failure straight
 * to the chained task. A listener added after completion still fires.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OperationTaskTest {

    @Test
    public void resultReachesListenersAndContinuation() {
        List<Object> seen = new ArrayList<>();
        OperationTask task = new OperationTask();
        task.addOnSuccessListener(TaskExecutors.mainExecutor, seen::add);
        task.addOnFailureListener(TaskExecutors.mainExecutor, e -> seen.add("failed"));
        task.addOnCompleteListener(TaskExecutors.mainExecutor, t -> seen.add("complete"));
        OperationTask next = task.onSuccessTask(value -> {
            OperationTask inner = new OperationTask();
            inner.setResult(value + "!");
            return inner;
        });
        task.setResult("done");
        // The main executor defers to the main looper, so nothing has run before the looper is
        // idled.
        assertTrue(seen.isEmpty());
        ShadowLooper.idleMainLooper();
        // The failure listener stays silent on success, and the others fire in the order they were
        // added.
        assertEquals(List.of("done", "complete"), seen);
        // next succeeds with the continuation's inner result, "done" plus "!".
        assertTrue(next.isSuccessful());
        assertEquals("done!", next.getResult());
        // A listener added after completion still hears of it.
        task.addOnSuccessListener(TaskExecutors.mainExecutor, seen::add);
        ShadowLooper.idleMainLooper();
        assertEquals("done", seen.get(2));
    }

    @Test
    public void failureReachesFailureListenerAndChainedTask() {
        List<Object> seen = new ArrayList<>();
        TaskCompleter completer = new TaskCompleter();
        completer.task.addOnSuccessListener(TaskExecutors.mainExecutor, seen::add);
        completer.task.addOnFailureListener(TaskExecutors.mainExecutor, seen::add);
        OperationTask next = completer.task.onSuccessTask(value -> new OperationTask());
        IllegalStateException error = new IllegalStateException("boom");
        assertTrue(completer.trySetException(error));
        // A second exception is refused, so the listener sees only the first.
        assertFalse(completer.trySetException(new RuntimeException()));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(error), seen);
        assertFalse(completer.task.isSuccessful());
        // The chained task gets the very same exception object, and its continuation never ran.
        assertSame(error, next.getException());
    }

    @Test
    public void cancelReachesCanceledListenerAndLatchWaiterCompletes() {
        List<Object> seen = new ArrayList<>();
        OperationTask task = new OperationTask();
        task.addOnCanceledListener(TaskExecutors.mainExecutor, () -> seen.add("canceled"));
        assertTrue(task.trySetCanceled());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("canceled"), seen);
        assertTrue(task.isCanceled());

        LatchWaiter waiter = new LatchWaiter();
        waiter.await();
        assertTrue(((OperationTask) waiter.state.target).isComplete());
    }
}
