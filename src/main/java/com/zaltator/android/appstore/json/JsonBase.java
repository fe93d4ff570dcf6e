package com.zaltator.android.appstore.json;

/**
 * json 基类
 *
 */
public class JsonBase {

}
