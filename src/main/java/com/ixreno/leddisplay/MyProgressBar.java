/*
 * Draws its own progress bar: a grey track, a fill proportional to the value, and a centred
 * numeric label. setProgress stores the value, rebuilds the label, and requests a redraw with
 * postInvalidate, so it may be called from any thread. When the value exceeds the maximum, the
 * fill is clamped to the full width and turns red, and the label reads value>max.
 */
package com.ixreno.leddisplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {

	int nValue = 0;
	String text;
	Paint mPaint;

	public MyProgressBar(Context context) {
		super(context);
		System.out.println("1");
		initText();
	}
	
 	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		System.out.println("2");
		initText();
	}
 	
 	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		System.out.println("3");
		initText();
	}

 	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		nValue = progress;
		setText(nValue);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int w,h;
		
		w = this.getWidth();
		h = this.getHeight();
		Rect rect = new Rect();
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xffcccccc);
		canvas.drawRect(0, 0, w, h, mPaint);
		
		// The fill width is width*value/max: with width 200, max 100 and value 30, the fill is 60
		// pixels. A maximum of 0 gives no fill instead of dividing by zero.
		if (this.getMax() == 0) w = 0;
		else w = w * nValue / this.getMax();
		if(w > this.getWidth()) w = this.getWidth(); 
		if(nValue > getMax()) mPaint.setColor(0xffff0000);
		else mPaint.setColor(0xff00ff00);
		canvas.drawRect(0, 0, w, h, mPaint);

		mPaint.setColor(0xff0000ff);
		mPaint.getTextBounds(text,0, text.length(), rect);// 文字显示。
		// The label's measured bounds are centred on the bar, which corrects for the baseline
		// offset that drawText would otherwise apply.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(text, x, y, mPaint);// 到这里文字显示出来了。 

		// The blue outline is drawn last so the fill cannot cover it.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xff0000ff);
		canvas.drawRect(0, 0, this.getWidth(), h, mPaint);
	}
	
	/**
	 * 初始化画笔
	 */
	private void initText() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(40);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	
	/**
	 * 设置文字内容
	 */
	private void setText() {
		setText(nValue);
	}

	/**
	 * 设置文字内容
	 * @param progress
	 */
	private void setText(int progress) {
		// Values above the maximum show both numbers, for example 120>100.
		if(progress <= getMax()) text = String.valueOf(progress);
		else text = String.valueOf(progress)+">"+String.valueOf(getMax());
	}
}
