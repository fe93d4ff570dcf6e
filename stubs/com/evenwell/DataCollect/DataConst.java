/*
 * Stand-in for the vendor's com.evenwell.DataCollect constants (not served by any registry):
 * only what the splash-ad SDK names.
 */
package com.evenwell.DataCollect;

public class DataConst {
    public enum SendStrategy { PERIOD }
}
