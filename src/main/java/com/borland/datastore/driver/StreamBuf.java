package com.borland.datastore.driver;

/**
 * A send buffer of a SocketMultiplex.
 */
class StreamBuf {
  byte[] data;

  StreamBuf(int size) {
    data = new byte[size];
  }
}
