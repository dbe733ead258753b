package pdf.pages;

import com.shockwave.pdfium.PdfDocument;

/** Holds the target of a PDF link, represented by {@link PdfDocument.Link}. */
public final class PageLink {
    /**
     * Public and mutable; null until a caller assigns a target.
     */
    public PdfDocument.Link link;
}
