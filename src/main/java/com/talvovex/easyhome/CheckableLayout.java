package com.talvovex.easyhome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * The row of the excluded-apps list: the list checks it, and it shows that in its background.
 */
public class CheckableLayout extends LinearLayout implements Checkable {

	private boolean mChecked = false;

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		setBackgroundResource(checked ? R.color.l_blue : 0);
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
