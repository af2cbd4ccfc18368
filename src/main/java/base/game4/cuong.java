/*
 * Blocks the calling thread for the given milliseconds; an interrupt just ends the wait early.
 */
package base.game4;

public class cuong {

	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
	
}
