/*
 * Extends the JZVideo standard player with its own layout and a user-action handler that turns
 * fullscreen enter and quit events into a shared static flag and a callback. One
 * FullScreenListener is registered through the static setter. The handler sets isFullScreen,
 * notifies the listener, then logs. The other static methods forward release, back-press and
 * list-scroll handling to the library's static JZVideoPlayer methods.
 */
package com.zaltator.android.appstore.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;

import cn.jzvd.JZUserActionStandard;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.zaltator.android.appstore.R;

public class MyVideoPlayer extends JZVideoPlayerStandard {

    public interface FullScreenListener {
        void onEnterFullScreen();
        void onQuitFullScreen();
    }

    /**
     * Static, so one listener serves every player; each set replaces the last one, and null turns
     * callbacks off.
     */
    private static FullScreenListener fullScreenListener;
    public static boolean isFullScreen = false;  //标记是否为全屏播放状态

    public static void setFullScreenListener(FullScreenListener listener) {
        fullScreenListener = listener;
    }

    public MyVideoPlayer(Context context) {
        super(context);
        initUserAction();
    }

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUserAction();
    }

    /**
     * Both constructors call this, so every instance routes user events through the handler below.
     */
    private void initUserAction() {
        setJzUserAction(new JzUserActionStandard());
    }

    @Override
    public int getLayoutId() {
        return R.layout.myjz_layout_standard;
    }

    public static void releaseVideos() {
        releaseAllVideos();
    }

    public static boolean handleBackPress() {
        return backPress();
    }

    /**
     * A static method with the parent's name hides it rather than overriding it, so the body names
     * JZVideoPlayer to reach the library version.
     */
    public static void releaseAllVideos() {
        JZVideoPlayer.releaseAllVideos();
    }

    public static void onScrollRelease(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        JZVideoPlayer.onScrollReleaseAllVideos(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private static class JzUserActionStandard implements JZUserActionStandard {

        @Override
        public void onEvent(int type, Object url, int screen, Object... objects) {
            // Only the start-icon type and the two fullscreen types act; any other type falls
            // through to default and is ignored.
            switch (type) {
                case ON_CLICK_START_ICON: // start icon clicked
                    Log.i("USER_EVENT",
                            "ON_CLICK_START_ICON" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " +
                                    url + " screen is : " + screen);
                    break;
                case ON_ENTER_FULLSCREEN: // entered fullscreen
                    // The flag is set before the listener runs, so a listener that reads
                    // isFullScreen already sees the new state.
                    isFullScreen = true;
                    if (fullScreenListener != null) {
                        fullScreenListener.onEnterFullScreen();
                    }
                    Log.i("USER_EVENT",
                            "ON_ENTER_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " +
                                    url + " screen is : " + screen);
                    break;
                case ON_QUIT_FULLSCREEN: // quit fullscreen
                    isFullScreen = false;
                    if (fullScreenListener != null) {
                        fullScreenListener.onQuitFullScreen();
                    }
                    Log.i("USER_EVENT",
                            "ON_QUIT_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " +
                                    url + " screen is : " + screen);
                    break;
                default:
                    break;
            }
        }
    }
}
