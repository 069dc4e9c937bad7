package com.cysadex.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * Creates HTTP clients that accept gzip-compressed responses.
 */
public class GzipHttpClientFactory
{
  /**
   * The builder's content compression (on unless disabled) sends "Accept-Encoding: gzip,deflate"
   * and decompresses a gzip body before the caller reads the entity.
   */
  public HttpClient createHttpClient()
  {
    return HttpClientBuilder.create().setSSLSocketFactory(new TlsSocketFactory()).build();
  }

  /**
   * HTTPS through the platform's TLS socket factory and host name check. The builder's own
   * (SSLConnectionSocketFactory) cannot load where the platform carries the older
   * org.apache.http.conn.ssl classes (Android before 9, and its test runtime).
   */
  private static class TlsSocketFactory extends PlainConnectionSocketFactory
      implements LayeredConnectionSocketFactory
  {
    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                HttpContext context) throws IOException
    {
      return createLayeredSocket(
          super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context),
          host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
        throws IOException
    {
      SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
          .createSocket(socket, target, port, true);
      sslSocket.startHandshake();
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession()))
      {
        sslSocket.close();
        throw new SSLPeerUnverifiedException("Certificate does not match " + target);
      }
      return sslSocket;
    }
  }
}
