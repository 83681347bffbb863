/*
 * Contract for weighted two-dimensional k-means steps: expose centers, assign points to nearest
 * centers with a loss, recompute centers.
 */
package sample.kmeans;

import java.util.ArrayList;
import java.util.List;

import sample.utils.Pair;

public interface KMeans {
    public ArrayList<double[]> clusterCoords();
    public Pair<int[], Double> bindToClusters(List<double[]> points);
    public void updateCenterOfMass(List<double[]> points, int[] pointsOfClusters);
}
