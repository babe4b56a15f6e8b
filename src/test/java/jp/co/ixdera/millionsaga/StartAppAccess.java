/*
 * Exposes StartApp's package-private helpers as public methods for tests in other packages. launch
 * returns the main activity rather than its controller, and waitFor fixes the timeout at 10
 * seconds.
 */
package jp.co.ixdera.millionsaga;

import java.util.function.BooleanSupplier;

/** StartApp's helpers for the tests of other packages. */
public class StartAppAccess {
    public static millionsaga launch() {
        return StartApp.launch().get();
    }

    public static int port(String key) throws Exception {
        return StartApp.port(key);
    }

    public static void idle() {
        StartApp.idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        StartApp.waitFor(condition, 10000);
    }
}
