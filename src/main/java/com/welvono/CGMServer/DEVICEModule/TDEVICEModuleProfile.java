/*
 * Reads ESNHolterServer.properties from the working directory when the profile is constructed, and
 * prints each value it applies. When the file is missing, every field keeps its default. An I/O
 * error or a malformed port number ends the process.
 */
package com.welvono.CGMServer.DEVICEModule;

import com.welvono.CGMServer.DEVICE.ServerModule.TServerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;

public class TDEVICEModuleProfile {

    //- consts ----------------------------------------------------------------
    public static final String FileName = "ESNHolterServer.properties";
    //-------------------------------------------------------------------------

    //- public vars -----------------------------------------------------------
    public Level Log_Threshold = Level.INFO;

    public String Log_Server_Address = "127.0.0.1";
    public int Log_Server_Port = 514;

    public int ServerModule_Port = TServerModule.Server_DefaultPort;
    //-------------------------------------------------------------------------

    //- constructor -----------------------------------------------------------
    public  TDEVICEModuleProfile(){
        Load();
    }
    //-------------------------------------------------------------------------

    //- private methods -------------------------------------------------------
    private void Load(){
        try{

            File IN = new File(TDEVICEModule.Folder() + "/" + FileName);
            if (IN.exists()){

                try (InputStream IS = new FileInputStream(IN)) {

                    Properties props = new Properties();
                    props.load(IS);

                    System.out.println("Device profile is loaded: " + IN.getAbsolutePath());
                    System.out.println("");

                    // An unrecognized threshold name leaves Log_Threshold at INFO, but the name is
                    // still printed exactly as given.
                    String S = props.getProperty("Log.Threshold", "INFO");
                    if (S.equalsIgnoreCase("FATAL")) Log_Threshold = Level.FATAL; else
                    if (S.equalsIgnoreCase("ERROR")) Log_Threshold = Level.ERROR; else
                    if (S.equalsIgnoreCase("WARN")) Log_Threshold = Level.WARN; else
                    if (S.equalsIgnoreCase("INFO")) Log_Threshold = Level.INFO; else
                    if (S.equalsIgnoreCase("DEBUG")) Log_Threshold = Level.DEBUG;
                    System.out.println("    Log.Threshold: " + S);

                    Log_Server_Address = props.getProperty("Log.Server.Address", "127.0.0.1");
                    System.out.println("    Log.Server.Address: " + Log_Server_Address);
                    S = props.getProperty("Log.Server.Port", "514");
                    // A value that is not a number throws NumberFormatException, which the outer
                    // catch turns into process exit.
                    Log_Server_Port = Integer.parseInt(S);
                    System.out.println("    Log.Server.Port: " + Integer.toString(Log_Server_Port));

                    S = props.getProperty("ServerModule.Port", Integer.toString(TServerModule.Server_DefaultPort));
                    ServerModule_Port = Integer.parseInt(S);
                    System.out.println("    ServerModule.Port: " + Integer.toString(ServerModule_Port));

                    System.out.println("");
                }
            } else {

                System.out.println("!!! device profile is not found !!!");
            }
        }catch (IOException | NumberFormatException E){

            System.out.println("! error of loading device profile: " + E.getMessage());
            // The process exits with status 0 even though loading failed.
            System.exit(0);
        }
    }
    //-------------------------------------------------------------------------
}
