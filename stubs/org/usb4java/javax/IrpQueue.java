package org.usb4java.javax;

import com.ftdichip.usb.FTDI;

/**
 * Stand-in for the modified driver's read queue of a pipe: gives whole packets back to back.
 */
public class IrpQueue
{
	private final FTDI.Pipe Pipe;

	public IrpQueue(FTDI.Pipe pPipe)
	{
		Pipe = pPipe;
	}

	/**
	 * Waits one latency period for the first packet, then adds full packets while the device has
	 * more and there is room; only the last packet may be short.
	 */
	public int read(byte[] Data, int Offset, int Size) throws Exception
	{
		int Total = Pipe.ReadPacket(Data, Offset, Size, true);
		while (Total % FTDI.PacketSize == 0 && Size - Total >= FTDI.PacketSize)
		{
			int Count = Pipe.ReadPacket(Data, Offset + Total, FTDI.PacketSize, false);
			if (Count == FTDI.StatusSize) break;
			Total += Count;
		}
		return Total;
	}
}
