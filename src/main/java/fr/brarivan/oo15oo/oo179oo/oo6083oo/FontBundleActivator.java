package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that records the location of the bundle's "fonts" entry.
 */
public class FontBundleActivator implements BundleActivator {

	private static String fontBaseResource = "";
	
	public void start(BundleContext context) throws Exception {
		// Fails with a NullPointerException if the bundle has no "fonts" entry; until start runs,
		// the getter returns an empty string.
		fontBaseResource = context.getBundle().getEntry("fonts").toString();
	}
	   
	public void stop( BundleContext context ) throws Exception {}

	public static String getFontBaseResource() {
		return fontBaseResource;
	}

}
