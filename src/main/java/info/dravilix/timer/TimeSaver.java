/*
 * Declares callbacks to save a time and to set the time display text.
 */
package info.dravilix.timer;

public interface TimeSaver {
	public void saveTime(long time, long jumpMin, long maxMin);
	
	public void setTimeText(long start, long length, long startTime);
}
