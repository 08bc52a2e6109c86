/*
 * Starts the server with ftdi.attached cleared, so no device is attached. It checks the requests
 * that answer without a device: invalid parameters, devices that cannot be found, unknown
 * sessions, and a Check from a second client while another connection stays silent.
 */
package com.welvono.CGMServer.DEVICE.ServerModule;

import com.welvono.CGMServer.TServerClient;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The requests that need no device, and their error codes.
 */
public class TServerModuleTest
{
	private static TServerClient Client;

	@BeforeClass
	public static void Start() throws Exception
	{
		System.clearProperty("ftdi.attached");
		Client = TServerClient.Start();
	}

	@Test
	public void SessionsAndChecksAnswerTheirErrorCodes() throws Exception
	{
		// Without PingInterval, OpenSession is invalid. With it, USB finds no device, and the
		// unknown link XYZ answers device unavailable as well.
		assertEquals(TServerModule.ERROR_INVALID_PARAMETERS, Client.Request("OpenSession", "Link", "USB").getInt("ResultCode"));
		assertEquals(TServerModule.ERROR_DEVICE_UNAVAILABLE, Client.Request("OpenSession", "PingInterval", 1000, "Link", "USB").getInt("ResultCode"));
		assertEquals(TServerModule.ERROR_DEVICE_UNAVAILABLE, Client.Request("OpenSession", "PingInterval", 1000, "Link", "XYZ").getInt("ResultCode"));

		assertEquals(0, Client.Request("Device_InterfaceModule_Check", "Connector", "USB").getInt("Connected"));
		// The connector COM is rejected here, and GetDeviceInfo rejects USB.
		assertEquals(TServerModule.ERROR_INVALID_PARAMETERS, Client.Request("Device_InterfaceModule_Check", "Connector", "COM").getInt("ResultCode"));
		assertEquals(TServerModule.ERROR_INVALID_PARAMETERS, Client.Request("GetDeviceInfo", "Connector", "USB").getInt("ResultCode"));

		// An ID that belongs to no session gives ERROR_SESSION_NOT_FOUND.
		Client.SessionID = "UNKNOWN";
		assertEquals(TServerModule.ERROR_SESSION_NOT_FOUND, Client.Request("Device_Connect").getInt("ResultCode"));
	}

	@Test
	public void AClientThatSendsNothingHoldsTheOthersOnlyUntilTheReadTimeout() throws Exception
	{
		try (Socket Silent = new Socket("127.0.0.1", Client.Port))
		{
			// its request is waited for when the next one comes
			Thread.sleep(500);
			TServerClient Next = new TServerClient(Client.Port);
			Next.Timeout = 15000; // well over the server's read timeout
			// An empty reply to Check shows that the server served the second client despite the
			// silent one.
			assertEquals(0, Next.Request("Check").length());
		}
	}
}
