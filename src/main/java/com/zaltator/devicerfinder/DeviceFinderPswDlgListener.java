/*
 * Callbacks through which the password dialog reports each request's verification outcome.
 */
package com.zaltator.devicerfinder;

interface DeviceFinderPswDlgListener {
    void onSuccess(int requestCode, String szJsonObject);

    void onFail(int requestCode, String szJsonObject);
}
