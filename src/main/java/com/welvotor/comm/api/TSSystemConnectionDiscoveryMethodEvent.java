/*
 * Event carrying a system's discovery method as a string, read through native code; the private
 * constructor keeps Java callers outside the class from creating it.
 */
package com.welvotor.comm.api;

public class TSSystemConnectionDiscoveryMethodEvent implements TSSystemEvent
{
  private TSSystemConnectionDiscoveryMethodEvent()
  {
  }
  
  public native String getDiscoveryMethod();
  
  static
  {
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  @Override
  public void finalize()
  {
	  release();
  }
  
  private native void release();

  
  private String sSystem_Connection_Discovery_Method_Event;
}
