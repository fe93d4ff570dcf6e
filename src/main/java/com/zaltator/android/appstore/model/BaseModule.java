/*
 * Serializable base for page modules, giving each an id and an integer module_weight.
 */
package com.zaltator.android.appstore.model;

import java.io.Serializable;

public class BaseModule implements Serializable {
    public volatile String id;
    public volatile int module_weight;
}
