package be.evrotro.gxo;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BundleClassLoader extends ClassLoader {

  private BundleContext context = null;
  // A very crude cache to keep the class mappings
  private Map<String, Long> cache = new HashMap<String, Long>();

  public BundleClassLoader(BundleContext bc) {
    context = bc;
  }
  
  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    String packageName = getPackageName(name);
    Class<?> clazz = null;
    try {
      // Try and find the class in the cached, using the package name
      if (cache.containsKey(packageName)) {
        Bundle b = context.getBundle(cache.get(packageName));
        clazz = findClass(b, name);
        if (clazz == null)
          cache.remove(packageName);
      }
    }
    catch (Throwable t) {
    }

    if (clazz == null) {
      // Class not found in cached bundle, iterate the bundles until the class is found.
      for (Bundle bundle : context.getBundles()) {
        try {
          clazz = bundle.loadClass(name);
          cache.put(packageName, bundle.getBundleId());
        }
        catch (ClassNotFoundException cfne) {
          continue;
        }
      }
    }

    if (clazz == null) {
      System.out.println("Class '" + name + "' could not be found in any bundle !");
      throw new ClassNotFoundException("The class '" + name + "' could not be found in any bundle !");
    }
    return clazz;
  }

  protected String getPackageName(String name) {
    int index = name.lastIndexOf('.');
    if (index > 0)
      return name.substring(0, index);
    return name;
  }

  protected Class<?> findClass(Bundle bundle, String name) {
    Class<?> clazz = null;
    try {
      clazz = bundle.loadClass(name);
    }
    catch (ClassNotFoundException cfne) {
    }
    return clazz;
  }
}
