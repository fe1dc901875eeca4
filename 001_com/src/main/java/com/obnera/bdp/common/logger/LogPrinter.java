package com.obnera.bdp.common.logger;

public abstract class LogPrinter {
	
	public static final long MB = 1024 * 1024L;

	/**
	 * 获取日志记录器，返回IntervalLogPrinter
	 * @return
	 */
	public static LogPrinter getPrinter(){
		// Returns a new instance on each call, so separate printers do not share suppression
		// timers.
		return new IntervalLogPrinter();
	}
	
	/**
	 * 打印异常日志。同类型异常在指定时间间隔内只打印一次
	 * @param e
	 */
	public abstract void print(Exception e);
	
	/**
	 * 打印错误日志。同一类的日志在指定时间间隔内只打印一次
	 * @param clazz
	 * @param msg
	 */
	public abstract void print(Class<?> clazz, String msg);
	
    /**
     * Format size in bytes as whole megabytes
     * @param length the size to format in bytes
     * @return
     */
    public static String formatBytes(long length){
    	// Integer division truncates. For example, 1572864 bytes gives "1mb", and anything under 1
    	// MB gives "0mb".
    	return (length / MB) + "mb";
    }
    
    public static String formatMillis(long ms){
    	// Fractional seconds: 1500 ms gives "1.5s".
    	return (ms / 1000.0) + "s";
    }

}
