/*
 * Stand-in for the host platform's app config (the maker's own, not to be had): the channel id
 * comes from the system property renvanex.channel, "0" when unset.
 */
package com.renvanex.platform.executor;

public class AppConfig {
    public static String getChannelId() {
        return System.getProperty("renvanex.channel", "0");
    }
}
