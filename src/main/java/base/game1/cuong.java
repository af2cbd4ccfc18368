/*
 * Pauses the calling thread for the given milliseconds.
 */
package base.game1;

public class cuong {
	public static void sleep(long time) {
		try {
			// An interrupt ends the sleep early and is swallowed, clearing the thread's interrupt
			// flag.
			Thread.sleep(time);
		} catch (InterruptedException ignored) {
		}
	}
}
