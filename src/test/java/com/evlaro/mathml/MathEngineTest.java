/*
 * Drives MathEngine through the KitEngine calls the host makes (measure, preview, draw and stop)
 * over files written into a fresh temporary directory per test. Each test gets its own engine,
 * which has its logger set before any other call and is stopped after the test. The open and
 * formula helpers write a file and wrap it in a CCInputStream, and several tests pass one such
 * stream to repeated or concurrent calls. A real answer is told from a fallback by comparing it
 * with the 400 x 400 point default size or a false return.
 */
package com.evlaro.mathml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.KitEngine;
import com.evlaro.common.io.CCInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MathEngine's jobs as the host calls them, over files each test writes.
 */
class MathEngineTest {
    /**
     * A one-line formula.
     */
    private static final String FRACTION = "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">"
            + "<mfrac><mi>a</mi><mrow><mi>b</mi><mo>+</mo><msqrt><mn>2</mn></msqrt></mrow></mfrac></math>";
    /**
     * The size the engine answers when it can't measure.
     */
    private static final double[] DEFAULT_SIZE = {400.0d, 400.0d};

    /**
     * Where each test writes its files.
     */
    @TempDir
    Path dir;
    /**
     * The shared engine of the test.
     */
    private MathEngine engine;

    @BeforeEach
    void start() {
        // The previous test stopped its engine, so this one becomes the shared engine.
        engine = new MathEngine();
        // The logger goes in before any other call, as KitEngine requires of the host.
        engine.setLogger(LogManager.getLogger(MathEngineTest.class));
    }

    @AfterEach
    void stop() {
        // stoppedEngineAnswersWithDefaults stops the engine itself, so this second stop must not
        // fail.
        engine.stop();
    }

    /**
     * Writes a file and opens the host's stream on it.
     *
     * @param name file name
     * @param content its bytes
     * @return the stream
     * @throws IOException on I/O failure
     */
    private CCInputStream open(String name, byte[] content) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, content);
        // The stream opens the file in its constructor, so the file has to be written first.
        return new CCInputStream(file.toFile());
    }

    /**
     * Writes the formula and opens the host's stream on it.
     *
     * @return the stream
     * @throws IOException on I/O failure
     */
    private CCInputStream formula() throws IOException {
        // Every call rewrites f.mml and returns a new stream object.
        return open("f.mml", FRACTION.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void serviceLoaderFindsTheEngine() {
        // The module has to declare that it uses KitEngine before ServiceLoader will load
        // providers for it; addUses declares it at run time when the tests run in a named module.
        getClass().getModule().addUses(KitEngine.class);
        // findFirst takes the first provider found, so any other provider ahead of MathEngine
        // would fail this check.
        assertInstanceOf(MathEngine.class, ServiceLoader.load(KitEngine.class).findFirst().orElseThrow());
    }

    @Test
    void measuresPlainAndGzippedFormulasAlike() throws IOException {
        double[] size = engine.imagePointSize(formula());
        // Both sides must be positive and under 400, which rules out the default size.
        assertTrue(size[0] > 0 && size[0] < 400 && size[1] > 0 && size[1] < 400);

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are complete before
        // toByteArray.
        try (OutputStream out = new GZIPOutputStream(zipped)) {
            out.write(FRACTION.getBytes(StandardCharsets.UTF_8));
        }
        // Only the name and the compression differ, so the sizes must match exactly.
        assertArrayEquals(size, engine.imagePointSize(open("f.mml.gz", zipped.toByteArray())));
    }

    @Test
    void measuresOneStreamOnSeveralThreadsAtOnce() throws Exception {
        CCInputStream stream = formula();
        // The barrier releases all four tasks together, so their calls on the one stream overlap.
        CyclicBarrier together = new CyclicBarrier(4);
        Callable<double[]> measure = () -> {
            together.await();
            return engine.imagePointSize(stream);
        };
        // The pool needs four threads: with fewer, the barrier would never trip and invokeAll
        // would wait forever.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            for (Future<double[]> size : threads.invokeAll(Collections.nCopies(4, measure))) {
                // get rethrows a failed task's exception, so one failing thread fails the test.
                assertTrue(size.get()[0] < 400);
            }
        } finally {
            threads.shutdown();
        }
    }

    @Test
    void previewIsRawRgbWithTheFormulaInk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(engine.generateRgbPreview(formula(), 60, 40, out));
        byte[] rgb = out.toByteArray();
        // Raw RGB has three bytes per pixel and no header: 60 * 40 * 3 = 7200 bytes.
        assertEquals(60 * 40 * 3, rgb.length);
        int dark = 0;
        for (byte b : rgb) {
            // A byte under 128 counts as ink; a preview with every byte 128 or more fails.
            dark += (b & 0xff) < 128 ? 1 : 0;
        }
        assertTrue(dark > 0);
    }

    @Test
    void drawPaintsPathsOnThePort() throws IOException {
        PrintStream console = System.out;
        ByteArrayOutputStream eps = new ByteArrayOutputStream();
        // The drawing port writes its EPS page to standard output, so the output is captured here.
        System.setOut(new PrintStream(eps, true, StandardCharsets.UTF_8));
        try {
            // The handles 1, 2 and 3 are arbitrary values.
            engine.draw(formula(), 1L, 2L, 0, false, 3L);
        } finally {
            System.setOut(console);
        }
        String page = eps.toString(StandardCharsets.UTF_8);
        // Cutting off the prolog means the M and L matched below come from the drawing and not
        // from prolog definitions.
        page = page.substring(page.indexOf("%%EndProlog"));
        // The page must hold a move, then a line, then the end-of-file mark; the page text is the
        // failure message.
        assertTrue(page.matches("(?s).*\\d M\\R.*\\d L\\R.*%%EOF.*"), page);
    }

    @Test
    void rewrittenFileIsParsedAgainThroughTheSameStream() throws IOException {
        CCInputStream stream = formula();
        double[] before = engine.imagePointSize(stream);
        Path file = dir.resolve("f.mml");
        Files.writeString(file, FRACTION.replace("<mn>2</mn>", "<mn>2222222</mn>"));
        // Moving the time 10 seconds ahead makes the change visible even where the file system's
        // clock resolution would leave it unchanged.
        assertTrue(file.toFile().setLastModified(file.toFile().lastModified() + 10_000));
        // A wider result through the same stream shows the engine read the rewritten file rather
        // than reusing its earlier answer.
        assertTrue(engine.imagePointSize(stream)[0] > before[0]);
    }

    @Test
    void stoppedEngineAnswersWithDefaults() throws IOException {
        CCInputStream stream = formula();
        // Measuring before stop means the engine has already worked on this stream.
        engine.imagePointSize(stream);
        engine.stop();
        assertArrayEquals(DEFAULT_SIZE, engine.imagePointSize(stream));
        assertFalse(engine.generateRgbPreview(stream, 10, 10, new ByteArrayOutputStream()));
    }

    @Test
    void rejectsWhatItCannotRender() throws IOException {
        CCInputStream text = open("f.txt", "not MathML".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(DEFAULT_SIZE, engine.imagePointSize(text));
        assertFalse(engine.generateRgbPreview(text, 10, 10, new ByteArrayOutputStream()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A zero width must fail without writing a single byte.
        assertFalse(engine.generateRgbPreview(formula(), 0, 10, out));
        assertEquals(0, out.size());
    }
}
