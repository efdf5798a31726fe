package com.evlaro.mathml;

import com.evlaro.common.InDesignGraphics2D;
import com.evlaro.common.KitEngine;
import com.evlaro.common.io.CCInputStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import net.sourceforge.jeuclid.DOMBuilder;
import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.elements.generic.DocumentElement;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * MathML engine. Uses the "net.sourceforge.jeuclid" library to parse and render
 * MathML to an Adobe InDesign Graphics2D surface.
 * <P>
 * Is multithreaded and presumed reentrant.
 */
public final class MathEngine implements KitEngine {
    /**
     * The kitLogger.
     */
    private static Logger logger;
    /**
     * instance of the actual engine
     */
    private static MathEngine self;
    /**
     * Parsed MathML cache. Maps stream to a parsed view item.
     */
    private final Hashtable<CCInputStream, Item> map = new Hashtable<>();
    /**
     * Timer-daemon.
     */
    private ScheduledExecutorService purgeScheduler;

    /**
     * Constructs the MathEngine.
     */
    public MathEngine() {
        // Only the first instance becomes the shared engine. Later instances serve calls through
        // it, since get() reads the static self.
        if (self == null) {
            self = this;
        }
    }

    /**
     * Checks if the stream is a gzip.
     *
     * @param s the stream
     * @return true if it is a gzip, false if it is something else
     * @throws IOException on I/O failure
     */
    private static boolean isGzip(CCInputStream s) throws IOException {
        byte[] buff = new byte[2];
        // The same seek runs before and after the two-byte probe, so wrap() later repositions the
        // stream the same way before parsing.
        s.seek(0, 1);
        int read = s.read(buff);
        s.seek(0, 1);
        // Streams shorter than two bytes are treated as uncompressed.
        if (read != 2) {
            return false;
        }
        // The & 0xff00 strips the sign extension of the second byte. For bytes 0x1f, 0x8b, 0x8b00
        // | 0x1f gives 0x8b1f, which is GZIP_MAGIC.
        int magic = (buff[1] << 8) & 0xff00 | (buff[0] & 0xff);
        return magic == GZIPInputStream.GZIP_MAGIC;
    }

    /**
     * KitEngine implementation.
     * {@inheritDoc}
     */
    @Override
    public void setLogger(Logger kitLogger) {
        // The logger is static and shared by all instances. It is used without a null check, so it
        // must be set before any other call.
        logger = kitLogger;
    }

    @Override
    public void stop() {
        if (self == null) {
            return;
        }
        // A cutoff one millisecond past now matches every item touched so far, so the whole cache
        // is emptied.
        self.purgeObsolete(System.currentTimeMillis() + 1);
        if (self.purgeScheduler != null) {
            self.purgeScheduler.shutdownNow();
            try {
                self.purgeScheduler.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            self.purgeScheduler = null;
        }
        // Once self is null, get() returns null, so the public calls fall back to their defaults.
        self = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] imagePointSize(CCInputStream stream) {
        // Returned unchanged when the engine is stopped or layout fails.
        double[] size = {400.0d, 400.0d};

        try {
            Item item = get(stream);
            if (item == null) {
                return size;
            }
            JEuclidView laidOut = item.view();
            size[0] = laidOut.getWidth();
            // Total height is the ascent above the baseline plus the descent below it.
            size[1] = laidOut.getAscentHeight() + laidOut.getDescentHeight();
            logger.info("getSize: => {}x{}", size[0], size[1]);
        } catch (Exception e) {
            logger.info("getSize", e);
        }

        return size;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("java:S2095")
    @Override
    public void draw(CCInputStream stream,
            long graphicPort, long session,
            int flags, boolean underFlattening, long db) {
        try {
            logger.info("draw: go-go! <{}, {}, {}, {}>",
                    stream.getFilename(), graphicPort, session, flags);

            InDesignGraphics2D g = new InDesignGraphics2D(graphicPort, session, flags, underFlattening, db);
            Item item = get(stream);
            if (item == null) {
                return;
            }

            g.beginPaint();
            try {
                JEuclidView laidOut = item.view();
                // The baseline sits at the ascent height, so the top of the formula lands at y = 0.
                laidOut.draw(g, 0, laidOut.getAscentHeight());
            } finally {
                // The paint session is closed even when parsing or layout fails.
                g.endPaint();
            }
            logger.info("draw: done");
        } catch (Exception e) {
            logger.info("draw", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean generateRgbPreview(CCInputStream stream, int width, int height, OutputStream out) {
        String filePath = stream.getFilename();
        logger.info("generateRgbPreview: {}", filePath);
        try {
            Item item = get(stream);
            // Nothing is written to out when this returns false.
            if (item == null || width < 1 || height < 1) {
                return false;
            }

            JEuclidView metrics = item.view();
            // A floor of 1 keeps an empty layout from dividing by zero.
            float layoutW = Math.max(metrics.getWidth(), 1);
            float layoutH = Math.max(metrics.getAscentHeight() + metrics.getDescentHeight(), 1);
            // Fits the formula inside the preview while keeping its aspect ratio. A 200x50 layout
            // in 100x100 gives min(0.5, 2) = 0.5, so it is drawn 100x25 and offset (100 - 25) / 2
            // = 37.5 vertically.
            double scale = Math.min((double) width / layoutW, (double) height / layoutH);

            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            try {
                g.setColor(Color.white);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.black);
                g.translate((width - layoutW * scale) / 2d, (height - layoutH * scale) / 2d);
                g.scale(scale, scale);
                // The view() call above has already parsed dom, which viewFor() needs. The fresh
                // view is laid out against this scaled graphics.
                JEuclidView painted = item.viewFor(g);
                painted.draw(g, 0, painted.getAscentHeight());
            } finally {
                g.dispose();
            }

            // The output is raw RGB with no header: width * height * 3 bytes, rows top to bottom.
            // It is flushed but not closed; the caller owns out.
            out = new BufferedOutputStream(out);
            byte[] rgbPixel = new byte[3];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int pixel = bi.getRGB(j, i);
                    // getRGB yields ARGB, and the alpha byte is dropped.
                    rgbPixel[0] = (byte) ((pixel >> 16) & 0xFF);
                    rgbPixel[1] = (byte) ((pixel >> 8) & 0xFF);
                    rgbPixel[2] = (byte) (pixel & 0xFF);
                    out.write(rgbPixel);
                }
            }
            out.flush();
            logger.info("generateRgbPreview: {}: we did it!", filePath);
            return true;
        } catch (Exception e) {
            logger.info("generateRgbPreview", e);
        }
        return false;
    }

    /**
     * Returns the parsed item of a stream from the cache.
     *
     * @param stream what to look for
     * @return the temporary item, or null if the engine is stopped
     * @throws IOException on I/O failure
     */
    @SuppressWarnings("java:S2276")
    private Item get(CCInputStream stream) throws IOException {
        MathEngine engine = self;
        if (engine == null) {
            return null;
        }
        long now = System.currentTimeMillis();

        // The purge start, lookup, staleness check and insert happen under one lock on the
        // engine, so concurrent first calls start one purge scheduler.
        synchronized (engine) {
            if (engine.purgeScheduler == null) {
                // The purge thread is a minimum-priority daemon, so it never keeps the JVM alive.
                engine.purgeScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "MathEngine-purge");
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
                // Every 5 s, items untouched for 300_000 ms (5 minutes) are dropped. The task reads
                // self when it runs, so it does nothing after stop().
                engine.purgeScheduler.scheduleAtFixedRate(
                        () -> {
                            if (self != null) {
                                self.purgeObsolete(System.currentTimeMillis() - 300_000);
                            }
                        },
                        5_000, 5_000, TimeUnit.MILLISECONDS);
            }

            Item item = engine.map.get(stream);
            String filePath = stream.getFilename();
            File file = (filePath != null ? new File(filePath) : null);

            if (item != null) {
                // The entry is stale if either the file or the stream reports a newer modification
                // time than the recorded one.
                boolean changed = ((file != null) && file.exists() && file.lastModified() > item.lastModified)
                        || stream.getLastModified() > item.lastModified;
                if (changed) {
                    item = null;
                }
            }

            if (item != null) {
                item.lastTouched = now;
                return item;
            }

            item = new Item(stream);
            item.fileReadable = ((file != null) && file.canRead());
            item.lastModified = (item.fileReadable ? file.lastModified() : stream.getLastModified());
            item.lastTouched = now;
            item.compressed = isGzip(stream);
            // put() overwrites any stale entry for the same stream. The gzip probe above runs once
            // per item.
            engine.map.put(stream, item);
            return item;
        }
    }

    /**
     * Purges the obsolete items from the cache.
     *
     * @param cutoff items last touched at or before this time are removed
     */
    private void purgeObsolete(long cutoff) {
        Enumeration<CCInputStream> keys = map.keys();
        while (keys.hasMoreElements()) {
            CCInputStream key = keys.nextElement();
            Item item = map.get(key);
            // The null check covers keys removed between enumeration and lookup.
            if (item != null && item.lastTouched <= cutoff) {
                map.remove(key);
                // Clearing view and dom releases the parsed tree even if a caller still holds the
                // item.
                item.view = null;
                item.dom = null;
            }
        }
    }

    /**
     * Parsed MathML temporary item.
     */
    private static final class Item {
        /**
         * The stream the item is built from.
         */
        private final CCInputStream stream;
        /**
         * The cooked view.
         */
        private WeakReference<JEuclidView> view;
        /**
         * The view creation thread.
         */
        private Thread builtOn;
        /**
         * The parsed DOM tree.
         */
        private DocumentElement dom;
        /**
         * The modification time of the source (from the file, or from the stream if the file is unreadable).
         */
        private long lastModified;
        /**
         * The last time the item was touched (created or reused). Items not touched for a while
         * are swept by the background purger.
         */
        private long lastTouched;
        /**
         * Whether the input is compressed with gzip.
         */
        private boolean compressed;
        /**
         * Whether the file is readable. If it is not, the stream's modification time is used.
         */
        private boolean fileReadable;

        /**
         * Constructs a temporary item from the stream.
         *
         * @param stream the stream to parse
         */
        private Item(CCInputStream stream) {
            this.stream = stream;
        }

        /**
         * Wraps the stream, unzips it if needed.
         *
         * @return if packed — the gzip decompressor over the stream, otherwise a buffered stream over it
         * @throws IOException on I/O failure
         */
        @SuppressWarnings("java:S2095")
        private InputStream wrap() throws IOException {
            stream.seek(0, 1);
            return (compressed ? new GZIPInputStream(stream) : new BufferedInputStream(stream));
        }

        /**
         * Returns the cached view if it was built on the current thread, otherwise cooks a new one and caches it.
         *
         * @return view
         * @throws IOException on I/O failure
         */
        @SuppressWarnings("java:S2276")
        private JEuclidView view() throws IOException {
            JEuclidView cached = view == null ? null : view.get();
            // A view is reused only on the thread that built it. Any other thread, or a view
            // already cleared by GC, triggers a rebuild that reuses dom.
            if (cached != null && builtOn == Thread.currentThread()) {
                return cached;
            }
            JEuclidView built = build();
            view = new WeakReference<>(built);
            builtOn = Thread.currentThread();
            return built;
        }

        /**
         * Builds a view from the stream (parsing the DOM on the first call; later builds reuse it).
         *
         * @return view
         * @throws IOException on I/O or parsing failure
         */
        private JEuclidView build() throws IOException {
            // Only the first build parses the stream, under the item's lock so that threads
            // building at once read it one at a time. Later builds lay out the same DOM again.
            synchronized (this) {
                if (dom == null) {
                    try (InputStream in = wrap()) {
                        Document document = MathMLParserSupport.parseInputStreamXML(in);
                        dom = DOMBuilder.getInstance().createJeuclidDom(document, true, true);
                    } catch (SAXException e) {
                        throw new IOException("MathML parse failed", e);
                    }
                }
            }
            LayoutContextImpl impl = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            // A 1x1 image supplies a Graphics2D for font measurement only; nothing visible is
            // drawn on it.
            Graphics2D target = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            return new JEuclidView(dom, impl, target);
        }

        /**
         * Builds a fresh view of the parsed DOM bound to the supplied Graphics2D, for immediate
         * one-shot drawing. Used by the preview rasterization.
         *
         * @param g graphics to bind the view to
         * @return view
         */
        private JEuclidView viewFor(Graphics2D g) {
            LayoutContextImpl impl = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            return new JEuclidView(dom, impl, g);
        }
    }
}
