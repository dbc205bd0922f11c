/*
 * run asks the owner's report data for search results and parses the binary reply. Each message 50
 * becomes an array of SearchHits passed to owner.search, and each message 51 passes a page ID and
 * modification stamp to owner.highlightMatch. Once cancel is called, later tags are not read.
 */
package com.inet.viewer;

/**
 * Searches the document and passes the results to the owner.
 *
 */
class SearchTask extends BinaryResponse {

  private SearchController owner;
  String searchText;
  int startPosition;
  int flags;
  private boolean canceled;

  public SearchTask(SearchController owner, String searchText, int startPosition, int flags) {
    this.owner = owner;
    this.searchText = searchText;
    this.startPosition = startPosition;
    this.flags = flags;
  }

  public void run() {
    data = owner.getReportData().search(searchText, startPosition, flags);
    parse();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean readTag(int msgID) {
    // SearchJob checks isCanceled after run to decide the job's final status.
    if (canceled) {
      return false;
    }
    switch (msgID) {
      case 50 :
        int group = readInt();
        String before = readString();
        String match = readString();
        String after = readString();
        int hitCount = readInt();
        SearchHit[] hits = new SearchHit[hitCount];
        // The loop also stops at the end of the block. If the block holds fewer hits than
        // hitCount, the remaining array slots stay null.
        for (int i = 0; this.offset < blockStart + blockLength && i < hitCount; i++) {
          int firstIndex = readInt();
          int lastIndex = readInt();

          int x = readInt();
          int y = readInt();
          hits[i] = new SearchHit(firstIndex, lastIndex, x, y, group);
        }
        owner.search(before, match, after, hits);
        break;

      case 51 :
        int pageID = readInt();
        long modified = readLong();

        owner.highlightMatch(pageID, modified);

        break;

    }
    return super.readTag(msgID);
  }

  void cancel() {
    canceled = true;
  }

  boolean isCanceled() {
    return canceled;
  }

}
