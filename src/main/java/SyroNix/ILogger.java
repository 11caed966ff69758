/*
 * A logger takes either a plain message, or a message followed by a hex dump of the first length
 * bytes of data.
 */
package SyroNix;

public interface ILogger {
	public void log(int level, String string);
	public void log(int level, String msg, byte[] data, int length);
}
