/*
 * Drives the server's JSON requests against a holter on USB, chosen by the ftdi.attached property.
 * Each test gets a new product name, ProductName plus a running count, so state written to one
 * holter does not carry into the next test. Close attaches that holter again before CloseSession,
 * because a test may have detached it. Success is a reply with no ResultCode, and each failure is
 * checked by its ResultCode.
 */
package com.welvono.CGMServer.DEVICE.ServerModule;

import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2.TMX2;
import com.welvono.CGMServer.TServerClient;
import com.welvono.CGMServer.Utils.OleDate;

import java.time.LocalDateTime;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.TDeviceStandIn;
import standins.THolter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sessions and the Device_ requests with a holter on USB; each test has a new holter.
 */
public class TServerModuleHolterTest
{
	private static TServerClient Client;
	/**
	 * Static, so the names run -1, -2 and so on across all tests of the class.
	 */
	private static int HolterCount = 0;
	private String Holter;

	@BeforeClass
	public static void Start() throws Exception
	{
		Client = TServerClient.Start();
	}

	@Before
	public void Attach()
	{
		Holter = THolter.ProductName + "-" + (++HolterCount);
		System.setProperty("ftdi.attached", Holter);
	}

	@After
	public void Close() throws Exception
	{
		// DetachedHolterAnswersOnlyFromWhatWasRead clears the property, so it is set again before
		// the session is closed.
		System.setProperty("ftdi.attached", Holter);
		Client.Request("CloseSession");
	}

	private void Open(int PingInterval) throws Exception
	{
		// PingInterval is in milliseconds. The returned ID is stored on Client for the requests
		// that follow.
		Client.SessionID = Client.Request("OpenSession", "PingInterval", PingInterval, "Link", "USB").getString("SessionID");
	}

	/**
	 * A new session reads the holter anew.
	 */
	private JSONObject Reopen() throws Exception
	{
		// Closing first is needed, since while a session lives a second OpenSession on USB is
		// refused with ERROR_DEVICE_LOCKED.
		Client.Request("CloseSession");
		Open(5000);
		return Client.Request("Device_Properties_Get");
	}

	private void AssertSucceeds(JSONObject Response)
	{
		// The reply is the assertion message, so a failure shows its ResultCode.
		assertFalse(Response.toString(), Response.has("ResultCode"));
	}

	@Test
	public void SessionIsLockedWhileItLivesAndEndsWhenLeftOrClosed() throws Exception
	{
		Open(500);
		assertEquals(TServerModule.ERROR_DEVICE_LOCKED, Client.Request("OpenSession", "PingInterval", 500, "Link", "USB").getInt("ResultCode"));
		// Six pings 300 ms apart span 1.8 s, over twice the 500 ms interval, so the session
		// survives only because each ping keeps it.
		for (int I = 0; I < 6; I++)
		{
			Thread.sleep(300);
			AssertSucceeds(Client.Request("PingSession"));
		}
		// left without requests, it is closed after twice its interval, checked each second
		Thread.sleep(2 * 500 + 1500);
		// After the session times out, any request with its ID answers ERROR_SESSION_NOT_FOUND.
		assertEquals(TServerModule.ERROR_SESSION_NOT_FOUND, Client.Request("Device_Properties_Get").getInt("ResultCode"));

		Open(5000);
		AssertSucceeds(Client.Request("CloseSession"));
		// After CloseSession, the same ID is unknown too.
		assertEquals(TServerModule.ERROR_SESSION_NOT_FOUND, Client.Request("PingSession").getInt("ResultCode"));
	}

	@Test
	public void DetachedHolterAnswersOnlyFromWhatWasRead() throws Exception
	{
		Open(5000);
		// With the holter detached, properties still come from what the session read when it
		// opened. A battery query needs the device and fails with ERROR_DEVICE_UNAVAILABLE.
		System.setProperty("ftdi.attached", "");
		assertEquals(THolter.ID, Client.Request("Device_Properties_Get").getLong("DeviceID"));
		assertEquals(TServerModule.ERROR_DEVICE_UNAVAILABLE, Client.Request("Device_Battery_GetState").getInt("ResultCode"));
	}

	@Test
	public void PropertiesAndModeAreReadAndSet() throws Exception
	{
		Open(5000);
		JSONObject Properties = Client.Request("Device_Properties_Get");
		assertEquals(THolter.Manufacturer, Properties.getInt("DeviceManufacturer"));
		assertEquals(THolter.Type, Properties.getInt("DeviceType"));
		assertEquals(THolter.HWVersion, Properties.getInt("DeviceHWVersion"));
		assertEquals(THolter.SWVersion, Properties.getInt("DeviceSWVersion"));
		assertEquals(THolter.StorageType, Properties.getInt("DeviceStorageType"));
		// A new holter reports 250 Hz, 8 channels, 8 leads and its display off.
		assertEquals(TMX2.FREQUENCY_250, Properties.getInt("Frequency"));
		assertEquals(TMX2.CHANNELS_8, Properties.getInt("Channels"));
		assertEquals(TMX2.LEADS_8, Properties.getInt("Leads"));
		assertFalse(Properties.getBoolean("flDisplayOn"));

		// the 50 Hz filter comes back as it was set, from the reply and from the holter read anew
		for (boolean Filter50Hz : new boolean[] { true, false })
		{
			// The settings are sent with Device_Properties_Set and written by Device_SetMode. The
			// loop runs with true and then false, so the filter is seen to change both ways.
			AssertSucceeds(Client.Request("Device_Properties_Set", "Frequency", TMX2.FREQUENCY_1000, "Channels", TMX2.CHANNELS_3, "flDisplayOn", true,
				"flControllingFilter50Hz", Filter50Hz));
			AssertSucceeds(Client.Request("Device_SetMode"));
			assertEquals(Filter50Hz, Client.Request("Device_Properties_Get").getBoolean("flControllingFilter50Hz"));
			Properties = Reopen();
			assertEquals(Filter50Hz, Properties.getBoolean("flControllingFilter50Hz"));
		}
		// Properties holds the last Reopen's reply, so these lines check that the holter kept the
		// frequency, channels and display set in the loop.
		assertEquals(TMX2.FREQUENCY_1000, Properties.getInt("Frequency"));
		assertEquals(TMX2.CHANNELS_3, Properties.getInt("Channels"));
		assertTrue(Properties.getBoolean("flDisplayOn"));

		AssertSucceeds(Client.Request("Device_SetBrokenLeadsControl", "Value", true));
		// Reopen reads the holter anew, so the flag is checked as stored on the device.
		assertTrue(Reopen().getBoolean("flBrokenLeadsControlIsSet"));

		assertEquals(THolter.InterfaceModuleData, Client.Request("Device_InterfaceModule_GetData").getInt("Data"));
	}

	@Test
	public void ClockBatteryAndDisplay() throws Exception
	{
		Open(5000);
		AssertSucceeds(Client.Request("Device_Clock_SetTime", "Time", 46000.5));
		double Time = Client.Request("Device_Clock_GetTime").getDouble("Time");
		// The clock runs on after it is set, so the read may be up to two seconds later, 2.0 /
		// 86400 of a day, but never earlier.
		assertTrue(String.valueOf(Time), Time >= 46000.5 && Time <= 46000.5 + 2.0 / 86400);

		JSONObject Battery = Client.Request("Device_Battery_GetState");
		// The battery values are answered as the holter's raw values divided by 100.
		assertEquals(THolter.Ubat1 / 100.0, Battery.getDouble("Ubat1"), 1e-9);
		assertEquals(THolter.Ubat2 / 100.0, Battery.getDouble("Ubat2"), 1e-9);

		AssertSucceeds(Client.Request("Device_Display_SwitchLight", "flOn", true));
		assertTrue(Reopen().getBoolean("flDisplayLightOn"));
	}

	@Test
	public void StorageTypeAndState() throws Exception
	{
		Open(5000);
		// the type is read from the 4 bytes after the type byte that Device_Update keeps
		assertEquals(THolter.StorageType << 24, Client.Request("Device_Storage_GetType").getInt("Type"));
		assertEquals(0, Client.Request("Device_Storage_GetState").getInt("State"));
	}

	@Test
	public void RecordingFillsStorageThatIsReadMarkedAndCleared() throws Exception
	{
		Open(5000);
		AssertSucceeds(Client.Request("Device_Storage_Recording_Start"));
		assertTrue(Client.Request("Device_Storage_Recording_IsActive").getBoolean("Active"));
		JSONObject Size = Client.Request("Device_Storage_Recording_GetSize");
		Thread.sleep(1200);
		JSONObject Grown = Client.Request("Device_Storage_Recording_GetSize");
		// Sizes are compared as byte totals, so growth inside a block counts: 2 blocks of 512 plus
		// an Offset of 100 makes 1124.
		assertTrue(Grown.toString(), Grown.getInt("BlockCount") * THolter.BlockSize + Grown.getInt("Offset")
			> Size.getInt("BlockCount") * THolter.BlockSize + Size.getInt("Offset"));
		double Timestamp = Client.Request("Device_Storage_Recording_GetTimestamp").getDouble("Timestamp");
		// The recording timestamp is an OLE date and must be within five seconds, 5.0 / 86400 of a
		// day, of local time now.
		assertEquals(new OleDate(LocalDateTime.now()).toDouble(), Timestamp, 5.0 / 86400);
		AssertSucceeds(Client.Request("Device_Storage_Recording_Stop"));
		assertFalse(Client.Request("Device_Storage_Recording_IsActive").getBoolean("Active"));
		// After the stop, a new session sees the recorded data as unread until MarkAsRead.
		assertTrue(Reopen().getBoolean("flUnreadStorage"));

		AssertSucceeds(Client.Request("Device_Connect"));
		// Two blocks from position 0 come back as the raw reply body, equal to the first 2 *
		// BlockSize bytes of the holter signal.
		assertArrayEquals(THolter.Signal(0, 2 * THolter.BlockSize), Client.RequestRaw("Device_Storage_Recording_ReadBlocks", "Position", 0, "Count", 2));
		// After blocks 0 and 1 are read, the watermark is 2, one past the last block read, and
		// ResetWatermark sets it back to 0.
		assertEquals(2, Client.Request("Device_Storage_GetWatermark").getInt("BlockIndex"));
		AssertSucceeds(Client.Request("Device_Storage_ResetWatermark"));
		assertEquals(0, Client.Request("Device_Storage_GetWatermark").getInt("BlockIndex"));

		AssertSucceeds(Client.Request("Device_Storage_Recording_MarkAsRead"));
		assertFalse(Client.Request("Device_Properties_Get").getBoolean("flUnreadStorage"));

		AssertSucceeds(Client.Request("Device_Storage_Clear"));
		Size = Client.Request("Device_Storage_Recording_GetSize");
		assertEquals(0, Size.getInt("BlockCount"));
		assertEquals(0, Size.getInt("Offset"));

		// storage that stalls at the lowest speed: the read answers a timeout, not the blocks
		((THolter)TDeviceStandIn.Get(Holter)).flStorageStalls = true;
		AssertSucceeds(Client.Request("Device_Connect"));
		// The port speed request echoes the speed in Result. With storage stalling, the block read
		// then answers ERROR_DEVICE_TIMEOUT.
		assertEquals(4, Client.Request("Device_Port_Speed_Set", "Speed", 4).getInt("Result"));
		assertEquals(TServerModule.ERROR_DEVICE_TIMEOUT, Client.Request("Device_Storage_Recording_ReadBlocks", "Position", 1, "Count", 2).getInt("ResultCode"));
	}

	@Test
	public void MonitoringStreamsTheSignal() throws Exception
	{
		Open(5000);
		AssertSucceeds(Client.Request("Device_Connect"));
		AssertSucceeds(Client.Request("Device_Monitoring_Start"));
		// The raw reply of 1000 bytes must equal the first 1000 bytes of the holter signal.
		assertArrayEquals(THolter.Signal(0, 1000), Client.RequestRaw("Device_Monitoring_ReadBuffer", "Size", 1000));
		AssertSucceeds(Client.Request("Device_Monitoring_Normalize"));
		AssertSucceeds(Client.Request("Device_Monitoring_50HzFilter_Set", "Value", true));
		AssertSucceeds(Client.Request("Device_Monitoring_Stop"));
		// what the holter streamed before it stopped is still in the line: a new connection drops it
		AssertSucceeds(Client.Request("Device_Connect"));
		// Speed 2 is echoed in Result like speed 4 above.
		assertEquals(2, Client.Request("Device_Port_Speed_Set", "Speed", 2).getInt("Result"));
		AssertSucceeds(Client.Request("Device_Monitoring_Shunt_Set", "Value", true));
		AssertSucceeds(Client.Request("Device_Disconnect"));
		// The 50 Hz filter set during monitoring is seen by a new session as
		// flControllingFilter50Hz.
		assertTrue(Reopen().getBoolean("flControllingFilter50Hz"));
	}

	@Test
	public void PatientRecordIsStoredAndReadBack() throws Exception
	{
		Open(5000);
		byte[] GUID = new byte[16];
		// The GUID is sixteen bytes, 0xF0 through 0xFF, sent as Base64 text and expected back
		// unchanged.
		for (int I = 0; I < GUID.length; I++) GUID[I] = (byte)(0xF0 + I);
		String GUIDText = Base64.getEncoder().encodeToString(GUID);
		// The Cyrillic name checks that non-ASCII text survives the round trip. BirthDate is an
		// OLE date, whose .25 is six hours, and it is compared exactly.
		AssertSucceeds(Client.Request("Device_Patient_SetInfo", "Name", "Иванов Иван Иванович", "BirthDate", 30000.25, "Gender", 1,
			"Constitution", 2, "Diagnose", 777767, "GUID", GUIDText));
		JSONObject Patient = Client.Request("Device_Patient_GetInfo");
		assertEquals("Иванов Иван Иванович", Patient.getString("Name"));
		assertEquals(30000.25, Patient.getDouble("BirthDate"), 0);
		assertEquals(1, Patient.getInt("Gender"));
		assertEquals(2, Patient.getInt("Constitution"));
		assertEquals(777767, Patient.getInt("Diagnose"));
		assertEquals(GUIDText, Patient.getString("GUID"));

		// An empty name sent with the same GUID comes back empty.
		AssertSucceeds(Client.Request("Device_Patient_SetInfo", "Name", "", "GUID", GUIDText));
		assertEquals("", Client.Request("Device_Patient_GetInfo").getString("Name"));
	}
}
