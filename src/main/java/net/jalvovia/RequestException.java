/*
 * A checked exception carrying only a message, with no cause.
 */
package net.jalvovia;

public class RequestException extends Exception {

  public RequestException(String message) {
    super(message);
  }
}
