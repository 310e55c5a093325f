/*
 * Static logging helper that writes one error-level startup line through SLF4J when the class
 * loads and forwards error calls to Android's Log while logLevel stays above zero, as its initial
 * Log.WARN does.
 */
package unnamed;

import android.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLog {
	private static final Logger log = LoggerFactory.getLogger(AppLog.class);
	private static int logLevel = Log.WARN;
	
	static {
		log.error("logback initialized {}", "successfully");
	}
	
	public static void init(){
	}
	
	public static void reset(){
		int level = AppLog.logLevel;
	}
	
	public static void error(final String tag, final String message, final Throwable exception){
    	if (AppLog.logLevel > 0){
			Log.e(tag, message, exception);
    	}
	}

}
