package net.jalvovia;

/**
 * HttpExecutor's log calls. They pass no text, so there is nothing to write.
 */
final class Logger {

  static void debug() {
  }

  static void verbose() {
  }

  static void warn() {
  }
}
