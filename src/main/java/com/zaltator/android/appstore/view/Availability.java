/*
 * Declares a one-method contract that reports, as a boolean, whether something is currently
 * available.
 */
package com.zaltator.android.appstore.view;

public interface Availability {
    boolean isAvailable();
}
