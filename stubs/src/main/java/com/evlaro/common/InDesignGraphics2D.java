/*
 * Stand-in for the host's kit library: the host's drawing port. The host paints natively on its
 * graphic port; this stand-in ignores the handles and writes what is drawn as an EPS page to
 * standard output.
 */
package com.evlaro.common;

import java.io.IOException;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

/**
 * A Graphics2D over the host's graphic port.
 */
public class InDesignGraphics2D extends EPSDocumentGraphics2D {
    /**
     * Width and height of the page in points.
     */
    private static final int PAGE_SIZE = 400;

    /**
     * Binds the graphics to the host's port.
     *
     * @param graphicPort the host's graphic port
     * @param session the host's drawing session
     * @param flags the host's drawing flags
     * @param underFlattening whether the host is flattening transparency
     * @param db the host's document
     */
    public InDesignGraphics2D(long graphicPort, long session, int flags, boolean underFlattening, long db) {
        super(true);
    }

    /**
     * Starts painting: opens an EPS page on standard output.
     *
     * @throws IOException on I/O failure
     */
    public void beginPaint() throws IOException {
        setGraphicContext(new GraphicContext());
        setupDocument(System.out, PAGE_SIZE, PAGE_SIZE);
    }

    /**
     * Ends painting: closes the EPS page.
     *
     * @throws IOException on I/O failure
     */
    public void endPaint() throws IOException {
        finish();
    }
}
