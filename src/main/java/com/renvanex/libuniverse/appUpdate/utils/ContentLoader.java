/*
 * Downloads the body at utils.checkURL with one GET request and passes the text to
 * utils.parseResult, which runs on whatever thread executes this Runnable. The connection class is
 * chosen from the URL scheme, and the body is joined line by line. Only an HTTP 200 response
 * reaches parseResult. Every failure is printed and swallowed, so the caller gets no signal that a
 * check failed.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runnable that fetches the text at utils.checkURL and passes it to utils.parseResult; it does
 * network I/O, so run it off the main thread.
 */
final class ContentLoader implements Runnable {
    /**
     * Shared UpdateUtils: checkURL is read once at the start of run, and parseResult receives the
     * fetched text.
     */
    final UpdateUtils utils;

    ContentLoader(UpdateUtils updateUtils) {
        this.utils = updateUtils;
    }

    @Override
    public final void run() {
        BufferedReader reader = null;

        try {
            // A malformed or null checkURL throws here and lands in the catch, so parseResult is
            // never called for it.
            URL url = new URL(utils.checkURL);
            HttpURLConnection con = null;
            // The scheme compare ignores case, so "HTTPS" also takes the HttpsURLConnection cast.
            // Both branches end in the same HttpURLConnection variable, so the code below does not
            // care which one ran.
            if (url.getProtocol().toLowerCase().equals("https")) {
                con = (HttpsURLConnection) url.openConnection();
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            // Only connecting is bounded, at 10000 ms; no read timeout is set here.
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            con.setRequestProperty(
                    "Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            con.setRequestProperty(
                    "User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
            con.connect();

            con.getResponseCode();
            // Any status other than 200, including redirects and errors, skips parseResult
            // silently.
            if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // An InputStreamReader built without a charset decodes the body with the platform
                // default charset.
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // Line breaks are dropped: "a\nb" arrives as "ab". An empty 200 body still calls
                // parseResult with "".
                String lines = "";
                String line = "";
                while ((line  = reader.readLine()) != null)
                {
                    lines =lines + line;
                }
                utils.parseResult(lines);
            }

        } catch (Exception e) {
            // Any exception in the request, status check or read ends here; there is no retry and
            // no callback to utils.
            e.printStackTrace();
        }
        finally {
            // reader stays null when the request failed or the status was not 200, so only a body
            // stream that was actually opened gets closed.
            if(reader !=null){
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
