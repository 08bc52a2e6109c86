package standins;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Stand-in for the ECG holter recorder, a device: answers TMX2's command protocol from its own
 * state. Its clock runs; while recording it fills its storage with its signal, and while monitoring
 * it streams that signal.
 */
public class THolter extends TDeviceStandIn
{
	public static final String ProductName = "ESNHOLTER";

	public static final int Manufacturer = 0x247C;
	public static final int Type = 1;
	public static final int HWVersion = 1;
	public static final int SWVersion = 33;
	public static final int ID = 100234;
	public static final int ProtocolVersion = 3;
	public static final int InterfaceModuleData = 0x01020304;
	public static final int StorageType = 0xD3;
	public static final int BlockSize = 2052;
	/**
	 * Battery voltages in hundredths of a volt.
	 */
	public static final int Ubat1 = 150, Ubat2 = 148;

	private static final byte Prefix = 0x2A;
	private static final int InterfaceRequestLength = 8;
	private static final int NotWhileRecording = 0xFF;

	/**
	 * Set by a caller: the storage stalls, so a block read sends its first block only.
	 */
	public volatile boolean flStorageStalls = false;

	/**
	 * Mode bytes as command 4 gives them: 8 channels at 250 Hz, 8 leads, 50 Hz filter off, no
	 * unread storage.
	 */
	private final byte[] Mode = { 0x02, 0x20 | 0x04 | 0x02, 0x00, 0x00 };
	private Duration Clock_Offset = Duration.ZERO;
	private LocalDateTime Recording_Timestamp = LocalDateTime.now();
	private long Recording_Start = 0;
	private long Storage_Size = 0;
	private int Watermark_Offset = 0, Watermark_BlockIndex = 0;
	private int PortSpeed = 0;
	private final byte[] Patient = new byte[158];
	private boolean flMonitoring = false;
	private long Monitoring_Start = 0, Monitoring_Sent = 0;

	private final byte[] Frame = new byte[3 + 255];
	private int Frame_Size = 0;
	private int InterfaceRequest_Count = 0;

	/**
	 * The signal from a byte position on: 16-bit big-endian samples of a sine 200 samples long.
	 */
	public static byte[] Signal(long Position, int Size)
	{
		byte[] Result = new byte[Size];
		for (int I = 0; I < Size; I++)
		{
			short Sample = (short)Math.round(1000 * Math.sin(2 * Math.PI * ((Position + I) / 2) / 200));
			Result[I] = (byte)(((Position + I) & 1) == 0 ? Sample >> 8 : Sample);
		}
		return Result;
	}

	@Override
	public synchronized void Receive(byte[] Data, int Offset, int Size) throws Exception
	{
		for (int I = Offset; I < Offset + Size; I++)
		{
			byte B = Data[I];
			if (Frame_Size > 0 || B == Prefix)
			{
				Frame[Frame_Size++] = B;
				if (Frame_Size >= 3 && Frame_Size == 3 + (Frame[2] & 0xFF))
				{
					Frame_Size = 0;
					Execute(Frame[1], Arrays.copyOfRange(Frame, 3, 3 + (Frame[2] & 0xFF)));
				}
				continue;
			}
			// raw requests: 0x00 the protocol version, eight 0x0D the interface module data; 0x12
			// (start) and 0x11 (stop) ask for no reply
			InterfaceRequest_Count = (B == 0x0D) ? InterfaceRequest_Count + 1 : 0;
			if (B == 0x00) Send(new byte[] { (byte)(ProtocolVersion >> 8), (byte)ProtocolVersion });
			if (InterfaceRequest_Count == InterfaceRequestLength)
			{
				InterfaceRequest_Count = 0;
				Send(Bytes(InterfaceModuleData >>> 24, InterfaceModuleData >> 16, InterfaceModuleData >> 8, InterfaceModuleData));
			}
		}
	}

	private void Execute(int Command, byte[] P) throws Exception
	{
		if (IsRecording() && (Command == 12 || Command == 29 || Command == 31))
		{
			Send(Bytes(Prefix, Command, NotWhileRecording));
			return;
		}
		switch (Command)
		{
			case 0: Reply(0, Bytes(Manufacturer >> 8, Manufacturer, HWVersion, Type, SWVersion >> 8, SWVersion, ID >>> 24, ID >> 16, ID >> 8, ID)); break;
			case 1: System.arraycopy(P, 1, Patient, P[0] & 0xFF, P.length - 1); Reply(1, new byte[0]); break;
			case 2: Reply(2, Arrays.copyOfRange(Patient, P[0] & 0xFF, (P[0] & 0xFF) + (P[1] & 0xFF))); break;
			case 3: SetMode(P); Reply(3, Mode); break;
			case 4: Reply(4, Mode); break;
			case 5: flMonitoring = true; Monitoring_Start = System.currentTimeMillis(); Monitoring_Sent = 0; Reply(5, Bytes(0x08)); break;
			case 6: flMonitoring = false; Output.Clean(0, null); break;
			case 7: Clock_Offset = Duration.between(LocalDateTime.now(), FromBCD(P)); Reply(7, new byte[0]); break;
			case 8: Reply(8, ToBCD(Clock())); break;
			case 9: SetRecording(true); Reply(9, Bytes(Mode[0])); break;
			case 10: SetRecording(false); Reply(10, Bytes(Mode[0])); break;
			case 11: ReadBlocks(LE24(P, 0), LE24(P, 3)); break;
			case 12: Storage_Size = 0; Watermark_Offset = Watermark_BlockIndex = 0; Mode[1] |= 0x04; Reply(12, Bytes(0, 0)); break;
			case 14: Reply(14, Bytes(Ubat1, Ubat2)); break;
			case 15: Reply(15, Position(Watermark_Offset, Watermark_BlockIndex)); break;
			case 18: Reply(18, ToBCD(Recording_Timestamp)); break;
			case 19: Watermark_Offset = ((P[0] & 0xFF) | (P[1] & 0xFF) << 8) & 0x0FFF; Watermark_BlockIndex = LE24(P, 2); Reply(19, new byte[0]); break;
			case 20: long Size = RecordingSize(); Reply(20, Position((int)(Size % BlockSize), (int)(Size / BlockSize))); break;
			case 23: Mode[1] = (byte)(P[0] != 0 ? Mode[1] & ~0x02 : Mode[1] | 0x02); break;
			case 24: Mode[2] = (byte)(P[0] != 0 ? Mode[2] | 0x01 : Mode[2] & ~0x01); Reply(24, Bytes(Mode[2] & 0x01)); break;
			case 25: Reply(25, Bytes(0, 0)); break;
			case 29: Reply(29, Bytes(0, StorageType, 0, 0, 0)); break;
			case 31: if (P[0] != (byte)0xFF) PortSpeed = P[0] & 0xFF; Reply(31, Bytes(PortSpeed)); break;
			case 33: Mode[2] = (byte)(P[0] != 0 ? Mode[2] | 0x04 : Mode[2] & ~0x04); Reply(33, Bytes(Mode[2])); break;
			// 22 normalizes the signal, which has no baseline drift here; no reply
		}
	}

	/**
	 * Request bytes 0..3 select which bits of the mode bytes take the values of bytes 4..7.
	 */
	private void SetMode(byte[] P)
	{
		boolean flRecording = IsRecording();
		for (int I = 0; I < Mode.length; I++) Mode[I] = (byte)((Mode[I] & ~P[I]) | (P[4 + I] & P[I]));
		boolean flRecordingSet = IsRecording();
		Mode[0] = (byte)(flRecording ? Mode[0] | 0x40 : Mode[0] & ~0x40);
		SetRecording(flRecordingSet);
	}

	private boolean IsRecording()
	{
		return (Mode[0] & 0x40) != 0;
	}

	private void SetRecording(boolean flOn)
	{
		if (flOn == IsRecording()) return;
		if (flOn)
		{
			Recording_Start = System.currentTimeMillis();
			Recording_Timestamp = Clock();
			Mode[1] &= ~0x04;
			Mode[0] |= 0x40;
		}
		else
		{
			Storage_Size = RecordingSize();
			Mode[0] &= ~0x40;
		}
	}

	/**
	 * Bytes of signal a second: 3 or 8 channels of 2-byte samples at 250 or 1000 Hz.
	 */
	private int Rate()
	{
		return ((Mode[0] & 0x02) != 0 ? 8 : 3) * 2 * ((Mode[0] & 0x01) != 0 ? 1000 : 250);
	}

	private long RecordingSize()
	{
		return Storage_Size + (IsRecording() ? (System.currentTimeMillis() - Recording_Start) * Rate() / 1000 : 0);
	}

	/**
	 * Sends the blocks raw; storage past the recording reads as erased, and the watermark moves to
	 * the end of what was read. Stalled storage sends the first block alone.
	 */
	private void ReadBlocks(int Position, int Count) throws Exception
	{
		long Start = (long)Position * BlockSize;
		byte[] Data = Signal(Start, Count * BlockSize);
		long Recorded = Math.max(0, Math.min(Data.length, RecordingSize() - Start));
		Arrays.fill(Data, (int)Recorded, Data.length, (byte)0xFF);
		Send(flStorageStalls ? Arrays.copyOf(Data, BlockSize) : Data);
		Watermark_Offset = 0;
		Watermark_BlockIndex = Position + Count;
	}

	@Override
	protected synchronized void Produce() throws Exception
	{
		if (!flMonitoring) return;
		long Due = (System.currentTimeMillis() - Monitoring_Start) * Rate() / 1000;
		Send(Signal(Monitoring_Sent, (int)(Due - Monitoring_Sent)));
		Monitoring_Sent = Due;
	}

	private LocalDateTime Clock()
	{
		return LocalDateTime.now().plus(Clock_Offset);
	}

	/**
	 * Seconds, minutes, hours, day of week, day, month and year since 2000, in BCD.
	 */
	private static byte[] ToBCD(LocalDateTime T)
	{
		int[] Fields = { T.getSecond(), T.getMinute(), T.getHour(), T.getDayOfWeek().getValue(), T.getDayOfMonth(), T.getMonthValue(), T.getYear() - 2000 };
		byte[] Result = new byte[Fields.length];
		for (int I = 0; I < Fields.length; I++) Result[I] = (byte)((Fields[I] / 10) << 4 | (Fields[I] % 10));
		return Result;
	}

	private static LocalDateTime FromBCD(byte[] P)
	{
		int[] F = new int[P.length];
		for (int I = 0; I < P.length; I++) F[I] = ((P[I] >> 4) & 0x0F) * 10 + (P[I] & 0x0F);
		return LocalDateTime.of(2000 + F[6], F[5], F[4], F[2], F[1], F[0]);
	}

	/**
	 * A 12-bit offset and a 24-bit block index, little-endian.
	 */
	private static byte[] Position(int Offset, int BlockIndex)
	{
		return Bytes(Offset, Offset >> 8, BlockIndex, BlockIndex >> 8, BlockIndex >> 16);
	}

	private static int LE24(byte[] P, int Index)
	{
		return (P[Index] & 0xFF) | (P[Index + 1] & 0xFF) << 8 | (P[Index + 2] & 0xFF) << 16;
	}

	private void Reply(int Command, byte[] Payload) throws Exception
	{
		byte[] Data = new byte[3 + Payload.length];
		Data[0] = Prefix;
		Data[1] = (byte)Command;
		Data[2] = (byte)Payload.length;
		System.arraycopy(Payload, 0, Data, 3, Payload.length);
		Send(Data);
	}

	private static byte[] Bytes(int... Values)
	{
		byte[] Result = new byte[Values.length];
		for (int I = 0; I < Values.length; I++) Result[I] = (byte)Values[I];
		return Result;
	}
}
