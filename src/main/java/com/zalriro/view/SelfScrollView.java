/*
 * A HorizontalScrollView subclass that adds no behavior and only passes both constructors to the
 * superclass.
 */
package com.zalriro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 菜单栏横向滚动条
 */
public class SelfScrollView extends HorizontalScrollView {

	public SelfScrollView(Context context) {
		super(context);
	}

	/**
	 * This is the constructor that XML layout inflation calls.
	 */
	public SelfScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
