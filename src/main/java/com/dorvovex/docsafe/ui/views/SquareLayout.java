/*
 * RelativeLayout that measures itself as a square whose side is the larger of the two offered
 * sizes.
 */
package com.dorvovex.docsafe.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public final class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
		super(context);
	}
	
	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		  int width = View.MeasureSpec.getSize(widthMeasureSpec);
		  int height = View.MeasureSpec.getSize(heightMeasureSpec);
		  int widthRatio = 1;
		  int heightRatio = 1;
		  
		  // With both ratios at 1 this yields the larger side, rounded by +0.5. Width 300 and
		  // height 200 give newWidth 200, then width wins and both become 300; width 200 and
		  // height 300 keep 300 by 300.
		  int newWidth = (int) (height * (double) widthRatio / heightRatio + 0.5);
		  int newHeight = height;		
		  if (width > newWidth) {
			  newHeight = (int) (width / (double) widthRatio * heightRatio + 0.5);
			  newWidth = width;
		  }
		  
		  // EXACTLY forces the square size on the layout, whatever modes were offered.
		  super.onMeasure(
			  View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), 
			  View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
	}
}
