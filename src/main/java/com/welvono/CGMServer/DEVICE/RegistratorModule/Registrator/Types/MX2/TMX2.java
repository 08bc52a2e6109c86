/*
 * Drives a recorder through the connector with a framed byte protocol: each request is 42 (0x2A),
 * a command code, a data length and the data, and Device_Response_Receive reads a reply whose
 * 3-byte header repeats the prefix, echoes the code and gives the data length. Most commands run
 * in a retry loop where each try calls Device_Connect, sends one request, checks the echoed code
 * and length, decodes the data and disconnects in a finally block; after the last failed try the
 * last error is wrapped in an IOException. Device_Update fills the public identity and mode
 * fields. Many commands gate bit meanings on DeviceType, DeviceHWVersion and DeviceSWVersion,
 * which stay zero, matching neither device type, until Device_Update has run. Stored data is read
 * by asking for the recording size or watermark and then calling
 * Device_Storage_Recording_ReadBlocks, while the monitoring commands and Device_Port_Speed_Set use
 * whatever connection is already open.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2;

import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.IRegistratorConnector;
import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.TRegistrator;
import com.welvono.CGMServer.DEVICE.RegistratorModule.TRegistratorModule;
import com.welvono.CGMServer.Utils.TDataConverter;
import com.welvono.CGMServer.Utils.TDateTime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeoutException;

//-----------------------------------------------------------------------------------------------
/**
 * Holter Module "MX2"
 */
//-----------------------------------------------------------------------------------------------
public class TMX2 extends TRegistrator
{
//-----------------------------------------------------------------------------------------------
public static final int DEVICETYPE_UNKNOWN = 0;
/**
 * Compared against the low byte of the hardware word that Device_Update reads; any other value
 * fails every ESN0 and ESN0LITE feature gate in this class, so gated bits are read as false or
 * zero.
 */
public static final int DEVICETYPE_ESN0	= 1;
public static final int DEVICETYPE_ESN0LITE	= 2;
//-----------------------------------------------------------------------------------------------
public static final int FREQUENCY_UNKNOWN = 0;
/**
 * Device_Update and Device_SetMode set this from bit 0x01 of the first mode byte: set gives
 * FREQUENCY_1000 and clear gives FREQUENCY_250, so FREQUENCY_UNKNOWN only remains until a mode
 * reply has been parsed.
 */
public static final int FREQUENCY_250 = 1;
public static final int FREQUENCY_1000 = 2;
//-----------------------------------------------------------------------------------------------
public static final int CHANNELS_UNKNOWN = 0;
/**
 * Taken from bit 0x02 of the first mode byte: set gives CHANNELS_8 and clear gives CHANNELS_3;
 * Device_SetMode writes the same bit back from this field.
 */
public static final int CHANNELS_3 = 1;
public static final int CHANNELS_8 = 2;
//-----------------------------------------------------------------------------------------------
public static final int LEADS_UNKNOWN = 0;
/**
 * In this class only LEADS_3 and LEADS_8 are assigned, from bits 0x10 and 0x20 of the second mode
 * byte; when neither bit is set the Leads field keeps the value it already had.
 */
public static final int LEADS_NONE = 1;
public static final int LEADS_2 = 2;
public static final int LEADS_3 = 3;
public static final int LEADS_8 = 4;
//-----------------------------------------------------------------------------------------------
private static final int CommandReadTimeout = 3000;		//таймаут чтения
//-----------------------------------------------------------------------------------------------
public int Version;                     //версия комманд регистратора
/**
 * Bytes 3 and 4 of the device-info reply, masked to an unsigned 16-bit value so it stays in
 * 0..65535.
 */
public int DeviceManufacturer;          //код производителя прибора
/**
 * After Device_Update this holds only the high byte of the 16-bit hardware word, whose low byte
 * becomes DeviceType; both feed the firmware gates below.
 */
public int DeviceHWVersion;             //версия модификации устройства (разные опции и функционал)
public short DeviceType;                //тип устройства
/**
 * Feature gates compare this against 2, 28, 30, 31 and 33 to decide whether a bit or a command
 * exists on the connected device.
 */
public int DeviceSWVersion;             //версия программного обеспечения
/**
 * The four bytes from offset 9 of the device-info reply, converted by TDataConverter.
 */
public long DeviceID;                   //уникальный номер устройства
/**
 * Byte 6 of the mode reply, or 0 when the device type, hardware version or firmware version fails
 * the gate for it.
 */
public int DeviceHardwareStatus;        //аппаратный статус
/**
 * Byte 4 of the storage-type reply, or -1 when recording was active during Device_Update and the
 * query was skipped; Device_Storage_GetCapacity maps it to a size.
 */
public int DeviceStorageType;           //тип внутренней памяти устройства
/**
 * Holds -1 when recording was active during Device_Update, 0 when the firmware lacks the
 * port-speed command, otherwise a code from the device; Device_Port_Speed_Set stores the requested
 * value here and the block reader raises it.
 */
public int DevicePortSpeed;             //скорость порта
public int Frequency = FREQUENCY_UNKNOWN;
public int Channels = CHANNELS_UNKNOWN;
public int Leads = LEADS_UNKNOWN;
/**
 * Parsed from bit 0x04, but Device_SetMode writes that bit from flLowPowerConsumption rather than
 * from this field.
 */
public boolean flReoChannel = false;
public boolean flMovementChannel = false;
/**
 * Bit 0x40 of the first mode byte; the recording start and stop commands also set it.
 * Device_Update skips its storage-type and port-speed queries while it is true, and
 * Device_Storage_Clear stops recording first when it is true.
 */
public boolean flRecording  = false;
public boolean flIVR = false;               //канал измерения внутри организменного сопротвления
public boolean flDisplayOn                 = false;
/**
 * True when bit 0x02 of the second mode byte is clear, so the stored flag is the inverse of the
 * wire bit.
 */
public boolean flControllingFilter50Hz		= false;	//управление фильтром 50Гц
/**
 * True when bit 0x04 of the second mode byte is clear; Device_Storage_Clear and
 * Device_Storage_Recording_MarkAsRead set it to false.
 */
public boolean flUnreadStorage				= false;	//непрочитанные данные в памяти
public boolean flDisplayLightOn				= false;	//подсветка дисплея включена
public boolean flBrokenLeadsControlIsSet	= false;	//контроль отрыва отведений установлен
public boolean flLowPowerConsumption        = false;    //режим экономичного потребления
public boolean flLeadsMode2                 = false;    //режим отведений 2
public static final int Device_Storage_BlockSize = 2052;
//-----------------------------------------------------------------------------------------------
/**
 * Инициализация
 * @param pRegistratorModule  Модуль регистратора
 * @param pConnector Коннектор интерфейса регистратора
 */
//-----------------------------------------------------------------------------------------------
public TMX2(final TRegistratorModule pRegistratorModule, final IRegistratorConnector pConnector)
{
	super(pRegistratorModule, pConnector);
} 
//-----------------------------------------------------------------------------------------------
@Override
public void Device_Connect() throws Exception
{
	// The base connect opens the connector; then eight start bytes go out, the device is reset and
	// the protocol version is read. Each try of a retrying command that connects repeats this
	// whole sequence, so a failed try always restarts from a reset device.
	super.Device_Connect();
	//старт опроса, сброс устройства, прочитать версию протокола --------------------
	Device_Start();
	Device_Reset();
	Thread.sleep(100); 	//после сброса, нужно подождать, пока устройство запустится
	// The version query is a single zero byte with no 42 header, and its 2-byte answer is read raw
	// rather than through Device_Response_Receive.
	byte[] Request		= new byte[]{0};
	byte[] Response		= new byte[2];
	Connector.Write(Request, Request.length);
	Connector.Read(Response, Response.length, CommandReadTimeout);
	Version = TDataConverter.ConvertBEByteArrayToInt16(Response, 0);
	RegistratorModule.Device.Log.WriteInfo("Holter", "MX2.Device_Connect(), device is connected, protocol: " + Version);
}
//-----------------------------------------------------------------------------------------------
@Override
public void Device_Disconnect() throws Exception
{
	//проверка подключения -----------------------------------------------------------
	if(!this.Device_IsConnected())
		return;
	//сброс устройства ---------------------------------------------------------------
	Device_Reset();
	//--------------------------------------------------------------------------------
	super.Device_Disconnect();
}
//-----------------------------------------------------------------------------------------------
protected void Device_Request_Send(byte[] Request) throws Exception
{
	// Writes the whole array as given; callers build the 42, command, length header themselves,
	// and no reply is read here.
	Connector.Write(Request, Request.length);
}
//-----------------------------------------------------------------------------------------------
protected byte[] Device_Response_Receive(int Timeout) throws Exception
{
	//чтение заголовка ответа --------------------------------------------------------
	byte[] ResponseBuffer = new byte[3];
	// Reads exactly three bytes: the prefix, the echoed command code and the data length; callers
	// compare the echoed code against their request.
	Connector.Read(ResponseBuffer, ResponseBuffer.length, Timeout);
	// A wrong first byte ends the read without consuming any data bytes, so the retry loops rely
	// on the next Device_Connect reset to clear the line.
	if(ResponseBuffer[0] != (byte)0x2A) throw new IOException("неверный префикс ответа");
	//проверить признак расширения данных --------------------------------------------
	int DataLength = ResponseBuffer[2] & 0x00FF;
	// Values above 200 are treated as a return code rather than a length; for example a header
	// byte of 0xE6 gives 230 and raises an exception naming 230, which the retry loops catch like
	// any other failure.
	if(DataLength > 200) throw new Exception("команда не поддерживается в режиме записи ЭКГ, RC: " + Integer.toString(DataLength));
	//--------------------------------------------------------------------------------
	if(DataLength > 0)
	{
		//чтение расширения данных ---------------------------------------------------
		byte[] ResponseDataBuffer = new byte[DataLength];
		Connector.Read(ResponseDataBuffer, ResponseDataBuffer.length, Timeout);
		// The header is kept in front of the data so callers index data from byte 3; for example
		// header 2A 04 04 plus four data bytes gives a 7-byte array with the mode bytes at 3..6.
		byte[] Result = new byte[ResponseBuffer.length + ResponseDataBuffer.length];
		System.arraycopy(ResponseBuffer, 0, Result, 0, ResponseBuffer.length);
		System.arraycopy(ResponseDataBuffer, 0, Result, ResponseBuffer.length, ResponseDataBuffer.length);
		return Result;
	}
	// With a zero data length only the 3-byte header is returned, so a caller that reads byte 3
	// gets an index exception, which its retry loop catches as a failed try.
	return ResponseBuffer;
}
//-----------------------------------------------------------------------------------------------
public void Device_Start() throws Exception
{
	byte[] Request;
	Request = new byte[8];
	// Eight bytes of 0x12 with no header; no reply is read, and Device_Connect sends this before
	// every reset.
	for(int I=0; I< Request.length; I++) Request[I] = (byte)0x12;
	Device_Request_Send(Request);
}
//-----------------------------------------------------------------------------------------------
public void Device_Stop() throws Exception
{
	byte[] Request;
	Request = new byte[8];
	// Eight bytes of 0x11 with no header, the counterpart of Device_Start; nothing is read back.
	for(int I=0; I< Request.length; I++) Request[I] = (byte)0x11;
	Device_Request_Send(Request);
}
//-----------------------------------------------------------------------------------------------
public void Device_Remount() throws Exception
{
	// Sends the stop burst and then the start burst back to back, with no reset or reply read in
	// between.
	Device_Stop();
	Device_Start();
}
//-----------------------------------------------------------------------------------------------
public void Device_Reset() throws Exception
{
	// Each try sends command 6 and then drains the line; the reset counts as done only when a read
	// times out, which shows the device has stopped sending.
	final int TryCount = 3;
	for(int I=0; I< TryCount; I++)
	{
		try
		{
			byte[] Request = new byte[3];
			Request[0] = 42;
			Request[1] = 6;
			Request[2] = 0;

			Device_Request_Send(Request);

			// Discards bytes that were already buffered, so only bytes arriving after the command
			// keep the drain loop going.
			Connector.Reading_Purge();

			int Count = 1024*1024;	//ждем чтения мегабайт
			int Timeout = 100;		//милисекунд на байт
			byte[] BA = new byte[1];

			// If all 1,048,576 single-byte reads succeed the device is still sending, so the try
			// ends without a timeout and the next try starts; after three such tries the method
			// throws.
			for(int J=0; J<Count; J++)
			{
				Connector.Read(BA, BA.length, Timeout);
			}
		}
		catch(final IOException IOE)
		{
			// A timeout is accepted either wrapped as the cause of an IOException or thrown
			// directly below, and both end the reset successfully; any other IOException leaves at
			// once without further tries.
			if(IOE.getCause() instanceof TimeoutException) return;
			throw IOE;
		}
		catch(final TimeoutException TE)
		{
			return;
		}
	}
	throw new IOException("не смог сбросить устройство");
}
//-----------------------------------------------------------------------------------------------
/**
 * Обновление параметров устройства
 */
//-----------------------------------------------------------------------------------------------
public void Device_Update() throws Exception
{
	// Makes up to five tries, each with its own connect and disconnect; a try returns as soon as
	// the identity, mode, storage-type and port-speed steps have all passed and the disconnect has
	// completed.
	final int TryCount = 5;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
	// Connect sits inside the outer try, so a failure while connecting is also caught and retried.
	Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;

		//информация об устройстве -->
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 0;
			Request[2] = 0;
			Device_Request_Send(Request);
			// The reply must echo command 0 and carry 10 data bytes: manufacturer at 3..4,
			// hardware word at 5..6, software version at 7..8 and device ID at 9..12.
			Response = Device_Response_Receive(CommandReadTimeout);

			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос данных прибора");
			if(Response[2] != 10) throw new Exception("ошибка ответа команды: запрос данных прибора");

			DeviceManufacturer	= TDataConverter.ConvertBEByteArrayToInt16(Response, 3) & 0x0000FFFF;

			DeviceHWVersion	= TDataConverter.ConvertBEByteArrayToInt16(Response, 5) & 0x0000FFFF;
			// DeviceType must be cut from the word before DeviceHWVersion is overwritten with its
			// high byte; for example a word of 0x0102 gives DeviceType 2 (DEVICETYPE_ESN0LITE) and
			// DeviceHWVersion 1.
			DeviceType		= (short)(DeviceHWVersion & 0x00FF);
			DeviceHWVersion	= (DeviceHWVersion & 0xFF00) >>> 8;

			DeviceSWVersion		= TDataConverter.ConvertBEByteArrayToInt16(Response, 7) & 0x0000FFFF;

			DeviceID = TDataConverter.ConvertBEByteArrayToInt32(Response, 9);



		Thread.sleep(20);

		//информация о режиме устройства -->
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 4;
			Request[2] = 0;
			Device_Request_Send(Request);
			// Command 4 returns four mode bytes at offsets 3..6, and the gates below use the
			// identity just read in this same try.
			Response = Device_Response_Receive(CommandReadTimeout);

			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос режима прибора");
			if(Response[2] != 4) throw new Exception("ошибка ответа команды: запрос режима прибора");

			// First mode byte: 0x01 frequency, 0x02 channels, 0x04 reo channel, 0x10 low power,
			// 0x20 movement, 0x40 recording, 0x80 IVR; the gated bits are forced false when the
			// gate fails, so no value from an earlier device carries over.
			Frequency = (Response[3] & 0x01) != 0 ? FREQUENCY_1000 : FREQUENCY_250;
			Channels = (Response[3] & 0x02) != 0 ? CHANNELS_8 : CHANNELS_3;
			flReoChannel = (Response[3] & 0x04) != 0;

			// Low power is read only for ESN0 with hardware version 1 or more, or ESN0LITE with
			// hardware version 2 or more, and in both cases firmware 31 or more; for example
			// ESN0LITE with hardware 1 and firmware 40 gets false.
			if ((DeviceType == DEVICETYPE_ESN0 && DeviceHWVersion >= 1) || (DeviceType == DEVICETYPE_ESN0LITE && DeviceHWVersion >= 2)) {
				if (DeviceSWVersion >= 31) {
					flLowPowerConsumption = (Response[3] & 0x10) != 0;		//режим экономичного потребления
				} else
					flLowPowerConsumption = false;
			} else
				flLowPowerConsumption = false;


			flMovementChannel = (Response[3] & 0x20) != 0;

			flRecording = (Response[3] & 0x40) != 0;

			// IVR is read for every ESN0 and for ESN0LITE from firmware 2; Device_SetMode writes
			// the bit back under the same gate.
			if (DeviceType == DEVICETYPE_ESN0  || (DeviceType == DEVICETYPE_ESN0LITE && DeviceSWVersion >= 2))
				flIVR = (Response[3] & 0x80) != 0;
			else
				flIVR = false;

			flDisplayOn = (Response[4] & 0x01) != 0;
			// Bits 0x02 and 0x04 of the second mode byte are inverted: a clear bit makes the flag
			// true.
			flControllingFilter50Hz = (Response[4] & 0x02) == 0;
			flUnreadStorage = (Response[4] & 0x04) == 0;

			// Bit 0x10 is tested first, so a byte with both 0x10 and 0x20 set gives LEADS_3.
			if ((Response[4] & 0x10) != 0) Leads = LEADS_3;			//3 отведения
			else if ((Response[4] & 0x20) != 0) Leads = LEADS_8;		//8 отведений

            flLeadsMode2 = (Response[4] & 0x40) != 0;           //режим отведений 2

			// Byte 5 bit 0x01 is the backlight. The broken-leads bit 0x04 and the hardware status
			// in byte 6 use a gate that, unlike the low-power gate, accepts ESN0LITE from hardware
			// version 1, with firmware 31 and 33 as minimums.
			flDisplayLightOn = (Response[5] & 0x01) != 0;


			//контроль отрыва отведений с версии Firmware 31
			if ((DeviceType == DEVICETYPE_ESN0 && DeviceHWVersion >= 1) || (DeviceType == DEVICETYPE_ESN0LITE && DeviceHWVersion >= 1))
				if (DeviceSWVersion >= 31)
					flBrokenLeadsControlIsSet = (Response[5] & 0x04) != 0;
				else
					flBrokenLeadsControlIsSet = false;
			else
				flBrokenLeadsControlIsSet = false;



			//аппаратный статус доступен с версии Firmware 33
			if ((DeviceType == DEVICETYPE_ESN0 && DeviceHWVersion >= 1) || (DeviceType == DEVICETYPE_ESN0LITE && DeviceHWVersion >= 1))
				if (DeviceSWVersion >= 33 )
					DeviceHardwareStatus = Response[6];
				else
					DeviceHardwareStatus = 0;
			else
				DeviceHardwareStatus = 0;


		//тип памяти устройства -->
			if(flRecording == false)
			{
				// Command 29 is sent only when the mode reply showed no recording; its reply has
				// five data bytes, of which Device_Update keeps only byte 4 as unsigned.
				Request = new byte[3];
				Request[0] = 42;
				Request[1] = 29;
				Request[2] = 0;
				Device_Request_Send(Request);
				Response = Device_Response_Receive(CommandReadTimeout);

				if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос типа памяти");
				if(Response[2] != 5) throw new Exception("ошибка ответа команды: запрос типа памяти");

				DeviceStorageType = Response[4] & 0xFF;
			}
			else
			{
				// The -1 marker falls to the default branch of Device_Storage_GetCapacity, which
				// gives 128 KiB.
				DeviceStorageType = -1;
			}



		//режим скорости порта (на DEVICETYPE_ESN0LITE с версии 28) -->
		if(flRecording == false)
		{
			// Sends command 31 with 0xFF, the same request Device_Port_Speed_Get uses, and keeps
			// reply byte 3 as unsigned; ESN0 gets it on any firmware, ESN0LITE from firmware 28.
			if(DeviceType == DEVICETYPE_ESN0 || (DeviceType == DEVICETYPE_ESN0LITE && DeviceSWVersion >= 28))
			{
				Request = new byte[4];
				Request[0] = 42;
				Request[1] = 31;
				Request[2] = 1;
				Request[3] = (byte)0xFF;
				Device_Request_Send(Request);
				Response = Device_Response_Receive(CommandReadTimeout);

				if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: установка скорости порта");
				if(Response[2] != 1) throw new Exception("ошибка ответа команды: установка скорости порта");

				DevicePortSpeed = Response[3] & 0xFF;
			}
			else
			{
				// Zero here means the command is not available, while -1 in the recording branch
				// means it was skipped; the block reader only raises the speed when the value is 0
				// or more.
				DevicePortSpeed = 0;
			}
		}
		else
		{
			DevicePortSpeed = -1;
		}
	}
	finally
	{
		// Runs whether parsing passed or threw, so the next try begins with a fresh Device_Connect
		// and its reset.
		this.Device_Disconnect();
	}
		// Reached only after the finally block's disconnect has succeeded; an exception from the
		// disconnect makes the try count as failed.
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	// Only the last try's error is kept and wrapped; the messages of earlier tries are dropped.
	if(_E != null) throw new IOException("ошибка выполнения Update(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_SetMode() throws Exception
{
	// Writes the current field values to the device with command 3 and reloads the fields from the
	// mode the device reports back, with up to three connect-send-disconnect tries.
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			// Eight data bytes: bytes 3..6 are all 0xFF, and bytes 7..10 follow the same layout as
			// the four mode bytes that Device_Update parses.
			Request = new byte[11];
			Request[0] = 42;
			Request[1] = 3;
			Request[2] = 8;
			Request[3] = (byte)0xFF;
			Request[4] = (byte)0xFF;
			Request[5] = (byte)0xFF;
			Request[6] = (byte)0xFF;
			Request[7] = 0x00;
				// Byte 7 is built bit for bit from the fields, using the same positions the mode
				// parser reads.
				if (this.Frequency == FREQUENCY_1000) Request[7] |= 0x01;
				if (this.Channels == CHANNELS_8) Request[7] |= 0x02;
				if (this.flReoChannel) Request[7] |= 0x04;

			if (this.flMovementChannel) Request[7] |= 0x20;

			if (this.flRecording) Request[7] |= 0x40;

			// The IVR bit is written only under the same gate used when it is read, so on other
			// devices it stays clear.
			if (DeviceType == DEVICETYPE_ESN0  || (DeviceType == DEVICETYPE_ESN0LITE && DeviceSWVersion >= 2))
				if (this.flIVR) Request[7] |= 0x80;

			// flLowPowerConsumption decides the reo and movement bits no matter what those flags
			// say; for example with low power on and flReoChannel true, 0x10 is set and 0x04 is
			// cleared.
			if (flLowPowerConsumption) {
				Request[7] |= 0x10;
				Request[7] &= ~0x04;			//REO
				Request[7] &= ~0x20;			//LMA
			} else {
				Request[7] |= 0x04;				//REO
				Request[7] |= 0x20;				//LMA
			}

			// Byte 8 mirrors the second mode byte, including its inverted bits.
			Request[8] = 0x00;
			if(flDisplayOn) Request[8] |= 0x01;

			// The 50 Hz bit is inverted too, matching the way it is parsed: a cleared bit turns the filter on.
			if(!flControllingFilter50Hz) Request[8] |= 0x02;

			// The unread bit is inverted on the way out too: 0x04 is written when flUnreadStorage
			// is false, the same bit Device_Storage_Recording_MarkAsRead sets.
			if(flUnreadStorage) Request[8] |= 0x00;
			else					  Request[8] |= 0x04;

            if(flLeadsMode2)        Request[8] |= (byte)0x40;


			// Byte 9 carries only the backlight bit, so the broken-leads bit 0x04 is not sent from
			// here; byte 10 is zero.
			Request[9] = 0x00;
					
			if(flDisplayLightOn)		Request[9] |= 0x01;

			Request[10] = 0x00;

			this.Device_Request_Send(Request);
			// The reply must echo command 3 with four data bytes, and is then parsed with the same
			// rules as in Device_Update, so the fields end up holding the mode the device reports
			// rather than the one requested.
			Response = Device_Response_Receive(CommandReadTimeout);

			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: установка режима прибора");
			if(Response[2] != 4) throw new Exception("ошибка ответа команды: установка режима прибора");

			this.Frequency = (Response[3] & 0x01) != 0 ? FREQUENCY_1000 : FREQUENCY_250;
			this.Channels = (Response[3] & 0x02) != 0 ? CHANNELS_8 : CHANNELS_3;
			this.flReoChannel = (Response[3] & 0x04) != 0;

			if ((DeviceType == DEVICETYPE_ESN0 && DeviceHWVersion >= 1) || (DeviceType == DEVICETYPE_ESN0LITE && DeviceHWVersion >= 2)) {
				if (DeviceSWVersion >= 31) {
					flLowPowerConsumption = (Response[3] & 0x10) != 0;		//режим экономичного потребления
				} else
					flLowPowerConsumption = false;
			} else
				flLowPowerConsumption = false;


			this.flMovementChannel = (Response[3] & 0x20) != 0;

			this.flRecording = (Response[3] & 0x40) != 0;

			if (DeviceType == DEVICETYPE_ESN0  || (DeviceType == DEVICETYPE_ESN0LITE && DeviceSWVersion >= 2))
				flIVR = (Response[3] & 0x80) != 0;
			else
				flIVR = false;



			this.flDisplayOn = (Response[4] & 0x01) != 0;
			this.flControllingFilter50Hz = (Response[4] & 0x02) == 0;
			this.flUnreadStorage = (Response[4] & 0x04) == 0;

			if ((Response[4] & 0x10) != 0) Leads = LEADS_3;			//3 отведения
			else if ((Response[4] & 0x20) != 0) Leads = LEADS_8;		//8 отведений

            flLeadsMode2 = (Response[4] & 0x40) != 0;           //режим отведений 2



			this.flDisplayLightOn = (Response[5] & 0x01) != 0;

			//контроль отрыва отведений с версии Firmware 31
			if ((DeviceType == DEVICETYPE_ESN0 && DeviceHWVersion >= 1) || (DeviceType == DEVICETYPE_ESN0LITE && DeviceHWVersion >= 1))
				if (DeviceSWVersion >= 31)
					flBrokenLeadsControlIsSet = (Response[5] & 0x04) != 0;
				else
					flBrokenLeadsControlIsSet = false;
			else
				flBrokenLeadsControlIsSet = false;



			//аппаратный статус доступен с версии Firmware 33
			if ((DeviceType == DEVICETYPE_ESN0 && DeviceHWVersion >= 1) || (DeviceType == DEVICETYPE_ESN0LITE && DeviceHWVersion >= 1))
				if (DeviceSWVersion >= 33 )
					DeviceHardwareStatus = Response[6];
				else
					DeviceHardwareStatus = 0;
			else
				DeviceHardwareStatus = 0;




	}
	finally
	{
		this.Device_Disconnect();
	}
		// As in Device_Update, a try succeeds only once its disconnect has also completed.
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	// Wraps the last try's error and drops the earlier ones.
	if(_E != null) throw new IOException("ошибка выполнения Device_SetMode(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public int Device_InterfaceModule_GetData() throws Exception
{
	// Reads a 32-bit value with a command that has no framing, and returns 0 instead of throwing
	// when every try fails while waiting for the answer.
	final int TryCount = 3;
	int NoReplyCount = 0;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
		try
		{
			// Eight bytes of 13 with no 42 header; the answer is four raw bytes read straight from
			// the connector, not through Device_Response_Receive.
			byte[] Request = new byte[8]; for(int J=0; J< Request.length; J++) Request[J] = 13;
			Device_Request_Send(Request);

			try
			{
				byte[] Response = new byte[4];
				Connector.Read(Response, Response.length, CommandReadTimeout);

				// The four bytes are converted by TDataConverter from offset 0, and the return
				// inside the inner try still runs the disconnect in the finally block.
				return TDataConverter.ConvertBEByteArrayToInt32(Response, 0);
			}
			catch(Exception E)
			{
				// Only failures of the read itself are counted; a failure while connecting or
				// sending is not, and it ends up as the thrown error.
				NoReplyCount++;
				throw E;
			}
		}
		finally
		{
		this.Device_Disconnect();
		}
	}
	catch(final Exception E)
	{
		// The count is compared in each catch, so it can match only on the third try; for example
		// three read timeouts give a count of 3 and return 0, but one connect failure plus two
		// timeouts leaves it at 2 and the last error is thrown.
		if(NoReplyCount == TryCount) return 0;
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_InterfaceModule_GetData(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public int Device_Port_Speed_Set(int Value) throws Exception
{
	// Opens no connection and makes no retries; ESN0 on any firmware and ESN0LITE from firmware 28
	// get command 31 with the value, and other devices get -1 with nothing sent.
	if (DeviceType == DEVICETYPE_ESN0 || (DeviceType == DEVICETYPE_ESN0LITE && DeviceSWVersion >= 28)) {
		byte[] Request = new byte[4];
		byte[] Response;
		Request[0] = 42;
		Request[1] = 31;
		Request[2] = 1;
		Request[3] = (byte) Value;
		Device_Request_Send(Request);
		Response = Device_Response_Receive(CommandReadTimeout);

		if (Response[1] != Request[1])
			throw new Exception("ошибка выполнения команды: установка скорости порта");
		if (Response[2] != 1)
			throw new Exception("ошибка ответа команды: установка скорости порта");

		// Stores the requested value, not the reply; the reply byte is returned as unsigned, so
		// the two can differ.
		DevicePortSpeed = Value;

		return Response[3] & 0xFF;
	} else
		return -1;
}
//-----------------------------------------------------------------------------------------------
public int Device_Port_Speed_Get() throws Exception
{
	// Sends 0xFF as the value, which Device_Update also uses for its speed query, and returns
	// reply byte 3 without changing DevicePortSpeed; unsupported devices get an exception instead
	// of -1.
	if (DeviceType == DEVICETYPE_ESN0 || (DeviceType == DEVICETYPE_ESN0LITE && DeviceSWVersion >= 28)) {
		final int TryCount = 3;
		Exception _E = null;
		for (int I = 0; I < TryCount; I++) {
			try {
				this.Device_Connect();
				try {
					byte[] Request;
					byte[] Response;
					Request = new byte[4];
					Request[0] = 42;
					Request[1] = 31;
					Request[2] = 1;
					Request[3] = (byte) 0xFF;
					Device_Request_Send(Request);
					Response = Device_Response_Receive(CommandReadTimeout);

					if (Response[1] != Request[1])
						throw new Exception("ошибка выполнения команды: установка скорости порта");
					if (Response[2] != 1)
						throw new Exception("ошибка ответа команды: установка скорости порта");

					return Response[3] & 0xFF;
				} finally {
					this.Device_Disconnect();
				}
			} catch (final Exception E) {
				_E = E;
			}
		}
		throw new IOException("ошибка выполнения Device_Port_Speed_Get(), " + _E.getLocalizedMessage(), _E);
	} else
		throw new Exception("Device_Port_Speed_Get() not supported in this version of firmware");
}
//-----------------------------------------------------------------------------------------------
public void Device_Clock_SetTime(final TDateTime Value) throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		final int SS, NN, HH, DD, MM, YY;
		SS = Value.getSeconds();
		NN = Value.getMinutes();
		HH = Value.getHours();
		DD = Value.getDate();
		MM = Value.getMonth();
		// Two BCD digits carry only the year minus 2000, so the offset must lie in 0..99 to
		// survive the trip.
		YY = Value.getYear() - 2000;
			Request = new byte[10];
			Request[0] = 42;
			Request[1] = 7;
			Request[2] = 7;
			// Each field is packed as two BCD digits: for example 47 seconds gives (4 << 4) | 7 =
			// 0x47.
			Request[3] = (byte) ((SS / 10) << 4 | (SS % 10));
			Request[4] = (byte) ((NN / 10) << 4 | (NN % 10));
			Request[5] = (byte) ((HH / 10) << 4 | (HH % 10));
			// Byte 6 is left at zero; Device_Clock_GetTime skips byte 6 as well, so date fields
			// sit at 7..9 in both directions.
			Request[7] = (byte) ((DD / 10) << 4 | (DD % 10));
			Request[8] = (byte) ((MM / 10) << 4 | (MM % 10));
			Request[9] = (byte) ((YY / 10) << 4 | (YY % 10));
			this.Device_Request_Send(Request);
			// The reply is read so that it does not stay on the line, but its echo and length are
			// not checked.
			this.Device_Response_Receive(CommandReadTimeout);
	}
	finally
	{
		this.Device_Disconnect();
	}
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	if(_E != null) throw new IOException("ошибка выполнения Device_Clock_SetTime(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
//ВНИМАНИЕ: ПРОВЕРИТЬ ПРАВИЛЬНОСТЬ ВОЗВРАЩАЕМЫХ ДАТЫ/ВРЕМЕНИ
public TDateTime Device_Clock_GetTime()  throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 8;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: получение времени");
			if(Response[2] != 7) throw new Exception("ошибка ответа команды: получение времени");
			final int SS, NN, HH, DD, MM, YY;
			// Reverses the BCD packing: 0x47 gives 4 * 10 + 7 = 47, with byte 6 skipped as in
			// Device_Clock_SetTime.
			SS = (Response[3] >>> 4) * 10 + (Response[3] & 0x000F);
			NN = (Response[4] >>> 4) * 10 + (Response[4] & 0x000F);
			HH = (Response[5] >>> 4) * 10 + (Response[5] & 0x000F);
			DD = (Response[7] >>> 4) * 10 + (Response[7] & 0x000F);
			MM = (Response[8] >>> 4) * 10 + (Response[8] & 0x000F);
			// Adds back the 2000 that Device_Clock_SetTime subtracted.
			YY = (Response[9] >>> 4) * 10 + (Response[9] & 0x000F) + 2000;
			return new TDateTime(YY, MM, DD, HH, NN, SS, 0);
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Clock_GetTime(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public static class TBatteryState
{
/**
 * Filled from data bytes 3 and 4 of the command 14 reply, in volts.
 */
public double Ubat1;
public double Ubat2;
}
//-----------------------------------------------------------------------------------------------
public TBatteryState Device_Battery_GetState()  throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 14;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос состояния батарей");
			if(Response[2] != 2) throw new Exception("ошибка ответа команды: запрос состояния батарей");
			final TBatteryState Result = new TBatteryState();
			// Each voltage is an unsigned byte in hundredths of a volt, 0..2.55 V.
			Result.Ubat1 = (double)(Response[3] & 0xFF) / 100;
			Result.Ubat2 = (double)(Response[4] & 0xFF) / 100;
			return Result;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Battery_GetState(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public boolean Device_Display_SwitchLight(boolean flOn) throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[4];
			Request[0] = 42;
			Request[1] = 24;
			Request[2] = 1;
			// Command 24 carries one data byte, 1 for on and 0 for off.
			Request[3] = (byte)(flOn ? 1 : 0);
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: установка подсветки экрана");
			if(Response[2] != 1) throw new Exception("ошибка ответа команды: установка подсветки экрана");
			// Returns the state the device reports, which may differ from flOn; flDisplayLightOn
			// is not updated here.
			return Response[3] != 0;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Display_SwitchLight(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Storage_Clear() throws Exception
{
	//отключение записи, если режим записи был включен --------------------------------
	if(this.flRecording)
	{
		// Uses the cached flag from the last mode read, not a fresh query, and the stop runs its
		// own connect and disconnect before the clearing tries start.
		this.Device_Storage_Recording_Stop();
	}

	//ёмкость памяти устройства -------------------------------------------------------
	Device_Storage_GetCapacity();

	//очистка памяти ------------------------------------------------------------------
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
		try
		{
			this.Device_Connect();
			try
			{
				byte[] Request;
				byte[] Response;
				Request = new byte[3];
				Request[0] = 42;
				Request[1] = 12;
				Request[2] = 0;
				// Command 12 starts the erase; the device may send several replies before the
				// final one.
				Device_Request_Send(Request);

				// This local 10 s timeout hides the 3 s class constant for each wait in the loop
				// below.
				final int CommandReadTimeout = 10*1000; 	//таймаут

				// Keeps reading replies until one carries two data bytes; replies with other
				// lengths are discarded, and each wait may take up to 10 s.
				do
				{
					Response = Device_Response_Receive(CommandReadTimeout);
				}
				while(Response[2] != 2);

				if (this.DeviceType == DEVICETYPE_ESN0LITE && this.DeviceSWVersion >= 31)
				{
					// For ESN0LITE from firmware 31 the last two reply bytes hold an error count,
					// which is logged.
					int ErrorsCount = TDataConverter.ConvertBEByteArrayToInt16(Response, Response.length-2);

					RegistratorModule.Device.Log.WriteInfo("Holter", "Device_Storage_Clear(), storage clearing errors: " + ErrorsCount);

					if (ErrorsCount > 0)	//есть признак битых блоков
					{
						// Device_Storage_GetState runs its own connect and disconnect cycle inside
						// this try.
						int BadBlockCount = Device_Storage_GetState();	//получить кол-во битых блоков, чтобы убедиться
						if(BadBlockCount > 0  &&  I==(TryCount-1))
						{
							throw new Exception("регистратор очищен, но обнаружены битые блоки, число: " + Integer.toString(BadBlockCount));
						}
					}

					if(Response[Response.length-2] != 0  &&  Response[Response.length-2] == 1  &&  I==(TryCount-1))
					{
						throw new Exception("регистратор очищен, но обнаружена неисправимая ошибка памяти, рекомендуется выслать регистратор в ремонт");
					}
				}
				//на старых прошивках регистратора не проверяем, очищен он или нет
				else if(Response[Response.length-2] == 0  &&  Response[Response.length-2] == 1  &&  I==(TryCount-1))
				{
					throw new Exception("регистратор очищен, но обнаружена неисправимая ошибка памяти, рекомендуется выслать регистратор в ремонт");
				}


				// The flag is cleared only on this success path; a thrown exception leaves it as
				// it was.
				this.flUnreadStorage = false;    //сбрасываем признак наличия непрочитанной истории
				return;
			}
			finally
			{
				this.Device_Disconnect();
			}
		}
		catch(final Exception E)
		{
			_E = E;
		}
	}
	throw new IOException("ошибка выполнения Device_Storage_Clear(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public int Device_Storage_GetType() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 29;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос типа памяти");
			if(Response[2] != 5) throw new Exception("ошибка ответа команды: запрос типа памяти");
			// Returns the four bytes from offset 4 as one 32-bit value, while Device_Update keeps
			// only byte 4 of the same reply.
			return TDataConverter.ConvertBEByteArrayToInt32(Response, 4);
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_GetType(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public int Device_Storage_GetCapacity() throws Exception
{
	// Maps DeviceStorageType to a byte count without talking to the device: for example 0xd3 gives
	// 524288, and any other value, including -1, gives 131072.
	switch(this.DeviceStorageType)
	{
		case 0xd3: return 512 * 1024;
		case 0xda: return 128 * 1024;
		case 0xdc: return 256 * 1024;
		default: return 128 * 1024;
	}
}
//-----------------------------------------------------------------------------------------------
public int Device_Storage_GetState() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;

			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 25;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);

			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос состояния памяти");
			if(Response[2] != 2) throw new Exception("ошибка ответа команды: запрос состояния памяти");

			if(this.DeviceType == DEVICETYPE_ESN0  ||  (this.DeviceType == DEVICETYPE_ESN0LITE  &&  this.DeviceSWVersion >= 30))
			{
				// ESN0 and ESN0LITE from firmware 30 report the count in byte 4 alone; older
				// ESN0LITE firmware combines bytes 3 and 4, so 0x00 0x05 gives 5.
				return Response[4];
			}
			else
			{
				return (Response[3] << 8) | Response[4];
			}
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_GetState(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Storage_ResetWatermark() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
			Request = new byte[8];
			Request[0] = 42;
			Request[1] = 19;
			// Command 19 with five zero data bytes; the reply is read but not checked.
			Request[2] = 5;
			Request[3] = 0;
			Request[4] = 0;
			Request[5] = 0;
			Request[6] = 0;
			Request[7] = 0;
			Device_Request_Send(Request);
			Device_Response_Receive(CommandReadTimeout);
	}
	finally
	{
		this.Device_Disconnect();
	}
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_ResetWatermark(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public static class TStorageWatermark
{
	/**
	 * Offset holds 12 bits (0..4095) and BlockIndex holds 24 bits, both decoded little-endian from
	 * the watermark reply.
	 */
	public int Offset;
	public int BlockIndex;
}
//-----------------------------------------------------------------------------------------------
public TStorageWatermark Device_Storage_GetWatermark() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 15;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос текущего адреса");
			if(Response[2] != 5) throw new Exception("ошибка ответа команды: запрос текущего адреса");
			final TStorageWatermark Result = new TStorageWatermark();
			// Bytes 3..4 are little-endian and masked to 12 bits: for example 0x34 0x12 gives
			// 0x1234 & 0x0FFF = 0x234 = 564; bytes 5..7 of 0x01 0x00 0x00 give block 1.
			Result.Offset = ((Response[3] & 0xFF) | (Response[4] & 0xFF) << 8) & 0x0FFF;
			Result.BlockIndex = ((Response[5] & 0xFF) | (Response[6] & 0xFF) << 8 | (Response[7] & 0xFF) << 16) & 0x00FFFFFF;
			return Result;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_GetWatermark(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Storage_Recording_Start() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;

			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 9;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);

			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: включение записи");
			if(Response[2] != 1) throw new Exception("ошибка ответа команды: включение записи");

			// The one reply byte must have bit 0x40 set, the same recording bit as in the first
			// mode byte; otherwise the try fails and is retried.
			if((Response[3] & 0x40) == 0) throw new Exception("ошибка включения записи");

		flRecording = true;
	}
	finally
	{
		this.Device_Disconnect();
	}
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_Recording_Start(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Storage_Recording_Stop() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;

			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 10;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);

			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: выключение записи");
			if(Response[2] != 1) throw new Exception("ошибка ответа команды: выключение записи");

			// Here the recording bit must be clear before flRecording is set to false.
			if((Response[3] & 0x40) != 0) throw new Exception("ошибка выключения записи");

		this.flRecording = false;
	}
	finally
	{
		this.Device_Disconnect();
	}
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_Recording_Stop(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public boolean Device_Storage_Recording_IsActive() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 4;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			// The mode query (command 4) answers the same 4-byte mode that Device_Update parses.
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: проверка записи");
			if(Response[2] != 4) throw new Exception("ошибка ответа команды: проверка записи");
			// Reads the same 0x40 bit as the mode parser, but does not update flRecording.
			return (Response[3] & 0x40) != 0;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_Recording_IsActive(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public static class TRecordingSize
{
	/**
	 * Offset holds 12 bits and BlockCount holds 24 bits, with the same byte layout as
	 * TStorageWatermark.
	 */
	public int Offset;
	public int BlockCount;
}
//-----------------------------------------------------------------------------------------------
public TRecordingSize Device_Storage_Recording_GetSize() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 20;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: запрос размера записи");
			if(Response[2] != 5) throw new Exception("ошибка ответа команды: запрос размера записи");
			final TRecordingSize Result = new TRecordingSize();
			// Decoded exactly like Device_Storage_GetWatermark, from the reply to command 20.
			Result.Offset = ((Response[3] & 0xFF) | (Response[4] & 0xFF) << 8) & 0x0FFF;
			Result.BlockCount = ((Response[5] & 0xFF) | (Response[6] & 0xFF) << 8 | (Response[7] & 0xFF) << 16) & 0x00FFFFFF;
			return Result;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_GetRecordingSize(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
//ВНИМАНИЕ: ПРОВЕРИТЬ ПРАВИЛЬНОСТЬ ВОЗВРАЩАЕМЫХ ДАТЫ/ВРЕМЕНИ
public TDateTime Device_Storage_Recording_GetTimestamp() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 18;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: получение времени начала записи");
			if(Response[2] != 7) throw new Exception("ошибка ответа команды: получение времени начала записи");
			final int SS, NN, HH, DD, MM, YY;
			// Same BCD layout as Device_Clock_GetTime, with byte 6 skipped, from the reply to
			// command 18.
			SS = (Response[3] >>> 4) * 10 + (Response[3] & 0x000F);
			NN = (Response[4] >>> 4) * 10 + (Response[4] & 0x000F);
			HH = (Response[5] >>> 4) * 10 + (Response[5] & 0x000F);
			DD = (Response[7] >>> 4) * 10 + (Response[7] & 0x000F);
			MM = (Response[8] >>> 4) * 10 + (Response[8] & 0x000F);
			YY = (Response[9] >>> 4) * 10 + (Response[9] & 0x000F) + 2000;
			return new TDateTime(YY, MM, DD, HH, NN, SS, 0);
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_GetRecordingTimestamp(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
private void Device_Storage_Recording_DoReadBlocks(int Position, final byte[][] Blocks) throws Exception
{
	// Opens no connection and makes no retries; it sends one command 11 and fills each buffer in
	// Blocks in order, so each buffer's length sets how many bytes are expected for it.
	final int Count = Blocks.length;

	final byte[] Request = new byte[9];
	Request[0] = 42;
	Request[1] = 11;
	Request[2] = 6;
	// Position and count each go out as 24-bit little-endian values: for example position 0x012345
	// becomes 45 23 01, and three blocks become 03 00 00.
	Request[3] = (byte)(Position & 0xFF);
	Request[4] = (byte)((Position >>> 8) & 0xFF);
	Request[5] = (byte)((Position >>> 16) & 0xFF);
	Request[6] = (byte)(Count & 0xFF);
	Request[7] = (byte)((Count >>> 8) & 0xFF);
	Request[8] = (byte)((Count >>> 16) & 0xFF);

	System.out.println("COMMAND:  READ BLOCKS: " + Blocks.length);
	// Purged before sending, so stale bytes are not taken as the start of the first block.
	Connector.Reading_Purge();
	Device_Request_Send(Request);

	//чтение ----------------------------------------------------------------------
	int CommandReadTimeout = 60 * 1000; 	//таймаут
	// The first block may wait up to 60 s for the device to start sending; each later block gets 1
	// s.
	int BlockReadTimeout = 1000; 			//таймаут

	for(int I=0; I<Count; I++)
	{
		try
		{
			final int Size = Blocks[I].length;
			final int ActualSize = Connector.Read(Blocks[I], Size, I==0 ? CommandReadTimeout : BlockReadTimeout);

			// A short read is only printed; the block keeps whatever its tail held before and
			// reading goes on.
			if(ActualSize != Size)
			{
				System.out.println("MISSED SIZE: " + (Size - ActualSize));
			}
		}
		catch(Exception E)
		{
			System.out.println("EXCEPTION: " + E.toString() + ", iteration: " + I + ", in buffer: " + Connector.Reading_Avaiable());
			// Rethrown unchanged, so Device_Storage_Recording_ReadBlocks can tell a timeout from
			// other errors.
			throw E;
		}
	}

	// Called only after every block has been read; an exception skips it.
	Connector.Normalize();
}
//-----------------------------------------------------------------------------------------------
public void Device_Storage_Recording_ReadBlocks(int Position, final byte[][] Blocks) throws Exception
{
	//захардкожено "LOW"
	final int Reading_PortSpeed_Low = 4;

	//если читаем с начала, то выставить скорость 0
	if(Position == 0)
	{
		// Reading from position 0 first sets speed code 0 through Device_Port_Speed_Set, which
		// also writes DevicePortSpeed.
		Device_Port_Speed_Set(0);
	}

	//чтение в цикле для снижения скорости после таймаута ---
	final int TryCount = 3;
	Exception _E = null;
	while (true)
	{
		// Each round makes three tries at the same position; only timeouts, direct or as the cause
		// of an IOException, are retried after a 110 ms pause, while other errors leave at once.
		for (int I = 0; I < TryCount; I++) {
			try {
				Device_Storage_Recording_DoReadBlocks(Position, Blocks);
				// A 110 ms pause also follows a successful read before returning.
				Thread.sleep(110);
				return;
			} catch (final IOException IOE) {
				if (IOE.getCause() instanceof TimeoutException) {
					_E = IOE;
					Thread.sleep(110);
					RegistratorModule.Device.Log.WriteInfo("Holter", "Device_Storage_Recording_ReadBlocks(), reading timeout");
				} else throw IOE;
			} catch (final TimeoutException TE) {
				_E = TE;
				Thread.sleep(110);
				RegistratorModule.Device.Log.WriteInfo("Holter", "Device_Storage_Recording_ReadBlocks(), reading timeout");
			}
		}
		// The speed is changed only for ESN0LITE from firmware 28 and ESN0 from firmware 12; on
		// other devices the loop stops after one round of three timeouts.
		if((this.DeviceType == DEVICETYPE_ESN0LITE  && this.DeviceSWVersion >= 28)  ||  (this.DeviceType == DEVICETYPE_ESN0  &&  this.DeviceSWVersion >= 12))
		{
			// The code moves up one step per failed round until it reaches 4: starting from 0, the
			// codes 1, 2, 3 and 4 are tried in turn, so up to five rounds, or 15 reads, happen
			// before the last timeout is thrown.
			if(DevicePortSpeed>=0 && DevicePortSpeed < Reading_PortSpeed_Low)
			{
				Device_Port_Speed_Set(DevicePortSpeed + 1);
				RegistratorModule.Device.Log.WriteInfo("Holter", "Device_Storage_Recording_ReadBlocks(), reading speed: " + DevicePortSpeed);
			}
			else break;
		}
		else break;
	}
	// Every try timed out and the speed can be lowered no further, so the blocks hold no data.
	throw _E;
}
//-----------------------------------------------------------------------------------------------
public void Device_Storage_Recording_MarkAsRead() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
		// Uses the Device_SetMode command, but with bytes 3..7 of 0, 4, 0, 0, 0 instead of 0xFF
		// fillers and the current mode bits; only byte 8 bit 0x04, the inverted unread bit, is
		// set.
		Request = new byte[11];
		Request[ 0] = 42;
		Request[ 1] = 3;
		Request[ 2] = 8;
		Request[ 3] = 0;
		Request[ 4] = 4;
		Request[ 5] = 0;
		Request[ 6] = 0;
		Request[ 7] = 0;
		Request[ 8] = 0;
		Request[ 8] |= 4;
		Request[ 9] = 0;
		Request[10] = 0;
		this.Device_Request_Send(Request);
		Response = Device_Response_Receive(CommandReadTimeout);
		if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: метка записи как прочтённая");
		if(Response[2] != 4) throw new Exception("ошибка ответа команды: метка записи как прочтённая");
		// The try counts as done only when the device reports bit 0x04 set in the second mode
		// byte; otherwise it throws and retries.
		this.flUnreadStorage = (Response[4] & 0x04) == 0;
		if(this.flUnreadStorage) throw new Exception("ошибка установки команды: метка записи как прочтённая");
	}
	finally
	{
		this.Device_Disconnect();
	}
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Storage_Recording_MarkAsRead(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Monitoring_Start() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		// Unlike most commands it neither connects nor disconnects, and it works on the connection
		// already open.
		byte[] Request;
		byte[] Response;
			Request = new byte[3];
			Request[0] = 42;
			Request[1] = 5;
			Request[2] = 0;
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: старт режима мониторинга");
			// Success is judged by bit 0x08 of the first reply byte; the data length is not
			// checked.
			if((Response[3] & 0x08) == 0) throw new Exception("ошибка ответа команды: старт режима мониторинга");
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Monitoring_Start(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Monitoring_Stop() throws Exception
{
	byte[] Request;
	
		// The same three bytes as the reset command in Device_Reset, sent three times with no
		// reply read and no drain.
		Request = new byte[3];
		Request[0] = 42;
		Request[1] = 6;
		Request[2] = 0;

	final int TryCount = 3;
	for(int I=0; I<TryCount; I++)
	{
		Device_Request_Send(Request);
	}
}
//-----------------------------------------------------------------------------------------------
public void Device_Monitoring_ReadBuffer(byte[] Buffer, int Size) throws Exception
{
	// A raw read of Size bytes with the 3 s timeout; no header is parsed, so the caller must know
	// the layout of the stream.
	Connector.Read(Buffer, Size, CommandReadTimeout);
}
//-----------------------------------------------------------------------------------------------
public void Device_Monitoring_Normalize() throws Exception
{
	byte[] Request;
	
		// Command 22 is sent three times without reading any reply, like Device_Monitoring_Stop.
		Request = new byte[3];
		Request[0] = 42;
		Request[1] = 22;
		Request[2] = 0;

	final int TryCount = 3;
	for(int I=0; I<TryCount; I++)
	{
		Device_Request_Send(Request);
	}
}
//-----------------------------------------------------------------------------------------------
public boolean Device_Monitoring_Shunt_Set(boolean Value) throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
			Request = new byte[4];
			Request[0] = 42;
			Request[1] = 33;
			Request[2] = 1;
			Request[3] = (byte)(Value ? 1 : 0);
			Device_Request_Send(Request);
			Response = Device_Response_Receive(CommandReadTimeout);
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: установка шунта");
			if(Response[2] != 1) throw new Exception("ошибка ответа команды: установка шунта");
			// Returns bit 0x04 of the single reply byte.
			return (Response[3] & 0x04) != 0;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Monitoring_Shunt_Set(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public void Device_Monitoring_50HzFilter_Set(boolean Value) throws Exception
{
	byte[] Request;
	
		Request = new byte[4];
		Request[0] = 42;
		Request[1] = 23;
		Request[2] = 1;
		// True sends 0x03 and false sends 0x00; the request is sent three times with no reply read
		// and flControllingFilter50Hz left as it is.
		Request[3] = (byte)(Value ? 0x03 : 0x00);

	final int TryCount = 3;
	for(int I=0; I<TryCount; I++)
	{
		Device_Request_Send(Request);
	}
}
//-----------------------------------------------------------------------------------------------
public boolean Device_SetBrokenLeadsControl(boolean Value) throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;
		Request = new byte[4];
		Request[0] = 42;
		// Sends the same command 33 bytes as Device_Monitoring_Shunt_Set and returns bit 0x04 of
		// the reply; flBrokenLeadsControlIsSet is not updated.
		Request[1] = 33;
		Request[2] = 1;
		Request[3] = (byte)(Value ? 1 : 0);
		Device_Request_Send(Request);
		Response = Device_Response_Receive(CommandReadTimeout);
		if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: установка контроля обрывов");
		if(Response[2] != 1) throw new Exception("ошибка ответа команды: установка контроля обрывов");
		return (Response[3] & 0x04) != 0;
	}
	finally
	{
		this.Device_Disconnect();
	}
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_SetBrokenLeadsControl(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public static class TPatientInfo
{
	/**
	 * Name is a fixed 128-byte field, GUID a 16-byte field, and BirthDate is sent as an 8-byte
	 * double through TDataConverter.
	 */
	public byte[] Name;
	public double BirthDate;
	public byte Gender;
	public byte Constitution;
	public int Diagnose;
	public byte[] GUID;
	//------------------------------------------------------------------------------------------
	public void Name_Set(final String Value) throws UnsupportedEncodingException
	{
		// The trimmed name is encoded as windows-1251, one byte per character.
		byte[] NameBA = Value.trim().getBytes("windows-1251");

		Name = new byte[128];

		// Longer names are cut at 128 bytes, and shorter ones leave zero bytes at the end of the
		// new array.
		int Length = NameBA.length; if(Length > Name.length) Length = Name.length;
		System.arraycopy(NameBA, 0, this.Name, 0, Length);
	}
	//------------------------------------------------------------------------------------------
	public String Name_Get() throws UnsupportedEncodingException
	{
		// String.trim also removes the zero padding, since NUL characters are below U+0020.
		return new String(Name, "windows-1251").trim();
	}
}
//-----------------------------------------------------------------------------------------------
public void Device_Patient_SetInfo(final TPatientInfo Value) throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
	try
	{
		this.Device_Connect();
	try
	{
		byte[] Request;
		byte[] Response;

			// 4 + 128 + 8 + 1 + 1 + 4 + 16 = 162 bytes, so the length byte is 159: one zero byte
			// at 3, then the 158-byte record that Device_Patient_GetInfo reads back.
			Request = new byte[4+128+8+1+1+4+16];
			Request[0] = 42;
			Request[1] = 1;
			Request[2] = (byte)(Request.length - 3);
			Request[3] = 0;

			int Idx = 4;

			// Name and GUID must be non-null, with at most 128 and 16 bytes; Name_Set gives
			// exactly 128, and a GUID from Device_Patient_GetInfo has 16.
			System.arraycopy(Value.Name, 0, Request, Idx, Value.Name.length);
			Idx += 128;

			byte[] BA;
			BA = TDataConverter.ConvertDoubleToBEByteArray(Value.BirthDate);
			System.arraycopy(BA, 0, Request, Idx, BA.length);
			Idx += BA.length;

			Request[Idx] = Value.Gender;
			Idx += 1;

			Request[Idx] = Value.Constitution;
			Idx += 1;

			BA = TDataConverter.ConvertInt32ToBEByteArray(Value.Diagnose);
			System.arraycopy(BA, 0, Request, Idx, BA.length);
			Idx += BA.length;

			System.arraycopy(Value.GUID, 0, Request, Idx, Value.GUID.length);
			Idx += Value.GUID.length;

			this.Device_Request_Send(Request);

			Response = Device_Response_Receive(CommandReadTimeout);

			// Only the echoed command is checked; the reply length is not.
			if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: установка данных пациента");
	}
	finally
	{
		this.Device_Disconnect();
	}
		return;
	}
	catch(final Exception E)
	{
		_E = E;
	}
	}
	throw new IOException("ошибка выполнения Device_Patient_SetInfo(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
public TPatientInfo Device_Patient_GetInfo() throws Exception
{
	final int TryCount = 3;
	Exception _E = null;
	for(int I=0; I<TryCount; I++)
	{
		try
		{
			this.Device_Connect();
			try
			{
				byte[] Request;
				byte[] Response;

				Request = new byte[5];
				Request[0] = 42;
				Request[1] = 2;
				Request[2] = 2;
				Request[3] = 0;
				// 0x9E is 158, the size of the patient record, and the reply's length byte must
				// equal it.
				Request[4] = (byte)0x9e;

				this.Device_Request_Send(Request);

				Response = Device_Response_Receive(CommandReadTimeout);

				if(Response[1] != Request[1]) throw new Exception("ошибка выполнения команды: получение данных пациента");
				if(Response[2] != Request[4]) throw new Exception("ошибка ответа команды: получение данных пациента");

				final TPatientInfo Result = new TPatientInfo();

				// Record layout from byte 3: name at 3..130, birth date at 131..138, gender 139,
				// constitution 140, diagnose at 141..144, GUID at 145..160.
				int Idx = 3;

				Result.Name = new byte[128];
				System.arraycopy(Response, Idx, Result.Name, 0, Result.Name.length);
				Idx += Result.Name.length;

				Result.BirthDate = TDataConverter.ConvertBEByteArrayToDouble(Response, Idx);
				Idx += 8;

				Result.Gender = Response[Idx];
				Idx += 1;

				Result.Constitution = Response[Idx];
				Idx += 1;

				Result.Diagnose = TDataConverter.ConvertBEByteArrayToInt32(Response, Idx);
				Idx += 4;

				Result.GUID = new byte[16];
				System.arraycopy(Response, Idx, Result.GUID, 0, Result.GUID.length);

				// An infinite or NaN birth date becomes 0, so callers only see finite values.
				if(Result.BirthDate == Double.POSITIVE_INFINITY || Result.BirthDate == Double.NEGATIVE_INFINITY || Double.isNaN(Result.BirthDate))
				{
					Result.BirthDate = 0;
				}

				return Result;
			}
			finally
			{
				this.Device_Disconnect();
			}
		}
		catch(final Exception E)
		{
			_E = E;
		}
	}
	throw new IOException("ошибка выполнения Device_Patient_GetInfo(), " + _E.getLocalizedMessage(), _E);
}
//-----------------------------------------------------------------------------------------------
}
