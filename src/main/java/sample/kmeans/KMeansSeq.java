/*
 * Single-threaded weighted 2-D k-means steps over points holding x, y and mass. bindToClusters
 * gives each point the center with the least mass-squared times squared distance, and
 * updateCenterOfMass moves each center in place to the mass-weighted mean of its points. It uses
 * the same seed, center placement and loss formula as KMeansParallel.
 */
package sample.kmeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sample.utils.Pair;

public class KMeansSeq implements KMeans {
    private int numClusters;
    public final ArrayList<double[]> clusterCoords;
    private Random random = new Random(1234);

    public KMeansSeq(int numClusters, double centerX, double centerY, double radius) {
        this.numClusters = numClusters;
        clusterCoords = new ArrayList<>(numClusters);

        for (int i = 0; i < numClusters; i++) {
            double rad = 2 * Math.PI * random.nextDouble();
            double x = (centerX + radius * random.nextDouble() * Math.cos(rad));
            double y = (centerY + radius * random.nextDouble() * Math.sin(rad));

            clusterCoords.add(new double[]{x, y});
        }
    }

    public ArrayList<double[]> clusterCoords(){
        return this.clusterCoords;
    }

    public Pair<int[], Double> bindToClusters(List<double[]> points){
        int[] pointsOfClusters = new int[points.size()];
        double totalLoss = 0;

        // Each assignment is stored at its point's own index, so the array lines up with points
        // for updateCenterOfMass.
        for (int i = 0; i < points.size(); i++){
            double x = points.get(i)[0];
            double y = points.get(i)[1];
            double m = points.get(i)[2];

            int minIndex = 0;
            double minDistance = Double.MAX_VALUE;
            for (int j = 0; j < clusterCoords.size(); j++) {
                double clX = clusterCoords.get(j)[0];
                double clY = clusterCoords.get(j)[1];
                double sqR = (x - clX) * (x - clX) + (y - clY) * (y - clY);
                double loss = m * m * sqR;
                // The strict comparison keeps the lowest index on ties: a point equidistant from
                // centers 0 and 1 goes to 0.
                if (minDistance > loss) {
                    minIndex = j;
                    minDistance = loss;
                }
                // Summed for every center, not only the chosen one, so the loss covers all
                // point-center pairs.
                totalLoss += loss;
            }

            pointsOfClusters[i] = minIndex;
        }
        return new Pair<>(pointsOfClusters, totalLoss);
    }

    public void updateCenterOfMass(List<double[]> points, int[] pointsOfClusters) {
        // Centers must be zeroed before they are reused as weighted-coordinate sums below.
        for (int i = 0; i < numClusters; i++) {
            clusterCoords.get(i)[0] = 0;
            clusterCoords.get(i)[1] = 0;
        }

        double[] sumsOfMass = new double[numClusters];
        for (int i = 0; i < points.size(); i++){
            double x = points.get(i)[0];
            double y = points.get(i)[1];
            double m = points.get(i)[2];
            int cluster = pointsOfClusters[i];
            sumsOfMass[cluster] += m;
            clusterCoords.get(cluster)[0] += x * m;
            clusterCoords.get(cluster)[1] += y * m;
        }

        for (int i = 0; i < numClusters; i++) {
            // Zero total mass yields NaN here. For example, masses 1 and 3 at x = 1 and 3 give
            // (1+9)/4 = 2.5.
            clusterCoords.get(i)[0] /= sumsOfMass[i];
            clusterCoords.get(i)[1] /= sumsOfMass[i];
        }
    }
}
