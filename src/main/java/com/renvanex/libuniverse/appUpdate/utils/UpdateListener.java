package com.renvanex.libuniverse.appUpdate.utils;

/**
 * Callbacks of the update flow. The click listeners skip a null listener.
 */
public interface UpdateListener {

    /** type 0: install, 1: cancel. */
    void onButtonClick(int type);

    /** The result of applying the patch of that version: 1 on success, negative on failure. */
    void onPatchApkStatus(String version, int type);
}
