package net.jalvovia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the report tasks one after another on a thread of its own.
 */
public final class ReportManager {
  private static final ReportManager instance = new ReportManager();
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public static ReportManager getInstance() {
    return instance;
  }

  public void submit(ReportTask task) {
    executor.execute(task);
  }
}
