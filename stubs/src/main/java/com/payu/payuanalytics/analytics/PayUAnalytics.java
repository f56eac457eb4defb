/*
 * Stand-in for PayU's analytics library (not served by any registry here). Each logged event is
 * kept, one line each, in a local cache: a file under the app's files dir named by the cache name,
 * so what was logged can be read back. Nothing is uploaded.
 */
package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PayUAnalytics {

    private final File cache;

    protected PayUAnalytics(Context context, String cacheName) {
        cache = new File(context.getApplicationContext().getFilesDir(), cacheName);
    }

    public static PayUAnalytics getInstance(Context context, String cacheName) {
        return new PayUAnalytics(context, cacheName);
    }

    public void log(String event) {
        synchronized (PayUAnalytics.class) {
            try (FileWriter writer = new FileWriter(cache, true)) {
                writer.write(event + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
