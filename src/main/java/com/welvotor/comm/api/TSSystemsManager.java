package com.welvotor.comm.api;

import java.io.InputStream;

/**
 * Entry point for discovery and explicit connection. Get the instance from getSystemsManager(),
 * since the constructor is private.
 */
public class TSSystemsManager
{
  /**
   * Bit flags for autoDetectStart that combine with |. For example, USB_DISCOVERY | IP_DISCOVERY
   * gives 0x03, which searches both.
   */
  public static final int USB_DISCOVERY = 0x01;
  public static final int IP_DISCOVERY  = 0x02;
  
  private TSSystemsManager()
  {
  }
  
  public static native TSSystemsManager getSystemsManager();
  
  /**
   * Turns on automatic discovery of WelvoTor systems using both USB and IP discovery.
   * To receive data from the discovery process use the TSSystemsManagerObserver object.
   */
  public void autoDetectStart()
  {
	  // Searches both USB and IP, the same as passing 0x03.
	  autoDetectStart(USB_DISCOVERY | IP_DISCOVERY);
  }
  
  /**
   * Turns on automatic discovery of WelvoTor systems. To receive data from the discovery process use
   * the TSSystemsManagerObserver object.
   *  @param i_nDiscoveryMethods  One or more discovery methods to be searched for systems, such as
   *  TSSystemsManager.USB_DISCOVERY | TSSystemsManager.IP_DISCOVERY
   */
  public native void autoDetectStart(int i_nDiscoveryMethods);
  
  /**
   * Turns of automatic discovery. Any systems discovered up to this stage are still valid.
   */
  public native void autoDetectStop();
        
  /**
   * Attempt to connect to an Ethernet WelvoTor device.
   * @param i_sHost The host of the system
   * @param i_nPort default is 9393
   * @param i_nTimeout default is -1
   * @return A TSSystem object containing info about the now connected system
   */  
  public native TSSystem explicitDetect(String i_sHost, int i_nPort, int i_nTimeout);

  /**
   * Sets the observer for systems and call backs
   */
  public native void setObserver(TSSystemsManagerObserver i_pObserver);

  
  /**
   * 
   * @return the tranceiver string
   */
  public native String getVersionString();
  
  
  /**
   * 
   * @param i_pInputStream The inputStream for source file.
   * @param i_sOutputPath  The path/Filename str for output.
   */
  public native void convertFile(InputStream  i_pInputStream, String i_sOutputPath);
 
  /**
   * Sets the observer for invalic connection pointss
   */
  public native void setInvalidConnectionPointsListObserver(TSInvalidConnectionPointsObserver i_pObserver);
  
  public native  InvalidConnectionPoint[] getInvalidConnectionPoints();
  
  public TSSystem explicitDetect(String i_sHost, int i_nPort)
  {
	  // A timeout of -1 is the documented default for explicitDetect.
	  return explicitDetect(i_sHost, i_nPort, -1);
  }
  
  public TSSystem explicitDetect(String i_sHost)
  {
	  // Fills in the documented defaults, port 9393 and timeout -1.
	  return explicitDetect(i_sHost, 9393, -1);
  }

  /*
   * Prints the current item list for debugging.
   */
  public native void Debug_PrintCurrentItemList();

  /**
   * Must be called at the end of application.
   */
  public static void shutdown()
  {
    getSystemsManager().autoDetectStop();
  }
  
  
  static
  {
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  /**
   * Only native code uses this field.
   */
  private String sSys_Manager_Obj;
}
