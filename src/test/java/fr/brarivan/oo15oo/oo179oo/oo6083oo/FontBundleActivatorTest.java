/*
 * Boots an embedded Apache Felix OSGi framework, installs the compiled classes by reference as a
 * bundle, starts it and expects the ACTIVE state. The activator class is then loaded through the
 * bundle, and its static getFontBaseResource is called by reflection; the result must end with
 * "fonts/".
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class FontBundleActivatorTest {

    @Test
    public void bundleStartsAndRecordsItsFontsEntry() throws Exception {
        // The storage cache is cleaned on first init, so bundles left by an earlier run are not
        // reused.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        try {
            Bundle bundle = felix.getBundleContext()
                    .installBundle("reference:" + new File("target/classes").toURI());
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());
            // Loading through the bundle reads the static state of the class the bundle started.
            Object fonts = bundle.loadClass(FontBundleActivator.class.getName())
                    .getMethod("getFontBaseResource").invoke(null);
            assertTrue(String.valueOf(fonts), fonts.toString().endsWith("fonts/"));
        } finally {
            // Stops the framework and waits up to 10 seconds for it to finish.
            felix.stop();
            felix.waitForStop(10000);
        }
    }
}
