package kr.pe.meinside.cctvdropbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

import dropboxstandin.DropboxStandIn;
import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;

class TestSupport {
    /**
     * Starts the Dropbox stand-in in a new folder for each test and points the app at it, with no
     * Dropbox client built yet and no sign-in flow returned, as on a fresh start of the app.
     */
    static class DropboxRule extends TemporaryFolder {
        DropboxStandIn standIn;

        @Override
        protected void before() throws Throwable {
            // super.before() creates the temporary folder that newFolder() below needs.
            super.before();
            standIn = new DropboxStandIn(newFolder());
            System.setProperty("dropbox.host", standIn.host());
            // Reflection clears the static client so no client from an earlier test, built for
            // another port, is reused. If the field is renamed, getDeclaredField throws and every
            // test fails here.
            Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
            client.setAccessible(true);
            client.set(null, null);
            // A leftover static sign-in result from an earlier test would otherwise be seen as a
            // fresh one.
            AuthActivity.result = null;
        }

        @Override
        protected void after() {
            // The server stops before super.after() deletes the folder it serves from.
            standIn.stop();
            super.after();
        }
    }

    /**
     * Runs the main looper, as the device would, until a background task's result has arrived;
     * the looper's clock moves on with the real one, for delayed messages.
     */
    static void waitFor(BooleanSupplier done) {
        // This loops at most 1000 rounds, each advancing the looper clock 10 ms and sleeping 10
        // ms, so about ten seconds or more of real time. On timeout it returns without failing,
        // and callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
