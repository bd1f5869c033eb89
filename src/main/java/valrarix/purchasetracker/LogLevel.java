package valrarix.purchasetracker;

public class LogLevel {
	public static final int NONE = 0;
	public static final int WARN = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
}
