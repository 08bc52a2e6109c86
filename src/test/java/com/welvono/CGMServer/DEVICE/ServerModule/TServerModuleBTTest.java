/*
 * Runs the server over Bluetooth on BlueCove's in-process emulator. The test thread's emulated
 * stack becomes the default for the threads the server starts, and one daemon thread serves the
 * holter on a stack of its own bound to THolterBT.Address. Tests run in name order because Test1
 * first checks that no holter answers before StartHolter runs.
 */
package com.welvono.CGMServer.DEVICE.ServerModule;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.welvono.CGMServer.TServerClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.THolter;
import standins.THolterBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bluetooth on BlueCove's emulator in this process: the server's stack and the holter's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TServerModuleBTTest
{
	private static TServerClient Client;
	/**
	 * Stays null until StartHolter creates the holter thread.
	 */
	private static Thread Holter = null;

	@BeforeClass
	public static void Start() throws Exception
	{
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		// the server's stack is this thread's, and the default of the threads it starts; the
		// holter's stack is its own
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
		Client = TServerClient.Start();
	}

	private static synchronized void StartHolter() throws Exception
	{
		// This guard, together with synchronized, makes calls from both tests start only one
		// holter thread.
		if (Holter != null) return;
		Holter = new Thread(() ->
		{
			try
			{
				EmulatorTestsHelper.useThreadLocalEmulator(null, THolterBT.Address);
				THolterBT.Serve();
			}
			catch (Exception E)
			{
				E.printStackTrace();
			}
		});
		// Daemon, so the Serve loop does not keep the JVM alive after the tests.
		Holter.setDaemon(true);
		Holter.start();
	}

	@Test
	public void Test1_DiscoveryFindsTheHolterInRange() throws Exception
	{
		// Before the holter runs, opening a Bluetooth session answers ERROR_DEVICE_UNAVAILABLE.
		assertEquals(TServerModule.ERROR_DEVICE_UNAVAILABLE, Client.Request("OpenSession", "PingInterval", 5000, "Link", "BT").getInt("ResultCode"));

		StartHolter();
		// A raw frame of type 1 carries the JSON request. With Mode 0 the reply is a JSON array of
		// the devices found.
		JSONArray Found = new JSONArray(new String(Client.Reply(Client.Send((byte)1, "{\"Type\":\"GetDeviceInfo\",\"Connector\":\"BT\",\"Mode\":0}".getBytes()), (byte)1)));
		assertEquals(1, Found.length());
		JSONObject Device = Found.getJSONObject(0);
		assertEquals("0B:10:00:00:00:F0", Device.getString("Address"));
		assertTrue(Device.getString("Name").startsWith("Holter"));
		assertTrue(Device.getString("ConnectionURL").startsWith("btspp://" + THolterBT.Address));

		JSONArray Known = new JSONArray(new String(Client.Reply(Client.Send((byte)1, "{\"Type\":\"GetDeviceInfo\",\"Connector\":\"BT\",\"Mode\":1}".getBytes()), (byte)1)));
		// The test expects Mode 1 to list exactly the devices the Mode 0 search found.
		assertEquals(Found.toString(), Known.toString());
	}

	@Test
	public void Test2_SessionsRunOverBluetooth() throws Exception
	{
		StartHolter();
		Client.SessionID = Client.Request("OpenSession", "PingInterval", 5000, "Link", "BT").getString("SessionID");
		assertEquals(THolter.ID, Client.Request("Device_Properties_Get").getLong("DeviceID"));
		Client.Request("CloseSession");

		// A session can also name the holter by a full btspp URL after the "BT," prefix of Link.
		String URL = "btspp://" + THolterBT.Address + ":1;authenticate=false;encrypt=false;master=false";
		Client.SessionID = Client.Request("OpenSession", "PingInterval", 5000, "Link", "BT," + URL).getString("SessionID");
		Client.Request("Device_Clock_SetTime", "Time", 46000.25);
		// Time is an OLE date in days, so 2.0 / 86400 lets the read lag the set value by two
		// seconds.
		assertEquals(46000.25, Client.Request("Device_Clock_GetTime").getDouble("Time"), 2.0 / 86400);
		assertTrue(Client.Request("CloseSession").isEmpty());
	}
}
