/*
 * Builds a compound input widget: it inflates an edit field with an underline and applies the hint
 * and input type from XML attributes. The underline color follows the field's focus.
 */
package com.lanvavik.usercenter.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvavik.sdk.im.R;

public class CommonEditText extends LinearLayout {

    private EditText mEditText;
    private View mLine;

    public CommonEditText(Context context) {
        this(context, null);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init must run first, because initAttrs writes to the edit field that init finds in the
        // inflated layout.
        init();
        initAttrs(context, attrs, defStyleAttr);
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonEditText, defStyleAttr, 0);
        mEditText.setHint(a.getString(R.styleable.CommonEditText_hint));
        // If the attribute is not set, the input type falls back to plain text.
        int inputType = a.getInt(R.styleable.CommonEditText_inputType, InputType.TYPE_CLASS_TEXT);
        mEditText.setInputType(inputType);

        // Recycling returns the typed array for reuse, so it must not be read after this point.
        a.recycle();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.common_edit_text, this);
        mEditText = (EditText) findViewById(R.id.et_text);
        mLine = findViewById(R.id.v_line);

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The underline is purple while the field has focus and ten_percent_black
                // otherwise.
                int color = hasFocus ? getResources().getColor(R.color.purple) :
                        getResources().getColor(R.color.ten_percent_black);
                mLine.setBackgroundColor(color);
            }
        });
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Returns the field's live Editable, so changing it changes the field directly.
     */
    public Editable getText() {
        return mEditText.getText();
    }
}
