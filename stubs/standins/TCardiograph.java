package standins;

/**
 * Stand-in for the 12-lead cardiograph, a device: answers the 0x55-prefixed commands. Quiet until
 * 0x09, it then streams frames of all its channels at the rate 0x0A or 0x0C chose, paced by the
 * clock, until 0x08; 0x03 and 0x04 start and end normalizing. Its leads that are off are the bits
 * of LeadsOffWord, which a caller sets.
 */
public class TCardiograph extends TDeviceStandIn
{
	public static final String ProductName = "MIOKARD-12";
	public static final int ChannelsCount = 8;

	private static final byte Prefix = 0x55;

	public volatile boolean flNormalizing = false;
	public volatile int LeadsOffWord = 0;
	private int SampleRate = 500;
	private boolean flStreaming = false;
	private long Streaming_Start = 0, Streaming_Frames = 0;
	private boolean flCommand = false;

	/**
	 * The signal: each channel a sine of its own frequency, within the 11 bits a sample carries.
	 */
	public static short Sample(int Channel, long Frame, int SampleRate)
	{
		return (short)Math.round(1000 * Math.sin(2 * Math.PI * (Channel + 1) * Frame / SampleRate));
	}

	@Override
	public synchronized void Receive(byte[] Data, int Offset, int Size)
	{
		for (int I = Offset; I < Offset + Size; I++)
		{
			if (!flCommand)
			{
				flCommand = (Data[I] == Prefix);
				continue;
			}
			flCommand = false;
			switch (Data[I])
			{
				case 0x03: flNormalizing = true; break;
				case 0x04: flNormalizing = false; break;
				case 0x08: flStreaming = false; break;
				case 0x09:
					if (!flStreaming)
					{
						flStreaming = true;
						Streaming_Start = System.currentTimeMillis();
						Streaming_Frames = 0;
					}
					break;
				case 0x0A: SampleRate = 500; break;
				case 0x0C: SampleRate = 1000; break;
			}
		}
	}

	/**
	 * Each sample is a byte pair: the channel in bits 7..5 of the first byte, its 11 signed bits
	 * over bits 4..1 of the first and 7..1 of the second, bit 0 clear then set. While a lead is
	 * off, each frame ends with the lead-off word in a second pair of the last channel.
	 */
	@Override
	protected synchronized void Produce() throws Exception
	{
		if (!flStreaming) return;
		long Due = (System.currentTimeMillis() - Streaming_Start) * SampleRate / 1000;
		int LeadsOff = LeadsOffWord;
		int Pairs = LeadsOff != 0 ? ChannelsCount + 1 : ChannelsCount;
		byte[] Data = new byte[(int)(Due - Streaming_Frames) * Pairs * 2];
		int Index = 0;
		for (long Frame = Streaming_Frames; Frame < Due; Frame++)
		{
			for (int Pair = 0; Pair < Pairs; Pair++)
			{
				int Channel = Math.min(Pair, ChannelsCount - 1);
				int V = (Pair < ChannelsCount ? Sample(Channel, Frame, SampleRate) : LeadsOff) & 0x7FF;
				Data[Index++] = (byte)(Channel << 5 | ((V >> 7) & 0x0F) << 1);
				Data[Index++] = (byte)((V & 0x7F) << 1 | 1);
			}
		}
		Streaming_Frames = Due;
		Send(Data);
	}
}
