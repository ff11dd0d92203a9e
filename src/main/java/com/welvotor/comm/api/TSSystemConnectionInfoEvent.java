/*
 * Event carrying a system's connection info string; native code supplies the value and frees its
 * own resources through release() when the object is finalized.
 */
package com.welvotor.comm.api;

public class TSSystemConnectionInfoEvent implements TSSystemEvent
{
  private TSSystemConnectionInfoEvent()
  {

  }
  
  public native String getConnectionInfo();
  
  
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
  
  private String sSystem_Connection_Info_Event;
  
}
