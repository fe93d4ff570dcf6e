/*
 * A character span that draws its text struck through and anti-aliased; StrikeTagHandler places it
 * over the text between strike tags. It has no fields, so its parcel methods write nothing and
 * both type-id methods return 0.
 */
package com.zaltator.android.appstore.view.widget;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class StrikeSpan extends CharacterStyle implements ParcelableSpan, UpdateAppearance {

    @Override
    public void updateDrawState(TextPaint paint) {
        // Strike-through is added to the existing paint flags. Anti-aliasing is then
        // enabled; other flags are kept.
        paint.setFlags(paint.getFlags() | paint.STRIKE_THRU_TEXT_FLAG);
        paint.setAntiAlias(true);
    }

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
