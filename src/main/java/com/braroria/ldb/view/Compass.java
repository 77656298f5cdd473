/*
 * A view that wraps one ImageView and, as a SensorEventListener, rotates itself against each
 * reported azimuth, animating from the last applied angle to the new one. Small changes are
 * filtered out so the needle stays still.
 */
package com.braroria.ldb.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Compass extends LinearLayout implements SensorEventListener {
  private ImageView img;

  /**
   * Last rotation applied, in degrees; it is the start of the next animation and the reference for
   * ignoreChange. It can drift outside -360..360, since targets are only moved to within 180 of
   * it.
   */
  private float degree;

  public Compass(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(false);
    setFocusable(false);
    img = new ImageView(context, attrs);
    img.setPadding(0, 0, 0, 0);
    addView(img);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    final float azimuth = event.values[0];
    float from = degree;
    // Negated so the image turns opposite to the heading. Example: degree 10 and azimuth 350 give
    // -350, which the loops below raise to 10, so no animation runs.
    float to = -azimuth;
    // the short way round, so a heading that crosses north turns the needle by a small step
    while (to - from > 180) to -= 360;
    while (from - to > 180) to += 360;
    if (!ignoreChange(to)) {
      Animation animation = new RotateAnimation(from, to,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f
        );
      // Keeps the view at the end angle after the animation; without it the view would return to
      // its unrotated state.
      animation.setFillAfter(true);
      startAnimation(animation);
      degree = to;
    }
  }

  /**避免指针晃动*/
  public boolean ignoreChange(float now) {
    // Differences under half a degree return true and leave degree unchanged.
    return Math.abs(now - degree) < 0.5f;
  }
}
