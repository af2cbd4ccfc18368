/*
 * Blocks the calling thread for the given milliseconds; an interruption just ends the wait early.
 */
package base.game3;

public class cuong {
    public static void sleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }
	
}
