/*
 * Serializable style for a search entry: a type that starts as TYPE_APP and may be TYPE_GAME, a
 * hot word, and two colour strings.
 */
package com.zaltator.android.appstore.model;

import java.io.Serializable;

public class SearchStyle implements Serializable {

    public static final String TYPE_GAME = "Game";
    public static final String TYPE_APP = "App";

    private static final long serialVersionUID = -488533891324126593L;

    public volatile String type = TYPE_APP;
    public volatile String hotword;
    public volatile String bgcolor;
    public volatile String color;
}
