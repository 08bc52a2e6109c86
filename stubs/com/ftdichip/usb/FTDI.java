package com.ftdichip.usb;

import com.ftdichip.usb.enumerated.FlowControl;
import com.ftdichip.usb.enumerated.LineDatabit;
import com.ftdichip.usb.enumerated.LineParity;
import com.ftdichip.usb.enumerated.LineStopbit;

import javax.usb.UsbDevice;
import javax.usb.UsbIrp;
import javax.usb.util.DefaultUsbIrp;

import org.usb4java.javax.IrpQueue;

import standins.TDeviceStandIn;

/**
 * Stand-in for the modified FTDI USB driver: an open FTDI chip in front of a device stand-in.
 * Written bytes go to the device; what the device sends comes out of usbPipeRead in USB packets,
 * each beginning with the chip's 2 status bytes, and a read with nothing to send gives the status
 * bytes alone after one latency period.
 */
public class FTDI
{
	public static final short PacketSize = 64;
	public static final int StatusSize = 2;
	private static final byte[] Status = { 0x01, 0x60 };
	private static final int LatencyTimer_Default = 16; // ms

	private final TDeviceStandIn Device;
	private volatile int LatencyTimer = LatencyTimer_Default;

	public final Pipe usbPipeRead = new Pipe();
	public final Pipe usbPipeWrite = new Pipe();

	/**
	 * A bulk pipe of the chip; the endpoint and its descriptor are the pipe itself here.
	 */
	public class Pipe
	{
		public final IrpQueue queue = new IrpQueue(this);

		public void open()
		{
		}

		public void close()
		{
		}

		public Pipe GetPipe()
		{
			return this;
		}

		public Pipe getUsbEndpoint()
		{
			return this;
		}

		public Pipe getUsbEndpointDescriptor()
		{
			return this;
		}

		public short wMaxPacketSize()
		{
			return PacketSize;
		}

		/**
		 * The write pipe hands the bytes to the device; the read pipe gives one packet.
		 */
		public int syncSubmit(byte[] Data) throws Exception
		{
			if (this == usbPipeRead) return ReadPacket(Data, 0, Data.length, true);
			Device.Receive(Data, 0, Data.length);
			return Data.length;
		}

		public UsbIrp asyncSubmit(byte[] Data) throws Exception
		{
			DefaultUsbIrp Irp = new DefaultUsbIrp(Data);
			Irp.setActualLength(syncSubmit(Data));
			Irp.complete();
			return Irp;
		}

		/**
		 * One packet of at most Size bytes: the status bytes, then what the device sends, waiting up
		 * to one latency period for it if flWait is set.
		 */
		public int ReadPacket(byte[] Data, int Offset, int Size, boolean flWait) throws Exception
		{
			System.arraycopy(Status, 0, Data, Offset, StatusSize);
			return StatusSize + Device.Take(Data, Offset + StatusSize, Math.min(Size, PacketSize) - StatusSize, flWait ? LatencyTimer : 0);
		}
	}

	private FTDI(TDeviceStandIn pDevice)
	{
		Device = pDevice;
	}

	public static FTDI getInstance(UsbDevice Device) throws Exception
	{
		return new FTDI(TDeviceStandIn.Get(Device.getProductString()));
	}

	/**
	 * The stand-in device takes its bytes at any line setting.
	 */
	public void configureSerialPort(int BaudRate, LineDatabit Databit, LineStopbit Stopbit, LineParity Parity, FlowControl FlowControl)
	{
	}

	public void SetLatencyTimer(short Milliseconds)
	{
		LatencyTimer = Milliseconds;
	}

	/**
	 * Resets the chip, which drops what it holds for the host.
	 */
	public void Reset()
	{
		Device.Output.Clean(0, null);
	}

	public void write(byte[] Data) throws Exception
	{
		Device.Receive(Data, 0, Data.length);
	}

	public void close()
	{
	}
}
