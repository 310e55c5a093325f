/*
 * Chains a crash recorder in front of the process-wide default uncaught exception handler. install
 * captures whatever handler was set before and registers a new instance holding it; on a crash the
 * instance logs the error, writes device, OS and stack-trace details to crash.log when the log
 * directory already exists, and then hands the same thread and throwable to the captured handler.
 */
package unnamed;

import java.io.File;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrashLogHandler implements UncaughtExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger("UnchaughtException");	
	public static void install() {
		final UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		// set instance of custom handler
		
		final UncaughtExceptionHandler handler = new CrashLogHandler(previousHandler);
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
    // captured previous handler
    private final UncaughtExceptionHandler previousHandler;
    
	/**
	 * Creates a new instance of this handler.
	 */
	private CrashLogHandler(final UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public final void uncaughtException(final Thread t, final Throwable e) {
		// log to file
		log.error("Application received uncaught exception on thread " + t.getName(), e);
		
		try {
            final File logDirecory = new File("/sdcard/elderix-log/");
			// Nothing is written unless the directory already exists; it is never created here.
			if (logDirecory.exists() && logDirecory.isDirectory()) {
				final File crashLog = new File(logDirecory, "crash.log");
				// Opening with PrintWriter(File) truncates any previous file, so crash.log only
				// holds the latest crash.
				final PrintWriter writer = new PrintWriter(crashLog);
				
				writer.println("Crash at " + new Date());
				
				// print device information at first
				
				writer.println("Device: " + android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL + "_" + android.os.Build.PRODUCT);
				writer.println("OS: Android " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")" + ", "
								+ System.getProperty("os.name") + " " + System.getProperty("os.version"));
				
				e.printStackTrace(writer);
				writer.close();
			}
			
		} catch (Throwable th) {
			// Any failure while writing is logged and swallowed so the previous handler below
			// still runs.
			log.error("An error occurred while processing exception", th);
		}
		
		if (previousHandler != null) {
			// call previous handler so app will 
			// continue handling its crash
			previousHandler.uncaughtException(t, e);
		}
	}

}
