/*
 * Holds static version constants, lets a listener be added to AppStoreWrapper's shared
 * updateListeners collection, and declares two callback interfaces.
 */
package com.zaltator.android.appstore;

public class GiftListenerConfig {
    public static int versionCode = 22;
    public static String versionName = "1.0.22";


    public void setOnNeedGiftWoDouListener(OnNeedGiftWoDouListener onNeedGiftWoDouListener) {
        // Duplicate registrations are ignored by checking contains first.
        if (AppStoreWrapper.getInstance().updateListeners.contains(onNeedGiftWoDouListener)) {
            return;
        }

        AppStoreWrapper.getInstance().updateListeners.add(onNeedGiftWoDouListener);
    }

    public interface OnNeedGiftWoDouListener {
        
    }


    public interface GiftCountListener {
        void onGiftCountChanged(int giftCount);
    }

}
