/*
 * Collects written bytes in a fixed-size block. When the block fills, or on an explicit flush, it
 * deflates the collected bytes into a self-contained frame and writes it behind two length ints.
 * Bytes that fill less than a block reach the peer only after flush.
 */
package be.evrotro.gxo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Buffers up to blockSize bytes and sends them as one deflated block: the plain length,
 * the compressed length, then the compressed bytes.
 */
public class CompressedBlockOutputStream extends FilterOutputStream {

  private byte[] buffer;
  private int count = 0;
  private long bytesWritten = 0;
  private long bytesCompressed = 0;

  public CompressedBlockOutputStream(OutputStream out, int blockSize) {
    super(new DataOutputStream(out));
    buffer = new byte[blockSize];
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // Example with blockSize 16, count 5 and len 40: copies 11 and sends that block, then copies
      // and sends 16, then keeps 13 in the buffer.
      int n = Math.min(len, buffer.length - count);
      System.arraycopy(b, off, buffer, count, n);
      count += n;
      off += n;
      len -= n;
      if (count == buffer.length)
        flush();
    }
  }

  public void flush() throws IOException {
    // An empty buffer writes no frame but still flushes the underlying stream.
    if (count > 0) {
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
      deflater.write(buffer, 0, count);
      // Closing finishes the deflate stream, so each frame inflates on its own.
      deflater.close();
      DataOutputStream data = (DataOutputStream) out;
      data.writeInt(count);
      data.writeInt(compressed.size());
      compressed.writeTo(data);
      bytesWritten += count;
      bytesCompressed += 8 + compressed.size();
      count = 0;
    }
    out.flush();
  }

  public long getBytesWritten() {
    return bytesWritten;
  }

  public long getBytesCompressed() {
    return bytesCompressed;
  }
}
