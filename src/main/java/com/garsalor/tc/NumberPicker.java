/*
 * Builds a vertical plus, field and minus stepper whose public value field is the number the rest
 * of the app reads. The buttons change the number through setValue, which rewrites the text. The
 * text watcher then parses that text back into value, so both paths leave value and the field in
 * agreement. The maximum is checked only by the plus button and only while maximumEnabled is set,
 * so setMaximumValue alone has no effect. The sizing methods act on the three children that init
 * adds, so they work only after construction.
 */
package com.garsalor.tc;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A whole number between a plus button above and a minus button below, typed or stepped. The
 * public field value is kept current by both. It never goes below 0, and with the maximum enabled
 * the plus button stops at the maximum value.
 */
public class NumberPicker extends LinearLayout {
	/**
	 * Read directly by callers. It holds the last stepped value or the last parsed text, and is 0
	 * when the field is empty or cannot be parsed.
	 */
	public int value = 0;
	Button bMinus, bPlus;
	EditText eValue;
	/**
	 * With the flag set and maximumValue left at its default 0, the plus button never fires.
	 */
	boolean maximumEnabled = false;
	int maximumValue = 0;

	public NumberPicker(Context context) {
		super(context);
		init(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Stacked, so the three pickers of a row fit side by side in cells of setWidth by setHeight.
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		bMinus = new Button(context);
		bMinus.setText("-");
		bMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus stops at 0: from 1, one click gives 0 and a second click does nothing.
				if (value > 0)
					setValue(value - 1);
			}
		});

		eValue = new EditText(context);
		eValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		eValue.setGravity(Gravity.CENTER);
		eValue.setText(Integer.toString(value));
		// Typed digits become the value at once; an empty field counts as 0.
		eValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// This also runs after setValue's setText and re-parses the same digits, so
					// value ends unchanged. Digits too long for an int throw here and count as 0.
					value = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					value = 0;
				}
			}
		});

		bPlus = new Button(context);
		bPlus.setText("+");
		bPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the cap enabled and maximumValue 5, a value of 4 steps to 5 and a value of
				// 5 stays.
				if (!maximumEnabled || value < maximumValue)
					setValue(value + 1);
			}
		});

		// Plus is added first so it sits on top. setWidth and setHeight loop over exactly these
		// three children.
		addView(bPlus, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(eValue, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(bMinus, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setValue(int v) {
		value = v;
		// setText fires the watcher, which parses the text into value again.
		eValue.setText(Integer.toString(v));
	}

	public void setMaximumEnabled(boolean enabled) {
		maximumEnabled = enabled;
	}

	public void setMaximumValue(int max) {
		maximumValue = max;
	}

	// Text sizes are in sp, as TextView.setTextSize takes them.
	public void setESize(int size) {
		eValue.setTextSize(size);
	}

	public void setButtonTextSize(int size) {
		bMinus.setTextSize(size);
		bPlus.setTextSize(size);
	}

	public void setColor(int color) {
		eValue.setTextColor(color);
		bMinus.setTextColor(color);
		bPlus.setTextColor(color);
	}

	// Width and height in pixels, given to each of the three parts.
	public void setWidth(int width) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).getLayoutParams().width = width;
		requestLayout();
	}

	public void setHeight(int height) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).getLayoutParams().height = height;
		requestLayout();
	}
}
