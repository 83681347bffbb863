/*
 * Checks that the parallel and stream-parallel k-means variants take the same steps as the
 * sequential one on identical data, and that a centre update yields the mass-weighted mean.
 * assertSameSteps alternates bindToClusters and updateCenterOfMass on two instances, comparing
 * assignments, optionally the loss, and then every centre after each step.
 */
package sample.kmeans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import sample.utils.Pair;

class KMeansTest {

    private static List<double[]> points(int count) {
        // The fixed seed makes every run use the same points: x and y lie in [0, 300) and the
        // third value in [1, 11).
        Random random = new Random(1);
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            points.add(new double[]{300 * random.nextDouble(), 300 * random.nextDouble(), 1 + 10 * random.nextDouble()});
        }
        return points;
    }

    /**
     * Runs both variants side by side for a few iterations and compares each step.
     */
    private static void assertSameSteps(KMeans expected, KMeans actual, List<double[]> points, boolean compareLoss) {
        for (int iter = 0; iter < 4; iter++) {
            Pair<int[], Double> e = expected.bindToClusters(points);
            Pair<int[], Double> a = actual.bindToClusters(points);
            assertArrayEquals(e.first, a.first, "assignments at iteration " + iter);
            if (compareLoss) {
                // The loss tolerance is relative: 1e-9 times the expected loss.
                assertEquals(e.second, a.second, 1e-9 * e.second, "loss at iteration " + iter);
            }

            expected.updateCenterOfMass(points, e.first);
            actual.updateCenterOfMass(points, a.first);
            for (int j = 0; j < expected.clusterCoords().size(); j++) {
                assertArrayEquals(expected.clusterCoords().get(j), actual.clusterCoords().get(j), 1e-9, "centre " + j + " at iteration " + iter);
            }
        }
    }

    @Test
    void parallelMatchesSequentialWithLeftoverPointsAndWithFewerPointsThanThreads() {
        List<double[]> tenPoints = points(10);
        // Ten points split over three workers leave one point over.
        assertSameSteps(new KMeansSeq(3, 150, 150, 100), new KMeansParallel(3, 3, 150, 150, 100), tenPoints, true);

        // One point beside each starting centre, so no cluster is left empty.
        KMeansSeq seq = new KMeansSeq(3, 150, 150, 100);
        List<double[]> threePoints = new ArrayList<>();
        // Each point is offset by (+1, -2) from a starting centre of the sequential instance and
        // given the value 2 as its third element.
        for (double[] centre : seq.clusterCoords) {
            threePoints.add(new double[]{centre[0] + 1, centre[1] - 2, 2});
        }
        // Here four threads get only three points.
        assertSameSteps(seq, new KMeansParallel(4, 3, 150, 150, 100), threePoints, true);
    }

    @Test
    void streamParallelMatchesSequentialFromTheSameCentres() {
        List<double[]> points = points(200);
        KMeansSeq seq = new KMeansSeq(4, 150, 150, 100);
        KMeansStreamParallel stream = new KMeansStreamParallel(4, 150, 150, 100);
        for (int j = 0; j < 4; j++) {
            // Cloning gives the stream variant its own copies of the sequential starting centres,
            // so an update to one instance does not move the other's.
            stream.clusterCoords.set(j, seq.clusterCoords.get(j).clone());
        }
        assertSameSteps(seq, stream, points, false);
    }

    @Test
    void centreIsTheMassWeightedMean() {
        // The masses are 1 and 3, so x = (0·1 + 4·3) / 4 = 3 and y = (2·1 + 2·3) / 4 = 2.
        List<double[]> points = List.of(new double[]{0, 2, 1}, new double[]{4, 2, 3});
        for (KMeans kMeans : List.of(new KMeansSeq(1, 0, 0, 1), new KMeansParallel(2, 1, 0, 0, 1), new KMeansStreamParallel(1, 0, 0, 1))) {
            // Both points are bound to cluster 0, so its centre must come out at (3, 2) in every
            // variant.
            kMeans.updateCenterOfMass(points, new int[]{0, 0});
            assertArrayEquals(new double[]{3, 2}, kMeans.clusterCoords().get(0), 1e-12);
        }
    }
}
