/*
 * An Html.TagHandler that covers the text between strike tags with a StrikeSpan, recording the
 * editable's length at the opening tag and again at the closing tag. Example:
 * "a<strike>bc</strike>" spans offsets 1 to 3, which is "bc".
 */
package com.zaltator.android.appstore.view.widget;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;

import org.xml.sax.XMLReader;

public class StrikeTagHandler implements Html.TagHandler{

    private int strikeStart = 0;
    private int strikeEnd = 0;

    @Override
    public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader) {
        if(tag.toLowerCase().equals("strike")){
            if(opening){
                // Only one start is kept, so a nested opening tag overwrites the outer tag's
                // start.
                strikeStart = editable.length();
            } else {
                strikeEnd = editable.length();
                editable.setSpan(new StrikeSpan(), strikeStart, strikeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
