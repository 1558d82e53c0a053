package net.jalvovia;

/**
 * An address to send a request to: an IP or a host name, with a port (-1 for the default).
 */
public class IpAddress {
  public String host;
  public int port;

  public IpAddress(String host, int port) {
    this.host = host;
    this.port = port;
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }
}
