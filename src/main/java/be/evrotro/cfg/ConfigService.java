package be.evrotro.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ConfigService {

  // Reads the properties file 'name' from the folder named by the system property cfg.dir
  public Config getConfig(String name) throws IOException {
    Config config = new Config();
    File file = new File(System.getProperty("cfg.dir", "."), name);
    if (file.exists()) {
      FileInputStream in = new FileInputStream(file);
      try {
        config.load(in);
      }
      finally {
        in.close();
      }
    }
    return config;
  }
}
