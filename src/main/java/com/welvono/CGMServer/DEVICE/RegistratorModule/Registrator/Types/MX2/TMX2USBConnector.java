/*
 * Finds the holter among the FTDI USB devices, opens its read and write pipes, sets up the serial
 * line and starts a reader thread. That thread strips the 2 status bytes from each USB packet and
 * pushes the payload into a memory stream adapter, which Read drains with a timeout. Write splits
 * the outgoing bytes into chunks of the endpoint's maximum packet size and submits each one
 * synchronously. The Holter handle and the Holter_Reading thread are shared state, set by Connect
 * and cleared by Disconnect. Every reading, writing and Reset method uses them without a null
 * check, so Connect must succeed first.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2;

import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.IRegistratorConnector;
import com.welvono.CGMServer.DEVICE.RegistratorModule.TRegistratorModule;
import com.welvono.CGMServer.Utils.TMemoryInOutStreamAdapter;
import com.ftdichip.usb.FTDI;
import com.ftdichip.usb.FTDIUtility;
import com.ftdichip.usb.enumerated.FlowControl;
import com.ftdichip.usb.enumerated.LineDatabit;
import com.ftdichip.usb.enumerated.LineParity;
import com.ftdichip.usb.enumerated.LineStopbit;

import java.io.IOException;
import java.util.Collection;

import javax.usb.UsbClaimException;
import javax.usb.UsbDevice;

import org.usb4java.javax.IrpQueue;

public class TMX2USBConnector implements IRegistratorConnector {

    private static final String DeviceName = "ESNHOLTER";

    /**
     * Returns the first FTDI device whose product string starts with the DeviceName prefix, or
     * null if none matches. A UsbClaimException is rethrown as is, and any other failure is
     * rethrown as an IOException.
     */
    public static FTDI GetHolterDevice() throws Exception {
        
        try{
            final Collection<UsbDevice> devices = FTDIUtility.findFTDIDevices();
            for (final UsbDevice device: devices) {

                String DeviceName;
                try{
                    DeviceName = device.getProductString();
                } catch (Exception E) {
                    // A device whose product string cannot be read is returned at once, before any
                    // later device is checked.
                    return FTDI.getInstance(device);
                }
                System.out.println("GetHolterDevice(): USB Device found: " + DeviceName);
                if ((DeviceName != null) && (DeviceName).startsWith(TMX2USBConnector.DeviceName)) return FTDI.getInstance(device);
            }
            return null;
        } catch (UsbClaimException UCE) {
            System.out.println("could not claim usb");
            throw UCE;
        } catch (Exception E) {
            System.out.println("holter device exception: " + E.getMessage());
            throw new IOException("! error: " + E.getMessage());
        }
    }

    /**
     * Closes the instance it found and reports only whether one exists.
     */
    public static boolean CheckHolterDevice() throws Exception {
        FTDI Holter = GetHolterDevice();
        if (Holter != null) {

            Holter.close();
            return true;
        } else return false;
    }
    
    /**
     * Reader thread, started by its own constructor. Its run loop continues until Destroy sets the
     * flag, or until an exception ends it.
     */
    private class TReading implements Runnable {

        private final Thread thread;
        /**
         * Set by Destroy from another thread and read in run, so it is volatile.
         */
        private volatile boolean flCancelled = false;
        public final TMemoryInOutStreamAdapter InOutStreamAdapter = new TMemoryInOutStreamAdapter(true);

        public TReading() {
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        /**
         * The flag is checked only between reads, so join waits until the current read returns.
         * The adapter is destroyed only after the thread has stopped writing to it.
         */
        public void Destroy() throws Exception {
            flCancelled = true;
            thread.join();
            InOutStreamAdapter.Destroy();
        }

        @Override
        public void run() {
            try {
                int Buffer_MaxSize = 10 * 1024 * 1024;
                int Packet_Size = Holter.usbPipeRead.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize();
                // Rounds 10 MiB down to a whole number of packets, so full packets line up from
                // offset 0. With 64-byte packets this gives 163840 packets, or 10485760 bytes.
                int Buffer_Size = (Buffer_MaxSize / Packet_Size) * Packet_Size;
                byte[] Packet = new byte[Buffer_Size];

                IrpQueue Reader = Holter.usbPipeRead.GetPipe().queue;
                while (!flCancelled) {

                    int ReadCount = Reader.read(Packet, 0, Packet.length);

                    // A read of exactly 2 bytes holds only the status bytes and carries no
                    // payload.
                    if (ReadCount == 2) continue; //- received empty packet

                    // each packet starts with 2 status bytes, which are skipped
                    int Cnt = ReadCount / Packet_Size;
                    int Offset = 0;
                    for (int I = 0; I < Cnt; I++) {

                        InOutStreamAdapter.OutStream().write(Packet, Offset + 2, Packet_Size - 2);
                        Offset += Packet_Size;
                    }
                    int Reminder = ReadCount % Packet_Size;
                    // A tail of 2 bytes or fewer has no payload, so nothing is written for it.
                    if (Reminder > 2) {
                        InOutStreamAdapter.OutStream().write(Packet, Offset + 2, Reminder - 2);
                    }
                }
            }catch(Exception E){
                // Any error ends the thread after logging. Holter stays set, so IsConnected still
                // reports true but no further data arrives.
                RegistratorModule.Device.Log.WriteError("MX2USBConnector", "Reading.run(): error", E.getStackTrace());
            }
        }
    }

    public TRegistratorModule RegistratorModule;

    //- constructors ----------------------------------------------------------
    public TMX2USBConnector(TRegistratorModule pRegistratorModule){
        RegistratorModule = pRegistratorModule;
    }
    //-------------------------------------------------------------------------

    //- connections -----------------------------------------------------------
    private FTDI Holter = null;

    @Override
    public void Connect() throws Exception {
        // Releases any earlier device and reader first, so calling Connect again does not leave a
        // second thread or open pipes behind.
        Disconnect();

        Holter = GetHolterDevice();
        if (Holter == null) throw new RegistratorIsNotFoundException();
        Holter.usbPipeRead.open();
        Holter.usbPipeWrite.open();
        // Sets the line to 460800 baud, 8 data bits, 1 stop bit, no parity and no flow control.
        Holter.configureSerialPort(460800, LineDatabit.BITS_8, LineStopbit.STOP_BIT_1, LineParity.NONE, FlowControl.DISABLE_FLOW_CTRL);
        Holter.SetLatencyTimer((short)2);
        Holter.Reset();
        // The reader starts last, after the pipes are open and the device has been reset.
        Holter_Reading = new TReading();
    }

    @Override
    public void Disconnect() throws Exception {
        if (Holter != null){
            // The reader is joined before the pipes close, so it stops before the pipe is
            // released; a Connect that failed before the reader started left none.
            if (Holter_Reading != null) Holter_Reading.Destroy();
            Holter_Reading = null;
            Holter.usbPipeRead.close();
            Holter.usbPipeWrite.close();
            Holter.close();

            Holter = null;
        }
    }

    /**
     * Performs a full Connect and Disconnect. Because Connect first disconnects, any existing
     * connection is closed and not restored, so IsConnected is false afterwards either way.
     */
    @Override
    public boolean IsConnectable() {
        try {

            Connect();
            Disconnect();
            return true;
        } catch (Exception E) {
            return false;
        }
    }

    @Override
    public boolean IsConnected() {
        // This reflects only whether a device handle is held, not whether the reader thread is
        // still running.
        return (Holter != null);
    }

    @Override
    public void Reset() throws Exception {
        Holter.Reset();
    }
    //-------------------------------------------------------------------------

    //- reading ---------------------------------------------------------------
    private TReading Holter_Reading = null;

    public void Normalize(){
        Holter_Reading.InOutStreamAdapter.Normalize();
    }

    public int Reading_Avaiable() throws Exception {
            return Holter_Reading.InOutStreamAdapter.Reading_Available();
    }

    public int Writing_Avaiable() throws Exception {
        // Write submits synchronously and keeps no queue, so there is no writable count to report.
        return -1;
    }

    public void Reading_Purge() throws Exception{
            Holter_Reading.InOutStreamAdapter.Clean(Integer.MAX_VALUE, null);
    }

    public void Writing_Purge() throws Exception{
    }

    public int Read(byte[] BA, int Size, int Timeout) throws Exception {

        // The timeout is stored on the shared adapter and stays in effect for later reads until it
        // is set again.
        Holter_Reading.InOutStreamAdapter.Reading_Timeout = Timeout;
        // Fills BA from index 0 and returns whatever count the adapter reports.
        return Holter_Reading.InOutStreamAdapter.Read(BA, 0, Size);
    }

    /**
     * Example with a maximum packet size of 64 and Size 150: packets of 64, 64 and 22 bytes are
     * sent, with a new 22-byte array for the last one. A Size of 0 sends nothing.
     */
    public void Write(byte[] BA, int Size) throws Exception {
        int MaxPacketSize = Holter.usbPipeWrite.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize();
        int PacketSize = MaxPacketSize;

        byte[] Packet = new byte[PacketSize];
        int BA_Offset = 0;
        while (BA_Offset < Size){

            int Reminder = Size - BA_Offset;
            if (Reminder < MaxPacketSize) {

                PacketSize = Reminder;
                Packet = new byte[PacketSize];
            }

            System.arraycopy(BA, BA_Offset, Packet, 0, PacketSize);
            BA_Offset += PacketSize;

            int WrittenCount = Holter.usbPipeWrite.syncSubmit(Packet);
            // A short write throws, but the packets already submitted stay sent.
            if (WrittenCount != PacketSize) throw new IOException("wrong written bytes count");
        }

    }
    //-------------------------------------------------------------------------
}
