package net.jalvovia;

/**
 * What HttpExecutor.execute returns: errorCode 0 with the body in data, else an HTTP status or a
 * negative error code.
 */
public class BaseResult {
  public int errorCode;
  public byte[] data;
}
