package com.renvanex.examples;

import android.app.Activity;
import android.view.View;

import com.renvanex.cs.CSInterface;
import com.renvanex.toutiaoad.ToutiaoAdInterface;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandIns;

/**
 * Plays the plug-in host: -Dfunction=NAME -Dargs=a,b,... calls that @YFunction of the plug-in it
 * belongs to (cs_... the customer-service plug-in, the others the ad plug-in) after
 * onInit(activity), with the stand-in servers behind the proxy settings. Several calls in a row
 * are separated by ';' in both. It prints what sendResult delivers and what the screen shows
 * after -Dwait milliseconds, and draws it to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        String[] functions = System.getProperty("function", "cs_show").split(";");
        // Limit -1 keeps trailing empty entries, so the i-th list stays with the i-th function
        // even when later functions take no arguments.
        String[] argLists = System.getProperty("args", "").split(";", -1);
        long wait = Long.parseLong(System.getProperty("wait", "3000"));

        StandIns servers = new StandIns(0, 1);
        servers.useAsProxy();
        // The first function's prefix picks the plug-in for the whole run. All later calls go to
        // that same plug-in.
        YmnPluginWrapper plugin = functions[0].startsWith("cs_") ? new CSInterface() : new ToutiaoAdInterface();
        Activity host = Host.hostActivity(plugin);
        // the FAQ download of onInit runs in the background; give it a moment, as a host's start-up would
        Host.waitFor(() -> new File(host.getFilesDir(), "faq.json").exists(), 3000);

        Activity shown = host;
        for (int i = 0; i < functions.length; i++) {
            // A function with no argument list of its own gets no arguments.
            String argList = i < argLists.length ? argLists[i] : "";
            // An empty list means no arguments. Limit -1 keeps empty trailing arguments, so "a,"
            // passes two.
            String[] args = argList.isEmpty() ? new String[0] : argList.split(",", -1);
            System.out.println("call " + functions[i] + "(" + argList + ")");
            Host.call(plugin, functions[i], args);
            // The condition never holds, so this always runs the main looper for the full 300 ms.
            Host.waitFor(() -> false, 300);
            // Only activities started from the host are opened. The screen shown is the last
            // activity opened, or the host if none was.
            Activity opened = Host.openStarted(host);
            shown = opened == null ? shown : opened;
        }
        Host.waitFor(() -> false, wait);

        List<View> over = new ArrayList<>(Host.windows());
        // What remains are the windows over the screen, such as dialogs and floating panels.
        over.remove(shown.getWindow().getDecorView());
        over.remove(host.getWindow().getDecorView());
        System.out.println("screen " + shown.getClass().getSimpleName() + ": " + Host.texts(shown.getWindow().getDecorView()));
        for (View window : over) {
            System.out.println("window over it: " + Host.texts(window));
        }
        String png = "target/screen-" + functions[functions.length - 1] + ".png";
        Host.snapshot(shown.getWindow().getDecorView(), over, png);
        System.out.println("drawn to " + png);
        servers.stop();
    }
}
