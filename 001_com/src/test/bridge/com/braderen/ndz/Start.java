/*
 * A single JUnit entry point that drives AppRunner from system properties. It runs nothing unless
 * the working directory ends with the chosen part. An engine call takes precedence over loadUrl,
 * and then each bridge call runs in order.
 */
package com.braderen.ndz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test: surefire's patterns skip it; README runs it with -Dtest=Start).
 * -Dcall=NAME -Djson=JSON: the engine calls APIxian.jsmethod_NAME; or -DloadUrl=URL: the pay screen alone.
 * -Dbridge="name:arg|name|tap:text": then the open page's bridge calls (and a user's taps), in a row.
 * -Dpart=002_activity: run in that part only (with -am the part it builds on has this class too).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // The part defaults to 001_com; in any other module that also holds this class, the run
        // returns at once.
        if (!System.getProperty("user.dir").endsWith(System.getProperty("part", "001_com"))) {
            return;
        }
        AppRunner app = new AppRunner(true);
        String call = System.getProperty("call", "");
        String loadUrl = System.getProperty("loadUrl", "");
        if (!call.isEmpty()) {
            app.call(call, System.getProperty("json", "{}"));
        } else if (!loadUrl.isEmpty()) {
            app.openPayScreen(loadUrl);
        }
        // The pipe is escaped because split takes a regular expression; an empty property yields
        // one empty string, which is skipped.
        for (String bridgeCall : System.getProperty("bridge", "").split("\\|")) {
            if (!bridgeCall.isEmpty()) {
                app.bridge(bridgeCall);
            }
        }
    }
}
