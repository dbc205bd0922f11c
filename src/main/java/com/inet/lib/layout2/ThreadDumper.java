package com.inet.lib.layout2;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Helper utility that detects deadlocks on the thread of the AWT event queue.
 * 
 * Start the deadlock detection in your Swing application with:
 * 
 * <pre>
 * ThreadDumper.startDetecting(1500);
 * </pre>
 */
public class ThreadDumper {

	/**
	 * Prefix of the names of the thread dump files.
	 */
	public static final String FILE_PREFIX = "thread_dump_";

	/**
	 * Sequence number incremented by each check.
	 */
	private long sequence = 0;

	/**
	 * Latest sequence number that has been handled by the AWT thread.
	 */
	private long lastHandled = 0;

	/** Thread-dump directory */
	private String dumpDir = null;

	/**
	 * Time in milliseconds to wait until the Event-Dispatch-Thread is supposed to
	 * respond. If the Detector does not get a response within this interval, then
	 * it will generate a deadlock report.
	 */
	private int interval = 10000;

	/**
	 * The thread started by the most recent start(). stop() interrupts only this thread.
	 */
	private Thread thread = null;

	private boolean running = true;

	/** Instance of ThreadDumper, or null has not been instantiated yet. */
	private static ThreadDumper instance = null;

	/**
	 * Private constructor. Use getInstance to access this object.
	 * 
	 * @param dumpDir thread dump directory
	 */
	private ThreadDumper(String dumpDir) {
		this.dumpDir = dumpDir;
	}

	/**
	 * Private constructor. Use getInstance to access this object. Uses default
	 * thread dump directory.
	 */
	private ThreadDumper() {
		this(defaultDumpDir());
	}

	/**
	 * Returns null when the temp directory is missing, not writable or unreadable. Null sends
	 * dumps to System.err.
	 */
	private static String defaultDumpDir() {
		try {
			String tmpDir = System.getProperty("java.io.tmpdir");
			if (tmpDir != null) {
				File dir = new File(tmpDir);
				if (!dir.exists() || !dir.canWrite()) {
					tmpDir = null;
				}
			}
			return tmpDir;
		} catch (SecurityException e) {
			// not relevant
			return null;
		}
	}

	private void init() {
		sequence = 0;
		lastHandled = 0;
		running = true;
	}

	/**
	 * Stop the ThreadDumper thread.
	 */
	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Start the ThreadDumper thread.
	 * 
	 * @param initialWaitMillis first wait time in milliseconds
	 */
	public void start(long initialWaitMillis) {
		init();
		DeadlockDetector detector = new DeadlockDetector();
		detector.setDelay(initialWaitMillis);
		thread = new Thread(detector);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Get the number of the next check.
	 *
	 * @return the number of the check
	 */
	private synchronized long nextSequence() {
		// Synchronized together with acknowledge, so the check counter and the acknowledged
		// counter are both updated under this instance's lock.
		return ++sequence;
	}

	/**
	 * Callback method (probe) that will be called when the call was handled by the
	 * AWT thread.
	 *
	 * @param sequence check number
	 */
	private synchronized void acknowledge(long sequence) {
		lastHandled = sequence;
	}

	/**
	 * Check if the last probe has been answered by the AWT thread. If not a new
	 * dump is written.
	 *
	 * @return <code>true</code> if a dump has been written, otherwise
	 *         <code>false</code>.
	 */
	private boolean checkAndDump() {
		// A mismatch means the latest probe did not run within the interval. For example, sequence
		// 5 with lastHandled 4 writes a dump.
		boolean deadLockDetected = lastHandled != sequence;
		if (deadLockDetected) {
			writeDump();
		}
		return deadLockDetected;
	}

	private OutputStream getOutputStream() {
		if (dumpDir != null) {
			File out = new File(new File(dumpDir), FILE_PREFIX + System.currentTimeMillis() + ".txt");
			try {
				return new FileOutputStream(out);
			} catch (FileNotFoundException e) {
				// ignore
			}
		}
		return System.err;
	}

	/**
	 * Write a thread dump into the dump directory or to System.err.
	 */
	private void writeDump() {
		OutputStream stream = getOutputStream();
		PrintWriter out = new PrintWriter(stream);
		// Stacks are captured before anything is printed, so the dump reflects this moment.
		Map<Thread, StackTraceElement[]> stracks = Thread.getAllStackTraces();
		out.println("Begin of thread dump, time is " + DateFormat.getInstance().format(new Date()));
		try {
			out.println("Operating System: " + System.getProperty("os.name") + " "  +  System.getProperty("os.version"));
			out.println("JVM Version     : " + System.getProperty("java.version"));
		} catch (SecurityException ase) {
			// system properties are not readable
		}
		out.println();
		if (stracks != null) {
			Iterator<Map.Entry<Thread, StackTraceElement[]>> it = stracks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Thread, StackTraceElement[]> entry = it.next();
				Thread t = entry.getKey();
				StackTraceElement[] st = entry.getValue();
				if (t != null) {
					out.println("Thread: '" + t.getName() + "', State is '" + t.getState().toString() + "'");
				}
				if (st != null) {
					for (StackTraceElement element : st) {
						out.println("\t" + element);
					}
				}
				out.println();
			}
		}
		out.println("End of thread dump");
		if (stream == System.err) {
			out.flush();
		} else {
			out.close();
		}
	}

	/**
	 * Start detecting of deadlocks at the AWT event dispatch thread.
	 * 
	 * @param initialWaitMillis milliseconds until the first check is performed
	 */
	public static void startDetecting(long initialWaitMillis) {
		if (instance == null) {
			instance = new ThreadDumper();
		} else {
			// A restart interrupts the previous detector thread and waits for it to end, then resets
			// the counters and the running flag before starting a new one.
			instance.stop();
			Thread old = instance.thread;
			if (old != null) {
				try {
					old.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			instance.init();
		}
		instance.start(initialWaitMillis);
	}

	/**
	 * Returns the singleton instance of this class. If this call is being made for
	 * the first time, then the instance is created. Uses default dump directory. If
	 * the instance already exists, then the option to switch the dump directory is
	 * not exercised.
	 * 
	 * @return singleton instance
	 */
	public static ThreadDumper getInstance() {
		if (instance == null) {
			instance = new ThreadDumper();
		}
		return instance;
	}

	/**
	 * Returns the singleton instance of this class. If this call is being made for
	 * the first time, then the instance is created. If the instance already exists,
	 * then the option to switch the dump directory is not exercised.
	 * 
	 * @param dumpDir thread dump directory
	 * @return singleton instance
	 */
	public static ThreadDumper getInstance(String dumpDir) {
		// dumpDir is ignored once an instance exists, including one created by startDetecting.
		if (instance == null) {
			instance = new ThreadDumper(dumpDir);
		}
		return instance;
	}

	/**
	 * Get the time span between each probe.
	 * 
	 * @return the time in milliseconds
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Set the time span between each probe.
	 * 
	 * @param interval the time in milliseconds
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Get the thread-dump file directory.
	 * 
	 * @return the thread-dump file directory
	 */
	public String getDumpDir() {
		return dumpDir;
	}

	/**
	 * Runnable class to run within a deadlock detector thread. If the EDT thread
	 * does not answer a probe in time, then a thread dump is written.
	 */
	private class DeadlockDetector implements Runnable {

		private long delay = 1000;

		public void setDelay(long delay) {
			this.delay = delay;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("DeadLock Detector");

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupt during the initial delay skips the probe loop entirely.
				running = false;
			}
			while (running) {
				PriorityProbe pr = new PriorityProbe(nextSequence());
				// The EDT runs the probe only after the events already queued, so a blocked EDT
				// leaves lastHandled behind sequence.
				EventQueue.invokeLater(pr);

				try {
					Thread.sleep(interval);
				} catch (InterruptedException ignore) {
					running = false;
				}

				// Adopt the priority of the event dispatch thread if the probe reported it
				if (pr != null && pr.getPriority2() > Integer.MIN_VALUE) {
					try {
						// only needed if different
						if (Thread.currentThread().getPriority() != pr.getPriority2()) {
							Thread.currentThread().setPriority(pr.getPriority2());
						}
					} catch (SecurityException se) {
					}
				}

				if (checkAndDump()) {
					try {
						// take some pause after writing out a thread dump
						Thread.sleep(60000);
					} catch (InterruptedException ignore) {
						running = false;
					}
				}
			}
			running = false;
		}
	}

	private class PriorityProbe implements Runnable {

		private final long sequence;
		/**
		 * MIN_VALUE marks a probe that has not run on the event dispatch thread, so no priority is
		 * adopted.
		 */
		private int priority = Integer.MIN_VALUE;;

		private PriorityProbe(long sequence) {
			this.sequence = sequence;
		}

		@Override
		public void run() {
			acknowledge(sequence);
			if (SwingUtilities.isEventDispatchThread()) {
				priority = Thread.currentThread().getPriority();
			}
		}

		public int getPriority2() {
			return priority;
		}
	}
}
