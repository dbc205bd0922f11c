/*
 * Fans each log call out to the registered handlers in the order they were added. A private lock
 * guards every method, so adding or removing a handler cannot interleave with a dispatch.
 */
package com.inet.lib.log;

import com.inet.lib.core.LogHandler;

import java.util.ArrayList;
import java.util.List;

public class CompositeLogHandler implements LogHandler {
	private Object lock = new Object();	
	private List handlers = new ArrayList();
	
	public CompositeLogHandler() {
		super();
	}
	
	public void addHandler(LogHandler handler) {
		synchronized(lock) {
			// Rejects duplicates, null and the composite itself; adding itself would make every
			// log call recurse without end.
			if(handlers.contains(handler) || handler == this || handler == null) {
				throw new IllegalArgumentException();
			}
			handlers.add(handler);
		}
	}
	
	public void removeHandler(LogHandler handler) {
		synchronized(lock) {
			// Removing a handler that was never added throws rather than doing nothing.
			if(!handlers.contains(handler)) {
				throw new IllegalArgumentException();
			}
			handlers.remove(handler);
		}		
	}	
		
	public void debug(String msg) {
		synchronized(lock) {
			// Handlers run while the lock is held, so a slow handler delays other threads that log
			// or change the handler list.
			for(int i = 0; i < handlers.size(); i++) {
				((LogHandler) handlers.get(i)).debug(msg);
			}
		}
	}

	public void error(String msg) {
		synchronized(lock) {
			for(int i = 0; i < handlers.size(); i++) {
				((LogHandler) handlers.get(i)).error(msg);
			}		
		}
	}

	public void info(String msg) {
		synchronized(lock) {		
			for(int i = 0; i < handlers.size(); i++) {
				((LogHandler) handlers.get(i)).info(msg);
			}
		}
	}

	public void warn(String msg) {
		synchronized(lock) {		
			for(int i = 0; i < handlers.size(); i++) {
				((LogHandler) handlers.get(i)).warn(msg);			
			}
		}
	}
	
	public void reset() {
		synchronized(lock) {
			// reset is forwarded to every registered handler; the handler list itself is kept.
			for(int i = 0; i <handlers.size(); i++) {
				((LogHandler) handlers.get(i)).reset();			
			}
		}
	}
}
