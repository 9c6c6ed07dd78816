// Starts the web services stand-in (WebStandIn) with the test JVM and stops it when the run ends (surefire listener).
package stubs.web;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class WebStandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        WebStandIn.start();
    }

    @Override
    public void testRunFinished(Result result) {
        WebStandIn.stop();
    }
}
