/*
 * Subclasses override only the hooks they need, and any hook left alone does nothing. getTimeout
 * returns a default of 1000, and isEnabled starts true.
 */
package com.zaltator.android.appstore.http;

/**
 *  响应返回处理器基类, 实现回调方法.
 */
public abstract class ResponseHandler<T> {
    private boolean enabled = true;
    private int timeout = 1000 ;
    public ResponseHandler(){

    }
    /**
     * 获取超时设置
     */
    public int getTimeout(){
        return timeout;
    }

    /**
     * 返回处理器是否有效
     * @return 返回处理器是否有效
     */
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * 处理进度回调
     */
    public void onProgress(long current , long total) {}
    /**
     * 调用成功. 携带返回的任何对象
     */
    public void onSuccess(T object) {
    }
    /**
     * 调用失败. 携带异常信息和字符串
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
    /**
     * 调用结束.
     */
    public void onFinish() {
    }

}
