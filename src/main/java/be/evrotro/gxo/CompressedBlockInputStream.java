/*
 * Reverses the framing of CompressedBlockOutputStream. readBlock reads one frame (plain length,
 * compressed length, deflated bytes) and inflates it into buffer. read hands out that buffer and
 * pulls the next frame only when the buffer is used up. The byte counters keep the plain total and
 * the framed total.
 */
package be.evrotro.gxo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads the blocks of a CompressedBlockOutputStream. A read returns no more than the current
 * block holds, so a reader never waits for a block that the peer has not sent.
 */
public class CompressedBlockInputStream extends FilterInputStream {

  private byte[] buffer = new byte[0];
  private int position = 0;
  private long bytesRead = 0;
  private long bytesCompressed = 0;

  public CompressedBlockInputStream(InputStream in) {
    super(new DataInputStream(in));
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    // This is a loop, so a frame whose plain length is 0 is skipped rather than returned as a
    // 0-byte read.
    while (position == buffer.length) {
      if (!readBlock())
        return -1;
    }
    int n = Math.min(len, buffer.length - position);
    System.arraycopy(buffer, position, b, off, n);
    position += n;
    return n;
  }

  public int available() {
    return buffer.length - position;
  }

  private boolean readBlock() throws IOException {
    DataInputStream data = (DataInputStream) in;
    int length;
    try {
      // An EOF here falls on a frame boundary and ends the stream with -1. An EOF later inside a
      // frame propagates as an error.
      length = data.readInt();
    }
    catch (EOFException e) {
      return false;
    }
    byte[] compressed = new byte[data.readInt()];
    data.readFully(compressed);
    buffer = new byte[length];
    position = 0;
    DataInputStream inflater = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(compressed)));
    inflater.readFully(buffer);
    inflater.close();
    bytesRead += length;
    // The 8 counts the two int headers, so this total equals the bytes taken from the wire.
    bytesCompressed += 8 + compressed.length;
    return true;
  }

  public long getBytesRead() {
    return bytesRead;
  }

  public long getBytesCompressed() {
    return bytesCompressed;
  }
}
