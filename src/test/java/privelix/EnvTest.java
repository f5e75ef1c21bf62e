/*
 * Checks the lifecycle and static queries of Env: creating and releasing handles, dispose racing a
 * native call that is still running, stream handlers and linked files, and version numbers and
 * response-code descriptions.
 */
package privelix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvTest {
    @TempDir Path dir;

    @Test void staticBlockLoadsTheLibrary() {
        assertTrue(Env.checkversion());
    }

    /**
     * Each constructor must give a nonzero handle and close must set it to 0, while a second close
     * or dispose on an Env already released must not throw.
     */
    @Test void createAndRelease() {
        for (Env env : new Env[] { new Env(), new Env("a.lic"), new Env(true), new Env("a.lic", true) }) {
            assertNotEquals(0, env.get());
            env.close();
            assertEquals(0, env.get());
            env.close();
            env.dispose();
        }
    }

    /**
     * The log handler runs inside echointro, starts two threads that call dispose, and waits until
     * each is blocked or finished; the handle must still be nonzero at that point, so dispose has
     * to wait for the running call, and it is 0 only after both threads are joined.
     */
    @Test void disposeWaitsForTheRunningCall() throws Exception {
        Env env = new Env();
        List<Thread> disposers = new ArrayList<>();
        // connectStream takes the handler first and the stream type second, the reverse of
        // set_Stream.
        env.connectStream(msg -> {
            for (int i = 0; i < 2; i++) {
                Thread t = new Thread(env::dispose);
                disposers.add(t);
                t.start();
            }
            for (Thread t : disposers)
                while (t.isAlive() && t.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
            assertNotEquals(0, env.get());
        }, streamtype.log);
        env.echointro(0);
        for (Thread t : disposers) t.join();
        assertEquals(0, env.get());
    }

    @Test void handlerGetsMessagesUntilDetached() {
        List<String> log = new ArrayList<>();
        try (Env env = new Env()) {
            env.connectStream(log::add, streamtype.log);
            env.echointro(0);
            assertEquals(1, log.size());
            assertTrue(log.get(0).contains("11.1"));
            env.echointro(1);
            // echointro(1) adds at least two messages to the one already there.
            assertTrue(log.size() > 2);
            int seen = log.size();
            env.set_Stream(streamtype.log, null);
            env.echointro(1);
            env.set_Stream(streamtype.log, log::add);
            // A null handler detaches the stream, and cleanup also silences the handler attached
            // just before it, so neither later echointro adds to log.
            env.cleanup();
            env.echointro(1);
            assertEquals(seen, log.size());
        }
    }

    @Test void linkedFileTruncatesOrAppends() throws Exception {
        Path file = dir.resolve("log.txt");
        Files.writeString(file, "before\n");
        try (Env env = new Env()) {
            env.linkfiletostream(streamtype.log, file.toString(), 1);
            env.echointro(0);
        }
        // The file is read only after the try block has closed the Env; appending keeps the old
        // line, while truncating leaves only the one-line banner.
        List<String> lines = Files.readAllLines(file);
        assertEquals("before", lines.get(0));
        assertTrue(lines.get(1).contains("11.1"));
        try (Env env = new Env()) {
            env.linkfiletostream(streamtype.log, file.toString(), 0);
            env.echointro(0);
        }
        assertEquals(1, Files.readAllLines(file).size());
        try (Env env = new Env()) {
            Error e = assertThrows(Error.class, () -> env.linkfiletostream(streamtype.log, dir.resolve("no/such").toString(), 0));
            assertTrue(e.getMessage().startsWith("err_file_open"));
        }
    }

    @Test void version() {
        int[] major = new int[1], minor = new int[1], build = new int[1];
        Env.getversion(major, minor, build);
        assertEquals(11, major[0]);
        assertEquals(1, minor[0]);
        assertTrue(build[0] > 0);
        // Each output array must hold exactly one element, so a longer array is refused as well.
        assertThrows(ArrayLengthException.class, () -> Env.getversion(major, minor, new int[2]));
    }

    @Test void codeDescriptions() {
        StringBuffer sym = new StringBuffer(), str = new StringBuffer();
        Env.getcodedesc(rescode.ok, sym, str);
        assertEquals("ok", sym.toString());
        // sym is emptied between calls so the check sees only the second name; str is not emptied,
        // and the contains check allows for that.
        sym.setLength(0);
        Env.getcodedesc(rescode.err_not_posdef, sym, str);
        assertEquals("err_not_posdef", sym.toString());
        assertTrue(str.toString().contains("positive definite"));
    }
}
