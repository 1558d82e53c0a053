package net.jalvovia;

import android.util.Log;

/**
 * Reports one attempt's stats. No report server is known, so the report is a line in the log.
 */
public class ReportTask implements Runnable {
  private final RequestStats stats;

  public ReportTask(RequestStats stats) {
    this.stats = stats;
  }

  @Override
  public void run() {
    Log.i("ReportTask", stats.toString());
  }
}
