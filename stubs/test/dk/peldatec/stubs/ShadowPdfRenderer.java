/*
 * Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, where the platform's renderer
 * (pdfium) is missing: a Robolectric shadow that hands on to PDFBox for the page count, the page
 * sizes (the crop box, in points) and the drawing. robolectric.properties registers it.
 */
package dk.peldatec.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer pdfRenderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
        // The descriptor is closed here as soon as its bytes are read, whereas the platform
        // renderer keeps it open and closes it only when the renderer is closed.
        input.close();
        pdfRenderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform, which throws IllegalStateException while another page is open and
        // IllegalArgumentException for an index out of range, this stub does not check either.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.renderer = this;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implementation
    protected void finalize() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /** Draws the whole page scaled to the bitmap; clip and transform are not used here. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The platform rejects bitmaps that are not ARGB_8888 and unknown render modes; this
            // stub checks neither and ignores renderMode.
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            // PDFBox clears the page with this colour first; the platform leaves it transparent.
            graphics.setBackground(new Color(0, true));
            graphics.scale(width / box().getWidth(), height / box().getHeight());
            synchronized (renderer) {
                try {
                    renderer.pdfRenderer.renderPageToGraphics(index, graphics);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            graphics.dispose();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
