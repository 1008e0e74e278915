package com.renvanex.examples;

import android.app.Activity;

import com.renvanex.cs.CSInterface;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandIns;

/**
 * Plays the plug-in host: -Dfunction=NAME -Dargs=a,b,... calls that @YFunction of the plug-in it
 * belongs to (cs_... is the customer-service plug-in) after onInit(activity), with the stand-in
 * servers behind the proxy settings; then prints what sendResult delivers and what the opened
 * screen shows after -Dwait milliseconds, and draws it to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        String function = System.getProperty("function", "cs_show");
        String argList = System.getProperty("args", "");
        String[] args = argList.isEmpty() ? new String[0] : argList.split(",", -1);
        long wait = Long.parseLong(System.getProperty("wait", "3000"));

        StandIns servers = new StandIns(0, 1);
        servers.useAsProxy();
        YmnPluginWrapper plugin = new CSInterface();
        Activity host = Host.hostActivity(plugin);
        // the FAQ download of onInit runs in the background; give it a moment, as a host's start-up would
        Host.waitFor(() -> new File(host.getFilesDir(), "faq.json").exists(), 3000);

        System.out.println("call " + function + "(" + argList + ")");
        Host.call(plugin, function, args);
        Activity screen = Host.openStarted(host);
        Host.waitFor(() -> false, wait);
        Activity shown = screen == null ? host : screen;
        System.out.println("screen " + shown.getClass().getSimpleName() + ": " + Host.texts(shown.getWindow().getDecorView()));
        String png = "target/screen-" + function + ".png";
        Host.snapshot(shown.getWindow().getDecorView(), png);
        System.out.println("drawn to " + png);
        shown.finish();
        servers.stop();
    }
}
