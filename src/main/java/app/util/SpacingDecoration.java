/*
 * Gives every RecyclerView item the same spacing on all four sides, read from a dimension resource
 * as whole pixels.
 */
package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration
{
  // ______ FIELDS ___________________________________________________
  public int spacing;

  // ______ METHODS __________________________________________________
  public SpacingDecoration(Context context, @DimenRes int spacingRes)
  {
    super();
    spacing = context.getResources().getDimensionPixelSize(spacingRes);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
  {
    super.getItemOffsets(outRect, view, parent, state);
    // Both neighbours add their own spacing, so two items sit twice the spacing apart while the
    // outer edges get it once. With 8 px, items are 16 px apart and 8 px from the edges.
    outRect.set(spacing, spacing, spacing, spacing);
  }
}
