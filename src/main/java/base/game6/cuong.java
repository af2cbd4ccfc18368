/*
 * Pauses the calling thread for the given milliseconds, returning early without any error if
 * interrupted.
 */
package base.game6;

public class cuong {
	public static void sleep(long time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
}
