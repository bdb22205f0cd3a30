/*
 * Draws a circular progress target: a ring, a coloured arc that starts at the top and sweeps
 * clockwise by the stored fraction, a spot bitmap sitting on the arc's end, and two centred text
 * lines with the percentage and a caption. Colours and sizes are read from XML attributes once, in
 * the constructor, and the ring geometry is then fixed from the configured diameter and the bitmap
 * width. setPercent stores the fraction and requests a redraw. onDraw repaints everything with one
 * shared Paint, so each drawing step sets the paint state it needs.
 */
package com.jaltatec.sportsapk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.util.StringUtil;

public class TargetView extends TextView {
	private static final String TAG = TargetView.class.getSimpleName();
	private static final String percentSuffix = "%";

	/**
	 * 实际直径，包含小球
	 * */
	private int viewDiameter;

	/**
	 * Spot image drawn at the arc's end; its width sets how far the ring is inset from the view's
	 * edge.
	 */
	private final Bitmap bitmap;
	/**
	 * 圆的直径
	 * */
	private final int circleDiameter;
	/**
	 * 小球半径
	 * */
	private final float spotRadius;

	/** 圆圈画笔的宽度 */
	private int stroke;
	private int circleColor;
	private int percentArcColor;
	private int percentStringColor;
	private int targetStringColor;
	private int percentStringYOffset;
	private int targetStringYOffset;
	private int targetStringSize;
	private int percentStringSize;
	/**
	 * Fraction of the target reached: 1.0 is a full circle and shows as "100.0%". No clamping is
	 * applied.
	 */
	private double percent;
	private String targetString;

	/**
	 * Shared by every drawing step, and each step overwrites colour, style and stroke width, so
	 * the order of the steps in onDraw matters.
	 */
	private final Paint paint;
	/**
	 * Bounds of the ring, inset by spotRadius on each side so the spot's centre lies on the stroke
	 * and the bitmap stays inside the view.
	 */
	private final RectF oval;
	private final Path path;

	public TargetView(Context context , AttributeSet attrs) {
		super(context , attrs);

		// Must run before the geometry below, which reads viewDiameter.
		initAttrs(context , attrs);

		// prepare some variables
		paint = new Paint();
		path = new Path();
		oval = new RectF();

		bitmap = BitmapFactory.decodeResource(getResources() , R.drawable.target_spot);
		// Example: the default 478 px diameter with a 40 px wide bitmap gives a 438 px circle, a
		// spotRadius of 20 and an oval from 20 to 458 on both axes.
		circleDiameter = viewDiameter - bitmap.getWidth();
		spotRadius = bitmap.getWidth() / 2f;
		oval.set(spotRadius , spotRadius , viewDiameter - spotRadius , viewDiameter
				- spotRadius);
	}

	public void setPercent(double percent) {
		this.percent = percent;
		// invalidate schedules onDraw; the value is not range-checked.
		invalidate();
	}

	private void initAttrs(Context context , AttributeSet attrs) {
		// getDimensionPixelOffset truncates each dimension to whole pixels, and the fallback
		// values are used as-is, without scaling for screen density.
		TypedArray typedArray = context.obtainStyledAttributes(attrs , R.styleable.targetView);
		// Defaults are in pixels.
		circleColor = typedArray.getColor(R.styleable.targetView_circleColor ,
				Color.parseColor("#646464"));
		percentArcColor = typedArray.getColor(R.styleable.targetView_percentArcColor ,
				Color.parseColor("#FEC504"));
		percentStringColor = typedArray.getColor(R.styleable.targetView_percentStringColor ,
				Color.parseColor("#FEC504"));
		targetStringColor = typedArray.getColor(R.styleable.targetView_targetStringColor ,
				Color.WHITE);

		viewDiameter = typedArray.getDimensionPixelOffset(
				R.styleable.targetView_diameter , 478);

		stroke = typedArray.getDimensionPixelOffset(R.styleable.targetView_stroke , 10);
		percentStringYOffset = typedArray
				.getDimensionPixelOffset(R.styleable.targetView_percentStringYOffset ,
						-10);
		targetStringYOffset = typedArray.getDimensionPixelOffset(
				R.styleable.targetView_targetStringYOffset , 80);

		targetStringSize = typedArray.getDimensionPixelOffset(
				R.styleable.targetView_targetStringSize , 60);
		percentStringSize = typedArray.getDimensionPixelOffset(
				R.styleable.targetView_percentStringSize , 80);

		targetString = typedArray.getString(R.styleable.targetView_targetString);

		Log.d(
				TAG ,
				StringUtil
						.format("initAttrs(): circleColor={0}, percentArcColor={1} , percentStringColor={2}, targetStringColor={3}, viewDiameter={4}, percentStringYOffset={5}, targetStringYOffset={6}, targetString={7}, stroke={8},targetStringSize={9},percentStringSize={10}" ,
								circleColor , percentArcColor , percentStringColor ,
								targetStringColor , viewDiameter , percentStringYOffset ,
								targetStringYOffset , targetString , stroke ,
								targetStringSize , percentStringSize));

		// The TypedArray must be recycled once reading is finished, so no attribute reads may
		// follow this call.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec , int heightMeasureSpec) {
		// Ignores the parent's measure specs, so the view is always a viewDiameter square, which
		// the drawing maths assumes.
		setMeasuredDimension(viewDiameter , viewDiameter);
	}

	private int measureHeight(int heightMeasureSpec) {
		int result = 500;
		int specMode = MeasureSpec.getMode(heightMeasureSpec); // 取出高度的测量模式
		int specSize = MeasureSpec.getSize(heightMeasureSpec); // 取出高度的确切数值

		if (specMode == MeasureSpec.AT_MOST) {
			Log.d(TAG , "measureHeight(): AT_MOST");
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			Log.d(TAG , "measureHeight(): EXACTLY");
			result = specSize;
		}
		return result;
	}

	private int measureWidth(int widthMeasureSpec) {
		int result = 500;
		int specMode = MeasureSpec.getMode(widthMeasureSpec); // 取出宽度的测量模式
		int specSize = MeasureSpec.getSize(widthMeasureSpec); // 取出宽度的确切数值
		if (specMode == MeasureSpec.AT_MOST) {
			Log.d(TAG , "measureWidth(): AT_MOST");
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			Log.d(TAG , "measureWidth(): EXACTLY");
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Restores stroke drawing, because the text steps of the previous frame left the paint in
		// FILL style with width 2.
		init();

		// Ring first, then the arc over it, then the spot on top of the arc's end, and the text
		// last.
		drawCircle(canvas);
		drawTargetArc(canvas);
		drawTargetSpot(canvas);
		drawPercentString(canvas);
		drawtTargetString(canvas);
		Log.d(TAG , "onDraw: getwidth()=" + getWidth() + " ,getheight()=" + getHeight());
	}

	@SuppressWarnings("unused")
	private void drawDebugCircle(Canvas canvas) {
		// 在显示target的canvas上画个圆，用以显示TargetView的上下左右边界
		oval.set(0 , 0 , viewDiameter , viewDiameter);
		paint.setStrokeWidth(20);
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.STROKE);
		canvas.drawArc(oval , 0 , 360 , false , paint);
		// 结束 debug
	}

	private void drawtTargetString(Canvas canvas) {
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(targetStringSize);
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(2);
		paint.setColor(targetStringColor);

		// The y argument is the text baseline, so the default offset of 80 puts the caption's
		// baseline 80 px below the centre.
		canvas.drawText(targetString , getWidth() / 2 , getHeight() / 2
				+ targetStringYOffset , paint);
	}

	private void drawPercentString(Canvas canvas) {
		paint.setColor(percentStringColor);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(percentStringSize);
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(2);

		// Example: a percent of 0.4567 becomes "45.7%". String.format uses the default locale, so
		// the decimal separator may differ.
		String percentString = String.format("%1$.1f" , percent * 100) + percentSuffix;

		canvas.drawText(percentString , getWidth() / 2 , getHeight() / 2
				+ percentStringYOffset , paint);
	}

	private void drawTargetArc(Canvas canvas) {
		paint.setColor(percentArcColor);
		// In Android's angle system 0° is 3 o'clock and angles grow clockwise, so 270° is 12
		// o'clock; with percent 0.25 the arc ends at 3 o'clock.
		canvas.drawArc(oval , 270 , (float) (360 * percent) , false , paint);
	}

	private void drawCircle(Canvas canvas) {
		paint.setColor(circleColor);
		canvas.drawArc(oval , 0 , 360 , false , paint);
	}

	private void init() {
		paint.setStrokeWidth(stroke);
		paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true); // 抗锯齿
		paint.setDither(true); // 防抖动
	}

	private void drawTargetSpot(Canvas canvas) {
		// radius is the centre coordinate on both axes. cemiRadius is the distance from the centre
		// to the spot's centre, matching the oval's radius.
		double radius = viewDiameter / 2d;// 半径
		int cemiRadius = circleDiameter / 2;// 圆心到原点半径

		double left = 0d; // 小球左边距
		double top = 0d; // 小球上边距
		double radian = 0d;
		// The angle is measured clockwise from 12 o'clock. Each branch reduces it to an angle
		// inside its quadrant and picks signs so the spot's centre lands on the arc's end.
		// Subtracting spotRadius then turns that centre into the bitmap's top-left corner.
		double percentRadian = 2 * Math.PI * percent;
		// Example with a 478 px view and a 40 px bitmap: percent 0 gives radian π/2, left 219 and
		// top 0 (top centre); percent 0.25 takes the next branch with radian 0, giving left 438
		// and top 219 (right side).
		if (percentRadian < Math.PI / 2) {
			radian = Math.PI / 2 - percentRadian;
			left = radius + cemiRadius * Math.cos(radian) - spotRadius;
			top = radius - cemiRadius * Math.sin(radian) - spotRadius;
		} else if (percentRadian >= Math.PI / 2 && percentRadian < Math.PI) {
			radian = percentRadian - Math.PI / 2;
			left = radius + cemiRadius * Math.cos(radian) - spotRadius;
			top = radius + cemiRadius * Math.sin(radian) - spotRadius;
		} else if (percentRadian >= Math.PI && percentRadian < 3 * Math.PI / 2) {
			radian = 3 * Math.PI / 2 - percentRadian;
			left = radius - cemiRadius * Math.cos(radian) - spotRadius;
			top = radius + cemiRadius * Math.sin(radian) - spotRadius;
		} else if (percentRadian >= 3 * Math.PI / 2) {
			radian = percentRadian - 3 * Math.PI / 2;
			left = radius - cemiRadius * Math.cos(radian) - spotRadius;
			top = radius - cemiRadius * Math.sin(radian) - spotRadius;
		}
		Log.d(TAG ,
				("drawTargetSpot(): left=" + left + " ,top=" + top + " ,radian=" + radian
						+ " ,halfWidth=" + spotRadius + " ,halfHeight=" + spotRadius
						+ " ,cemiRadius=" + cemiRadius + " ,percentRadian="
						+ percentRadian + " ,percent=" + percent));
		// The casts truncate the coordinates toward zero before drawing.
		canvas.drawBitmap(bitmap , (int) left , (int) top , null);
	}
}
