package com.welvono.CGMServer.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

/**
 * In-memory pipe: one thread writes into OutStream(), another takes the bytes out in order with
 * Read.
 */
public class TMemoryInOutStreamAdapter extends TInOutStream implements ICleanable
{
	private static final int Buffer_InitialSize = 64 * 1024;

	/**
	 * Set: Read waits for all the bytes asked for. Clear: Read takes what is buffered at once.
	 */
	private final boolean flWaiting;

	/**
	 * How long a waiting Read waits for its bytes, in milliseconds.
	 */
	public volatile int Reading_Timeout = 0;

	private byte[] Buffer = new byte[Buffer_InitialSize];
	private int Buffer_ReadPosition = 0;
	private int Buffer_WritePosition = 0;

	private final OutputStream Output = new OutputStream()
	{
		@Override
		public void write(int B) throws IOException
		{
			// One byte goes through Append like any block, so it takes the lock and wakes readers
			// too.
			write(new byte[] { (byte)B }, 0, 1);
		}

		@Override
		public void write(byte[] Data, int Offset, int Size) throws IOException
		{
			Append(Data, Offset, Size);
		}
	};

	public TMemoryInOutStreamAdapter(boolean pflWaiting)
	{
		flWaiting = pflWaiting;
	}

	@Override
	public OutputStream OutStream()
	{
		return Output;
	}

	private synchronized void Append(byte[] Data, int Offset, int Size)
	{
		// Grows only when the write would pass the end, and always compacts: 64 KiB buffer, read
		// at 50 KiB, write at 60 KiB, adding 8 KiB gives max(64, 2 × 18) = 64 KiB, unread 10 KiB
		// at the front.
		if (Buffer_WritePosition + Size > Buffer.length) Resize(Math.max(Buffer.length, 2 * (Reading_Available() + Size)));
		System.arraycopy(Data, Offset, Buffer, Buffer_WritePosition, Size);
		Buffer_WritePosition += Size;
		// Wakes a Read waiting for more bytes.
		notifyAll();
	}

	/**
	 * Moves the unread bytes to the start of a buffer of the given capacity.
	 */
	private void Resize(int Capacity)
	{
		byte[] NewBuffer = new byte[Capacity];
		int Available = Reading_Available();
		System.arraycopy(Buffer, Buffer_ReadPosition, NewBuffer, 0, Available);
		Buffer = NewBuffer;
		Buffer_ReadPosition = 0;
		Buffer_WritePosition = Available;
	}

	/**
	 * Returns the count of bytes read: Size when waiting, else as many as were buffered, up to
	 * Size.
	 */
	public synchronized int Read(byte[] Data, int Offset, int Size) throws Exception
	{
		// The timeout is read once, so a change during a wait does not move this deadline. With
		// the default 0, a waiting Read short of bytes throws at once.
		long Deadline = System.currentTimeMillis() + Reading_Timeout;
		if (flWaiting)
		{
			while (Reading_Available() < Size)
			{
				CheckExistance();
				long Rest = Deadline - System.currentTimeMillis();
				// Checked before wait, since wait(0) would block with no limit.
				if (Rest <= 0) throw new TimeoutException("no data for " + Reading_Timeout + " ms");
				wait(Rest);
			}
		}
		else Size = Math.min(Size, Reading_Available());
		// A non-waiting Read with nothing buffered copies and returns 0.
		System.arraycopy(Buffer, Buffer_ReadPosition, Data, Offset, Size);
		Buffer_ReadPosition += Size;
		return Size;
	}

	public synchronized int Reading_Available()
	{
		return Buffer_WritePosition - Buffer_ReadPosition;
	}

	/**
	 * Gives back the memory of the bytes already read.
	 */
	public synchronized void Normalize()
	{
		// Shrinks back to 64 KiB unless more than that is unread.
		Resize(Math.max(Buffer_InitialSize, Reading_Available()));
	}

	/**
	 * Drops everything buffered.
	 */
	@Override
	public synchronized void Clean(int macCancelParts, TCanceller Canceller)
	{
		// Capacity stays as it is; only the positions reset.
		Buffer_ReadPosition = Buffer_WritePosition = 0;
	}

	/**
	 * Also wakes a waiting Read, which then fails as the object no longer exists.
	 */
	@Override
	public synchronized void Destroy(boolean flCancel) throws Exception
	{
		super.Destroy(flCancel);
		notifyAll();
	}
}
