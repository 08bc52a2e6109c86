/*
 * Console entry point for the holter server. It loads a profile from the properties file and
 * builds the single TDEVICEModule, which opens a rolling log file, adds a syslog appender and
 * creates the registrator and server modules. Commands are then read from standard input until the
 * process ends. The static Device field is the shared instance, replaced through CreateDevice and
 * released through FreeDevice.
 */
package com.welvono.CGMServer.DEVICEModule;

import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2.TMX2;
import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2.TMX2USBConnector;
import com.welvono.CGMServer.DEVICE.RegistratorModule.TRegistratorModule;
import com.welvono.CGMServer.DEVICE.ServerModule.TServerModule;
import com.welvono.CGMServer.Utils.TRollingLogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;

public class TDEVICEModule {

    //- singleton -------------------------------------------------------------
    public static final String DeviceLogFileName = "ESNHolterService.log";
    private static final String LogServerAppenderName = "Log.Server";

    public static void main(String[] args) {
        try {

            TDEVICEModuleProfile Profile = new TDEVICEModuleProfile();

            Device = new TDEVICEModule(Profile);
            try {
                Device.Log.WriteInfo("START", "ESN Holter Server(v121224) is running on port " + Integer.toString(Profile.ServerModule_Port) + " ....");

                BufferedReader Input = new BufferedReader(new InputStreamReader(System.in));
                String InputLine;
                String[] SA;
                while (true) {

                    InputLine = Input.readLine();

                    // At end of input readLine returns null. The loop then sleeps and retries
                    // rather than exiting, so the server keeps running without a console.
                    if (InputLine == null){

                        Thread.sleep(1000);
                        continue;
                    }

                    // Only the first space-separated word chooses the command; any further words
                    // are ignored.
                    SA = InputLine.split(" ");
                    String Input_Param0 = SA[0];
                    if (Input_Param0.equalsIgnoreCase("cls")){

                        // Clears the console by printing 100 empty lines.
                        for (int I = 0; I < 100; I++) System.out.println();
                    }else if (Input_Param0.equalsIgnoreCase("testusb")) {

                        // Probes the holter with a new connector, independent of any registrator
                        // module connection; a failed probe is printed and the console goes on.
                        try {
                            TMX2 MX2 = new TMX2(Device.RegistratorModule, new TMX2USBConnector(Device.RegistratorModule));
                            MX2.Device_Update();
                            System.out.println("Holter found, type: " + MX2.DeviceType + ", ID: " + MX2.DeviceID);
                        }catch (Exception E){

                            System.out.println("Holter test failed, " + E.getMessage());
                        }

                    }else System.out.println("!unknown command!");
                }
            } finally {

                // Runs whenever the command loop is left by an exception, so the modules are
                // destroyed before the error is reported below.
                Device.Destroy();
            }

        }catch (InterruptedException ie){

        }catch (Exception E){
            
            // Errors thrown before Device is assigned have no log yet, so they are printed.
            if (Device != null) Device.Log.WriteError("START", "Error, " + E.getClass().getName() + ", " + E.getMessage(), E.getStackTrace());
            else System.out.println("Error, " + E.getClass().getName() + ", " + E.getMessage());
        }
    }

    /**
     * Returns the absolute path of the working directory, which is where both the log file and the
     * profile are placed.
     */
    public static String Folder(){

        return (new File("")).getAbsolutePath();
    }

    public static  TDEVICEModule Device = null;

    /**
     * Any existing instance is freed before the new one is built, so at most one is held in
     * Device.
     */
    public static TDEVICEModule CreateDevice(TDEVICEModuleProfile pProfile) throws Exception {

        FreeDevice();
        Device = new TDEVICEModule(pProfile);
        return Device;
    }

    /**
     * Errors from Destroy are swallowed, and Device is cleared even when Destroy fails.
     */
    public static void FreeDevice(){

        if (Device != null) {

            try {
                Device.Destroy();
            }catch(Exception E) {

            }
            Device = null;
        }
    }

    public static TDEVICEModule GetDevice(){

        return Device;
    }
    //-------------------------------------------------------------------------

    //- public vars -----------------------------------------------------------
    public TDEVICEModuleProfile Profile = null;
    public TRegistratorModule RegistratorModule;
    public TServerModule ServerModule;
    public TRollingLogFile Log = null;
    //-------------------------------------------------------------------------

    //- constructor -----------------------------------------------------------
    public TDEVICEModule(TDEVICEModuleProfile pProfile) throws Exception {

        File F = new File(Folder());
        F.mkdirs();

        Profile = pProfile;

        Log = new TRollingLogFile(Folder() + "/" + DeviceLogFileName);
        // Sets the root logger's level to the threshold from the profile.
        Logger.getRootLogger().setLevel(Profile.Log_Threshold);
        // Every logged line also goes to the log server, over syslog; one appender in the process.
        if (Logger.getRootLogger().getAppender(LogServerAppenderName) == null) {

            // Sends only the message text, via the user facility, to the address and port taken
            // from the profile.
            SyslogAppender LogServer = new SyslogAppender(new PatternLayout("%m"), Profile.Log_Server_Address + ":" + Profile.Log_Server_Port, SyslogAppender.LOG_USER);
            LogServer.setName(LogServerAppenderName);
            Logger.getRootLogger().addAppender(LogServer);
        }

        // The registrator module is created before the server module, and Destroy releases them in
        // the reverse order.
        RegistratorModule = new TRegistratorModule(this);
        ServerModule = new TServerModule(this);
    }
    
    public void Destroy() throws Exception {

        if (ServerModule != null) ServerModule.Destroy();
        if (RegistratorModule != null) RegistratorModule.Destroy();
    }
    //-------------------------------------------------------------------------
}
