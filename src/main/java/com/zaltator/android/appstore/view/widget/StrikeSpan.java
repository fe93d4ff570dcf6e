package com.zaltator.android.appstore.view.widget;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class StrikeSpan extends CharacterStyle implements ParcelableSpan, UpdateAppearance {

    @Override
    public void updateDrawState(TextPaint paint) {
        // setFlags replaces all paint flags with strike-through alone. Anti-aliasing is then
        // restored; other flags stay cleared.
        paint.setFlags(paint.STRIKE_THRU_TEXT_FLAG);
        paint.setAntiAlias(true);
    }

    /**
     * Type id 0 and empty parcel writes: the span holds no state to save.
     */
    @Override
    public int getSpanTypeId() {
        return 0;
    }

    @Override
    public int getSpanTypeIdInternal() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public void writeToParcelInternal(Parcel dest, int flags) {

    }

}
