package net.jalvovia;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses that a request's attempts go to: the host's IPv4 addresses from the system
 * resolver, as direct IPs, then the host itself, last.
 */
public class RequestPlan {
  public final List<IpAddress> addresses = new ArrayList<>();
  public final String label;
  public final String strategy;

  public RequestPlan(HostRequest request) {
    int port = request.ports != null && request.ports.length > 0 ? request.ports[0] : -1;
    try {
      for (InetAddress address : InetAddress.getAllByName(request.host)) {
        if (address instanceof Inet4Address && !address.getHostAddress().equals(request.host)) {
          addresses.add(new IpAddress(address.getHostAddress(), port));
        }
      }
    } catch (UnknownHostException e) {
      // the host alone: the attempt itself reports that it can't be resolved
    }
    strategy = addresses.isEmpty() ? "host" : "dns+host";
    addresses.add(new IpAddress(request.host, port));
    label = request.host;
  }
}
