/*
 * Interface for reporting a component's event status and progress, or a failure with its cause.
 */
package com.zaltator.android.appstore.manager;

public interface StatusCallback {

    void reportStatus(String compName, String eventKey, int status, int progress, boolean explicit);

    void reportFailure(String compName, String eventKey, Throwable e, int status, String msg);

}
