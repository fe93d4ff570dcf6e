/*
 * Declares a one-method contract that maps one android.graphics.Point to another Point.
 */
package com.zaltator.android.appstore.view;

import android.graphics.Point;

public interface PointConverter {
    Point convert(Point point);
}
