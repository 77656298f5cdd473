/*
 * Base for the app's form screens. onCreate lays out view(), then wires three things: an optional
 * back button to back(), an optional submit button to submit(), and the editor action of the
 * submitInput() field to submit(). Subclasses supply the layout, the field id and the submit
 * logic. error and toastMessage give them one way to report a failed check or a server reply.
 */
package com.braroria.ldb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.braroria.utils.android.Activity;
import com.braroria.utils.android.JsonUtils;
import com.braroria.utils.android.Utils;

import org.json.JSONObject;

/**
 * 表单界面: 布局 view(), 提交按钮 R.id.submit 及输入框 submitInput() 的完成键执行 submit()
 */
public abstract class AccountActivity extends Activity {

	public abstract int view();

	/** 回车提交的输入框, 0 为无 */
	public abstract int submitInput();

	public abstract void submit();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(view());
		View back = findViewById(R.id.back_button);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					back();
				}
			});
		}
		View submit = findViewById(R.id.submit);
		if (submit != null) {
			submit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submit();
				}
			});
		}
		// Zero turns this off; any other id is looked up in the layout and given the listener.
		if (submitInput() != 0) {
			Utils.$t(this, submitInput()).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					submit();
					// Returning true consumes the action, so the keyboard's own handling of it
					// does not run.
					return true;
				}
			});
		}
	}

	/**
	 * Returns false so a check can report and fail in one statement, as in return error(...).
	 */
	public boolean error(int messageId) {
		toast(messageId);
		return false;
	}

	public void toastMessage(JSONObject json) {
		String message = JsonUtils.gets(json, "message");
		if (Utils.notEmpty(message))
			toast(message);
	}
}
