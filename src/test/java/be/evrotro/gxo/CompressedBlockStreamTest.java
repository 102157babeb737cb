/*
 * Writes "first", 40 bytes of 'x' and '!' through a 16-byte block stream, flushing after each.
 * Reading them back checks that each read returns at most one frame's bytes and that both sides
 * count the same totals.
 */
package be.evrotro.gxo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class CompressedBlockStreamTest {

  @Test
  public void flushedMessagesComeBackWholeABlockAtATime() throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    CompressedBlockOutputStream out = new CompressedBlockOutputStream(wire, 16);
    byte[] big = new byte[40];
    Arrays.fill(big, (byte) 'x');
    out.write("first".getBytes("UTF-8"));
    out.flush();
    // Two full 16-byte blocks are sent during this write, and the remaining 8 go out on the flush
    // that follows.
    out.write(big);
    out.flush();
    out.write('!');
    out.flush();
    // "first", two full blocks of 16, the rest of 8, and "!"
    CompressedBlockInputStream in = new CompressedBlockInputStream(new ByteArrayInputStream(wire.toByteArray()));
    byte[] buffer = new byte[100];
    assertEquals(5, in.read(buffer));
    assertEquals("first", new String(buffer, 0, 5, "UTF-8"));
    assertEquals(16, in.read(buffer));
    assertEquals(16, in.read(buffer));
    assertEquals(8, in.read(buffer, 0, 100));
    assertEquals('x', buffer[7]);
    assertEquals('!', in.read());
    assertEquals(-1, in.read(buffer));
    // 5 + 40 + 1 gives 46 plain bytes.
    assertEquals(46, out.getBytesWritten());
    assertEquals(46, in.getBytesRead());
    // Both compressed counters include 8 header bytes per frame, so each equals the whole wire
    // size.
    assertEquals(wire.size(), out.getBytesCompressed());
    assertEquals(wire.size(), in.getBytesCompressed());
  }
}
