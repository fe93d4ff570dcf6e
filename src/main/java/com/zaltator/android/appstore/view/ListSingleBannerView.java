/*
 * Draws a banner: the image at a Banner's img_url is cropped to fill the top topInset pixels, with
 * a solid default color shown until it loads. Loading starts in setBanner when the view is
 * attached, or otherwise in onAttachedToWindow. Each load callback drops its result if the view
 * was detached or rebound in the meantime. Detaching clears the banner and the bitmap, so a reused
 * view starts blank and needs setBanner again. Clicks pass the current banner to the listener, and
 * window visibility changes report or cache an exposure.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.Banner;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.utils.BitmapLoadListener;
import com.zaltator.android.appstore.utils.AppStoreUtils;

/**
 * 列表中的横幅视图，支持网络请求图片
 *
 */
public class ListSingleBannerView extends View {

  private int titleHeight;
  /**
   * Height in pixels of the image area, taken from AppStoreUtils.getSmallItemWidth rather than
   * from a dimension resource.
   */
  private int topInset;
  private int descriptionHeight;
  private int horizontalPadding;
  private TextPaint titlePaint;
  private TextPaint descriptionPaint;
  private Paint backgroundPaint;
  private Bitmap bitmap;
  private Rect bounds = new Rect();
  private Banner banner;
  private ListScrollBannerView.OnBannerClickListener clickListener;
  /**
   * Set from the attach and detach callbacks; load callbacks check it before using a bitmap.
   */
  private boolean attached = false;
  private Availability availability;
  private String from;
  /**
   * Last window visibility received in onWindowVisibilityChanged.
   */
  private int visibility = View.VISIBLE;

  public ListSingleBannerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    Resources resources = this.getResources();

    this.titleHeight = resources.getDimensionPixelSize(R.dimen.zkas_list_item_title_hight);

    this.topInset = AppStoreUtils.getSmallItemWidth();
    this.descriptionHeight = resources.getDimensionPixelSize(R.dimen.zkas_banner_description_height);
    this.horizontalPadding = resources.getDimensionPixelSize(R.dimen.zkas_list_item_horizontal_padding);

    this.titlePaint = new TextPaint();
    this.titlePaint.setAntiAlias(true);
    this.titlePaint.setTextAlign(Paint.Align.LEFT);
    this.titlePaint.setTextSize(resources.getDimension(R.dimen.zkas_list_item_title_text_size));
    this.titlePaint.setColor(resources.getColor(R.color.zkas_font_color_assistant));

    this.descriptionPaint = new TextPaint();
    this.descriptionPaint.setAntiAlias(true);
    this.descriptionPaint.setTextAlign(Paint.Align.LEFT);
    this.descriptionPaint.setTextSize(resources.getDimension(R.dimen.zkas_banner_descrip_text_size));
    this.descriptionPaint.setColor(resources.getColor(R.color.zkas_font_color_assistant));

    int defaultColor = resources.getColor(R.color.zkas_banner_default_color);
    this.backgroundPaint = new Paint();
    this.backgroundPaint.setColor(defaultColor);

    // A click does nothing unless both a banner and a listener are set.
    this.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (banner != null && clickListener != null) {
          clickListener.onBannerClick(banner);
        }
      }
    });
  }

  public void setScrollStateGetter(Availability av) {
    availability = av;
  }

  public ListSingleBannerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ListSingleBannerView(Context context) {
    this(context, null, 0);
  }

  public void setFrom(String from) {
    this.from = from;
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    this.visibility = visibility;
    // An exposure counts only when a scroll state getter is set and reports not available, the
    // window is visible and a banner is bound. It is cached when DataCollectHelper reports a
    // foreground mismatch for this source, and reported otherwise.
    if (availability != null && !availability.isAvailable() && this.visibility == View.VISIBLE && banner != null) {
      if (DataCollectHelper.isAppForegroundMismatch(from)) {
        DataCollectHelper.cacheExposure(from, banner.dataCollectionInfo, false);
      } else {
        DataCollectHelper.reportBannerExpose(from, banner.dataCollectionInfo);
      }
    }
  }

  /**
   * While detached it only stores the banner and clears the bitmap, and the load waits for
   * onAttachedToWindow. While attached, the old bitmap stays drawn until the new one arrives.
   */
  public void setBanner(Banner banner) {
    this.banner = banner;

    if (this.isAttached()) {
      final Banner requested = banner;
      AppStoreApplication application = AppStoreApplication.getInstance();
      Glide.with(application).load(this.banner.img_url).listener(new BitmapLoadListener() {
        @Override
        public void onBitmapReady(Bitmap bitmap, String url) {
          // requested is compared by identity, so a late result for a banner that has since been
          // replaced is dropped.
          if (!isAttached() || ListSingleBannerView.this.banner != requested) {
            return;
          }
          setBitmap(bitmap);
        }
      }).submit();
    } else {
      this.bitmap = null;
    }
  }

  /**
   * Ignored when no banner is bound, for example after detach.
   */
  public void setBitmap(Bitmap bitmap) {
    if (this.banner != null) {
      this.bitmap = bitmap;
      this.postInvalidate();
    }
  }

  public void setBannerClickListener(ListScrollBannerView.OnBannerClickListener listener) {
    this.clickListener = listener;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    this.attached = true;
    if (this.banner != null) {
      final Banner requested = banner;
      AppStoreApplication application = AppStoreApplication.getInstance();
      Glide.with(application).load(this.banner.img_url).listener(new BitmapLoadListener() {
        @Override
        public void onBitmapReady(Bitmap bitmap, String url) {
          if (!isAttached() || ListSingleBannerView.this.banner != requested) {
            return;
          }
          setBitmap(bitmap);
        }
      }).submit();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    this.attached = false;
    this.bitmap = null;
    this.banner = null;
  }

  public boolean isAttached() {
    return this.attached;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // With no banner, the measurement from super stands.
    if (this.banner != null) {
      final int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
      int heightSize;
      final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      final int desireHeight;
      final int rawHeightSize = MeasureSpec.getSize(heightMeasureSpec);

      // Desired height is paddingTop, plus descriptionHeight when desc is non-empty, plus topInset
      // and paddingBottom. For example, padding 10/10, descriptionHeight 40 and topInset 300 give
      // 360, or 320 with an empty desc.
      desireHeight =
          (this.banner.desc != null && this.banner.desc.length() > 0 ? this.getPaddingTop() + this.descriptionHeight
              : this.getPaddingTop())
              + this.topInset + this.getPaddingBottom();

      switch (heightMode) {
        case MeasureSpec.UNSPECIFIED:
          heightSize = desireHeight;
          heightSize = heightSize > getSuggestedMinimumHeight() ? heightSize : getSuggestedMinimumHeight();
          break;
        case MeasureSpec.AT_MOST:
          // AT_MOST clamps to the offered size and then raises the result to the minimum height.
          // EXACTLY takes the offered size and ignores the minimum.
          heightSize = desireHeight > rawHeightSize ? rawHeightSize : desireHeight;
          heightSize = heightSize > getSuggestedMinimumHeight() ? heightSize : getSuggestedMinimumHeight();
          break;
        case MeasureSpec.EXACTLY:
          heightSize = rawHeightSize;
          break;
        default:
          heightSize = 0;
          break;
      }

      this.setMeasuredDimension(widthSize, heightSize);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Only the strip from 0 to topInset is painted; the rest of the view shows its own background.
    if (this.bitmap != null) {
      this.bounds.set(0, 0, this.getWidth(), this.topInset);
      Rect rect = this.computeCropRect(this.bitmap, bounds);
      canvas.drawBitmap(this.bitmap, rect, bounds, null);
    } else {
      this.bounds.set(0, 0, this.getWidth(), this.topInset);
      canvas.drawRect(bounds, backgroundPaint);
    }

    int stringY = this.topInset;
  }

  /**
   * Center-crops the bitmap to the aspect ratio of the target rect.
   */
  private Rect computeCropRect(Bitmap bitmap, Rect rect) {
    // Returns null for an empty target, and Canvas.drawBitmap then uses the whole bitmap as its
    // source.
    if (bitmap == null || rect.isEmpty()) {
      return null;
    }
    Rect realRect = new Rect();
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();

    int rectWidth = rect.right - rect.left;
    int rectHeight = rect.bottom - rect.top;

    // If the bitmap is wider in ratio, the sides are trimmed: a 1000x500 bitmap into a 600x400
    // rect gives cutX = 0.5*(1000-750) = 125, so the source is x 125..875, which is 750x500 at
    // 1.5. Otherwise top and bottom are trimmed: 400x400 into 600x300 gives cutY = 0.5*(400-200) =
    // 100, so the source is y 100..300.
    if ((bitmapWidth * 1f) / bitmapHeight > (rectWidth * 1f) / rectHeight) {
      int cutX = (int) (0.5f * (bitmapWidth - rectWidth * bitmapHeight / (rectHeight * 1f)));
      realRect.top = 0;
      realRect.left = cutX;
      realRect.bottom = bitmapHeight;
      realRect.right = bitmapWidth - cutX;
    } else {
      int cutY = (int) (0.5f * (bitmapHeight - rectHeight * bitmapWidth / (rectWidth * 1f)));
      realRect.left = 0;
      realRect.top = cutY;
      realRect.bottom = bitmapHeight - cutY;
      realRect.right = bitmapWidth;
    }

    return realRect;
  }

}
