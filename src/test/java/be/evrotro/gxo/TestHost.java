/*
 * Starts one Equinox framework per JVM on first use, with storage in a new temporary folder, and
 * gives tests its bundle context. configurePort points cfg.dir at a new folder holding
 * gxo.properties, so a server built after the call reads that port. answers polls a port until it
 * reaches the wanted state.
 */
package be.evrotro.gxo;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/** A real Equinox framework for the tests, and a gxo.properties in a temporary cfg.dir. */
public class TestHost {

  private static Framework framework = null;

  /**
   * Synchronized, so that callers arriving together start only one framework.
   */
  public static synchronized BundleContext context() throws Exception {
    if (framework == null) {
      Map<String, String> config = new HashMap<String, String>();
      config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString());
      framework = new EquinoxFactory().newFramework(config);
      framework.start();
    }
    return framework.getBundleContext();
  }

  public static void configurePort(int port) throws Exception {
    File dir = Files.createTempDirectory("cfg").toFile();
    FileWriter writer = new FileWriter(new File(dir, "gxo.properties"));
    writer.write("port=" + port + "\n");
    writer.close();
    // This property is JVM-wide, so it must be set before the server reads its config.
    System.setProperty("cfg.dir", dir.getPath());
  }

  /** Waits up to five seconds for the port to answer, or to refuse. */
  public static boolean answers(int port, boolean expected) throws Exception {
    // Tries 50 times, 100 ms apart. It returns the expected state once seen and the opposite after
    // that, so an assert on the result fails only on timeout.
    for (int i = 0; i < 50; i++) {
      boolean answered = true;
      try {
        new Socket("localhost", port).close();
      }
      catch (Exception e) {
        answered = false;
      }
      if (answered == expected)
        return answered;
      Thread.sleep(100);
    }
    return !expected;
  }
}
