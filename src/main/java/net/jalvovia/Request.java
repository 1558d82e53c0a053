package net.jalvovia;

/**
 * A request that HttpExecutor can run.
 */
public abstract class Request {

  public abstract String getKey();
}
