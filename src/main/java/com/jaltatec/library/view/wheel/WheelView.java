package com.jaltatec.library.view.wheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatec.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of number strings. The current item is drawn in the middle with its
 * neighbours above and below; a finger drag scrolls through the items. Listeners hear only of
 * finger scrolls, never of an item set from code.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int NEIGHBOUR_ALPHA = 0x60;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int textColor;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
	private String[] content = new String[0];
	private int current;
	/** How far, in pixels, the items are drawn below their resting place. */
	private float offset;
	private float lastY;
	private boolean scrolling;
	private ValueAnimator animator;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.wheelView);
		textColor = a.getColor(R.styleable.wheelView_numTextColor, Color.BLACK);
		paint.setTextSize(a.getDimension(R.styleable.wheelView_numTextSize, TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics())));
		a.recycle();
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setContent(String[] content) {
		this.content = content;
		current = Math.min(current, content.length - 1);
		invalidate();
	}

	/**
	 * @return the text of the current item
	 */
	public String getValue() {
		return content[current];
	}

	/**
	 * Moves to the item showing value, or to the nearest one where the content does not hold it
	 * (the content runs upwards); with animated the wheel rolls there. No listener is told.
	 */
	public void setValue(int value, boolean animated) {
		int item = content.length - 1;
		for (int i = 0; i < content.length; i++) {
			if (Integer.parseInt(content[i]) >= value) {
				item = i;
				break;
			}
		}
		if (animator != null)
			animator.cancel();
		offset = animated ? offset + (item - current) * itemHeight() : 0;
		current = item;
		if (offset != 0) {
			animator = ValueAnimator.ofFloat(offset, 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					offset = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (!changingListeners.contains(listener))
			changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		if (!scrollingListeners.contains(listener))
			scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	private float itemHeight() {
		return paint.getTextSize() * 1.6f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (paint.measureText("00") + paint.getTextSize());
		int height = (int) (itemHeight() * VISIBLE_ITEMS);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = itemHeight();
		float centerY = getHeight() / 2f;
		paint.setColor(textColor);
		canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, paint);
		canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, paint);
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		for (int i = 0; i < content.length; i++) {
			float y = centerY + (i - current) * h + offset;
			if (y < -h || y > getHeight() + h)
				continue;
			paint.setAlpha(i == current ? 0xFF : NEIGHBOUR_ALPHA);
			canvas.drawText(content[i], getWidth() / 2f, y + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (animator != null)
				animator.cancel();
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - lastY;
			lastY = event.getY();
			if (dy != 0) {
				scrolling = true;
				drag(dy);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners)
					listener.onScrollingFinished(this);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Drags the items down by dy pixels (up where negative), stepping the current item each half
	 * item so the one nearest the middle is current; the ends do not move past the middle.
	 */
	private void drag(float dy) {
		float h = itemHeight();
		int old = current;
		offset += dy;
		while (offset > h / 2 && current > 0) {
			current--;
			offset -= h;
		}
		while (offset < -h / 2 && current < content.length - 1) {
			current++;
			offset += h;
		}
		if ((current == 0 && offset > 0) || (current == content.length - 1 && offset < 0))
			offset = 0;
		if (current != old) {
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, current);
		}
		invalidate();
	}
}
