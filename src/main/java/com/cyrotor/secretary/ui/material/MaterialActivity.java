/*
 * Hosts the material tool page: open and openRelated forward to MaterialPage's static launchers,
 * and createPage builds a MaterialPage from this activity and the intent that launched it.
 */
package com.cyrotor.secretary.ui.material;

import android.content.Context;

import com.cyrotor.secretary.ui.tools.ToolPage;
import com.cyrotor.secretary.ui.tools.ToolPageActivity;

public class MaterialActivity extends ToolPageActivity {
  public static final String EXTRA_RELATED_TYPE = "relatedType";
  public static final String EXTRA_RELATED_ID = "relatedId";
  public static final String EXTRA_TASK_ID = "materialTaskId";

  public static void open(Context context) {
    MaterialPage.open(context);
  }

  public static void openRelated(Context context, String relatedType, String relatedId) {
    MaterialPage.openRelated(context, relatedType, relatedId);
  }

  /**
   * The page is built afresh from getIntent(), with null as its second argument.
   */
  @Override protected ToolPage createPage() {
    return new MaterialPage(this, null, getIntent());
  }
}
