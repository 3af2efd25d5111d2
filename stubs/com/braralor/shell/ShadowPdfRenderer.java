// Stand-in for android.graphics.pdf.PdfRenderer, whose native side Robolectric lacks: a shadow that
// hands the work to Apache PDFBox. Only the members that WorksheetActivity calls.
package com.braralor.shell;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  private PDDocument document;

  @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

  /**
   * Unlike PdfRenderer, which throws while a page is still open, this never checks.
   */
  @Implementation protected PdfRenderer.Page openPage(int index) {
    return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {real, index});
  }

  @Implementation protected void close() throws IOException { document.close(); input.close(); }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
      document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
    }

    private PDRectangle box() { return document.getPage(index).getMediaBox(); }

    @Implementation protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation protected int getHeight() { return Math.round(box().getHeight()); }

    /**
     * Clip, transform and mode are ignored: the page is scaled by bitmap width from the top left,
     * whereas PdfRenderer applies them and fits a null transform to the bitmap.
     */
    @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
      BufferedImage image = new PDFRenderer(document).renderImage(index, bitmap.getWidth() / box().getWidth());
      int width = Math.min(bitmap.getWidth(), image.getWidth()), height = Math.min(bitmap.getHeight(), image.getHeight());
      bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation protected void close() {}
  }
}
