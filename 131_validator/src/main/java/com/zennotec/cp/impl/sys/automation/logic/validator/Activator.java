package com.zennotec.cp.impl.sys.automation.logic.validator;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator class of the bundle -> register the service
 * 
 */
public class Activator implements BundleActivator{

	private ServiceRegistration sReg;
  private Log log;
  private Validator validator;
  private BundleContext bc;
  
  /**
	 * Called whenever the OSGi framework starts our bundle
    */
  public void start(BundleContext bc) throws Exception
  {
    //Create helper classes
    this.log = new Log(bc);
    // The Log is created before the Validator because the constructor calls setPrintOnConsole on
    // it right away.
    this.validator = new Validator(log);
        
    //Register the Validator service
    this.sReg = bc.registerService
    (new String[]{this.validator.getClass().getName()},this.validator, null);
  }


  /**
	 * Called whenever the OSGi framework stops our bundle
     * @see org.osgi.framework.BundleActivator#stop(BundleContext ctx)
    */
  public void stop(BundleContext bc) throws Exception
  {
    // Stop assumes start completed; if start failed before these fields were set, these calls
    // throw a NullPointerException.
    this.log.close();
    this.log = null;

    this.sReg.unregister();
    this.sReg = null;   
  }

}
