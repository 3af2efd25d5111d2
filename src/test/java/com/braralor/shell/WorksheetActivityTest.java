/*
 * Tests WorksheetActivity as reached by following a link in MainActivity and reusing the intent it
 * starts. Views are found by child index from the content frame. Under the root, child 0 is the
 * back label, child 1 is the row with previous and next, child 2 is the page label, and child 3
 * holds the page ImageView. The tests cover path validation, page turning, keeping the page across
 * recreation, right-to-left Arabic labels and a file that cannot be opened.
 */
package com.braralor.shell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorksheetActivityTest {
  /** Follows a link to the path from MainActivity's page and starts the screen that it opens. */
  private static ActivityController<WorksheetActivity> open(String path) {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = MainActivityTest.webOf(app);
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net" + path);
    // The intent MainActivity started is the one the worksheet screen is built with, so the path
    // extra comes from real link handling.
    return Robolectric.buildActivity(WorksheetActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
  }

  private static View view(ActivityController<WorksheetActivity> sheet, int... path) {
    View view = sheet.get().findViewById(android.R.id.content);
    // Each index steps one level down, so (0, 1, 1) is the second child of the root's second
    // child.
    for (int index : path) view = ((ViewGroup) view).getChildAt(index);
    return view;
  }

  private static String text(ActivityController<WorksheetActivity> sheet, int... path) {
    return ((TextView) view(sheet, path)).getText().toString();
  }

  @Test public void validPathAcceptsOnlyTheListedSheets() {
    assertTrue(WorksheetActivity.validPath("/print/ar/arabic-letters.pdf"));
    assertTrue(WorksheetActivity.validPath("/print/worksheets/9-10/worksheet-12.pdf"));
    assertFalse(WorksheetActivity.validPath("/print/fr/arabic-letters.pdf"));
    assertFalse(WorksheetActivity.validPath("/print/worksheets/5-6/worksheet-1.pdf"));
    // Parent segments and extra suffixes are rejected even when the rest names a listed sheet.
    assertFalse(WorksheetActivity.validPath("/print/en/../ar/arabic-letters.pdf"));
    assertFalse(WorksheetActivity.validPath("/print/en/english-letters.pdf.txt"));
    Intent invalid = new Intent().putExtra("worksheet", "/print/fr/arabic-letters.pdf");
    // An unlisted path in the extra makes the screen finish as soon as it is created.
    assertTrue(Robolectric.buildActivity(WorksheetActivity.class, invalid).setup().get().isFinishing());
  }

  @Test public void englishSheetTurnsPagesAndKeepsThePage() {
    ActivityController<WorksheetActivity> sheet = open("/print/en/english-letters.pdf");
    assertEquals("Page 1 / 2", text(sheet, 0, 2));
    assertFalse(view(sheet, 0, 1, 0).isEnabled());
    assertTrue(view(sheet, 0, 1, 1).isEnabled());
    Bitmap page = ((BitmapDrawable) ((ImageView) view(sheet, 0, 3, 0)).getDrawable()).getBitmap();
    int[] pixels = new int[page.getWidth() * page.getHeight()];
    page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
    // At least one non-white pixel shows that the page was actually drawn into the bitmap.
    assertTrue(java.util.Arrays.stream(pixels).anyMatch(pixel -> pixel != Color.WHITE));
    view(sheet, 0, 1, 1).performClick();
    assertEquals("Page 2 / 2", text(sheet, 0, 2));
    assertFalse(view(sheet, 0, 1, 1).isEnabled());
    // After recreation the screen still shows page 2 instead of returning to page 1.
    assertEquals("Page 2 / 2", text(sheet.recreate(), 0, 2));
  }

  @Test public void arabicSheetIsRightToLeft() {
    ActivityController<WorksheetActivity> sheet = open("/print/ar/arabic-letters.pdf");
    assertEquals(View.LAYOUT_DIRECTION_RTL, view(sheet, 0).getLayoutDirection());
    assertEquals("رجوع إلى التطبيق", text(sheet, 0, 0));
    assertEquals("السابق", text(sheet, 0, 1, 0));
    assertEquals("التالي", text(sheet, 0, 1, 1));
    assertEquals("صفحة 1 / 2", text(sheet, 0, 2));
  }

  @Test public void missingSheetSaysSo() {
    // The link is followed and the screen opens, but the file cannot be read, so the label shows
    // the error and neither button is enabled.
    ActivityController<WorksheetActivity> sheet = open("/print/en/english-numbers.pdf");
    assertEquals("Could not open this worksheet.", text(sheet, 0, 2));
    assertFalse(view(sheet, 0, 1, 0).isEnabled() || view(sheet, 0, 1, 1).isEnabled());
  }
}
