/*
 * Declares a View subclass with no drawing or behaviour of its own; each constructor only forwards
 * to the matching View constructor, for use from code or XML.
 */
package com.garmerio.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View {

  public LineView(Context context) {
    super(context);
  }

  public LineView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

}
