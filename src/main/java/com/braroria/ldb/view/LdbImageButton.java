/*
 * A button-styled LinearLayout that inflates the dialog_title layout and fills its text view from
 * two XML attributes read with no namespace. "text" is an index into menus, and "src" is a
 * drawable resource shown above the label.
 */
package com.braroria.ldb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroria.ldb.R;
import com.braroria.utils.android.Utils;

public class LdbImageButton extends LinearLayout {

  private static int[] menus =
    {
      R.string.me, R.string.find_people,
      R.string.activity, R.string.settings
    };

  public LdbImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundResource(android.R.drawable.btn_default);
    setClickable(true);
    View v = LayoutInflater.from(context).inflate(R.layout.dialog_title, null);
    addView(v);
    // A missing "text" attribute gives index 0; a value outside 0..3 makes menus[textId] throw
    // ArrayIndexOutOfBoundsException.
    int textId = attrs.getAttributeIntValue(null, "text", 0);
    final int sId = menus[textId];
    // A missing "src" gives 0, which setCompoundDrawablesWithIntrinsicBounds treats as no
    // drawable.
    final int icon = attrs.getAttributeResourceValue(null, "src", 0);
    TextView text = Utils.$t(this, R.id.text);
    text.setText(Utils.str(sId));
    text.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
  }
}
