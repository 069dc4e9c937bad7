// Stand-in for the operator's UDP echo that the network test measures: sends each datagram back
// to its sender. Loopback only; the same port number as the HTTP server when that is free.
package operator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

final class UdpEcho
{
  private UdpEcho()
  {
  }

  static DatagramSocket start(int port) throws SocketException
  {
    DatagramSocket socket;
    try
    {
      socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }
    catch (SocketException e)
    {
      socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }
    DatagramSocket echo = socket;
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[2048];
      try
      {
        while (true)
        {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          echo.receive(packet);
          echo.send(packet);
        }
      }
      catch (IOException e)
      {
        // closed by OperatorServer.stop
      }
    }, "udp-echo");
    thread.setDaemon(true);
    thread.start();
    return echo;
  }
}
