package standins;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in: the holter on Bluetooth, a program on BlueCove's emulated stack. It takes the address
 * that bluecove.emulator.properties names "Holter ...", offers a btspp service and serves a
 * THolter over each connection. Started by itself it hosts the emulator for other processes.
 */
public class THolterBT
{
	public static final String Address = "0B10000000F0";
	/**
	 * The service lists the public browse group in its ServiceClassIDList, as the emulator's
	 * service search matches no other attribute that the server's search could find.
	 */
	public static final UUID ServiceUUID = new UUID(0x1002);

	private static final int Wait = 2; // ms

	public static void main(String[] Args) throws Exception
	{
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("bluecove.deviceAddress", Address);
		Serve();
	}

	/**
	 * Accepts connections on the current thread's stack until the service fails.
	 */
	public static void Serve() throws Exception
	{
		THolter Holter = new THolter();
		StreamConnectionNotifier Service = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + ServiceUUID + ";name=Holter");
		System.out.println("Holter on Bluetooth is ready at " + Address);
		while (true)
		{
			StreamConnection Connection = Service.acceptAndOpen();
			Thread Link = new Thread(() -> Link(Holter, Connection));
			Link.setDaemon(true);
			Link.start();
		}
	}

	/**
	 * Hands the bytes that come in to the holter, and sends what it has on another thread, until
	 * the connection ends.
	 */
	private static void Link(THolter Holter, StreamConnection Connection)
	{
		try (InputStream IN = Connection.openInputStream(); OutputStream OUT = Connection.openOutputStream())
		{
			Holter.Output.Clean(0, null);
			Thread Sending = new Thread(() ->
			{
				byte[] Data = new byte[1024];
				try
				{
					while (!Thread.currentThread().isInterrupted())
					{
						int Count = Holter.Take(Data, 0, Data.length, Wait);
						if (Count > 0) OUT.write(Data, 0, Count);
					}
				}
				catch (Exception E)
				{
				}
			});
			Sending.setDaemon(true);
			Sending.start();
			byte[] Data = new byte[1024];
			int Count;
			while ((Count = IN.read(Data)) > 0) Holter.Receive(Data, 0, Count);
			Sending.interrupt();
			Connection.close();
		}
		catch (Exception E)
		{
		}
	}
}
