/*
 * Starts the main activity under Robolectric with the package's launcher intent, then prints the
 * URL its WebView last loaded and its user agent.
 */
package id.dranotro.app;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android's launcher does and prints what the WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("id.dranotro.app");
        // setup() runs the activity through creation and resume, so loading done in those
        // callbacks has happened before the WebView is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The WebView must be the first child of the content frame; any other layout makes this
        // cast fail.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("URL: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
    }
}
