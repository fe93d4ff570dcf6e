/*
 * Category with a title, type, icon link and a list of CategoryInfo entries; each entry can point
 * back to its parent Category.
 */
package com.zaltator.android.appstore.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 具体分类类型
 *
 */
public class Category extends BaseModule {
    /**
     * 一般分类
     */
    public static final String TYPE_NORMAL = "Normal";
    /**
     * 游戏分类
     */
    public static final String TYPE_GAME = "Game";

    /**
     * 显示分类标题
     */
    public volatile String title;
    /**
     * 类型
     */
    public volatile String type;
    /**
     * 图标链接
     */
    public volatile String iconUrl;
    /**
     * 子分类信息的集合
     */
    public volatile List<CategoryInfo> mCatInfos = new ArrayList<CategoryInfo>();

    /**
     * The match ignores case, so "game" counts as a game category; a null or any other type gives
     * false.
     */
    public boolean isGameCategory() {
        return type != null && TYPE_GAME.equalsIgnoreCase(type);
    }
    
    public static class CategoryInfo implements Serializable {

        /**
         * 显示分类的名称
         */
        public volatile String title;
        /**
         * 分类id
         */
        public volatile String id;
        /**
         * 所属分类
         */
        public volatile Category parent;
        
        /**
         * Joins id and title with a dash, so id 7 and title Puzzle give "7 - Puzzle".
         */
        @Override
        public String toString() {
            return id + " - " + title;
        }        
    }
}
