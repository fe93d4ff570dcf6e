package com.melrolia.C2DMProxy.c2dm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Hashtable;

//add for break line layout
public class BreakLineViewGroup extends ViewGroup {
	/**
	 * Maps each child to its rectangle. onMeasure fills it and onLayout reads it; a child without
	 * an entry is not laid out.
	 */
	Hashtable<View, Position> map = new Hashtable<View, Position>();
	int mTop, mLeft, mBottom, mRight;

	public BreakLineViewGroup(Context context) {
		super(context);
	}

	public BreakLineViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BreakLineViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 动态计算每个View的横向左边距
	public int getPosition(int len, int i) {
		// The left edge of child i is padding plus the widths of the len children before it, each
		// followed by an 8-pixel gap. Widths 40 and 60 with no padding put child 2 at 0+40+8+60+8
		// = 116.
		if (len > 0) {
			return getPosition(len - 1, i - 1)
					+ getChildAt(i - 1).getMeasuredWidth() + 8;
		}
		return getPaddingLeft();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		// 布局子元素
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			Position p = map.get(v);
			if (p != null) {
				v.layout(p.left, p.top, p.right, p.bottom);
			}
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);// 取出宽度的确定值
		int count = getChildCount();
		mLeft = 0;
		mRight = 0;
		mTop = 5;
		mBottom = 0;
		int definedWidth = 0;
		int end = 0, start = 0, maxBottom = 0;
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			// A 0 spec is UNSPECIFIED, so each child reports its natural size whatever the
			// parent's width.
			v.measure(0, 0);// 计算子元素View的大小
			int childWidth = v.getMeasuredWidth();
			int childHeight = v.getMeasuredHeight();
			definedWidth += childWidth;
			Position p = new Position();
			mLeft = getPosition(i - end, i);// 调用上面的方法设置每个View的横向左边距
			mRight = mLeft + v.getMeasuredWidth();
			// The wrap test checks the child's right edge against the width less right padding.
			// A wrapping child starts at the left padding, and the row top moves to 5 below the
			// lowest bottom so far.
			if (mRight > widthSize - getPaddingRight()) {
				end = i;
				mLeft = getPaddingLeft();
				mRight = mLeft + v.getMeasuredWidth();
				definedWidth = childWidth;
				mTop = maxBottom + 5;
			}
			mBottom = mTop + v.getMeasuredHeight();
			start = mTop;
			// 设置每个View的上下左右边距
			p.left = mLeft;
			p.top = mTop + 3;
			p.right = mRight;
			p.bottom = mBottom + 3;
			map.put(v, p);
			maxBottom = Math.max(maxBottom, mBottom);
		}
		// Height is the lowest child bottom, or 0 with no children.
		setMeasuredDimension(widthSize, count > 0 ? maxBottom + 3 : 0);// 设置宽度的确定值
	}

	private class Position {
		int left, top, right, bottom;

		public Position() {
		}
	}
}
