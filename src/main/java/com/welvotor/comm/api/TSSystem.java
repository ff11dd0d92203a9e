package com.welvotor.comm.api;

/**
 * Handle to one discovered or explicitly detected system. Its identity is the system ID, not the
 * wrapper instance.
 */
public class TSSystem
{
  private TSSystem()
  {
  }

  @Override
  public boolean equals(Object i_pObject)
  {
    boolean bEquals = false;
    
    if (i_pObject instanceof TSSystem)
    {
      // Only the IDs are compared, so wrappers obtained at different times for the same system
      // compare equal.
      bEquals = ((TSSystem) i_pObject).getSystemID() == getSystemID();
    }
    
    return bEquals;
  }
  
  @Override
  public int hashCode()
  {
    // The cast keeps only the low 32 bits, so IDs 1 and 4294967297 both hash to 1. Equal IDs still
    // give equal hashes, as equals requires.
    return (int) getSystemID();
  }
  
  /**
   * Issues a command or sequence to the system, and wait for the system to complete the sequence before marking the request
   *  as completed.  Only one sequence can run at a time, and if one is already in progress then 
   *  the observer will indicate an error has occurred.
   *  
   * @param i_pRequest The sequence/command to send to the system
   * @param i_pObserver The observer to be notified of system events and request status
   */
  public native void sendRequest(TSRequest i_pRequest, TSRequestCompletionObserver i_pObserver);
  
  /**
   * Issues a command or sequence to the system, and wait for the system to complete the sequence.
   * This method does not return until the system has completed the sequence
   *  
   * @param i_pRequest The sequence/command to send to the system
   * @return The response
   */
  public native TSResponse sendRequestSynchronous(TSRequest i_pRequest);
  
  /**
   * Disconnects and stops trying to reconnect if needed.  After this is called, 
   *  the system will be removed from the list of available systems
   *  and this object will be null().  The system observer will be notified that the 
   *  connection state of the system has changed to false.
   */
  public native void disconnectSystem();
  
  /**
   * 
   * @return The major version number (first part of the version) of the systems firmware
   */
  public native int getFWMajorVersion();
  
  /**
   * 
   * @return The minor version number (second part of the version) of the systems firmware
   */
  public native int getFWMinorVersion();
  
  /**
   * 
   * @return The build number (last part of the version) of the systems firmware
   */
  public native int getFWBuild();
  
  /**
   * 
   * @return The systems region
   */
  public native String getFWRegion();
  
  /**
   * 
   * @return The systems default language
   */
  public native String getFWLanguage();
  
  /**
   * 
   * @return The list of MAC addresses associated to the system.  There are usually multiple
   * addresses (one per NIC)
   */
  public native String getMacAddresses();
  
  /**
   * 
   * @return An boolean indicating if the system is currently connected or not
   */
  public native boolean isConnected();
  
  /**
   * 
   * @return An string indicating either "USB" or "IP"
   */
  public native String getConnectionType();
  
  /**
   * 
   * @return A string indicating the method by where automatic discovery occurred
   */
  public native String getDiscoveryMethod();
  
  /**
   * 
   * @return A string indicating the connection information (depends on the connection type)
   */
  public native String getConnectionInfo();
  
  /**
   * 
   * @return The system's ID
   */
  public native long getSystemID();
  
  public native void setSystemObserver(TSSystemObserver i_pObserver);

  public native String getConnectionLocalPointInformation();
  
  static
  {
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  @Override
  public void finalize()
  {
	  // Frees the native system object when the garbage collector finalizes this wrapper.
	  release();
  }
    
  private native void release();
  
  /**
   * No Java code here reads or writes this field; only the native methods use it.
   */
  private String sSysObj;
}
