/*
 * Holds the owning registrator module and a connector, and forwards each device call straight to
 * that connector, so subclasses share one connection lifecycle.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator;

import com.welvono.CGMServer.DEVICE.RegistratorModule.TRegistratorModule;

public abstract class TRegistrator {

    public TRegistratorModule RegistratorModule;

    protected IRegistratorConnector Connector;

    //- constructor -----------------------------------------------------------
    public TRegistrator(TRegistratorModule pRegistratorModule, IRegistratorConnector pConnector){
        RegistratorModule = pRegistratorModule;
        Connector = pConnector;
    }

    public void Destroy() throws Exception{
        // Only Destroy checks for a null connector; the Device_ methods call it directly, so they
        // need one to have been supplied.
        if (Connector != null) Device_Disconnect();
    }

    //- device ----------------------------------------------------------------
    public void Device_Connect() throws Exception {
        Connector.Connect();
    }

    public void Device_Disconnect() throws Exception {
        Connector.Disconnect();
    }

    public boolean Device_IsConnectable() {

        return Connector.IsConnectable();
    }
    public boolean Device_IsConnected() {
        return Connector.IsConnected();
    }
}
