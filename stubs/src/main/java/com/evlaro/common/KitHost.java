/*
 * Stand-in for the host program, which loads kit engines as plug-ins: it finds them with
 * ServiceLoader and runs each of their jobs once on a placed file.
 */
package com.evlaro.common;

import com.evlaro.common.io.CCInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;

/**
 * Runs the kit engines on the module path over one placed file.
 */
public final class KitHost {
    /**
     * Not instantiated.
     */
    private KitHost() {
    }

    /**
     * Measures, previews, draws and stops with every engine found.
     *
     * @param args the placed file, the preview's width and height, the preview's output file
     * @throws IOException if a file can't be opened
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: KitHost <placed file> <preview width> <preview height> <preview.rgb>");
            System.exit(2);
        }
        int width = Integer.parseInt(args[1]);
        int height = Integer.parseInt(args[2]);
        boolean found = false;
        for (KitEngine engine : ServiceLoader.load(KitEngine.class)) {
            found = true;
            System.out.println("engine: " + engine.getClass().getName());
            // The engine logs without a null check, so the logger comes first.
            engine.setLogger(LogManager.getLogger(engine.getClass()));
            // One stream serves every call, since the engine caches by stream.
            try (CCInputStream stream = new CCInputStream(new File(args[0]));
                    OutputStream out = new FileOutputStream(args[3])) {
                double[] size = engine.imagePointSize(stream);
                System.out.println("size: " + size[0] + " x " + size[1] + " pt");
                boolean written = engine.generateRgbPreview(stream, width, height, out);
                System.out.println("preview " + width + "x" + height + " to " + args[3] + ": "
                        + (written ? "written" : "failed"));
                engine.draw(stream, 0L, 0L, 0, false, 0L);
            } finally {
                engine.stop();
            }
        }
        if (!found) {
            System.out.println("no KitEngine found on the module path");
        }
    }
}
