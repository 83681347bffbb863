/*
 * An embedded HTTP server serves src/main/web, the JavaFX toolkit is started once for the class,
 * and each test opens a fresh stage through Main, then waits for the WebView page to finish
 * loading. Every read or change of a control goes through fx, which runs the work on the JavaFX
 * application thread and blocks the test thread for the result; waitUntil polls a condition
 * through fx. The page's canvas is driven and inspected with scripts run in the WebView. The
 * measurement tests read the CSV file expected in the working directory and delete it afterwards.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Drives the window as a user does, through Main, sample.fxml, the Controller and the page.
 */
class MainWindowTest {
    /**
     * Shared by all tests; started in serveAndStartToolkit and stopped after the last test.
     */
    private static HttpServer server;
    private Stage stage;
    private Scene scene;

    @BeforeAll
    static void serveAndStartToolkit() throws Exception {
        Path web = Path.of("src/main/web");
        server = HttpServer.create(new InetSocketAddress("localhost", 1234), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request for "/" maps to index.html; any other path drops its leading slash and
            // resolves under src/main/web, so "/app.js" reads src/main/web/app.js.
            Path file = web.resolve(path.equals("/") ? "index.html" : path.substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", Files.probeContentType(file));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Without this, closing a test's only stage would shut the toolkit down, and the next test
        // could not create its Stage.
        Platform.setImplicitExit(false);
        // Platform.startup may be called only once per JVM and throws if called again, which is
        // why it runs here and not before each test.
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stopServing() {
        server.stop(0);
    }

    @BeforeEach
    void startWindow() throws Exception {
        // Stage must be created on the JavaFX application thread, so the window is built inside
        // fx.
        fx(() -> {
            stage = new Stage();
            new Main().start(stage);
            scene = stage.getScene();
            return null;
        });
        // Scripts run through the engine would act on an unloaded page, so setup blocks until the
        // load worker reports SUCCEEDED.
        waitUntil(() -> this.<WebView>node("webView").getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
    }

    @AfterEach
    void closeWindow() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void setRegionAndAddPoints() throws Exception {
        fx(() -> {
            type("tfClusters", "3");
            type("tfNumIter", "5");
            type("tfAcc", "50");
            assertEquals("End", this.<Button>node("btnBeginDraw").getText());
            this.<Button>node("btnAddPoints").fire();
            // The button's label is expected to read End before a region is set; pressing Add
            // points then must leave Clustering disabled.
            assertTrue(node("btnClustering").isDisabled(), "Add points with no region drawn");

            drawRegion();
            // After a region is drawn, pressing the same button confirms it, relabelling it Set
            // region and letting Add points enable Clustering.
            this.<Button>node("btnBeginDraw").fire();
            assertEquals("Set region", this.<Button>node("btnBeginDraw").getText());
            this.<Button>node("btnAddPoints").fire();
            assertFalse(node("btnClustering").isDisabled());
            return null;
        });
    }

    @ParameterizedTest
    @ValueSource(strings = {"Sequential", "Parallel"})
    void clusteringShowsClusterColours(String method) throws Exception {
        fx(() -> {
            setUpPoints(method, "200", "4", "5");
            this.<Button>node("btnClustering").fire();
            return null;
        });
        // Clustering may finish after fire returns, so the canvas is polled until more than one
        // cluster colour shows.
        waitUntil(() -> coloursOnCanvas() > 1);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Sequential", "Parallel"})
    void measureWritesOneRowPerIteration(String method) throws Exception {
        // The expected name joins points, clusters and iterations; for Parallel it adds par and
        // the thread count 2 set by setUpPoints, giving 300_3_20_par_2.csv.
        Path csv = Path.of(method.equals("Sequential") ? "300_3_20_.csv" : "300_3_20_par_2.csv");
        // Removing a leftover file keeps an earlier run from satisfying the checks below.
        Files.deleteIfExists(csv);
        try {
            fx(() -> {
                setUpPoints(method, "300", "3", "20");
                this.<Button>node("btnMeasure").fire();
                assertEquals("Stop", this.<Button>node("btnMeasure").getText());
                return null;
            });
            // The button returning to Start marks the end of the measurement run.
            waitUntil(() -> this.<Button>node("btnMeasure").getText().equals("Start"));

            List<String> lines = Files.readAllLines(csv);
            assertEquals("iter,time,acc", lines.get(0));
            // One header line plus one row per iteration: 1 + 20 = 21.
            assertEquals(21, lines.size());
            double lastTime = 0;
            for (int i = 0; i < 20; i++) {
                String[] row = lines.get(i + 1).split(",");
                assertEquals(3, row.length);
                assertEquals(i, Integer.parseInt(row[0]));
                double time = Double.parseDouble(row[1]);
                // Row i must carry iteration number i, and the time column may stay the same or
                // grow but not shrink.
                assertTrue(time >= lastTime, "time column never decreases");
                lastTime = time;
            }
        } finally {
            Files.deleteIfExists(csv);
        }
    }

    @Test
    void measureKeepsItsPointsWhenTheCountIsEdited() throws Exception {
        Path csv = Path.of("2000_3_200_.csv");
        try {
            fx(() -> {
                setUpPoints("Sequential", "2000", "3", "200");
                this.<Button>node("btnMeasure").fire();
                // Editing the point count mid-run must not change what the running measurement
                // uses.
                type("tfAcc", "20");
                return null;
            });
            waitUntil(() -> this.<Button>node("btnMeasure").getText().equals("Start"));

            List<String> lines = Files.readAllLines(csv);
            assertEquals(201, lines.size());
            assertTrue(Double.parseDouble(lines.get(200).split(",")[2]) > 0, "loss of the 2000 points");
        } finally {
            Files.deleteIfExists(csv);
        }
    }

    @Test
    void measureReportsAFileThatCannotBeOpened() throws Exception {
        // A directory under the CSV's name means the file cannot be opened for writing.
        Path csv = Files.createDirectory(Path.of("300_3_20_.csv"));
        try {
            // The test expects the failure to propagate out of fire, so FutureTask.get in fx
            // rethrows it wrapped in an ExecutionException.
            ExecutionException thrown = assertThrows(ExecutionException.class, () -> fx(() -> {
                setUpPoints("Sequential", "300", "3", "20");
                this.<Button>node("btnMeasure").fire();
                return null;
            }));
            assertInstanceOf(UncheckedIOException.class, thrown.getCause());
            assertEquals("Start", fx(() -> this.<Button>node("btnMeasure").getText()));
        } finally {
            // The directory is empty, so Files.delete removes it.
            Files.delete(csv);
        }
    }

    /**
     * Fills every input in order, with the point count going into tfAcc, then draws and confirms a
     * region and adds the points, leaving the window ready for Clustering or Measure.
     */
    private void setUpPoints(String method, String points, String clusters, String iters) {
        this.<ComboBox<String>>node("cbMethod").setValue(method);
        type("tfNumThreads", "2");
        type("tfClusters", clusters);
        type("tfNumIter", iters);
        type("tfAcc", points);
        drawRegion();
        this.<Button>node("btnBeginDraw").fire();
        this.<Button>node("btnAddPoints").fire();
    }

    /**
     * Presses the mouse at (400, 300) on the page's canvas and releases it 120 pixels to the right.
     */
    private void drawRegion() {
        // Coordinates are offset by the canvas's bounding rectangle so that 400 and 300 are
        // relative to the canvas, not to the page.
        this.<WebView>node("webView").getEngine().executeScript(
                "var c = document.getElementById('canvas'), r = c.getBoundingClientRect();"
                + "c.dispatchEvent(new MouseEvent('mousedown', {clientX: r.left + 400, clientY: r.top + 300}));"
                + "c.dispatchEvent(new MouseEvent('mouseup', {clientX: r.left + 520, clientY: r.top + 300}));");
    }

    /**
     * Counts the colours, neither grey nor black, that fill at least 60 opaque pixels of the canvas.
     * The page's canvas hands back stale pixels after drawing done through calls from Java until it
     * is drawn on from a script, so a corner pixel, where no point lies, is cleared first.
     */
    private int coloursOnCanvas() {
        // A pixel is skipped if its alpha is below 255 or its red, green and blue are equal, which
        // drops white as well as grey and black; n goes up once, when a colour reaches its 60th
        // pixel, so a colour with 59 pixels is not counted.
        Object count = this.<WebView>node("webView").getEngine().executeScript(
                "(function () {"
                + "var c = document.getElementById('canvas'), ctx = c.getContext('2d');"
                + "ctx.clearRect(0, 0, 1, 1);"
                + "var d = ctx.getImageData(0, 0, c.width, c.height).data, seen = {}, n = 0;"
                + "for (var i = 0; i < d.length; i += 4) {"
                + "  if (d[i + 3] < 255 || (d[i] == d[i + 1] && d[i + 1] == d[i + 2])) continue;"
                + "  var key = d[i] + ',' + d[i + 1] + ',' + d[i + 2];"
                + "  seen[key] = (seen[key] || 0) + 1;"
                + "  if (seen[key] == 60) n++;"
                + "}"
                + "return n; })()");
        // A number returned from a script reaches Java as some Number subclass, so it is cast to
        // Number rather than to Integer.
        return ((Number) count).intValue();
    }

    /**
     * Replaces the field's text by clearing and appending, so text listeners see an empty value
     * before the new one.
     */
    private void type(String id, String text) {
        TextField field = node(id);
        field.clear();
        field.appendText(text);
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        return (T) scene.lookup("#" + id);
    }

    /**
     * Must be called from a thread other than the JavaFX thread, or the task could not run until
     * the 10-second timeout; an exception thrown by action reaches the caller wrapped in an
     * ExecutionException.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition on the JavaFX thread every 100 ms and fails the test once 15 seconds
     * pass without it holding.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met within 15 s");
    }
}
