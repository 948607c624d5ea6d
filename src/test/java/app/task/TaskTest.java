/*
 * A chain of three tasks, where Upload needs Sync and Sync needs Storage, checks ordering by
 * compareTo. One task then runs through a real executor and the main looper. Identifiers are
 * simple class names, so a result reads "Storage done".
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    static class Base extends Task<String> {
        final List<String> posted = new ArrayList<>();
        /**
         * Counted down on the worker thread, so the test can wait for the background step without
         * sleeping.
         */
        final CountDownLatch ran = new CountDownLatch(1);

        @Override
        protected String doInBackground() {
            ran.countDown();
            return getIdentifier() + " done";
        }

        @Override
        protected void onPostExecute(String result) {
            posted.add(result);
        }

        @Override
        public String getIdentifier() {
            return getClass().getSimpleName();
        }

        @Override
        public String getVersion() {
            return "1";
        }
    }

    static class Storage extends Base {
    }

    @DependsOn(Storage.class)
    static class Sync extends Base {
    }

    @DependsOn(Sync.class)
    static class Upload extends Base {
    }

    @Test
    public void sortsDependenciesFirst() {
        Base storage = new Storage();
        Base sync = new Sync();
        Base upload = new Upload();
        List<Base> tasks = new ArrayList<>(Arrays.asList(upload, sync, storage));
        // Collections.sort uses compareTo, so this passes only if each task sorts after the ones
        // it depends on.
        Collections.sort(tasks);
        assertEquals(Arrays.asList(storage, sync, upload), tasks);
        // The result is 1 when the receiver depends on the argument and -1 in the reverse case.
        assertEquals(1, sync.compareTo(storage));
        assertEquals(-1, storage.compareTo(sync));
        // no direct link: an annotated task sorts after a plain one
        assertEquals(1, upload.compareTo(storage));
    }

    @Test
    public void runsThroughItsRunner() throws Exception {
        Base task = new Storage();
        task.init(RuntimeEnvironment.getApplication(), new TaskManager(), null, null);
        assertTrue(task.getContext().getFilesDir().getPath().endsWith(".Fabric/Storage"));
        task.startExecution();
        assertTrue(task.ran.await(5, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper, which Robolectric runs only when it is
        // idled. This polls for up to 50 × 20 ms = 1 s.
        for (int i = 0; i < 50 && task.posted.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("Storage done"), task.posted);
    }
}
