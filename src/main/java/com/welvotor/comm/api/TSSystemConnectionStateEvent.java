/*
 * Event carrying a system's connection state as a boolean, read through native code.
 */
package com.welvotor.comm.api;

public class TSSystemConnectionStateEvent implements TSSystemEvent
{
  private TSSystemConnectionStateEvent()
  {
  }
  
  public native boolean getConnectionState();
  
  static
  {
	// dnssd is loaded before TSCommAPI, so both are present before any native method of this class
	// runs.
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  @Override
  public void finalize()
  {
	  release();
  }
  
  private native void release();
  
  private String sSystem_Connection_State_Event;
}
