package com.welvotor.comm.api;

/**
 * An endpoint where no system could be detected, and why. Created by native code.
 */
public class InvalidConnectionPoint
{
  private InvalidConnectionPoint(String i_sConnectionInfo, String i_sReason)
  {
    sConnectionInfo = i_sConnectionInfo;
    sReason = i_sReason;
  }

  public String getConnectionInfo()
  {
    return sConnectionInfo;
  }

  public String getReason()
  {
    return sReason;
  }

  private final String sConnectionInfo;
  private final String sReason;
}
