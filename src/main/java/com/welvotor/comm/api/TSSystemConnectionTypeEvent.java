/*
 * Event carrying a system's connection type string, read through native code.
 */
package com.welvotor.comm.api;

public class TSSystemConnectionTypeEvent implements TSSystemEvent
{
  private TSSystemConnectionTypeEvent()
  {
  }

  public native String getConnectionType();
  
  static
  {
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  @Override
  public void finalize()
  {
	  // The native side is freed here, when the garbage collector finalizes this event.
	  release();
  }
  
  private native void release();
  
  private String sSystem_Connection_Type_Event;
}
