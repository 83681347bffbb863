/*
 * Drives k-means clustering of random points placed inside a circle that the user draws on a local
 * web page shown in a WebView. The user enters a point count, marks a region with the draw button,
 * and Add points reads the circle back from the page and fills accs. Clustering starts a
 * VisualComputeThread that sends each iteration's assignment and centres to the page. Measure
 * starts a MeasureComputeThread that times the iterations into a CSV file. Shared fields such as
 * accs, circleParams, isSetPoints and isMeasuring, checked by the two check methods, decide which
 * buttons are enabled.
 */
package sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import sample.kmeans.KMeans;
import sample.kmeans.KMeansParallel;
import sample.kmeans.KMeansSeq;
import sample.utils.CSVLogger;
import sample.utils.Pair;
import sample.utils.StopWatch;

public class Controller {
    @FXML
    private WebView webView;

    @FXML
    private Button btnBeginDraw;
    @FXML
    private Button btnAddPoints;
    @FXML
    private Button btnClustering;

    @FXML
    private TextField tfAcc;
    @FXML
    private TextField tfClusters;
    @FXML
    private TextField tfNumIter;
    @FXML
    private TextField tfNumThreads;
    @FXML
    private ComboBox<String> cbMethod;

    @FXML
    private Button btnMeasure;

    /**
     * Filled by the Add points handler and read by both worker threads when they build their
     * KMeans, so a run always uses the last circle fetched from the page.
     */
    private float[] circleParams = new float[3]; //x, y, radius
    private Random random = new Random();
    private boolean isDrawing = false;
    private boolean isSetPoints = false;
    /**
     * Each entry is {x, y, capacity}. It is cleared whenever drawing begins, filled only while
     * empty, and copied by each worker thread when that thread is constructed.
     */
    private List<double[]> accs = new ArrayList<>();

    private VisualComputeThread computeThread;
    private MeasureComputeThread measureThread;

    /**
     * Only the measure handler changes this, on the UI thread. The check methods read it to keep
     * the other buttons disabled while a measurement runs.
     */
    private volatile boolean isMeasuring;

    @FXML
    private void initialize() {
        WebEngine engine = webView.getEngine();
        Worker<Void> worker = engine.getLoadWorker();
        worker.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    System.out.println("inited");
                }
                System.out.println("Loading");
            }
        });
        // The page must define getCircleParams, beginDraw, endDraw, clearDraw, addPoints and
        // setPointsOfClustersAndClusters on its document object, because every call below goes
        // through document.call.
        engine.load("http://localhost:1234");

        // Accepts a change only if all of its inserted text is digits. Deletions insert empty
        // text, which matches, so a field can still become empty, and every parse below must cope
        // with that.
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();
            if (text.matches("[0-9]*")) {
                return change;
            }
            return null;
        };

        tfAcc.setTextFormatter(new TextFormatter(filter));
        tfClusters.setTextFormatter(new TextFormatter(filter));
        tfNumIter.setTextFormatter(new TextFormatter(filter));
        tfNumThreads.setTextFormatter(new TextFormatter(filter));

        // Any edit to the point count switches drawing on, which through updateBtnDraw discards
        // the current points and clears isSetPoints, and then re-checks the buttons.
        tfAcc.textProperty().addListener((observable, oldValue, newValue) -> {
            isDrawing = true;
            updateBtnDraw(engine);
            checkInputParamsAndEnableClustering();
            checkInputParamsAndEnableAddPoints();
        });
        tfClusters.textProperty().addListener((observable, oldValue, newValue) -> checkInputParamsAndEnableClustering());
        tfNumIter.textProperty().addListener((observable, oldValue, newValue) -> checkInputParamsAndEnableClustering());
        // Hidden while Sequential is selected. The combo listener below shows it only for other
        // modes.
        tfNumThreads.setVisible(false);

        // Only Sequential and Parallel are offered, so cbMethod never holds Distributed.
        ObservableList<String> methods = FXCollections.observableArrayList(
                ComputeMode.Sequential.toString(),
                ComputeMode.Parallel.toString()
        );
        cbMethod.setItems(methods);
        cbMethod.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String old, String newVal) {
                if (ComputeMode.valueOf(newVal) == ComputeMode.Sequential) {
                    tfNumThreads.setVisible(false);
                } else {
                    tfNumThreads.setVisible(true);
                }
            }
        });
        // Set after the listener is attached, so the listener runs once and hides the thread-count
        // field.
        cbMethod.setValue(methods.get(0));

        // All three buttons stay disabled until a check method finds valid input.
        btnClustering.setDisable(true);
        btnAddPoints.setDisable(true);
        btnMeasure.setDisable(true);

        // Each switch to drawing clears accs and isSetPoints in updateBtnDraw.
        btnBeginDraw.setOnAction(event -> {
            isDrawing = !isDrawing;
            updateBtnDraw(engine);
        });

        btnAddPoints.setOnAction(event -> {
            // Points are generated once per region. To regenerate them, accs must first be cleared
            // by starting a new drawing or by editing the count.
            if (!accs.isEmpty()) {
                return;
            }

            JSObject document = (JSObject) engine.executeScript("document");
            JSObject object = (JSObject) document.call("getCircleParams");
            // Null means the page returned no circle, and nothing is generated.
            if (object == null) {
                return;
            }

            // The page's array is read by slot in the order x, y, radius.
            for (int i = 0; i < 3; i++) {
                circleParams[i] = ((Number) object.getSlot(i)).floatValue();
            }
            System.out.println(Arrays.toString(circleParams));

            int count = Integer.parseInt(tfAcc.getText());
            for (int i = 0; i < count; i++) {
                // The angle is uniform in [0, 2π). x and y each use a separate factor in [0, 1),
                // so the point stays inside the circle. For example, centre (100, 100), radius 50,
                // angle 0 and an x factor of 0.5 give (125, 100).
                double rad = 2 * Math.PI * random.nextDouble();
                double x = circleParams[0] + circleParams[2] * random.nextDouble() * Math.cos(rad);
                double y = circleParams[1] + circleParams[2] * random.nextDouble() * Math.sin(rad);
                // Capacity is uniform in [1, 11).
                double capacity = 1.0 + random.nextDouble() * 10.0;
                accs.add(new double[]{x, y, capacity});
            }
            isSetPoints = true;

            checkInputParamsAndEnableClustering();
        });

        btnClustering.setOnAction(event -> {
            JSObject document = (JSObject) engine.executeScript("document");
            document.call("clearDraw");

            int numCluster = Integer.parseInt(tfClusters.getText());
            int numIter = Integer.parseInt(tfNumIter.getText());
            // toStop only sets a flag, so the old thread quits at its next loop check and may
            // still post one more frame.
            if (computeThread != null) {
                computeThread.toStop();
            }
            computeThread = new VisualComputeThread(numCluster, numIter, document);
            computeThread.start();
        });

        btnMeasure.setOnAction(event -> {
            // Stopping sets the thread's flag. The thread releases its CSV logger when it next
            // checks that flag.
            if (isMeasuring) {
                measureThread.toStop();
                isMeasuring = false;
                btnMeasure.setText("Start");
            } else {
                int numCluster = Integer.parseInt(tfClusters.getText());
                int numIter = Integer.parseInt(tfNumIter.getText());
                measureThread = new MeasureComputeThread(numCluster, numIter);
                measureThread.start();
                isMeasuring = true;
                btnMeasure.setText("Stop");
            }

            // Re-checks the buttons so they reflect the new isMeasuring value, which disables or
            // re-enables clustering and point generation.
            checkInputParamsAndEnableClustering();
            checkInputParamsAndEnableAddPoints();
        });
    }

    /**
     * An empty or zero field means 4 threads, so "0" gives 4 and "8" gives 8.
     */
    int getNumThreads() {
        if (tfNumThreads.getText().isEmpty()
                || Integer.parseInt(tfNumThreads.getText()) == 0) {
            return 4;
        } else {
            return Integer.parseInt(tfNumThreads.getText());
        }
    }

    enum ComputeMode {
        Sequential,
        Parallel,
        Distributed
    }

    /**
     * Works on its own copy of the points. Every JSObject call is posted with Platform.runLater,
     * because the WebEngine is used only on the FX application thread.
     */
    class VisualComputeThread extends Thread {
        private volatile boolean isStop = false;
        private int numCluster;
        private int numIter;
        private JSObject document;
        private KMeans kMeans;
        // Copied on the UI thread, which may clear or refill Controller.accs while this runs.
        private List<double[]> accs = new ArrayList<>(Controller.this.accs);

        public VisualComputeThread(int numCluster, int numIter, JSObject document) {
            this.numCluster = numCluster;
            this.numIter = numIter;
            this.document = document;
        }

        @Override
        public void run() {
            ComputeMode computeMode = ComputeMode.valueOf(cbMethod.getValue());

            switch (computeMode) {
                case Sequential:
                    kMeans = new KMeansSeq(numCluster, circleParams[0], circleParams[1], circleParams[2]);
                    break;
                case Parallel:
                    kMeans = new KMeansParallel(getNumThreads(), numCluster, circleParams[0], circleParams[1], circleParams[2]);
                    break;
                case Distributed:
                    break;
            }

            // Passed unchanged with every frame. Nothing here fills its entries.
            String[] colors = new String[numCluster];

            // The page receives the points once. The one-second sleep after this delays the first
            // cluster frame.
            Platform.runLater(() -> {
                Object obj = document.call("addPoints", accs);
                System.out.println(obj);
            });

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < numIter; i++) {
                // The stop flag is checked once per iteration, so a stop takes effect between
                // iterations.
                if (isStop) {
                    return;
                }

                // Points are bound to the current centres before the centres are moved. The frame
                // gets a copy of those centres, as updateCenterOfMass changes them in place.
                int[] pointsOfClusters = kMeans.bindToClusters(accs).first;
                List<double[]> centres = new ArrayList<>();
                kMeans.clusterCoords().forEach(centre -> centres.add(centre.clone()));
                Platform.runLater(() -> document.call("setPointsOfClustersAndClusters", accs, pointsOfClusters, centres, colors));

                // Moves the centres using the assignment just computed from the old centres.
                kMeans.updateCenterOfMass(accs, pointsOfClusters);

                try {
                    // The 100 ms pause sets the pace of the animation. An interruption is only
                    // printed, and the loop continues.
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void toStop() {
            isStop = true;
        }
    }

    /**
     * Runs the iterations without drawing and logs one CSV row per iteration. The kMeans instance
     * and the log file are set up in the constructor, so the combo box and fields are read on the
     * UI thread before start.
     */
    class MeasureComputeThread extends Thread {
        private volatile boolean isStop = false;
        private int numCluster;
        private int numIter;

        private CSVLogger csvLogger;

        private StopWatch stopWatch = new StopWatch();

        private KMeans kMeans;
        // Copied on the UI thread, which may clear or refill Controller.accs while this runs.
        private List<double[]> accs = new ArrayList<>(Controller.this.accs);

        public MeasureComputeThread(int numCluster, int numIter) {
            this.numCluster = numCluster;
            this.numIter = numIter;

            ComputeMode computeMode = ComputeMode.valueOf(cbMethod.getValue());
            String suffix = "";
            switch (computeMode) {
                case Sequential:
                    suffix = "";
                    kMeans = new KMeansSeq(numCluster, circleParams[0], circleParams[1], circleParams[2]);
                    break;
                case Parallel:
                    suffix = "par_" + getNumThreads();
                    kMeans = new KMeansParallel(getNumThreads(), numCluster, circleParams[0], circleParams[1], circleParams[2]);
                    break;
                case Distributed:
                    suffix = "distr_" + getNumThreads();
                    break;
            }

            // With 500 points, 3 clusters, 10 iterations and Parallel on 4 threads, the file is
            // "500_3_10_par_4.csv". With Sequential it is "500_3_10_.csv".
            csvLogger = new CSVLogger(accs.size() + "_" + numCluster + "_" + numIter + "_" + suffix + ".csv");
            csvLogger.writeLine("iter,time,acc");
        }

        @Override
        public void run() {
            for (int i = 0; i < numIter; i++) {
                if (isStop) {
                    csvLogger.release();
                    return;
                }

                // The watch runs only around bindToClusters and updateCenterOfMass, so CSV writes
                // are not timed. getTotal accumulates across iterations, so each row holds a
                // running total, not that iteration's time.
                stopWatch.startOrResume();

                Pair<int[], Double> res = kMeans.bindToClusters(accs);
                int[] pointsOfClusters = res.first;
                kMeans.updateCenterOfMass(accs, pointsOfClusters);

                stopWatch.pause();
                // The third column is the second element of the bind result.
                csvLogger.writeLine(i + "," + stopWatch.getTotal() / 1000.0f + "," + res.second);
            }
            csvLogger.release();
            // On a normal finish this fires the measure button on the UI thread. With isMeasuring
            // still true, the handler takes its stop branch, restores the "Start" label and
            // re-checks the buttons.
            Platform.runLater(() -> {
                btnMeasure.fire();
            });
        }

        public void toStop() {
            isStop = true;
        }
    }

    /**
     * An empty field makes parseInt throw, and the catch disables clustering. While measuring, the
     * Measure button is never disabled here, so it stays available to stop the run.
     */
    private void checkInputParamsAndEnableClustering() {
        try {
            int numIters = Integer.parseInt(tfNumIter.getText());
            int numClusters = Integer.parseInt(tfClusters.getText());
            int numAcc = Integer.parseInt(tfAcc.getText());

            // Clustering also needs generated points, not just positive numbers in all three
            // fields.
            if (!isMeasuring && isSetPoints && numIters > 0 && numAcc > 0 && numClusters > 0) {
                btnClustering.setDisable(false);
                btnMeasure.setDisable(false);
            } else {
                if (!isMeasuring) {
                    btnMeasure.setDisable(true);
                }
                btnClustering.setDisable(true);
            }
        } catch (Exception e) {
            btnClustering.setDisable(true);
            if (!isMeasuring) {
                btnMeasure.setDisable(true);
            }
        }
    }

    private void checkInputParamsAndEnableAddPoints() {
        try {
            int numAcc = Integer.parseInt(tfAcc.getText());

            // Point generation needs a positive count and no measurement in progress.
            if (!isMeasuring && numAcc > 0) {
                btnAddPoints.setDisable(false);
            } else {
                btnAddPoints.setDisable(true);
            }
        } catch (Exception e) {
            btnAddPoints.setDisable(true);
        }
    }

    private void updateBtnDraw(WebEngine engine) {
        // Beginning a draw discards the points and disables clustering at once. Ending a draw only
        // tells the page to stop and leaves isSetPoints as it was.
        if (isDrawing) {
            accs.clear();
            isSetPoints = false;
            JSObject document = (JSObject) engine.executeScript("document");
            document.call("beginDraw");
            btnBeginDraw.setText("End");
            btnClustering.setDisable(true);
        } else {
            JSObject document = (JSObject) engine.executeScript("document");
            document.call("endDraw");
            btnBeginDraw.setText("Set region");
        }
    }
}
