/*
 * Acquires multichannel signal samples from a USB serial adapter on a background thread and keeps
 * them in a circular per-channel ring plus a swappable transfer buffer. Start creates the buffers,
 * launches the thread and blocks until the thread signals either its first data packet or a
 * failure. The thread connects, sends the initialization command sequence, then decodes two-byte
 * words into channel values until Stop sets flTerminated and joins it. Consumers poll the ring,
 * swap out the transfer buffer, and fetch status text and broken-channel reports under the object
 * lock that the thread also takes for its writes. Normalize only raises a flag that the thread
 * acts on between packets.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule;

import com.welvono.CGMServer.DEVICEModule.TDEVICEModule;
import com.welvono.CGMServer.Utils.TManualResetEvent;
import com.ftdichip.usb.FTDI;
import com.ftdichip.usb.FTDIUtility;
import com.ftdichip.usb.enumerated.FlowControl;
import com.ftdichip.usb.enumerated.LineDatabit;
import com.ftdichip.usb.enumerated.LineParity;
import com.ftdichip.usb.enumerated.LineStopbit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.usb.UsbClaimException;
import javax.usb.UsbDevice;
import javax.usb.UsbIrp;

public class TRegistratorModule implements Runnable {
    //------------------------------------------------------------------------------
    private static final String FTDeviceName0 = "MIOKARD-12";
    //------------------------------------------------------------------------------
    public static final int ChannelsCount_Default = 8;

    public static final int SampleRate_Default = 500;
    /**
     * These are the rates Reading_Initialize can encode; any other rate makes it throw IOException
     * inside the reading thread, and Start then rethrows that exception.
     */
    public static final int[] SampleRates = {250,500,1000};

    public static final int Resolution_Default = 5;
    public static final int Normalizing_Delay_Default = 100;

        /**
         * Each command is written Command_RepeatCounter times with a Command_Delay ms sleep after
         * each write, so one command costs about 2 × 5 = 10 ms.
         */
        private static final int Command_Delay = 5;
        private static final int Command_RepeatCounter = 2;
        //------------------------------------------------------------------------------
        public static final int[] ChannelIndexTranslator = {1,7,0,5,2,6,3,4};
        //------------------------------------------------------------------------------
        public TDEVICEModule Device;
        //------------------------------------------------------------------------------
        public static class TDeviceInfo {
          public boolean flAttached;
          /**
           * Filled by GetDeviceInfo from the product string, or set to fixed defaults when the
           * string carries no version block.
           */
          public String HardwareVersion;
          public String SerialID;
          };
        //------------------------------------------------------------------------------
        public int SamplesBuffer_SampleRate = SampleRate_Default;
        /**
         * Set by Start; it is also the channel index whose arrival makes the reading thread push a
         * frame (ChannelsCount-1).
         */
        public int SamplesBuffer_ChannelsCount = 0;
        /**
         * Optional per-channel filter for GetBrokenChannels; null means every channel is reported,
         * otherwise entries up to index 7 may be read when the matching bit is set.
         */
        public boolean[] SamplesBuffer_ChannelsMask = null;
        /**
         * Ring length in frames, equal to Duration × SampleRate; for example 10 s at 500 Hz gives
         * 5000.
         */
        public int SamplesBuffer_Size;
        public int SamplesBuffer_Suffix;
        public short[][] SamplesBuffer;
        /**
         * Next ring slot to write; it wraps to 0 at SamplesBuffer_Size.
         */
        public int SamplesBuffer_Position = 0;
        /**
         * Frames held in the ring, saturating at SamplesBuffer_Size.
         */
        public int SamplesBuffer_Count = 0;
        /**
         * Total frames written since the last reset and never wrapped;
         * SamplesBuffer_ConvertIndexToPosition maps it back to a ring slot.
         */
        public int SamplesBuffer_Index = 0;
        // SamplesBuffer Data Transfering
        public final int SamplesBuffer_TransferBuffer_DefaultCapacity = 10000;
        public final int SamplesBuffer_SampleSize = 2; // BYTE's
        /**
         * Cleared by both resets; callers set it through SamplesBuffer_flSaved_Set.
         */
        public boolean SamplesBuffer_flSaved = false;
        // SamplesBuffer_TransferBuffer
        public TTransferBuffer SamplesBuffer_TransferBuffer = null;
        //-----------------------------------------------------------------------
        private short BrokenChannelWord = 0;
        //-----------------------------------------------------------------------
        private Thread thread;
        private FTDI device = null;

        /**
         * Checked once per loop pass; because syncSubmit blocks, the reading thread sees it only
         * after the current read returns.
         */
        public volatile boolean flTerminated = false;
        private volatile boolean Normalizing_flStart = false;
        private volatile int Normalizing_Delay = Normalizing_Delay_Default;
        /**
         * Wall-clock time after which the reading thread sends the end-of-normalization command; 0
         * means none is pending.
         */
        private long Normalizing_StopTimestamp = 0;

        /**
         * Latest status text; GetProcessStatus consumes it by setting it to null.
         */
        private String ProcessStatus = "";
        //------------------------------------------------------------------------------
        private static final int Reading_Initialization_Timeout = 30*1000; // ms
        /**
         * Reading_Timeout() reports true once no data packet has arrived for longer than this,
         * while Start waits up to the longer initialization timeout for the first packet.
         */
        private static final int Reading_Timeout = 3*1000; // ms
    //------------------------------------------------------------------------------

    // Impl ----------------------------------------------------------------------
    public TRegistratorModule(TDEVICEModule pDevice) throws Exception {
        Device = pDevice;
        }
    //------------------------------------------------------------------------------
    public void Destroy() throws Exception {
        // Stop joins the reading thread, whose finally block disconnects the USB device.
        Stop();
        }
    //------------------------------------------------------------------------------
    public void Start(int SampleRate, int ChannelsCount, boolean[] ChannelsMask, int Duration) throws Exception {
        // Stopping first means a repeated Start joins the previous thread before its buffers are
        // replaced.
        Stop();
        SamplesBuffer_Create(SampleRate,ChannelsCount,ChannelsMask,Duration);
        // Clears the outcome of any previous run, so the wait below reflects only the new thread.
        Reading_Exception = null;
        Reading_Flag.Reset();
        flTerminated = false;
        // Seeds the timestamp so Reading_Timeout() does not report a stale gap before the first
        // packet arrives.
        Reading_Timestamp_Update();
        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        //////////
        if (!Reading_Flag.WaitOne(Reading_Initialization_Timeout,TimeUnit.MILLISECONDS)) {
          Device.Log.WriteInfo("RegistratorModule","start timeout");
          throw new TimeoutException();
          }
        if (Reading_Exception != null) throw Reading_Exception;
        }
    //------------------------------------------------------------------------------
    public void Stop() throws Exception {
        // The thread leaves only at the top of its loop, so join returns after the current read
        // ends and Reading_Finalize and Disconnect have run.
        flTerminated = true;
        if (thread != null) thread.join();
        }
    //------------------------------------------------------------------------------
    public boolean IsActive() {
        return ((thread != null) && thread.isAlive());
        }
    //------------------------------------------------------------------------------
    public void Connect() throws IOException, Exception {
        // Picks the first FTDI device whose product string starts with FTDeviceName0; a device
        // whose product string cannot be read is taken outright. UsbClaimException propagates
        // unchanged, while other failures are wrapped in IOException.
        device = null;
        try {
          Collection<UsbDevice> Devices = FTDIUtility.findFTDIDevices();
          for (UsbDevice Device : Devices) {
            String DeviceName;
            try { DeviceName = Device.getProductString(); this.Device.Log.WriteInfo("RegistratorModule", "cardiograph - "+DeviceName); }
            catch (Exception E) { device = FTDI.getInstance(Device); break; }
            if ((DeviceName != null) && DeviceName.startsWith(FTDeviceName0)) { device = FTDI.getInstance(Device); break; }
            }
          }
        catch (UsbClaimException UCE) { throw UCE; }
        catch (Exception E) { throw new IOException("! error: "+ E.getMessage()); }
        if (device == null) throw new IOException("! USB device is not found");
        device.usbPipeRead.open();
        device.usbPipeWrite.open();
        // Sets the serial line to 230400 baud, 8 data bits, 1 stop bit, no parity and no flow
        // control.
        device.configureSerialPort(230400, LineDatabit.BITS_8, LineStopbit.STOP_BIT_1, LineParity.NONE, FlowControl.DISABLE_FLOW_CTRL);
        }
    //------------------------------------------------------------------------------
    public void Disconnect() {
        // If closing throws, the error is logged and device stays non-null.
        if (device != null) {
          try {
            device.usbPipeRead.close();
            device.usbPipeWrite.close();
            device.close();
            device = null;
            }
          catch (Exception E) { Device.Log.WriteError("RegistratorModule","closing device exception", E.getStackTrace()); }
          }

        }
    //------------------------------------------------------------------------------
    private synchronized void SetProcessStatus(String Status) {
        ProcessStatus = Status;
        if (Status != null) Device.Log.WriteInfo("RegistratorModule", Status);
        }
    //------------------------------------------------------------------------------
    public synchronized String GetProcessStatus() {
        // Hands each status out only once: the field is nulled, so a null return means nothing new
        // since the last call.
        String S = ProcessStatus; ProcessStatus = null;
        return S;
        }
    //------------------------------------------------------------------------------
    private void SamplesBuffer_Create(int SampleRate, int ChannelsCount, boolean[] ChannelsMask, int Duration) {
        SamplesBuffer_SampleRate = SampleRate;
        SamplesBuffer_ChannelsCount = ChannelsCount;
        SamplesBuffer_ChannelsMask = ChannelsMask;
        SamplesBuffer_Suffix = 0;
        SamplesBuffer_Suffix *= SamplesBuffer_SampleRate;
        SamplesBuffer_Size = (Duration * SamplesBuffer_SampleRate) + SamplesBuffer_Suffix;
        // Rows are channels and columns are frames, matching the frame array that
        // SamplesBuffer_AddSamples spreads across rows.
        SamplesBuffer = new short[SamplesBuffer_ChannelsCount][SamplesBuffer_Size];
        SamplesBuffer_TransferBuffer = new TTransferBuffer(SamplesBuffer_ChannelsCount,SamplesBuffer_TransferBuffer_DefaultCapacity);
        // Also zeroes the new transfer buffer's counters and clears the saved flag.
        SamplesBuffer_Reset();
        }
    //------------------------------------------------------------------------------
    //+++! DO NOT REFACTOR !+++++++++++++++++++
    public synchronized void SamplesBuffer_AddSamples(short[] Samples) {
        // Samples[I] goes to channel row I, so Samples must not be longer than the channel count.
        for (int I=0;I<Samples.length;I++) SamplesBuffer[I][SamplesBuffer_Position] = Samples[I];
        SamplesBuffer_Position++;
        if (SamplesBuffer_Position >= SamplesBuffer_Size) SamplesBuffer_Position = 0;
        if (SamplesBuffer_Count < SamplesBuffer_Size) SamplesBuffer_Count++;
        SamplesBuffer_Index++;
        // Every frame is also appended to the transfer buffer for whichever consumer swaps it out.
        for (int I=0;I<Samples.length;I++) SamplesBuffer_TransferBuffer.Data[I][SamplesBuffer_TransferBuffer.Count] = Samples[I];
        SamplesBuffer_TransferBuffer.Count++;
        // If no consumer swaps the buffer before it fills, its frames are added to MissedCount and
        // overwritten from slot 0; at the default capacity of 10000 frames and 1000 Hz this
        // happens after 10 s.
        if (SamplesBuffer_TransferBuffer.Count == SamplesBuffer_TransferBuffer.Capacity) {
          SamplesBuffer_TransferBuffer.MissedCount += SamplesBuffer_TransferBuffer.Count;
          SamplesBuffer_TransferBuffer.Count = 0;
          }
        }
    //-------------------------------------
    public synchronized void SamplesBuffer_Reset() {
        SamplesBuffer_Position = 0;
        SamplesBuffer_Count = 0;
        SamplesBuffer_Index = 0;

        SamplesBuffer_TransferBuffer.Count = 0;
        SamplesBuffer_TransferBuffer.MissedCount = 0;

        SamplesBuffer_flSaved = false;
        }
    //------------------------------------------------------------------------------
    public synchronized int SamplesBuffer_GetSize() {
        return SamplesBuffer_Size;
        }
    //------------------------------------------------------------------------------
    public synchronized int SamplesBuffer_GetCount() {
        return SamplesBuffer_Count;
        }
    //------------------------------------------------------------------------------
    public synchronized void SamplesBuffer_ResetCount() {
        // Unlike SamplesBuffer_Reset, this keeps the write position and the transfer buffer, so
        // new frames continue in the ring after the old ones while Count restarts from 0.
        SamplesBuffer_Count = 0;
        SamplesBuffer_Index = 0;
        SamplesBuffer_flSaved = false;
        }
    //------------------------------------------------------------------------------
    public int SamplesBuffer_ConvertIndexToPosition(int Index) {
        // For example, with SamplesBuffer_Size 5000, Index 12345 maps to slot 2345.
        return (Index % SamplesBuffer_Size);
        }
    //------------------------------------------------------------------------------
    public synchronized int SamplesBuffer_GetAverageValue(int Channel, int Position,int AverageCount) {
        // Walks AverageCount frames forward from Position, wrapping at the ring end, and returns
        // the truncated integer mean; for example 3, 4 and 6 give 13/3 = 4. An AverageCount of 0
        // throws ArithmeticException.
        int AvrSum = 0;
        for (int I=0;I<AverageCount;I++) {
          AvrSum += SamplesBuffer[Channel][Position];
          Position++; if (Position >= SamplesBuffer_Size) Position = 0;
          }
        return AvrSum/AverageCount;
        }
    //------------------------------------------------------------------------------
    public synchronized boolean SamplesBuffer_IsFilled() {
        return (SamplesBuffer_Count == SamplesBuffer_Size);
    }
    //-------------------------------------
    public synchronized double SamplesBuffer_FillFactor() {
        // Ranges from 0 to 1; for example 2500 of 5000 frames gives 0.5.
        return (double)SamplesBuffer_Count/SamplesBuffer_Size;
    }
    //-------------------------------------
    public synchronized TTransferBuffer SamplesBuffer_TransferBuffer_Get(TTransferBuffer ExchangeBuffer) {
        // Returns the filled buffer and installs a replacement under the lock, so the reading
        // thread never writes into a buffer that has been handed out. A supplied ExchangeBuffer is
        // reused after its counters are zeroed and needs at least as many rows as there are
        // channels; without one, a default-capacity buffer is allocated.
        TTransferBuffer R = SamplesBuffer_TransferBuffer;
        if (ExchangeBuffer != null) {
          SamplesBuffer_TransferBuffer = ExchangeBuffer;
          SamplesBuffer_TransferBuffer.Count = 0;
          SamplesBuffer_TransferBuffer.MissedCount = 0;
          }
        else {
          SamplesBuffer_TransferBuffer = new TTransferBuffer(SamplesBuffer_ChannelsCount,SamplesBuffer_TransferBuffer_DefaultCapacity);
          }
        return R;
        }
    //-------------------------------------
    public synchronized boolean SamplesBuffer_IsSaved() {
        return SamplesBuffer_flSaved;
    }
    //-------------------------------------
    public synchronized void SamplesBuffer_flSaved_Set(boolean V) {
        SamplesBuffer_flSaved = V;
    }
    //-------------------------------------
    //+++! DO NOT REFACTOR !+++++++++++++++++++
    public void GetBrokenChannels(ArrayList<Integer> Result) {
        // Reads and clears the accumulated word under the lock, so each flag is reported once; the
        // bit tests below run on the local copy.
        short BCW;
        synchronized (TRegistratorModule.this) {
          BCW = BrokenChannelWord; BrokenChannelWord = 0; }
        Result.clear();
        if (BCW == 0) return;
        // Each bit stands for one channel, for example value 1 for channel 0, 32 for channel 1 and
        // 128 for channel 2. A channel is reported only when its mask entry is set or the mask is
        // null.
        if (((BCW & 1) == 1) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[0])) Result.add(0);
        if (((BCW & 32) == 32) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[1])) Result.add(1);
        if (((BCW & 128) == 128) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[2])) Result.add(2);
        if (((BCW & 16) == 16) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[3])) Result.add(3);
        if (((BCW & 2) == 2) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[4])) Result.add(4);
        if (((BCW & 4) == 4) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[5])) Result.add(5);
        if (((BCW & 8) == 8) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[6])) Result.add(6);
        if (((BCW & 64) == 64) && ((SamplesBuffer_ChannelsMask == null) || SamplesBuffer_ChannelsMask[7])) Result.add(7);
        }
    //-------------------------------------
    public synchronized void Reset() {
        SamplesBuffer_Reset();
        }
    //-------------------------------------
    public void Normalize(int Delay) {
        // Only records the request; the reading thread sends the start command after its next
        // packet and the end command once Delay ms have passed.
        Normalizing_Delay = Delay;
        Normalizing_flStart = true;
        }
    //------------------------------------------------------------------------------
    private final TManualResetEvent Reading_Flag = new TManualResetEvent(false);
    /**
     * Failure raised inside the reading thread; Start rethrows it, and other callers read it
     * through Reading_Exception().
     */
    private volatile Exception Reading_Exception = null;
    private volatile long Reading_Timestamp = 0;
    private void Reading_Timestamp_Update() { Reading_Timestamp = System.currentTimeMillis(); }
    /**
     * For example, with the last packet at t=10000 ms and the current time 13500 ms, the gap is
     * 3500 > 3000, so this returns true.
     */
    public boolean Reading_Timeout() { return (System.currentTimeMillis() - Reading_Timestamp > Reading_Timeout); }
    public Exception Reading_Exception() { return Reading_Exception; }
    //------------------------------------------------------------------------------
    private void Reading_Initialize() throws Exception {
        SetProcessStatus("starting signal ...");
        byte[] Cmd;
        // The array has three bytes, so the trailing byte is 0; Reading_Finalize sends the same
        // two leading bytes.
        Cmd = new byte[3]; Cmd[0] = 0x55; Cmd[1] = 0x08;
        for (int I=0;I<Command_RepeatCounter;I++) {
          device.write(Cmd); Thread.sleep(Command_Delay);
          }
        Cmd = new byte[2]; Cmd[0] = 0x55; Cmd[1] = 0x04;
        for (int I=0;I<Command_RepeatCounter;I++) {
          device.write(Cmd); Thread.sleep(Command_Delay);
          }
        byte SampleRateCode;
        // 250 and 500 Hz share code 0x0A and 1000 Hz uses 0x0C; any other rate aborts
        // initialization.
        switch (SamplesBuffer_SampleRate) {
          case 250:
          case 500:
            SampleRateCode = 0x0A;
            break;
          case 1000:
            SampleRateCode = 0x0C;
            break;
          default: throw new IOException("unknown SampleRate, value: " + Integer.toString(SamplesBuffer_SampleRate));
          }
        Cmd = new byte[2]; Cmd[0] = 0x55; Cmd[1] = SampleRateCode;
        for (int I=0;I<Command_RepeatCounter;I++) {
          device.write(Cmd); Thread.sleep(Command_Delay);
          }
        // drain pending input until a read returns no payload
        byte[] Data = new byte[device.usbPipeRead.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize()];
        // Each asynchronous read is waited on for at most 100 ms, and the loop ends as soon as a
        // read yields nothing past the two leading bytes.
        int ReadCount,PurgeTuimeout = 100;
        do {
          UsbIrp rirp = device.usbPipeRead.asyncSubmit(Data);
          rirp.waitUntilComplete(PurgeTuimeout);
          ReadCount = rirp.getActualLength() - 2;
          }
        while (ReadCount > 0);
        // Last command of the sequence, sent after the drain; the reading loop then expects data.
        Cmd = new byte[2];
        Cmd[0] = 0x55;
        Cmd[1] = 9;
        for (int i = 0; i < Command_RepeatCounter; i++) {
          device.write(Cmd);
          Thread.sleep(Command_Delay);
        }
        SetProcessStatus("reading signal ...");
        }
    //
    private void Reading_Finalize() throws Exception {
        // Sent when the loop ends on flTerminated; it is not sent when the loop exits through an
        // exception.
        byte[] Cmd = new byte[2]; Cmd[0] = 0x55; Cmd[1] = 0x08;
        for (int I=0;I<Command_RepeatCounter;I++) {
          device.write(Cmd); Thread.sleep(Command_Delay);
          }
        }
    //------------------------------------------------------------------------------
    //+++! DO NOT REFACTOR !+++++++++++++++++++
    private void Reading() {
        SetProcessStatus("DEVICE THREAD HAS STARTED.");
        try {
          SetProcessStatus("connecting to the device ...");
          try {
            // Connect and initialization run on this thread, so their failures reach Start through
            // Reading_Exception.
            Connect();
            Reading_Initialize();
            byte B1;
            // Sized to the endpoint's maximum packet; the first two bytes of every packet are
            // skipped as non-sample bytes.
            byte[] Buffer = new byte[device.usbPipeRead.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize()];
            // Decoder state is carried across packets, so a word split over two packets still
            // decodes.
            byte HighByte = 0; boolean flHighByte = false;
            short V; int CI,ReadCount;
            short[] SA = new short[SamplesBuffer_ChannelsCount];
            // Index of the last decoded word; a repeat of the same index is treated as a status
            // word rather than a sample.
            int LastCI = -1;
            for (;;) {
              if (flTerminated) break;
              ReadCount = device.usbPipeRead.syncSubmit(Buffer) - 2;
              // On a packet with no payload the thread waits 1 s and resends the whole
              // initialization sequence before reading again.
              if (ReadCount <= 0) {
                Thread.sleep(1000);
                Device.Log.WriteInfo("RegistratorModule", "re-initializing ...");
                Reading_Initialize();
                continue;
                }
              // The first payload releases the waiting Start.
              if (!Reading_Flag.HasSignalled()) Reading_Flag.Set();
              Reading_Timestamp_Update();
              for (int I=0;I<ReadCount;I++) {
                B1 = Buffer[2+I];
                // A byte with bit 0 set completes a word only if a high byte is pending; any other
                // byte becomes the new high byte, so decoding resynchronises on the next pair.
                if (((B1 & 0x01) != 0) && flHighByte) {
                  flHighByte = false;
                  // High-byte bits 5–7 give the channel index, high-byte bits 1–4 give value bits
                  // 7–10, and low-byte bits 1–7 give value bits 0–6. For example, high 0x5E and
                  // low 0x03 give index 2 and value 0x781, which sign-extends to −127.
                  CI = ((HighByte>>5) & 7);
                  V = (short)((HighByte<<6)&0x780 | (B1>>1)&0x7F);
                  // sign-extend the 11-bit sample
                  V= (short) ((short)(V<<5)>>5);
                  // A new index stores its sample, and a frame is pushed when index
                  // ChannelsCount-1 arrives; slots not refreshed since the last frame keep their
                  // earlier values. A repeated last index with a non-negative value is instead
                  // OR-ed into BrokenChannelWord.
                  if (CI != LastCI) {
                    LastCI = CI;
                    SA[ChannelIndexTranslator[CI]] = V;
                    if (CI == (SamplesBuffer_ChannelsCount-1))SamplesBuffer_AddSamples(SA);
                    }
                  else if ((CI == (SamplesBuffer_ChannelsCount-1)) && (V >= 0))
                    synchronized (TRegistratorModule.this) { BrokenChannelWord |= V; }
                }
                else { HighByte = B1; flHighByte = true; }
                }
              // Normalization requests are handled only between packets: the start command is sent
              // and the end time is set to now + Normalizing_Delay.
              if (Normalizing_flStart) {
                Normalizing_flStart = false;
                byte[] Cmd = new byte[2];
                Cmd[0] = 0x55;
                Cmd[1] = 0x03;
                for (int I = 0; I < Command_RepeatCounter; I++) {
                  device.write(Cmd);
                  Thread.sleep(Command_Delay);
                }
                Normalizing_StopTimestamp = System.currentTimeMillis() + Normalizing_Delay;
                SetProcessStatus("normalizing ...");
                }
              else {
                // Once that time has passed, the end command is sent once and the timestamp is
                // cleared; for example Normalize(100) at t=5000 ms ends at the first packet after
                // t=5100.
                if ((Normalizing_StopTimestamp > 0) && (System.currentTimeMillis() > Normalizing_StopTimestamp)) {
                  Normalizing_StopTimestamp = 0;
                  byte[] Cmd = new byte[2];
                  Cmd[0] = 0x55;
                  Cmd[1] = 0x04;
                  for (int I = 0; I < Command_RepeatCounter; I++) {
                    device.write(Cmd);
                    Thread.sleep(Command_Delay);
                  }
                }
              }
              }
            Reading_Finalize();
           }
            finally { Disconnect(); }
          }
        catch (Exception E) { Reading_Exception = E; Reading_Flag.Set(); Device.Log.WriteError("RegistratorModule","reading exception: " + E, E.getStackTrace()); }
        // Reached after a normal exit or an exception; the catch above also sets Reading_Flag, so
        // a Start that is still waiting is released.
        SetProcessStatus("DEVICE THREAD HAS FINISHED.");
        }
    //------------------------------------------------------------------------------
    public void run() {
        Reading();
        }
    //------------------------------------------------------------------------------
    public final TDeviceInfo GetDeviceInfo() {
      // Scans FTDI devices in order and returns on the first answer: fixed default info if a
      // product string cannot be read, or parsed info for the first name starting with
      // FTDeviceName0. It returns null if nothing matches or parsing throws.
      try {
        Collection<UsbDevice> Devices = FTDIUtility.findFTDIDevices();
        for (UsbDevice Device : Devices) {
          String DeviceName;
          try { DeviceName = Device.getProductString(); this.Device.Log.WriteError("RegistratorModule", "GetDeviceInfo().ProductString: " + DeviceName); }
            catch (Exception E) {
                this.Device.Log.WriteError("RegistratorModule", "GetDeviceInfo().ProductString: ?",E.getStackTrace());
                TDeviceInfo Result = new TDeviceInfo(); Result.HardwareVersion = "15"; Result.SerialID = "2019";
              return Result; }
          if (DeviceName.startsWith(FTDeviceName0)) {
            // The name holds the prefix, then "__", then fields joined by "_" whose first field is
            // a descriptor version. For example prefix__1_A_B yields HardwareVersion A and
            // SerialID B, and with no "__" the defaults stay.
            String[] SA = DeviceName.split("__");
            TDeviceInfo Result = new TDeviceInfo(); Result.HardwareVersion = "15"; Result.SerialID = "2020";
            if (SA.length > 1) {
              SA = SA[1].split("_");
              int Version = Integer.parseInt(SA[0]);
              switch (Version) {
                case 1:
                  Result.HardwareVersion = SA[1];
                  Result.SerialID = SA[2];
                  break;
                // Any other version throws, and the outer catch logs it and turns the result into
                // null.
                default: throw new IOException("unknown device info descriptor version: " + Integer.toString(Version));
                }
              }
            return Result;
            }
          }
        }
      catch (Exception E) { Device.Log.WriteError("RegistratorModule","GetDeviceInfo().ProductString: ?", E.getStackTrace()); return null; }
      return null;
      }
    //------------------------------------------------------------------------------
    }
