/*
 * Wraps java.nio.ByteBuffer, whose default order is big-endian. It reads 16-, 32- and 64-bit
 * values at an offset in a byte array and writes ints and doubles into new arrays.
 */
package com.welvono.CGMServer.Utils;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and bytes; doubles are IEEE 754.
 */
public class TDataConverter
{
	/**
	 * Data[Offset] is the high byte, so {0x01, 0x02} gives 258 and {0xFF, 0xFE} gives -2. If fewer
	 * than two bytes remain from Offset, wrap throws IndexOutOfBoundsException.
	 */
	public static short ConvertBEByteArrayToInt16(byte[] Data, int Offset)
	{
		return ByteBuffer.wrap(Data, Offset, 2).getShort();
	}

	public static int ConvertBEByteArrayToInt32(byte[] Data, int Offset)
	{
		return ByteBuffer.wrap(Data, Offset, 4).getInt();
	}

	/**
	 * The high byte comes first, so 1 gives {0, 0, 0, 1}.
	 */
	public static byte[] ConvertInt32ToBEByteArray(int Value)
	{
		return ByteBuffer.allocate(4).putInt(Value).array();
	}

	public static byte[] ConvertDoubleToBEByteArray(double Value)
	{
		return ByteBuffer.allocate(8).putDouble(Value).array();
	}

	public static double ConvertBEByteArrayToDouble(byte[] Data, int Offset)
	{
		return ByteBuffer.wrap(Data, Offset, 8).getDouble();
	}
}
