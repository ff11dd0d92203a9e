package com.welvotor.comm.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/ts_device.py, the device stand-in, with a TCP port and a Unix socket for USB.
 */
class Device implements AutoCloseable
{
  Device(int i_nPort, String... i_pParams) throws Exception
  {
    sUsbPath = Files.createTempDirectory("ts").resolve("usb").toString();
    List<String> pCommand = new ArrayList<>(Arrays.asList("python3", "stubs/ts_device.py", "" + i_nPort, sUsbPath));
    pCommand.addAll(Arrays.asList(i_pParams));
    pProcess = new ProcessBuilder(pCommand).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    nPort = Integer.parseInt(new BufferedReader(new InputStreamReader(pProcess.getInputStream())).readLine().split(" ")[1]);
  }

  TSSystem detect()
  {
    return TSSystemsManager.getSystemsManager().explicitDetect("127.0.0.1", nPort, 2000);
  }

  @Override
  public void close() throws Exception
  {
    pProcess.destroy();
    pProcess.waitFor();
  }

  final String sUsbPath;
  final int nPort;
  private final Process pProcess;
}
