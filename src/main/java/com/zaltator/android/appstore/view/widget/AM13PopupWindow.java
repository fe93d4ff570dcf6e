/*
 * Shows a small ad popup, sized to its content and anchored in the bottom-right corner of a parent
 * view, lifted above the navigation bar when there is one. It is not focusable, so key input stays
 * with the activity and touches outside it reach the window behind. The image is loaded with
 * Glide, the close icon dismisses the popup, and the window alpha is never changed.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.utils.NavBarUtils;

public class AM13PopupWindow extends PopupWindow {
    
    private Context context;
    private ImageView adImage;
    private ImageView closeImageView;
    private View.OnClickListener clickListener;

    public AM13PopupWindow(Context context){

        this.context = context;
        initView();

    }

    private void initView() {


        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setOutsideTouchable(false);
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Each event is forwarded to the content view while outside touch is off, and
                // returning false below lets the popup's normal dispatch run as well.
                if(!isOutsideTouchable()){
                    View contentView = getContentView();
                    if (contentView != null) {
                        contentView.dispatchTouchEvent(motionEvent);
                    }
                }
                return false;
            }
        });

        // A non-focusable popup receives no key events, so a back press goes to the activity
        // instead of closing it.
        this.setFocusable(false);

        LinearLayout am13Layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ad_pw_am13, null);
        adImage = (ImageView) am13Layout.findViewById(R.id.img_ad_am13);
        closeImageView = (ImageView) am13Layout.findViewById(R.id.img_ad_am13_close);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();

            }
        });

        this.setContentView(am13Layout);
    }

    public void show(View parent){
        // Stays 0 when NavBarUtils reports no navigation bar, leaving only the dimension offset.
        int navBarHeight = 0;
        if (NavBarUtils.hasNavBar(context)){
            navBarHeight = NavBarUtils.getNavBarHeight(context);
            Log.i("navBarHeight", "" + navBarHeight);
        }
        // Both offsets are pixel values read from application resources.
        int rightOffset = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.pw_am13_padding_right);
        int bottomOffset = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.pw_am13_padding_bottom);
        try {
            // With BOTTOM | RIGHT gravity the offsets count inward from the right and bottom
            // edges: a 48 px bottom padding and a 126 px navigation bar place the popup 174 px
            // above the bottom.
            showAtLocation(parent, Gravity.BOTTOM | Gravity.RIGHT, rightOffset, navBarHeight + bottomOffset);
        } catch (Exception e) {
            Log.e("AM13PopupWindow", "AM13PopupWindow", e);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        adImage.setOnClickListener(onClickListener);
        clickListener = onClickListener;
    }

    public  void loadImage(String path){
        // Uses the application context, so the image load is not tied to an activity's lifecycle.
        Glide.with(this.context.getApplicationContext()).load(path)
                .into(adImage);
    }
        
}
