/*
 * Checks licence handling when no usable licence exists: checkout fails and names the path in
 * force, the put calls change that path and the log output, and batch optimization reports the
 * licence error for each task.
 */
package privelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LicenseTest {
    @Test void checkoutIsRefusedNamingThePathInForce() {
        List<String> err = new ArrayList<>(), log = new ArrayList<>();
        try (Env env = new Env("/opt/first.lic")) {
            env.set_Stream(streamtype.err, err::add);
            env.set_Stream(streamtype.log, log::add);
            Error e = assertThrows(Error.class, () -> env.checkoutlicense(feature.optimizer));
            assertTrue(e.getMessage().startsWith("err_license"));
            assertTrue(e.getMessage().contains("/opt/first.lic"));
            assertTrue(err.get(0).contains("/opt/first.lic"));
            // The failure reaches the err stream and the exception, but nothing reaches the log
            // stream.
            assertTrue(log.isEmpty());

            env.putlicensepath("/opt/second.lic");
            env.putlicensecode(new int[21]);
            env.putlicensewait(1);
            env.putlicensedebug(1);
            e = assertThrows(Error.class, () -> env.checkoutlicense(feature.optimizer));
            assertTrue(e.getMessage().contains("/opt/second.lic"));
            // After the put calls, the log stream also gets a message naming the new path.
            assertTrue(log.get(0).contains("/opt/second.lic"));
            env.putlicensecode(null);

            assertThrows(Error.class, () -> env.expirylicenses(new long[1]));
            env.checkinlicense(feature.optimizer);
            env.checkinall();
            env.resetexpirylicenses();
        }
        Env.licensecleanup();
    }

    @Test void batchOptimizationIsBehindTheLicence() {
        // Resources close in reverse order, so both tasks are released before the Env they were
        // made in.
        try (Env env = new Env(); Task first = new Task(env); Task second = new Task(env)) {
            rescode[] trm = new rescode[2], r = new rescode[2];
            env.optimizebatch(false, 10, 2, new Task[] { first, second }, trm, r);
            assertArrayEquals(new rescode[] { rescode.err_license, rescode.err_license }, r);
            assertArrayEquals(new rescode[] { rescode.ok, rescode.ok }, trm);

            rescode[] untouched = new rescode[2];
            assertThrows(NullPointerException.class, () -> env.optimizebatch(false, 10, 2, new Task[] { first, null }, untouched, untouched));
            // A null task throws before any result is written, so the shared output array keeps
            // null.
            assertNull(untouched[0]);
        }
        Env.shutdownglobalthreadpool();
    }
}
