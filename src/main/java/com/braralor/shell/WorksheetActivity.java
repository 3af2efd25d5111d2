/*
 * Shows one bundled PDF worksheet, one page at a time, with Previous and Next buttons. The path
 * comes from the "worksheet" intent extra and must pass validPath, or the activity closes at once.
 * onCreate builds the layout, copies the asset to a cache file and opens a PdfRenderer on it.
 * showPage then draws the page at index into a bitmap and updates the status text and buttons. The
 * renderer, bitmap and temp file are all released in onDestroy.
 */
package com.braralor.shell;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WorksheetActivity extends Activity {
  private PdfRenderer renderer;
  private ImageView image;
  private TextView status;
  private Button previous;
  private Button next;
  private Bitmap bitmap;
  private File temporary;
  private boolean arabic;
  private int index;

  /**
   * Accepts only the exact listed paths, because String.matches must match the whole string; null
   * gives false.
   */
  static boolean validPath(String path) {
    return path != null && (path.matches("/print/(ar|en)/(arabic-letter-sounds|arabic-letters|arabic-numbers|count-the-stars|english-abc-sheet|english-letters|english-numbers)\\.pdf") || path.matches("/print/worksheets/(5-6|7-8|9-10)/worksheet-\\d{2}\\.pdf"));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String path = getIntent().getStringExtra("worksheet");
    if (!validPath(path)) { finish(); return; }
    arabic = path.startsWith("/print/ar/");
    // The page restored from saved state is checked against the page count only later, in
    // showPage.
    index = savedInstanceState == null ? 0 : savedInstanceState.getInt("page");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    // Right-to-left layout mirrors the button row for Arabic sheets.
    if (arabic) root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    MainActivity.padForSystemBars(root);
    Button back = new Button(this); back.setText(arabic ? "رجوع إلى التطبيق" : "Back to the app");
    back.setOnClickListener(v -> finish());
    root.addView(back);
    LinearLayout controls = new LinearLayout(this);
    previous = new Button(this); previous.setText(arabic ? "السابق" : "Previous");
    previous.setOnClickListener(v -> showPage(index - 1));
    next = new Button(this); next.setText(arabic ? "التالي" : "Next");
    next.setOnClickListener(v -> showPage(index + 1));
    status = new TextView(this); status.setPadding(12, 8, 12, 8);
    controls.addView(previous); controls.addView(next); root.addView(controls); root.addView(status);
    ScrollView scrollView = new ScrollView(this); image = new ImageView(this);
    image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    scrollView.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 makes the scroll view fill the space left below the controls.
    root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    try {
      // PdfRenderer needs a file descriptor, so the asset is copied into the cache first.
      temporary = File.createTempFile("worksheet-", ".pdf", getCacheDir());
      // Assets are stored under a "site" prefix, so "/print/en/x.pdf" opens "site/print/en/x.pdf".
      try (InputStream input = getAssets().open("site" + path);
           FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[8192]; int length;
        while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
      }
      ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
      // The descriptor is closed here only when the renderer could not be built; otherwise it
      // stays open with the renderer.
      try { renderer = new PdfRenderer(descriptor); } catch (IOException | RuntimeException error) { descriptor.close(); throw error; }
      showPage(index);
    } catch (IOException | RuntimeException error) {
      // On failure the buttons are turned off and showPage does nothing, since renderer stays
      // null.
      previous.setEnabled(false); next.setEnabled(false);
      status.setText(arabic ? "تعذر فتح ورقة العمل." : "Could not open this worksheet.");
    }
  }
  private void showPage(int requestedIndex) {
    // Requests past either end are ignored, so the buttons cannot open a page that does not exist.
    if (renderer == null || requestedIndex < 0 || requestedIndex >= renderer.getPageCount()) return;
    try (PdfRenderer.Page page = renderer.openPage(requestedIndex)) {
      int width = Math.min(1400, getResources().getDisplayMetrics().widthPixels);
      // The height keeps the page's aspect ratio, capped at 2100; a 612x792 page at width 1080
      // gives round(1397.6) = 1398.
      int height = Math.min(2100, Math.round((float) width * page.getHeight() / page.getWidth()));
      Bitmap rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // White fill first, because render only paints the page content and would leave transparent
      // pixels.
      rendered.eraseColor(Color.WHITE); page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      image.setImageBitmap(rendered);
      // The old bitmap is recycled only after the ImageView has switched to the new one.
      if (bitmap != null) bitmap.recycle(); bitmap = rendered;
    }
    // The index changes only after a successful render, so a failed request keeps the current page
    // number.
    index = requestedIndex;
    status.setText((arabic ? "صفحة " : "Page ") + (index + 1) + " / " + renderer.getPageCount());
    previous.setEnabled(index > 0); next.setEnabled(index + 1 < renderer.getPageCount());
  }
  @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("page", index); super.onSaveInstanceState(outState); }
  /**
   * The image is cleared before its bitmap is recycled, so the view never draws a recycled bitmap.
   */
  @Override protected void onDestroy() { if (renderer != null) renderer.close(); if (image != null) image.setImageDrawable(null); if (bitmap != null) bitmap.recycle(); if (temporary != null) temporary.delete(); super.onDestroy(); }
}
