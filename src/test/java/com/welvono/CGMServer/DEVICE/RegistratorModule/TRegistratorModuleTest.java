/*
 * Tests the registrator module against the cardiograph object fetched by its product name. The
 * server is started once, each test marks that cardiograph as attached through the ftdi.attached
 * property, and the module is stopped after each test. Every sample check compares against
 * TCardiograph.Sample(channel, frame, rate) and finds the row through ChannelIndexTranslator,
 * which maps a channel number to its row in the module's buffers.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule;

import com.welvono.CGMServer.DEVICEModule.TDEVICEModule;
import com.welvono.CGMServer.TServerClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.TCardiograph;
import standins.TDeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * ECG acquisition from the cardiograph through the registrator module's public calls.
 */
public class TRegistratorModuleTest
{
	/**
	 * DeviceInfoComesFromTheProductString expects the module's device info to be read from this
	 * string.
	 */
	private static final String Cardiograph = TCardiograph.ProductName + "__1_15_2024";
	private static TRegistratorModule Module;

	@BeforeClass
	public static void Start() throws Exception
	{
		TServerClient.Start();
		Module = TDEVICEModule.GetDevice().RegistratorModule;
	}

	@Before
	public void Attach()
	{
		System.setProperty("ftdi.attached", Cardiograph);
	}

	@After
	public void Stop() throws Exception
	{
		Module.Stop();
	}

	@Test
	public void AcquiresTheCardiographSignal() throws Exception
	{
		TCardiograph Device = (TCardiograph)TDeviceStandIn.Get(Cardiograph);
		// A rate of 500 and 8 channels match the Sample(..., 500) checks and the 8-channel loops.
		// The null mask contrasts with the mask in the broken-channel test, where a false entry
		// hides a channel.
		Module.Start(500, 8, null, 10);
		assertTrue(Module.IsActive());
		Thread.sleep(1000);
		int Count = Module.SamplesBuffer_GetCount();
		// At 500 samples a second, one second gives about 500 frames, and the 400 to 600 window
		// allows for start-up and scheduling delay.
		assertTrue(String.valueOf(Count), Count > 400 && Count < 600);
		// The module's monitor is held while SamplesBuffer is walked directly, so the frames
		// checked match the count taken above.
		synchronized (Module)
		{
			for (int Channel = 0; Channel < 8; Channel++)
			{
				for (int Frame = 0; Frame < Count; Frame++)
				{
					assertEquals(TCardiograph.Sample(Channel, Frame, 500), Module.SamplesBuffer[TRegistratorModule.ChannelIndexTranslator[Channel]][Frame]);
				}
			}
		}

		// The transfer buffer holds at least the frames counted before. Its last frame is sample
		// Taken.Count - 1, so frames are numbered from the start of acquisition.
		TTransferBuffer Taken = Module.SamplesBuffer_TransferBuffer_Get(null);
		assertTrue(Taken.Count >= Count);
		assertEquals(TCardiograph.Sample(0, Taken.Count - 1, 500), Taken.Data[TRegistratorModule.ChannelIndexTranslator[0]][Taken.Count - 1]);
		Thread.sleep(200);
		TTransferBuffer Next = Module.SamplesBuffer_TransferBuffer_Get(null);
		// the next buffer holds only what came since
		assertTrue(Next.Count > 0 && Next.Count < 200);
		// The next buffer starts where the previous one ended: its frame 0 is sample Taken.Count.
		assertEquals(TCardiograph.Sample(3, Taken.Count, 500), Next.Data[TRegistratorModule.ChannelIndexTranslator[3]][0]);

		// Normalize is seen only through the device's flNormalizing flag, which must turn on
		// within 1 s and off again within 2 s.
		Module.Normalize(300);
		TServerClient.WaitFor(() -> Device.flNormalizing, 1000);
		TServerClient.WaitFor(() -> !Device.flNormalizing, 2000);

		Module.Stop();
		assertFalse(Module.IsActive());
	}

	private static List<Integer> BrokenChannels()
	{
		ArrayList<Integer> Result = new ArrayList<Integer>();
		Module.GetBrokenChannels(Result);
		return Result;
	}

	@Test
	public void BrokenChannelsAreTheLeadsThatAreOffAndOn() throws Exception
	{
		TCardiograph Device = (TCardiograph)TDeviceStandIn.Get(Cardiograph);
		// Bits 1 and 32 of the leads-off word are expected to be reported as channels 0 and 1.
		Device.LeadsOffWord = 1 | 32;
		Module.Start(500, 8, null, 10);
		TServerClient.WaitFor(() -> BrokenChannels().equals(List.of(0, 1)), 2000);
		synchronized (Module)
		{
			// the lead-off pair is not taken as a sample of the last channel
			for (int Frame = 0; Frame < Module.SamplesBuffer_GetCount(); Frame++)
				assertEquals(TCardiograph.Sample(7, Frame, 500), Module.SamplesBuffer[TRegistratorModule.ChannelIndexTranslator[7]][Frame]);
		}
		// Once the word clears, the list must empty and still be empty 200 ms later, so an old
		// leads-off state is not reported again.
		Device.LeadsOffWord = 0;
		// what came before is read once
		TServerClient.WaitFor(() -> BrokenChannels().isEmpty(), 2000);
		Thread.sleep(200);
		assertEquals(List.of(), BrokenChannels());
		Module.Stop();

		Device.LeadsOffWord = 1 | 32;
		// With mask entry 1 false, only channel 0 of the two off leads is reported.
		Module.Start(500, 8, new boolean[] { true, false, true, true, true, true, true, true }, 10);
		TServerClient.WaitFor(() -> BrokenChannels().equals(List.of(0)), 2000);
		Device.LeadsOffWord = 0;
	}

	@Test
	public void DeviceInfoComesFromTheProductString()
	{
		TRegistratorModule.TDeviceInfo Info = Module.GetDeviceInfo();
		assertEquals("15", Info.HardwareVersion);
		assertEquals("2024", Info.SerialID);

		// An empty attached-device string means no device, and GetDeviceInfo then returns null.
		System.setProperty("ftdi.attached", "");
		assertNull(Module.GetDeviceInfo());
	}

	@Test
	public void StartFailsAtAnUnknownRateOrWithNoCardiograph() throws Exception
	{
		// An unsupported rate of 300 fails with IOException and leaves the module inactive.
		assertThrows(IOException.class, () -> Module.Start(300, 8, null, 10));
		TServerClient.WaitFor(() -> !Module.IsActive(), 1000);

		System.setProperty("ftdi.attached", "");
		// With no device attached, a valid start fails with IOException too.
		assertThrows(IOException.class, () -> Module.Start(500, 8, null, 10));
	}
}
