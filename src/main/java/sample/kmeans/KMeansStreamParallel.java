/*
 * Weighted 2-D k-means steps that run through parallel streams on the common fork-join pool. Each
 * method first pairs every point with its list index, so results go back by position while
 * elements run in any order. During assignment each task writes only its own slot of the shared
 * result array. The center update sends all accumulation through one lock on the mass array.
 */
package sample.kmeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import sample.utils.Pair;

public class KMeansStreamParallel implements KMeans {

    private int numClusters;
    public final ArrayList<double[]> clusterCoords;
    /**
     * Unseeded, so initial centers differ between runs, unlike KMeansSeq and KMeansParallel.
     */
    private Random random = new Random();

    public KMeansStreamParallel(int numClusters, double centerX, double centerY, double radius) {
        this.numClusters = numClusters;
        clusterCoords = new ArrayList<>(numClusters);

        for (int i = 0; i < numClusters; i++) {
            double rad = 2 * Math.PI * random.nextDouble();
            double x = (centerX + radius * random.nextDouble() * Math.cos(rad));
            double y = (centerY + radius * random.nextDouble() * Math.sin(rad));

            clusterCoords.add(new double[]{x, y});
        }
    }

    public ArrayList<double[]> clusterCoords() {
        return this.clusterCoords;
    }

    public Pair<int[], Double> bindToClusters(List<double[]> points){
        int[] pointsOfClusters = new int[points.size()];
        AtomicReference<Double> totalLoss = new AtomicReference<>(0.0);

        // The index travels with the point because parallel elements are not processed in list
        // order.
        ArrayList<Pair<Integer, double[]>> pointsWithIndices = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++){
            pointsWithIndices.add(new Pair<Integer, double[]>(i, points.get(i)));
        }

        pointsWithIndices.parallelStream().forEach((point) -> {
            double x = point.second[0];
            double y = point.second[1];
            double m = point.second[2];

            int minIndex = 0;
            double minDistance = Double.MAX_VALUE;

            for (int j = 0; j < clusterCoords.size(); j++) {
                double clX = clusterCoords.get(j)[0];
                double clY = clusterCoords.get(j)[1];
                double sqR = (x - clX) * (x - clX) + (y - clY) * (y - clY);
                double loss = m * m * sqR;
                if (minDistance > loss) {
                    minIndex = j;
                    minDistance = loss;
                }
                // The accumulation retries a compare-and-set until it succeeds, so concurrent
                // additions are not lost. Because the summing order varies, the total can differ
                // in its last bits between runs.
                totalLoss.accumulateAndGet(loss, Double::sum);
            }

            // Each element writes a distinct index, so no lock is needed for this array.
            pointsOfClusters[point.first] = minIndex;
        });

        return new Pair<>(pointsOfClusters, totalLoss.get());
    }

    public void updateCenterOfMass(List<double[]> points, int[] pointsOfClusters) {

        // Cleared on the calling thread before the parallel section starts writing sums into these
        // arrays.
        for (int i = 0; i < clusterCoords.size(); i++) {
            clusterCoords.get(i)[0] = 0;
            clusterCoords.get(i)[1] = 0;
        }

        double[] sumsOfMass = new double[clusterCoords.size()];

        ArrayList<Pair<Integer, double[]>> pointsWithIndices = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++){
            pointsWithIndices.add(new Pair<Integer, double[]>(i, points.get(i)));
        }

        pointsWithIndices.parallelStream().forEach((point) -> {
            double x = point.second[0];
            double y = point.second[1];
            double m = point.second[2];
            // Reading point values and the assignment needs no lock, since nothing in this stream
            // writes them.
            int cluster = pointsOfClusters[point.first];
            // Shared accumulators are updated from several worker threads
            synchronized (sumsOfMass) {
                sumsOfMass[cluster] += m;
                clusterCoords.get(cluster)[0] += x * m;
                clusterCoords.get(cluster)[1] += y * m;
            }
        });

        for (int i = 0; i < clusterCoords.size(); i++) {
            // A cluster with zero total mass ends with NaN coordinates, since 0.0/0.0 is NaN.
            clusterCoords.get(i)[0] /= sumsOfMass[i];
            clusterCoords.get(i)[1] /= sumsOfMass[i];
        }
    }
}
