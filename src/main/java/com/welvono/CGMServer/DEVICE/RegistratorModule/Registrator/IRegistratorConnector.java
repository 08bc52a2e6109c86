/*
 * Declares what a registrator connector must offer: opening and closing a link to the device,
 * checking whether it can be or already is connected, and moving bytes with availability counts,
 * purging and a timed read. TRegistrator drives the connection methods, and the byte methods are
 * used once a connection is open.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator;

public interface IRegistratorConnector {

    //- exceptions ------------------------------------------------------------
    class RegistratorIsNotFoundException extends Exception {

        /**
         * Thrown by TMX2USBConnector.Connect when no matching USB device is found, with a fixed
         * message.
         */
        public RegistratorIsNotFoundException(){
            super("registrator is not found");
        }
    }

    //- connection ------------------------------------------------------------
    void Connect() throws Exception;
    void Disconnect() throws Exception;
    boolean IsConnectable();
    boolean IsConnected();
    void Reset() throws Exception;
    //-------------------------------------------------------------------------

    //- reading writing -------------------------------------------------------
    void Normalize();
    int Reading_Avaiable() throws Exception;
    int Writing_Avaiable() throws Exception;
    void Reading_Purge() throws Exception;
    void Writing_Purge() throws Exception;
    int Read(byte[] Buffer, int Size, int Timeout) throws Exception;
    void Write(byte[] Buffer, int Size) throws Exception;
    //-------------------------------------------------------------------------
}
