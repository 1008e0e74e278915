/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int HORIZONTAL = 2;
    int VERTICAL = 1;
}
