/*
 * Stand-in for the analytics service's StandardExceptionParser, which no registry here serves:
 * the analytics service is not rebuilt. Describes an exception by its class, message and thread.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    /**
     * Arguments ignored; the library picks the reported stack frame by these packages.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getSimpleName() + " (" + t.getMessage() + "); Thread: " + threadName;
    }
}
