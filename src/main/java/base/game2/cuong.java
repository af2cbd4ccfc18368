/*
 * Pauses the calling thread for the given milliseconds, ignoring interruption.
 */
package base.game2;

public  class cuong{
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
