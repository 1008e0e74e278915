package com.renvanex.cs;

import android.app.Activity;

import com.renvanex.examples.Host;

import java.lang.reflect.Field;

import server.StandIns;

/**
 * What the customer-service tests share: fresh helper singletons, the stand-in kefu server behind
 * the proxy settings, and a host activity with CSInterface initialised on it.
 */
class CsHost {
    final StandIns servers;
    final CSInterface plugin = new CSInterface();
    final Activity host;

    CsHost(int agents) throws Exception {
        // The resets come before StandIns and the host activity, so the plug-in's init builds new
        // helpers that use this test's proxy settings.
        reset(CRMHelper.class);
        reset(FAQHelper.class);
        servers = new StandIns(0, agents);
        servers.useAsProxy();
        host = Host.hostActivity(plugin);
    }

    static void reset(Class<?> singleton) throws Exception {
        // Nulling the static "instance" field makes the next getInstance build a new object. This
        // throws if the field is renamed.
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Calls a plug-in function and opens the activity it starts. */
    CSMActivity open(String function, String... args) throws Exception {
        Host.call(plugin, function, args);
        return (CSMActivity) Host.openStarted(host);
    }

    void stop() throws Exception {
        endHelper();
        servers.stop();
    }

    /** Ends the helper's loops, so that none of them polls the next test's server. */
    static void endHelper() throws Exception {
        Field status = CRMHelper.class.getDeclaredField("status");
        status.setAccessible(true);
        // Set idle first, then shutdownNow interrupts whatever task is still running.
        status.set(CRMHelper.getInstance(), CRMHelper.STATUS_IDLE);
        CRMHelper.getInstance().threadPool.shutdownNow();
    }
}
