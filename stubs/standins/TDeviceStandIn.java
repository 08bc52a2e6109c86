package standins;

import com.welvono.CGMServer.Utils.TMemoryInOutStreamAdapter;

import java.util.HashMap;

/**
 * Stand-in: base of the plain device stand-ins. A device takes the bytes the host writes with
 * Receive and queues what it sends back in Output; its link (the FTDI stand-in, or a Bluetooth
 * connection of THolterBT) takes them out with Take. This base is a device that answers nothing.
 */
public class TDeviceStandIn
{
	private static final HashMap<String, TDeviceStandIn> Devices = new HashMap<String, TDeviceStandIn>();

	/**
	 * The device under a product string: one a string, so its state outlives each connection.
	 */
	public static synchronized TDeviceStandIn Get(String ProductString)
	{
		return Devices.computeIfAbsent(ProductString, Name ->
			Name.startsWith(THolter.ProductName) ? new THolter() :
			Name.startsWith(TCardiograph.ProductName) ? new TCardiograph() : new TDeviceStandIn());
	}

	public final TMemoryInOutStreamAdapter Output = new TMemoryInOutStreamAdapter(false);

	public synchronized void Receive(byte[] Data, int Offset, int Size) throws Exception
	{
	}

	/**
	 * Queues what a streaming device has to send by now.
	 */
	protected synchronized void Produce() throws Exception
	{
	}

	protected void Send(byte[] Data) throws Exception
	{
		Output.OutStream().write(Data);
	}

	/**
	 * Takes up to Size bytes that the device sends, waiting Wait ms once if it has none yet.
	 */
	public int Take(byte[] Data, int Offset, int Size, int Wait) throws Exception
	{
		Produce();
		if (Output.Reading_Available() == 0 && Wait > 0)
		{
			Thread.sleep(Wait);
			Produce();
		}
		return Output.Read(Data, Offset, Size);
	}
}
