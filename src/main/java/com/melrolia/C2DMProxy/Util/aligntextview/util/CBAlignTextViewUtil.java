/*
 * Replaces ten full-width or CJK punctuation marks with their ASCII counterparts, so every
 * occurrence of each mark in the text is swapped.
 */
package com.melrolia.C2DMProxy.Util.aligntextview.util;

public class CBAlignTextViewUtil {

    public static String replacePunctuation(String content) {
        String newContent = content.replace('，', ',');
        newContent = newContent.replace('。', '.');
        newContent = newContent.replace('【', '[');
        newContent = newContent.replace('】', ']');
        newContent = newContent.replace('？', '?');
        newContent = newContent.replace('！', '!');
        newContent = newContent.replace('（', '(');
        newContent = newContent.replace('）', ')');
        // Both curly double quotes become the same straight quote, so opening and closing quotes
        // can no longer be told apart afterwards.
        newContent = newContent.replace('“', '"');
        newContent = newContent.replace('”', '"');
        return newContent;
    }
}
