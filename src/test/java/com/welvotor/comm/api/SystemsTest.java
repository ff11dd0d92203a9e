package com.welvotor.comm.api;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SystemsTest
{
  private final TSSystemsManager pManager = TSSystemsManager.getSystemsManager();

  @Test
  public void explicitDetectionReadsTheDetails() throws Exception
  {
    assertTrue(pManager.getVersionString().startsWith("TSCommAPI stand-in "));
    try (Device pDevice = new Device(0, "ID=11", "FW=2.3.4", "Region=US", "Language=fr", "MAC=02:00:00:00:00:0a,02:00:00:00:00:0b"))
    {
      TSSystem pSystem = pDevice.detect();
      assertEquals(11, pSystem.getSystemID());
      assertEquals(2, pSystem.getFWMajorVersion());
      assertEquals(3, pSystem.getFWMinorVersion());
      assertEquals(4, pSystem.getFWBuild());
      assertEquals("US", pSystem.getFWRegion());
      assertEquals("fr", pSystem.getFWLanguage());
      assertEquals("02:00:00:00:00:0a,02:00:00:00:00:0b", pSystem.getMacAddresses());
      assertTrue(pSystem.isConnected());
      assertEquals("IP", pSystem.getConnectionType());
      assertEquals("127.0.0.1:" + pDevice.nPort, pSystem.getConnectionInfo());
      assertEquals("Explicit", pSystem.getDiscoveryMethod());
      assertTrue(pSystem.getConnectionLocalPointInformation().startsWith("127.0.0.1:"));
      assertEquals(pSystem, pDevice.detect());
    }
  }

  @Test
  public void aFailedDetectionIsAnInvalidConnectionPointUntilItSucceeds() throws Exception
  {
    int nPort;
    try (ServerSocket pSocket = new ServerSocket(0))
    {
      nPort = pSocket.getLocalPort();
    }
    String sInfo = "127.0.0.1:" + nPort;
    BlockingQueue<InvalidConnectionPoint[]> pLists = new LinkedBlockingQueue<>();
    pManager.setInvalidConnectionPointsListObserver(pLists::add);
    assertNull(pManager.explicitDetect("127.0.0.1", nPort, 1000));
    InvalidConnectionPoint pPoint = find(pManager.getInvalidConnectionPoints(), sInfo);
    assertEquals("Connection refused", pPoint.getReason());
    assertNotNull(find(pLists.poll(), sInfo));
    try (Device pDevice = new Device(nPort, "ID=12"))
    {
      assertNotNull(pDevice.detect());
      assertNull(find(pLists.poll(), sInfo));
      assertNull(find(pManager.getInvalidConnectionPoints(), sInfo));
    }
    pManager.setInvalidConnectionPointsListObserver(null);
  }

  private static InvalidConnectionPoint find(InvalidConnectionPoint[] i_pPoints, String i_sInfo)
  {
    for (InvalidConnectionPoint pPoint : i_pPoints)
    {
      if (pPoint.getConnectionInfo().equals(i_sInfo))
      {
        return pPoint;
      }
    }
    return null;
  }

  @Test
  public void discoveryFindsTheChosenMethodsEndpoints() throws Exception
  {
    BlockingQueue<TSSystem> pFound = new LinkedBlockingQueue<>();
    try (Device pUsb = new Device(0, "ID=13"); Device pIp = new Device(0, "ID=14"))
    {
      System.setProperty("tscomm.usb", pUsb.sUsbPath);
      System.setProperty("tscomm.ip", "127.0.0.1:" + pIp.nPort);
      pManager.setObserver(pFound::add);
      pManager.autoDetectStart(TSSystemsManager.USB_DISCOVERY);
      TSSystem pSystem = pFound.poll(5, TimeUnit.SECONDS);
      assertEquals(13, pSystem.getSystemID());
      assertEquals("USB", pSystem.getConnectionType());
      assertEquals("USB", pSystem.getDiscoveryMethod());
      assertEquals(pUsb.sUsbPath, pSystem.getConnectionInfo());
      assertNull(pFound.poll(600, TimeUnit.MILLISECONDS));
      pManager.autoDetectStart();
      pSystem = pFound.poll(5, TimeUnit.SECONDS);
      assertEquals(14, pSystem.getSystemID());
      assertEquals("IP", pSystem.getDiscoveryMethod());
      TSSystemsManager.shutdown();
      pManager.setObserver(null);
      assertNull(pFound.poll(600, TimeUnit.MILLISECONDS));
    }
  }

  @Test
  public void anObserverSeesTheConnectionAndItsEnd() throws Exception
  {
    try (Device pDevice = new Device(0, "ID=15"))
    {
      TSSystem pSystem = pDevice.detect();
      List<TSSystemEvent> pEvents = new ArrayList<>();
      pSystem.setSystemObserver((i_pSystem, i_pEvent) -> pEvents.add(i_pEvent));
      assertTrue(((TSSystemConnectionStateEvent) pEvents.get(0)).getConnectionState());
      assertEquals("IP", ((TSSystemConnectionTypeEvent) pEvents.get(1)).getConnectionType());
      assertEquals("127.0.0.1:" + pDevice.nPort, ((TSSystemConnectionInfoEvent) pEvents.get(2)).getConnectionInfo());
      assertEquals("Explicit", ((TSSystemConnectionDiscoveryMethodEvent) pEvents.get(3)).getDiscoveryMethod());
      pSystem.disconnectSystem();
      assertFalse(((TSSystemConnectionStateEvent) pEvents.get(4)).getConnectionState());
      assertFalse(pSystem.isConnected());
      assertTrue(pDevice.detect().isConnected());
    }
  }

  @Test
  public void convertFileCopiesTheStreamOrNamesTheOutputItCannotWrite() throws Exception
  {
    Path pOut = Files.createTempDirectory("ts").resolve("out.bin");
    pManager.convertFile(new ByteArrayInputStream(new byte[] {1, 2, 3}), pOut.toString());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(pOut));
    String sBad = pOut.resolve("no/such").toString();
    try
    {
      pManager.convertFile(new ByteArrayInputStream(new byte[0]), sBad);
      fail();
    }
    catch (RuntimeException pError)
    {
      assertTrue(pError.getMessage().contains(sBad));
    }
  }
}
