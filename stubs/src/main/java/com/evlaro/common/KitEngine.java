/*
 * Stand-in for the host's kit library: the plug-in contract that the host finds with ServiceLoader.
 */
package com.evlaro.common;

import com.evlaro.common.io.CCInputStream;

import java.io.OutputStream;

import org.apache.logging.log4j.Logger;

/**
 * A kit engine: measures, previews and draws the placed files of one kind for the host.
 */
public interface KitEngine {
    /**
     * Hands the engine the logger it writes to. The host calls it before any other call.
     *
     * @param kitLogger the logger
     */
    void setLogger(Logger kitLogger);

    /**
     * Stops the engine and releases what it holds.
     */
    void stop();

    /**
     * Measures the placed file.
     *
     * @param stream the placed file
     * @return width and height in points
     */
    double[] imagePointSize(CCInputStream stream);

    /**
     * Draws the placed file on the host's graphic port.
     *
     * @param stream the placed file
     * @param graphicPort the host's graphic port
     * @param session the host's drawing session
     * @param flags the host's drawing flags
     * @param underFlattening whether the host is flattening transparency
     * @param db the host's document
     */
    void draw(CCInputStream stream, long graphicPort, long session, int flags, boolean underFlattening, long db);

    /**
     * Renders a preview of the placed file as raw RGB bytes, rows top to bottom.
     *
     * @param stream the placed file
     * @param width preview width in pixels
     * @param height preview height in pixels
     * @param out where the bytes go
     * @return true if the preview was written
     */
    boolean generateRgbPreview(CCInputStream stream, int width, int height, OutputStream out);
}
