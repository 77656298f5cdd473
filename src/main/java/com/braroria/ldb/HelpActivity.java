/*
 * Fills the help screen with five FAQ strings. Each string is turned into a SpannableString in
 * which every bracketed drawable name is drawn as an inline image. The back button is wired only
 * when the layout contains one.
 */
package com.braroria.ldb;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import com.braroria.utils.android.Activity;
import com.braroria.utils.android.Utils;

public class HelpActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Utils.$t(this, R.id.form_title).setText(R.string.help);
		Utils.$t(this,R.id.faq1).setText(span(R.string.faq_1));
		Utils.$t(this,R.id.faq2).setText(span(R.string.faq_2));
		Utils.$t(this,R.id.faq3).setText(span(R.string.faq_3));
		Utils.$t(this,R.id.faq4).setText(span(R.string.faq_4));
		Utils.$t(this,R.id.faq5).setText(span(R.string.faq_5));
		View view = Utils.$(this, R.id.back_button);
		if(view!=null){
			view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					HelpActivity.this.back();
				}
			});
		}
	}
	
	// Replaces each [drawable_name] in the string with that drawable
	public SpannableString span(int id){
		String str = Utils.str(id);
		
		SpannableString spannable = new SpannableString(str);
		
		// The search restarts from the last closing bracket, so each pair is spanned once. For
		// "[a] x [b]" the spans cover 0..3 and 6..9, each end exclusive and including the
		// brackets.
		int begin = 0;
		while(str.indexOf("[", begin)!=-1){
			begin = str.indexOf("[",begin);
			int end = str.indexOf("]",begin);
			String r = str.substring(begin+1,end);
			spannable.setSpan(imageSpan(r), begin, end+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			begin = end;
		}
		
		return spannable;
	}
	public ImageSpan imageSpan(String name){
		// The drawable is resolved by name inside the fixed application package.
		int id = getResources().getIdentifier(name, "drawable",  "com.braroria.ldb");
		Drawable drawable = getResources().getDrawable(id);
		// ImageSpan draws within the drawable's bounds, and a Drawable starts with empty bounds.
		// Without intrinsic-size bounds the image would not appear.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
	}
}
