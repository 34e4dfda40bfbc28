/*
 * Gives a connection access to stream data kept in a StreamSlot. The constructor registers the
 * stream with its slot and records whether the connection can write. Size queries, block lookups
 * and writes go to the owner slot, and close hands the stream back to it. Any DataSetException is
 * rethrown as an IOException.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

/**
 * Store class to read/write streams
 *
 */
public class FileStream extends BlobStream {

  /**
   * Set once in the constructor from conn.canWrite(); write checks it before passing data to the
   * owner slot.
   */
  private boolean readOnly;
  int streamIndex;
  StreamSlot owner; // slot owner of this stream
  FileStream chainedStream;
  DataStoreConnection connection;

  private StreamBuffer buffer;

  /**
   * Reads owner.size at call time, unlike the size passed to initStream when the owner was set.
   */
  int getSize() {
    return owner.size;
  }

  /**
   * Releases this stream from its owner slot.
   * @exception IOException if the owner fails to release the stream.
   */
  public void close() throws IOException {
    try {
      if (owner != null) {
        owner.closeStream(this.connection, this);
        // Clearing owner makes a second close do nothing.
        owner = null;
      }
    }
    catch (DataSetException ex) {
      // Only the message of the DataSetException is carried into the IOException.
      throw new IOException(ex.getMessage());
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    try {
      if (readOnly)
        connection.failReadOnly();
      owner.write(this, b, off, len);
    }
    catch (DataSetException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  final boolean hasBlock(int blockNumber) {
    return owner.hasBlock(this, blockNumber);
  }

  final void setOwner(StreamSlot slot) {
    super.initStream(slot, slot.size);
    owner = slot;
  }

  FileStream(DataStoreConnection conn, StreamSlot slot) {
    slot.addStream(this);
    connection = conn;
    readOnly = !conn.canWrite();
    setOwner(slot);
    // The slot must actually be a TableStreams, or this cast throws ClassCastException.
    buffer = ( (TableStreams) slot).buffer;
  }

}
