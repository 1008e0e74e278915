/*
 * Callback for an HTTP request's outcome: the body on success, or a code and body on failure.
 */
package com.renvanex.cs.net;

public interface HttpListener {

    void onSuccess(String response);

    void onFail(int responseCode, String response);
}
