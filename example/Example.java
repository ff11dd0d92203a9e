import com.welvotor.comm.api.*;

/**
 * Detects the system at HOST PORT, GETs KEY and prints the response's status and the value.
 */
public class Example
{
  public static void main(String[] i_pArgs)
  {
    TSSystem pSystem = TSSystemsManager.getSystemsManager().explicitDetect(i_pArgs[0], Integer.parseInt(i_pArgs[1]));
    TSRequest pRequest = TSRequest.createRequest();
    pRequest.addRequestStep(TSRequest.RT_GET, "get").addParameter(i_pArgs[2], "");
    TSResponse pResponse = pSystem.sendRequestSynchronous(pRequest);
    System.out.println(pResponse.getStatus() + " " + pResponse.getStatusMessage());
    System.out.println(i_pArgs[2] + "=" + pResponse.getStep(0).getParameterValue(i_pArgs[2]));
    TSSystemsManager.shutdown();
  }
}
