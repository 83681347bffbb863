/*
 * Runs weighted 2-D k-means steps on a fixed number of started threads, where each point is an
 * array of x, y and mass. bindToClusters and updateCenterOfMass cut the point list into the same
 * contiguous chunks, with leftover tail points going to the first threads. Each then waits on a
 * CountDownLatch and merges the per-thread results on the calling thread. Assignment threads read
 * the shared centers in clusterCoords, and only the calling thread rewrites them in place, after
 * the update threads finish. updateCenterOfMass takes the assignment array returned by
 * bindToClusters for the same points.
 */
package sample.kmeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import sample.utils.Pair;

public class KMeansParallel implements KMeans {
    private int numClusters;
    public final ArrayList<double[]> clusterCoords;
    /**
     * The fixed seed gives identical initial centers on every run with the same arguments.
     */
    private Random random = new Random(1234);
    /**
     * Must be at least 1, because both methods divide the point count by it.
     */
    private final int numThread;

    /**
     * Each start lies inside the circle of the given radius around (centerX, centerY): x and y use
     * separate random fractions, so their offsets are at most radius·|cos| and radius·|sin|.
     */
    public KMeansParallel(int numThread, int numClusters, double centerX, double centerY, double radius) {
        this.numThread = numThread;
        this.numClusters = numClusters;
        clusterCoords = new ArrayList<>(numClusters);

        for (int i = 0; i < numClusters; i++) {
            double rad = 2 * Math.PI * random.nextDouble();
            double x = (centerX + radius * random.nextDouble() * Math.cos(rad));
            double y = (centerY + radius * random.nextDouble() * Math.sin(rad));

            clusterCoords.add(new double[]{x, y});
        }
    }

    /**
     * Returns the live list, whose arrays updateCenterOfMass rewrites in place, so holders of this
     * reference see the new centers.
     */
    public ArrayList<double[]> clusterCoords() {
        return this.clusterCoords;
    }

    public Pair<int[], Double> bindToClusters(List<double[]> points){

        int n = points.size() / numThread;
        int r = points.size() % numThread;
        BindToClusterThread[] threads = new BindToClusterThread[numThread];

        CountDownLatch countDownLatch = new CountDownLatch(numThread);

        // Each thread gets n consecutive points; the first r threads also take one leftover point from the tail
        for (int i = 0; i < numThread; i++){
            // With 10 points and 3 threads, n = 3 and r = 1: thread 0 gets indices 0-2 plus index
            // 9, thread 1 gets 3-5, and thread 2 gets 6-8. With fewer points than threads, n is 0
            // and each of the first r threads handles one tail point.
            threads[i] = new BindToClusterThread(points.subList(i*n, i*n + n), (r != 0 && i < r) ? points.get(n * numThread + i) : null, countDownLatch, i);
            threads[i].start();
        }

        try {
            // Blocks until every thread has counted down, and makes their result fields visible
            // here, since countDown happens-before a returning await.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int[] pointsOfClusters = new int[points.size()];
        double totalLoss = 0.0;

        for (int i = 0; i < numThread; i++) {
            totalLoss += threads[i].totalLoss;

            for (int j = i * n; j < i * n + n; j++) {
                int ind = j - i * n;
                pointsOfClusters[j] = threads[i].pointsOfClusters[ind];
            }
            // A thread's array holds its n chunk assignments at 0..n-1. If it had a tail point,
            // that point's assignment sits at index n and maps back to global index n*numThread+i.
            if (threads[i].rem != null)
                pointsOfClusters[n * numThread + i] = threads[i].pointsOfClusters[n];
        }
        return new Pair<>(pointsOfClusters, totalLoss);
    }

    /**
     * Each center becomes the mass-weighted mean of its assigned points. For example, points (1,0)
     * with mass 1 and (3,0) with mass 3 give x = (1+9)/4 = 2.5.
     */
    public void updateCenterOfMass(List<double[]> points, int[] pointsOfClusters){
        int n = points.size() / numThread;
        int r = points.size() % numThread;
        UpdCenterOfMassThread[] threads = new UpdCenterOfMassThread[numThread];

        CountDownLatch countDownLatch = new CountDownLatch(numThread);

        for (int i = 0; i < numThread; i++){
            // Unlike bind, each thread gets the whole list plus its number and n, and derives its
            // own index range from them.
            threads[i] = new UpdCenterOfMassThread(points, ((r != 0 && i < r) ? points.get(n * numThread + i) : null), pointsOfClusters, countDownLatch, i, n);
            threads[i].start();
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        double[] sumsOfMass = new double[numClusters];
        for (int i = 0; i < numClusters; i++){
            // Clearing happens only after all update threads are done; they sum into their own
            // arrays, not these.
            clusterCoords.get(i)[0] = 0;
            clusterCoords.get(i)[1] = 0;
        }

        for (int i = 0; i < numThread; i++){
            for (int j = 0; j < numClusters; j++){
                sumsOfMass[j] += threads[i].sumsOfMass[j];
                clusterCoords.get(j)[0] += threads[i].clusterCoords.get(j)[0];
                clusterCoords.get(j)[1] += threads[i].clusterCoords.get(j)[1];
            }
        }

        for (int i = 0; i < numClusters; i++) {
            // A cluster with zero total mass, such as one with no assigned points, ends with NaN
            // coordinates, because 0.0/0.0 is NaN.
            clusterCoords.get(i)[0] /= sumsOfMass[i];
            clusterCoords.get(i)[1] /= sumsOfMass[i];
        }
    }

    /**
     * Assigns its points to the outer instance's current centers, which it only reads, and records
     * per-point indices and a loss sum for the caller to merge.
     */
    private class BindToClusterThread extends Thread{
        int[] pointsOfClusters;
        final List<double[]> points;
        double totalLoss = 0;
        double[] rem;
        final CountDownLatch countDownLatch;

        BindToClusterThread(List<double[]> viewPoints, double[] rem, CountDownLatch countDownLatch, int num){
            points = viewPoints;
            this.rem = rem;
            this.countDownLatch = countDownLatch;
            setName(String.valueOf(num));
        }

        @Override
        public void run() {
            int forRem = (rem == null) ? 0 : 1;
            pointsOfClusters = new int[points.size() + forRem];

            for (int i = 0; i < points.size() + forRem; i++){
                // Index points.size() is the extra slot used only for the tail point.
                double[] point = (i != points.size()) ? points.get(i) : rem;
                double x = point[0];
                double y = point[1];
                double m = point[2];
                int minIndex = 0;
                double minDistance = Double.MAX_VALUE;
                for (int j = 0; j < clusterCoords.size(); j++){
                    double clX = clusterCoords.get(j)[0];
                    double clY = clusterCoords.get(j)[1];
                    double sqR = (x - clX) * (x - clX) + (y - clY) * (y - clY);
                    // Mass squared times squared distance: with nonzero mass the minimum picks the
                    // nearest center. With zero mass every loss is 0, so center 0 is kept.
                    double loss = m * m * sqR;
                    if (minDistance > loss){
                        minIndex = j;
                        minDistance = loss;
                    }
                    // Adds the loss for every center, not only the chosen one, so the total covers
                    // all point-center pairs.
                    totalLoss += loss;
                }
                pointsOfClusters[i] = minIndex;
            }
            countDownLatch.countDown();
        }
    }

    /**
     * Holds one thread's partial per-cluster mass and weighted coordinate sums. Its clusterCoords
     * field shadows the outer centers, so run writes only to these arrays.
     */
    private class UpdCenterOfMassThread extends Thread {
        final int[] pointsOfClusters;
        final List<double[]> points;
        public final List<double[]> clusterCoords = new ArrayList<>(numClusters);
        double[] sumsOfMass = new double[numClusters];
        double[] rem;
        int n, num;
        final CountDownLatch countDownLatch;

        UpdCenterOfMassThread(List<double[]> points, double[] rem, int[] pointsOfClusters, CountDownLatch countDownLatch, int num, int n) {
            this.points = points;
            this.pointsOfClusters = pointsOfClusters;
            this.countDownLatch = countDownLatch;
            this.rem=rem;

            for (int i = 0; i < numClusters; i++) {
                clusterCoords.add(new double[2]);
            }

            this.num = num;
            this.n = n;

            setName(String.valueOf(num));
        }

        @Override
        public void run() {

            for (int i = num*n; i < num*n + n; i++) {
                double x = points.get(i)[0];
                double y = points.get(i)[1];
                double m = points.get(i)[2];
                // Each assignment must lie in 0..numClusters-1, or the array accesses below throw.
                int cluster = pointsOfClusters[i];
                sumsOfMass[cluster] += m;
                clusterCoords.get(cluster)[0] += x * m;
                clusterCoords.get(cluster)[1] += y * m;
            }
            // rem acts only as a flag here; the tail point is read again by its index numThread*n
            // + num.
            if (rem != null) {
                int i = numThread * n + num;
                double x = points.get(i)[0];
                double y = points.get(i)[1];
                double m = points.get(i)[2];
                int cluster = pointsOfClusters[i];
                sumsOfMass[cluster] += m;
                clusterCoords.get(cluster)[0] += x * m;
                clusterCoords.get(cluster)[1] += y * m;
            }

            countDownLatch.countDown();
        }
    }
}
