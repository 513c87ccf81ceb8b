package com.dorvovex.docsafe.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that lets a listener take the back key before the IME handles it.
 */
public final class InterceptEditText extends EditText {

	public interface BackPressListener {
		public void onBackPressed();
	}

	private BackPressListener onBackPressListener;
	private long lastBackPressTime;

	public InterceptEditText(Context context) {
		super(context);
	}

	public InterceptEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first down event of a press is handled, so a held key counts once; its up
			// event and repeats fall through to default handling, as do presses within 200 ms of
			// the last handled one.
			if (onBackPressListener != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
					&& System.currentTimeMillis() - lastBackPressTime > 200L) {
				lastBackPressTime = System.currentTimeMillis();
				onBackPressListener.onBackPressed();
				// Returning true consumes the event, so the IME does not process it.
				return true;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnBackPressListener(BackPressListener onBackPressListener) {
		this.onBackPressListener = onBackPressListener;
	}
}
