/*
 * Writes gxo.properties with port 9191 into a temporary folder and points cfg.dir at it. It checks
 * that the file's value is read, and that a name with no file gives an empty Config, so the
 * default 8282 holds. The finally block restores cfg.dir for later tests.
 */
package be.evrotro.cfg;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigServiceTest {

  @Test
  public void readsTheFileInCfgDirElseTheDefaultHolds() throws Exception {
    File dir = Files.createTempDirectory("cfg").toFile();
    FileWriter writer = new FileWriter(new File(dir, "gxo.properties"));
    writer.write("port = 9191\n");
    writer.close();
    String old = System.setProperty("cfg.dir", dir.getPath());
    try {
      ConfigService service = new ConfigService();
      assertEquals(9191, service.getConfig("gxo.properties").getIntProperty("port", 8282));
      assertEquals(8282, service.getConfig("other.properties").getIntProperty("port", 8282));
    }
    finally {
      if (old == null)
        System.clearProperty("cfg.dir");
      else
        System.setProperty("cfg.dir", old);
    }
  }
}
