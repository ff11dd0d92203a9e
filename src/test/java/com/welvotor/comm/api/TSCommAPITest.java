/*
 * Integration tests that launch a Python stub device per test, detect it explicitly through the
 * systems manager and send requests to it. start records the stub process, the port it reports and
 * the detected system, so send and later assertions act on the most recently started stub. stop
 * runs after each test and is also called mid-test so that the endpoint refuses connections.
 * Callbacks feed queues or lists, and the tests wait on those queues with timeouts.
 */
package com.welvotor.comm.api;

import static com.welvotor.comm.api.TSRequest.*;
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

public class TSCommAPITest
{
  private final TSSystemsManager pManager = TSSystemsManager.getSystemsManager();
  private final List<Process> pDevices = new ArrayList<>();
  private TSSystem pSystem;
  private int nPort;
  private String sUsb;

  private TSSystem start(int i_nPort, String i_sParams) throws Exception
  {
    // The stub receives this path under a fresh temporary directory; the discovery test later sets
    // tscomm.usb to it so that USB discovery probes that stub.
    sUsb = Files.createTempDirectory("ts") + "/usb";
    Process pDevice = Runtime.getRuntime().exec(("python3 stubs/ts_device.py " + i_nPort + " " + sUsb + " " + i_sParams).split(" "));
    pDevices.add(pDevice);
    // The first line the stub prints, minus its first six characters, is parsed as the port, so
    // start(0, ...) still learns the real port that expected strings and later detection use.
    nPort = Integer.parseInt(new BufferedReader(new InputStreamReader(pDevice.getInputStream())).readLine().substring(6));
    // Setting pSystem here is what makes send and the assertions target this stub.
    return pSystem = pManager.explicitDetect("127.0.0.1", nPort, 2000);
  }

  @After
  public void stop() throws Exception
  {
    for (Process pDevice : pDevices)
    {
      // waitFor blocks until the process is gone, so the next step sees a refused connection.
      // Processes stay in the list, so a later stop destroys them again.
      pDevice.destroyForcibly().waitFor();
    }
  }

  /**
   * The varargs are read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
   * the last key.
   */
  private TSResponse send(int i_nType, String... i_pKeysAndValues)
  {
    TSRequest pRequest = createRequest();
    TSRequestStep pStep = pRequest.addRequestStep(i_nType, "f");
    for (int i = 0; i < i_pKeysAndValues.length; i += 2)
    {
      pStep.addParameter(i_pKeysAndValues[i], i_pKeysAndValues[i + 1]);
    }
    return pSystem.sendRequestSynchronous(pRequest);
  }

  private static String status(TSResponse i_pResponse)
  {
    return i_pResponse.getStatus() + " " + i_pResponse.getStatusMessage();
  }

  @Test
  public void explicitDetectionReadsTheDetailsOrListsAnInvalidPoint() throws Exception
  {
    // poll without a timeout returns null if no list was delivered, and the length assertion would
    // then fail with a NullPointerException.
    BlockingQueue<InvalidConnectionPoint[]> pLists = new LinkedBlockingQueue<>();
    pManager.setInvalidConnectionPointsListObserver(pLists::add);
    start(0, "");
    stop();
    assertNull(pManager.explicitDetect("127.0.0.1", nPort, 1000));
    InvalidConnectionPoint pPoint = pManager.getInvalidConnectionPoints()[0];
    String sInfo = "127.0.0.1:" + nPort;
    assertEquals(sInfo + " Connection refused", pPoint.getConnectionInfo() + " " + pPoint.getReason());
    assertEquals(1, pLists.poll().length);
    // Restarting on the same port keeps sInfo valid. Successful detection must then deliver an
    // empty list and leave no invalid points.
    start(nPort, "ID=11 FW=2.3.4 Region=US Language=fr MAC=02:0a,02:0b");
    assertEquals("11 2.3.4 US fr 02:0a,02:0b IP Explicit " + sInfo + " true", pSystem.getSystemID() + " "
      + pSystem.getFWMajorVersion() + "." + pSystem.getFWMinorVersion() + "." + pSystem.getFWBuild() + " "
      + pSystem.getFWRegion() + " " + pSystem.getFWLanguage() + " " + pSystem.getMacAddresses() + " "
      + pSystem.getConnectionType() + " " + pSystem.getDiscoveryMethod() + " " + pSystem.getConnectionInfo() + " "
      + pSystem.isConnected());
    assertTrue(pSystem.getConnectionLocalPointInformation().startsWith("127.0.0.1:"));
    // Detecting the same endpoint again must return an equal system.
    assertEquals(pSystem, pManager.explicitDetect("127.0.0.1", nPort));
    assertEquals(0, pLists.poll().length + pManager.getInvalidConnectionPoints().length);
  }

  @Test
  public void discoveryProbesTheChosenMethodsEndpoints() throws Exception
  {
    // The first stub's USB path becomes tscomm.usb, and the second stub's endpoint becomes
    // tscomm.ip. With USB_DISCOVERY only ID 12 should appear, and nothing more within 600 ms; the
    // default autoDetectStart then also finds the IP one.
    start(0, "ID=12").disconnectSystem();
    System.setProperty("tscomm.usb", sUsb);
    start(0, "ID=13").disconnectSystem();
    System.setProperty("tscomm.ip", "127.0.0.1:" + nPort);
    BlockingQueue<TSSystem> pFound = new LinkedBlockingQueue<>();
    pManager.setObserver(pFound::add);
    pManager.autoDetectStart(TSSystemsManager.USB_DISCOVERY);
    pSystem = pFound.poll(5, TimeUnit.SECONDS);
    assertEquals("12 USB USB", pSystem.getSystemID() + " " + pSystem.getConnectionType() + " " + pSystem.getDiscoveryMethod());
    assertNull(pFound.poll(600, TimeUnit.MILLISECONDS));
    pManager.autoDetectStart();
    assertEquals("IP", pFound.poll(5, TimeUnit.SECONDS).getDiscoveryMethod());
    TSSystemsManager.shutdown();
  }

  @Test
  public void anObserverSeesTheConnectionAndItsEnd() throws Exception
  {
    List<TSSystemEvent> pEvents = new ArrayList<>();
    // Connecting records four events (state true, type, info, discovery method), and
    // disconnectSystem adds a fifth with state false.
    start(0, "ID=14").setSystemObserver((i_pSystem, i_pEvent) -> pEvents.add(i_pEvent));
    pSystem.disconnectSystem();
    assertEquals("true IP 127.0.0.1:" + nPort + " Explicit false",
      ((TSSystemConnectionStateEvent) pEvents.get(0)).getConnectionState() + " "
      + ((TSSystemConnectionTypeEvent) pEvents.get(1)).getConnectionType() + " "
      + ((TSSystemConnectionInfoEvent) pEvents.get(2)).getConnectionInfo() + " "
      + ((TSSystemConnectionDiscoveryMethodEvent) pEvents.get(3)).getDiscoveryMethod() + " "
      + ((TSSystemConnectionStateEvent) pEvents.get(4)).getConnectionState());
    assertEquals("5 System is disconnected", status(send(RT_GET)));
  }

  @Test
  public void convertFileCopiesTheStreamOrNamesTheOutputItCannotWrite() throws Exception
  {
    String sOut = Files.createTempDirectory("ts") + "/out";
    // The second call targets a path below a regular file, so it cannot be written, and the
    // message names that path.
    pManager.convertFile(new ByteArrayInputStream(new byte[] {1, 2}), sOut);
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(sOut).toPath()));
    assertEquals("Cannot write " + sOut + "/x", assertThrows(RuntimeException.class,
      () -> pManager.convertFile(new ByteArrayInputStream(new byte[0]), sOut + "/x")).getMessage());
  }

  @Test
  public void aSetValueIsReadBack() throws Exception
  {
    start(0, "ID=21");
    // The same key is set twice. The later value JP is what GET returns, and the absent index 1
    // and FW read as empty strings, which leaves two trailing spaces.
    assertEquals("0 ", status(send(RT_SET, "Region", "XX", "Region", "JP")));
    TSResponseStep pStep = send(RT_GET, "Region", "").getStep(0);
    assertEquals("1 Region JP  ", pStep.getParameterCount() + " " + pStep.getParameterName(0) + " "
      + pStep.getParameterValue("Region") + " " + pStep.getParameterName(1) + pStep.getParameterValue("FW") + " ");
  }

  @Test
  public void sequencesReportProgressAndStop() throws Exception
  {
    start(0, "ID=22");
    BlockingQueue<TSResponse> pProgress = new LinkedBlockingQueue<>(), pDone = new LinkedBlockingQueue<>();
    TSRequest pRun = createRequest();
    pRun.addRequestStep(RT_START_ASYNC_SEQUENCE, "f");
    pRun.setSequenceObserver(pProgress::add);
    // The same request is sent twice: the second completes at once with status 3 while the first
    // keeps running until the stop request cancels it.
    pSystem.sendRequest(pRun, pDone::add);
    pSystem.sendRequest(pRun, pDone::add);
    assertEquals("3 A request is already in progress", status(pDone.poll(5, TimeUnit.SECONDS)));
    assertEquals("1", pProgress.poll(5, TimeUnit.SECONDS).getStep(0).getParameterValue("Step"));
    assertEquals("2 Sequence f is running", status(send(RT_START_ASYNC_SEQUENCE)));
    assertEquals("0 ", status(send(RT_STOP_ASYNC_SEQUENCE)));
    assertEquals(TSResponse.RS_CANCELED, pDone.poll(5, TimeUnit.SECONDS).getStatus());
  }

  @Test
  public void anUploadedFileDownloadsTheSame() throws Exception
  {
    start(0, "ID=23");
    TSRequest pRequest = createRequest();
    pRequest.addRequestStep(RT_UPLOAD_FILE, "f");
    pRequest.addRequestStep(RT_DOWNLOAD_FILE, "f");
    // The upload and download steps share one request, and the bytes, including 10 and -1, must
    // come back unchanged.
    pRequest.setUploadInputStream(new ByteArrayInputStream(new byte[] {0, 10, -1}));
    ByteArrayOutputStream pOut = new ByteArrayOutputStream();
    pRequest.setDownloadOutputStream(pOut);
    assertEquals("0 ", status(pSystem.sendRequestSynchronous(pRequest)));
    assertArrayEquals(new byte[] {0, 10, -1}, pOut.toByteArray());
  }

  @Test
  public void failuresAnswerWithTheirStatus() throws Exception
  {
    start(0, "ID=24");
    TSRequest pRequest = createRequest();
    pRequest.addRequestStep(RT_SET, "f").addParameter("Color", "red", true);
    assertEquals("0 ", status(pSystem.sendRequestSynchronous(pRequest)));
    pRequest.setUser("admin");
    pRequest.setPassword("wrong");
    // The same request that succeeded without credentials fails once a wrong password is set.
    assertEquals("3 Invalid user or password", status(pSystem.sendRequestSynchronous(pRequest)));
    assertEquals("Unknown parameter Shade", send(RT_SET, "Shade", "red").getStep(0).getStatusMessage());
    stop();
    // After the stub is killed, a request answers with status 3, and the system reports itself
    // disconnected.
    assertEquals("3 Connection refused", status(send(RT_GET)));
    assertFalse(pSystem.isConnected());
  }
}
