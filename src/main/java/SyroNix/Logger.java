/*
 * Prints timestamped log lines to standard output and drops any message whose level is below the
 * fixed threshold 2.
 */
package SyroNix;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger implements ILogger {
	public Logger() {
		mLogLevel = 2;//INFO
	}
	@Override
	public void log(int level, String string) {
		if(level >= mLogLevel) {
			StringBuilder sb = new StringBuilder();
			sb.append(formatter.format(Calendar.getInstance().getTime()));
			sb.append('\t');
			sb.append(string);
			System.out.println(sb.toString());
		}
	}
	@Override
	public void log(int level, String msg, byte[] data, int length) {
		if(mLogLevel <= level) {
			StringBuilder sb = new StringBuilder();
			sb.append(formatter.format(Calendar.getInstance().getTime()));
			sb.append('\t');
			sb.append(msg);
			sb.append(":\r\n");
			for(int x=0; x<length; x++) {
				if(x!=0 && (x&3)==0) {
					sb.append(' ');
					if((x&0x0f)==0) {
						sb.append("\r\n");
					}
				}
				sb.append(String.format("%02x", data[x]));
				sb.append(" ");
			}
			System.out.println(sb.toString());
		}
	}
	private int mLogLevel;
	/**
	 * Static, so every instance shares this one timestamp format for both log methods.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
