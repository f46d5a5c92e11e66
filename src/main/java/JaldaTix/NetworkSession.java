/*
 * Mutable holder for a component's socket, so securing the connection can swap the socket in
 * place.
 */
package JaldaTix;

import java.net.Socket;

/**
 * The connection a component talks over; securing it puts the TLS socket in place of the plain one.
 */
public class NetworkSession {

  public Socket socket;

  public NetworkSession(Socket socket) {
    this.socket = socket;
  }
}
