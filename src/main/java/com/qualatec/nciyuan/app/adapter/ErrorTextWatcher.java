/*
 * Clears the error shown on one EditText whenever its text changes. Attach it with
 * addTextChangedListener; the other two callbacks do nothing.
 */
package com.qualatec.nciyuan.app.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入时清除输入框上的错误提示
 */
public class ErrorTextWatcher implements TextWatcher {
	private EditText mEditText;

	public ErrorTextWatcher(EditText editText) {
		mEditText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every change, so an error set by validation stays only until the next keystroke.
		mEditText.setError(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
