/*
 * Pauses the calling thread for the given milliseconds; an interruption just ends the pause early.
 */
package base.game5;

public class cuong {
    public static void sleep(long milis){
        try {
            Thread.sleep(milis);
        } catch (InterruptedException ex) {
        }
    }
}
