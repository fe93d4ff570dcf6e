/*
 * Shows a fixed-size ad popup, 300 by 400 dp, centred over a parent view, with an image loaded by
 * Glide and a close button. While it is shown, the host activity window's alpha is lowered to 0.2,
 * and dismiss restores it to 1, so the context must be an Activity. A touch interceptor forwards
 * events to the content view by hand. setOnCloseListener replaces the close button's plain dismiss
 * with one that calls the listener first.
 */
package com.zaltator.android.appstore.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.utils.AppStoreUtils;

public class AM12PopupWindow extends PopupWindow {
    
    /**
     * Must be an Activity, because setWindowAlpha casts it to reach the host window.
     */
    private Context context;
    private ImageView closeButton;
    private ImageView adImage;

    public AM12PopupWindow(Context context){

        this.context = context;
        initView();

    }

    private void initView() {


        this.setHeight((int) AppStoreUtils.dpToPx(context, 400));
        this.setWidth((int) AppStoreUtils.dpToPx(context, 300));
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setOutsideTouchable(false);
        // The interceptor runs before the popup's own dispatch. With outside touch off, each event
        // is forwarded to the content view, and while the popup is also focusable, returning true
        // skips the normal dispatch, so the forward is the only delivery.
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if(!isOutsideTouchable()){
                    View contentView = getContentView();
                    if (contentView != null) {
                        contentView.dispatchTouchEvent(motionEvent);
                    }

                    int viewId = view.getId();
                    System.out.println(viewId);
                }




                if (isFocusable() && !isOutsideTouchable()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The interceptor reads focusability at touch time, so with this setting the consuming
        // branch applies by default.
        this.setFocusable(true);

        // Inflated with no parent, so the root's layout params are ignored and the popup's fixed
        // width and height decide its size.
        LinearLayout am11Layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ad_pw_am12, null);
        closeButton = (ImageView) am11Layout.findViewById(R.id.btn_ad_am12_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dismiss is overridden below, so closing here also restores the window alpha.
                dismiss();

            }
        });

        adImage = (ImageView) am11Layout.findViewById(R.id.img_ad_am12);
        this.setContentView(am11Layout);
    }

    public void show(View parent){

        try {
            showAtLocation(parent, Gravity.CENTER, 0, 0);
            // Reached only when showAtLocation did not throw, so a failed show leaves the window
            // alpha unchanged.
            setWindowAlpha(0.2f);
        } catch (Exception e) {
            Log.e("AM12PopupWindow", "AM12PopupWindow", e);
        }

    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        // Covers clicks on the ad image only; the close button has its own handler.
        adImage.setOnClickListener(onClickListener);
    }

    public void setOnCloseListener(final OnCloseListener listener){
        // Replaces the listener set in initView; dismissWithCallback still dismisses, so the alpha
        // is restored.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithCallback(listener);
            }
        });

    }

    public  void loadImage(String path){
        // Uses the application context, so the image load is not tied to the activity's lifecycle.
        Glide.with(this.context.getApplicationContext()).load(path)
                .into(adImage);
    }
        
    private void setWindowAlpha(float alpha){

        // Throws ClassCastException if the popup was built with a context that is not an Activity.
        Window window = ((Activity) context).getWindow();  
        WindowManager.LayoutParams lp = window.getAttributes();  
        //0.0-1.0  
        lp.alpha = alpha;  
        window.setAttributes(lp);  

    } 

    @Override  
    public void dismiss() {  
        super.dismiss();
        setWindowAlpha(1f);
    }  


    public void dismissWithCallback(OnCloseListener callback) {
        if (callback != null) {
            // The callback runs before dismissal, while the popup is still showing.
            callback.onClose();
        }
        dismiss();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public class closeImageView extends AppCompatImageView {
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(event);
        }

        protected closeImageView() {
            super(null);
        }
    }


}
