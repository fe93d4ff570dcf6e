/*
 * Tracking tag kept as a type string and an int ID, written and read in the form Type_ID.
 */
package com.zaltator.android.appstore.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 数据收集信息，格式为 类型_ID
 *
 */
public class DataCollectionInfo implements Serializable {

    /**
     * 类型
     */
    public volatile String Type;

    /**
     * ID，数字，不加类型前缀
     */
    public volatile int ID;
    
    /**
     * Returns the tag to its unset state, so both getters then return null.
     */
    public void reset() {
        Type = null;
        ID = 0;
    }

    /**
     * 获取采集信息
     * @return id with type
     */
    public String getIDWithType() {
        // Needs both parts: Type "banner" with ID 12 gives "banner_12", while ID 0 or below gives
        // null.
        if (Type != null && ID > 0) {
            return Type + "_" + ID;
        } else {
            return null;
        }
    }

    /**
     * 获取采集信息 id
     * @return id
     */
    public String getID() {
        if (ID <= 0) return null;
        return String.valueOf(ID);
    }

    /**
     * 解析数据
     * @param id
     * @return
     */
    public static DataCollectionInfo parse(String id) {
        // Splits at the first underscore, so "app_35" gives Type app and ID 35. The rest must
        // parse as an int, or Integer.valueOf throws NumberFormatException.
        if (!TextUtils.isEmpty(id) && id.contains("_")) {
            DataCollectionInfo dci = new DataCollectionInfo();
            int index = id.indexOf("_");
            dci.Type = id.substring(0, index);
            dci.ID = Integer.valueOf(id.substring(index + 1));
            return dci;
        }
        return null;
    }
}
