/*
 * Sums wall-clock milliseconds over startOrResume/pause pairs; stop returns that sum and resets it
 * to zero.
 */
package sample.utils;

public class StopWatch {
    private long startTime;
    private long endTime;
    private  long total;
    public void startOrResume(){
        startTime = System.currentTimeMillis();
    }
    public void pause(){
        endTime = System.currentTimeMillis();
        // Only pause adds time: starting at 1000 and pausing at 1250 adds 250.
        total += endTime - startTime;
    }
    public long stop(){
        long res = total;
        total = 0;
        return res;
    }
    public long getTotal(){
        return total;
    }
}
