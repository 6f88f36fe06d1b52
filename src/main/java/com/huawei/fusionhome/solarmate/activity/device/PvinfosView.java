/*
 * Draws one PV entry: a PV icon with name, voltage and current labels, plus two FlowLine children
 * that animate on request. The constructor adds every child with fixed placeholder texts.
 * onMeasure sizes the view from imageView and leftLine, and onLayout places each child by hand,
 * chaining every offset from the measured sizes of the children placed before it. Callers update
 * the labels through setPvInfo and start the lines through startAnimation.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.FlowLine;
import com.huawei.fusionhome.solarmate.i.AppUtils;

public class PvinfosView extends FrameLayout {
	private View view;
	/** 跟top流动线 */
	private FlowLine topLine;
	/** 跟left流动线 */
	private FlowLine leftLine;
	/** 光伏板组件 */
	private ImageView imageView;
	/** pv */
	private ImageView pvImg;
	/** 名称 */
	private TextView name;
	/** 电压 */
	private TextView valueText;
	/** 电流 */
	private TextView currentText;
	/** 高 */
	public static final int FLOW_HEI = 10;

	/**
	 * X position of currentText, taken from the constructor's subLineWidth. onLayout's own left
	 * parameter shadows this field, which is why it is read there as this.left.
	 */
	private int left;

	public PvinfosView(Context context, int subLineWidth) {
		super(context);
		// topLine's length is 7/10 of AppUtils.a(context) in integer math, so a result of 1080
		// gives 756. leftLine's length comes from AppUtils.b with 66.0F.
		int topLineWidth = AppUtils.a(context) * 7 / 10;
		topLine = new FlowLine(context, topLineWidth, 0, FLOW_HEI,
				4112);
		int leftLineHeight = AppUtils.b(context, 66.0F);
		leftLine = new FlowLine(context, 0, leftLineHeight, FLOW_HEI,
				4097);
		this.addView(topLine);
		this.addView(leftLine);

		view = LayoutInflater.from(context).inflate(R.layout.pv_infos_view,
				null, false);
		// The inflated pv_infos_view block starts INVISIBLE, so it is measured and laid out but
		// not drawn.
		view.setVisibility(View.INVISIBLE);
		this.addView(view);

		ViewGroup.LayoutParams imgLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		imageView = new ImageView(context);
		imageView.setLayoutParams(imgLayoutParams);
		imageView.setImageResource(R.drawable.pv_group);
		// imageView begins GONE, yet its measured width and height still feed the offsets in
		// onLayout and the height in onMeasure.
		imageView.setVisibility(View.GONE);
		this.addView(imageView);

		pvImg = new ImageView(context);
		pvImg.setLayoutParams(imgLayoutParams);
		pvImg.setImageResource(R.drawable.icon_pv);
		this.addView(pvImg);

		name = new TextView(context);
		name.setLayoutParams(imgLayoutParams);
		name.setTextSize(10);
		name.setText("PV1");
		this.addView(name);

		valueText = new TextView(context);
		valueText.setLayoutParams(imgLayoutParams);
		valueText.setTextSize(10);
		valueText.setText("3.60V");
		this.addView(valueText);

		currentText = new TextView(context);
		currentText.setLayoutParams(imgLayoutParams);
		currentText.setTextSize(10);
		currentText.setText("5.26A");
		this.addView(currentText);
		this.left = subLineWidth;
	}

	public void setLeftGone() {
		if (leftLine != null) {
			// Only hides leftLine; onLayout still gives it a frame on every pass.
			leftLine.setVisibility(View.GONE);
		}
	}

	public void startAnimation() {
		if (topLine != null) {
			topLine.startAnimation();
		}
		if (leftLine != null) {
			leftLine.startAnimation();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int imgLeft = 0;
		// Centres imageView vertically against pvImg: with pvImg 40 px tall and imageView 20 px
		// tall, resID is (40 - 20) / 2 = 10.
		int resID = (pvImg.getMeasuredHeight() - imageView.getMeasuredHeight()) / 2;
		imageView.layout(imgLeft, resID, imageView.getMeasuredWidth(),
				resID + imageView.getMeasuredHeight());

		int topLineLeft = imgLeft + imageView.getMeasuredWidth();
		int topLineTop = pvImg.getMeasuredHeight() / 2;
		int topLineRight = topLineLeft + topLine.getMeasuredWidth();
		int topLineBottom = topLineTop + topLine.getMeasuredHeight();
		topLine.layout(topLineLeft, topLineTop, topLineRight, topLineBottom);

		// pvImg starts where topLine ends, so topLine spans the gap between imageView and pvImg.
		int pvLeft = topLineLeft + topLine.getMeasuredWidth();
		int pvTop = 0;
		int pvBottom = pvImg.getMeasuredHeight();
		int pvRight = pvLeft + pvImg.getMeasuredWidth();
		pvImg.layout(pvLeft, pvTop, pvRight, pvBottom);

		// name starts 10 px right of topLine's start, and valueText starts 20 px past name's right
		// edge. currentText uses the fixed this.left instead, so its position does not follow the
		// label widths.
		int pvNameLeft = topLineLeft + 10;
		int pvNameTop = 0;
		int pvNameBottom = pvNameTop + name.getMeasuredHeight();
		int pvNameRight = pvNameLeft + name.getMeasuredWidth();

		name.layout(pvNameLeft, pvNameTop, pvNameRight, pvNameBottom);

		int value1Left = pvNameRight + 20;
		int value1Top = 0;
		int value1Bottom = value1Top + valueText.getMeasuredHeight();
		int value1Right = value1Left + valueText.getMeasuredWidth();
		valueText.layout(value1Left, value1Top, value1Right, value1Bottom);

		int value2Left = this.left;
		int value2Top = 0;
		int value2Bottom = value2Top + currentText.getMeasuredHeight();
		int value2Right = value2Left + currentText.getMeasuredWidth();
		currentText.layout(value2Left, value2Top, value2Right, value2Bottom);

		int viewLeft = topLineLeft;
		// The inflated block sits 10 px below imageView's measured height and lines up with
		// topLine's start.
		int viewTop = 10 + imageView.getMeasuredHeight();
		int viewRight = viewLeft + view.getMeasuredWidth();
		int viewBottom = viewTop + view.getMeasuredHeight();
		view.layout(viewLeft, viewTop, viewRight, viewBottom);

		int leftLineLeft = 0;
		int leftLineTop = +imageView.getMeasuredHeight();
		int leftLineRight = leftLineLeft + leftLine.getMeasuredWidth();
		int leftLineBottom = leftLineTop + leftLine.getMeasuredHeight();
		// Both edges of leftLine are moved down by FLOW_HEI * 6, which is 60 px, from the point
		// set by imageView's height.
		leftLine.layout(leftLineLeft, leftLineTop + FLOW_HEI * 6,
				leftLineRight, leftLineBottom + FLOW_HEI * 6);
	}

	public void setPvInfo(String str1, String str2, String str3) {
		// Replaces the constructor's placeholders "PV1", "3.60V" and "5.26A". The strings are
		// shown exactly as given, so callers must include any units themselves.
		name.setText(str1);
		valueText.setText(str2);
		currentText.setText(str3);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		leftLine.measure(widthMeasureSpec, heightMeasureSpec);
		// The reported height is imageView's measured height plus leftLine's, which the measure
		// call just above has refreshed with the parent's specs.
		this.setMeasuredDimension(widthMeasureSpec, imageView
				.getMeasuredHeight()
				+ leftLine.getMeasuredHeight());
	}
}
