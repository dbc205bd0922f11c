package com.inet.viewer;

public class SearchJob extends Progress {
  private final SearchTask searchTask;
  private final SearchController owner;

  public SearchJob(ReportViewer2 asyncReportViewer, SearchController owner, String searchText, int startPosition, int flags) {
    super(asyncReportViewer, TYPE_QUATERNARY);
    this.owner = owner;
    setIndeterminate(true);
    searchTask = new SearchTask(owner, searchText, startPosition, flags);
  }

  @Override
  public void cancel() {
    // The task is flagged first so late messages are dropped, then the status, search and thread
    // are updated.
    searchTask.cancel();
    // canceled
    setStatus(STATUS_CANCELED);
    owner.clearSearch();
    thread.interrupt();
  }

  @Override
  public String getName() {
    return "Search";
  }

  public void run() {
    try {
      setTotal(1);
      try {
        searchTask.run();
      }
      catch (Throwable t) {
        // Errors arising after a cancel are not shown, but the job still ends with STATUS_FAILED.
        if (!searchTask.isCanceled()) {
          owner.reportError(t);
          owner.clearSearch();
        }
        setErrorMessage(t.getMessage());
        // error
        setStatus(STATUS_FAILED);
        return;
      }
      
      // A canceled job keeps the status set by cancel instead of STATUS_FINISHED.
      if (!searchTask.isCanceled()) {
        // completed
        setStatus(STATUS_FINISHED);
      }
    }
    finally {
      // Runs on every path, including the early return after an error.
      cleanUp();
    }

  }

}
