package com.zaltator.android.appstore.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.model.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * The large banners of a page, one per swipe. A tap hands the banner to the listener. An image url
 * made only of digits is a drawable id (the placeholder group uses one).
 */
public class ListScrollBannerView extends ViewPager {

    public interface OnBannerClickListener {
        void onBannerClick(Banner banner);
    }

    private final List<Banner> banners = new ArrayList<>();
    private OnBannerClickListener bannerClickListener;

    public ListScrollBannerView(Context context) {
        this(context, null);
    }

    public ListScrollBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return banners.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final Banner banner = banners.get(position);
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!TextUtils.isEmpty(banner.img_url) && TextUtils.isDigitsOnly(banner.img_url)) {
                    image.setImageResource(Integer.parseInt(banner.img_url));
                } else {
                    Glide.with(getContext().getApplicationContext()).load(banner.img_url).into(image);
                }
                image.setOnClickListener(v -> {
                    if (bannerClickListener != null) {
                        bannerClickListener.onBannerClick(banner);
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
    }

    public void setBanners(List<Banner> list) {
        banners.clear();
        if (list != null) {
            banners.addAll(list);
        }
        getAdapter().notifyDataSetChanged();
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.bannerClickListener = listener;
    }

    /**
     * Banners are 2.4 times as wide as high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (width / 2.4f), MeasureSpec.EXACTLY));
    }
}
