/*
 * Runs TvSession through JUnit; exit code 1 on failure.
 */
package stub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * TV STAND-IN entry point (stubs/tv): runs TvSession in Robolectric, the app's host here.
 */
public final class TvMain {

    private TvMain() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
