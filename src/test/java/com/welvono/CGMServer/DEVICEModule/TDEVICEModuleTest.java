/*
 * Launches the program with the same java and class path in a temporary working folder. The
 * folder's properties file sets the server port and a UDP log server on loopback. Two daemon
 * threads collect the merged console output into Output and each log datagram as a line of
 * LogServerLines. Tests poll these, the log file and the TCP port. After each test the process is
 * killed and the log socket closed.
 */
package com.welvono.CGMServer.DEVICEModule;

import com.welvono.CGMServer.DEVICE.ServerModule.TServerModule;
import com.welvono.CGMServer.TServerClient;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standins.THolter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The program as a user starts it: its own process, in a working folder with its properties file,
 * its console on stdin.
 */
public class TDEVICEModuleTest
{
	private Process Program;
	private File Folder;
	private int Port;
	/**
	 * StringBuffer, since a reader thread appends to it while the test thread reads it.
	 */
	private final StringBuffer Output = new StringBuffer();
	private DatagramSocket LogServer;
	private final StringBuffer LogServerLines = new StringBuffer();

	private void StartProgram(String Settings, String... Options) throws Exception
	{
		// A folder already set is kept, because AnErrorBeforeTheLogIsOpenIsPrinted prepares one
		// before starting.
		if (Folder == null) Folder = Files.createTempDirectory("holter-server").toFile();
		Port = TServerClient.FreePort();
		// Port 0 lets the system pick a free UDP port on loopback, and its number is written into
		// the settings.
		LogServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The test's own settings follow the port lines, one property a line.
		Files.writeString(new File(Folder, TDEVICEModuleProfile.FileName).toPath(), "ServerModule.Port=" + Port + "\n"
			+ "Log.Server.Address=127.0.0.1\nLog.Server.Port=" + LogServer.getLocalPort() + "\n" + Settings);
		List<String> Command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		Command.addAll(Arrays.asList(Options));
		Command.add(TDEVICEModule.class.getName());
		// redirectErrorStream merges stderr into the stream read below, so errors printed before
		// the log opens are caught too.
		Program = new ProcessBuilder(Command).directory(Folder).redirectErrorStream(true).start();
		Thread Reading = new Thread(() ->
		{
			try (Reader IN = new InputStreamReader(Program.getInputStream(), StandardCharsets.UTF_8))
			{
				// Reads char by char until the stream ends with the process. Any exception, as
				// when the process is killed, just ends the thread.
				for (int C; (C = IN.read()) >= 0; ) Output.append((char)C);
			}
			catch (Exception E)
			{
			}
		});
		Reading.setDaemon(true);
		Reading.start();
		Thread Receiving = new Thread(() ->
		{
			try
			{
				// One packet object is reused, and getLength gives each datagram's own size.
				// Datagrams over 2048 bytes are cut off.
				DatagramPacket Packet = new DatagramPacket(new byte[2048], 2048);
				while (true)
				{
					// receive blocks until a datagram comes. Closing the socket in StopProgram
					// makes it throw, which ends the loop.
					LogServer.receive(Packet);
					LogServerLines.append(new String(Packet.getData(), 0, Packet.getLength(), StandardCharsets.UTF_8)).append('\n');
				}
			}
			catch (Exception E)
			{
			}
		});
		Receiving.setDaemon(true);
		Receiving.start();
	}

	private void Type(String Line) throws Exception
	{
		Program.getOutputStream().write((Line + "\n").getBytes(StandardCharsets.UTF_8));
		// The flush sends the line to the program's stdin at once instead of leaving it buffered.
		Program.getOutputStream().flush();
	}

	private String Log() throws Exception
	{
		File Log = new File(Folder, TDEVICEModule.DeviceLogFileName);
		// Empty until the log file exists, so WaitFor can poll from the start.
		return Log.exists() ? Files.readString(Log.toPath()) : "";
	}

	/**
	 * An address of this machine that is not loopback, or null if it has none.
	 */
	private static InetAddress OtherAddress() throws Exception
	{
		// Returns the first IPv4, non-loopback address on an interface that is up.
		for (NetworkInterface Interface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress Address : Collections.list(Interface.getInetAddresses()))
				if (Interface.isUp() && !Address.isLoopbackAddress() && Address instanceof Inet4Address) return Address;
		return null;
	}

	@After
	public void StopProgram()
	{
		if (Program != null) Program.destroyForcibly();
		if (LogServer != null) LogServer.close();
	}

	@Test
	public void StartsReadsTheConsoleAndAnswersInItsFraming() throws Exception
	{
		StartProgram("");
		// The new JVM gets up to 20 s to log that it runs.
		TServerClient.WaitFor(() -> Log().contains("is running on port " + Port), 20000);
		TServerClient.WaitFor(() -> LogServerLines.toString().contains("START: ESN Holter Server(v121224) is running on port " + Port), 5000);
		// The program echoes its settings to the console as name: value.
		assertTrue(Output.toString().contains("ServerModule.Port: " + Port));

		TServerClient Client = new TServerClient(Port);
		assertEquals(0, Client.Request("Check").length());
		// only JSON (type 1) is served: any other type gets the error descriptor alone
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, Client.Send((byte)2, "{}".getBytes()));

		// no holter is attached: the probe fails and the console reads on
		Type("testusb");
		// The test expects the 100 line breaks that cls prints followed directly by "!unknown
		// command!", the answer to help.
		Type("cls");
		Type("help");
		TServerClient.WaitFor(() -> Output.toString().contains("\n".repeat(100) + "!unknown command!"), 10000);
		assertTrue(Output.toString().contains("Holter test failed, "));
		// The server still answers after the failed probe.
		assertEquals(0, Client.Request("Check").length());

		// a client on another address of this machine cannot end it
		InetAddress Other = OtherAddress();
		// Skipped when the machine has only loopback.
		if (Other != null)
		{
			TServerClient Remote = new TServerClient(Port);
			Remote.Host = Other.getHostAddress();
			Remote.Send((byte)1, "{\"Type\":\"Shutdown\"}".getBytes());
			// A Shutdown from another address is ignored, since the server still answers Check.
			assertEquals(0, Client.Request("Check").length());
		}

		Client.Send((byte)1, "{\"Type\":\"Shutdown\"}".getBytes());
		// From loopback, Shutdown ends the process within 10 s.
		assertTrue(Program.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void LogAndLogServerGetOnlyLinesAtTheThreshold() throws Exception
	{
		StartProgram("Log.Threshold=ERROR\n");
		TServerClient Client = new TServerClient(Port);
		// OpenSession with no holter causes an error line that the ERROR threshold lets through.
		assertEquals(TServerModule.ERROR_DEVICE_UNAVAILABLE, Client.Request("OpenSession", "PingInterval", 1000, "Link", "USB").getInt("ResultCode"));
		TServerClient.WaitFor(() -> Log().contains("session device not found"), 5000);
		// No INFO lines reach the file, and the start-up line, logged below ERROR, never reaches
		// the log server.
		assertFalse(Log().contains("INFO"));
		TServerClient.WaitFor(() -> LogServerLines.toString().contains("session device not found"), 5000);
		assertFalse(LogServerLines.toString().contains("is running on port"));
	}

	@Test
	public void AnErrorBeforeTheLogIsOpenIsPrinted() throws Exception
	{
		// a folder stands where the log file goes
		Folder = Files.createTempDirectory("holter-server").toFile();
		new File(Folder, TDEVICEModule.DeviceLogFileName).mkdir();
		StartProgram("");
		// The program exits on its own and prints the error to the console.
		assertTrue(Program.waitFor(20, TimeUnit.SECONDS));
		TServerClient.WaitFor(() -> Output.toString().contains("Error, java.io.FileNotFoundException"), 5000);
	}

	@Test
	public void TestUsbReadsTheAttachedHolter() throws Exception
	{
		// The holter is attached inside the child through a -D option placed before the class
		// name.
		StartProgram("", "-Dftdi.attached=" + THolter.ProductName);
		Type("testusb");
		TServerClient.WaitFor(() -> Output.toString().contains("Holter found, type: " + THolter.Type + ", ID: " + THolter.ID), 20000);
	}
}
