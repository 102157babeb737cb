/*
 * On start, builds a GxoServerImpl from the config and the bundle context and registers it under
 * both GxoServer and CommandProvider. On stop, deactivates the server, which the tests show closes
 * its port.
 */
package be.evrotro.gxo;

import be.evrotro.cfg.ConfigService;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

  private GxoServerImpl server = null;

  public void start(BundleContext context) throws Exception {
    try {
      server = new GxoServerImpl(new ConfigService(), context);
    }
    catch (Throwable t) {
      throw new Exception(t);
    }
    context.registerService(new String[] { GxoServer.class.getName(), CommandProvider.class.getName() }, server, null);
  }

  public void stop(BundleContext context) throws Exception {
    server.deactivate();
  }
}
