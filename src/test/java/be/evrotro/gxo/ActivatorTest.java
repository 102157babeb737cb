/*
 * Starts the Activator on a real Equinox context configured for port 18283. It checks that the
 * port accepts connections and that one GxoServerImpl is registered under GxoServer and
 * CommandProvider, in that order. It then checks that stop closes the port.
 */
package be.evrotro.gxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ActivatorTest {

  @Test
  public void startServesThePortAndRegistersBothServicesStopClosesIt() throws Exception {
    BundleContext context = TestHost.context();
    TestHost.configurePort(18283);
    Activator activator = new Activator();
    activator.start(context);
    try {
      assertTrue(TestHost.answers(18283, true));
      ServiceReference reference = context.getServiceReference(GxoServer.class.getName());
      assertTrue(context.getService(reference) instanceof GxoServerImpl);
      String[] classes = (String[]) reference.getProperty(Constants.OBJECTCLASS);
      assertEquals(Arrays.asList(GxoServer.class.getName(), CommandProvider.class.getName()), Arrays.asList(classes));
    }
    finally {
      activator.stop(context);
    }
    // With expected set to false, answers returns false only once connections are refused within
    // about five seconds.
    assertFalse(TestHost.answers(18283, false));
  }
}
