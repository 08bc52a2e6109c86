/*
 * Runs a TCP server through which clients drive one recording device at a time, using a
 * length-prefixed binary protocol that carries JSON requests. TServer binds the port taken from
 * the device profile and gives each accepted socket to a TServerThread, which reads one request,
 * passes it to Server_ProcessClientRequest and closes the socket. Request handling holds the
 * module's monitor, so requests from all connections run one after another and share one session
 * slot with the Session_* methods. A client opens a session, keeps it alive with pings or with any
 * request that looks the session up, and closes it. A daemon timer checks the session every second
 * and closes it after twice its ping interval without activity.
 */
package com.welvono.CGMServer.DEVICE.ServerModule;

import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.IRegistratorConnector;
import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2.TMX2;
import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2.TMX2BTConnector;
import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2.TMX2USBConnector;
import com.welvono.CGMServer.DEVICEModule.TDEVICEModule;
import com.welvono.CGMServer.Utils.OleDate;
import com.welvono.CGMServer.Utils.TDataConverter;
import com.welvono.CGMServer.Utils.TDateTime;
import com.welvono.CGMServer.Utils.TUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the listener, the single session slot and the expiry timer, and tears them down in Destroy.
 * Every field that describes the session is read and written while this object's monitor is held:
 * either through the synchronized Session_* methods and Server_ProcessClientRequest, or through
 * the synchronized block in Destroy.
 */
public class TServerModule {

    public static final int Server_DefaultPort    = 2021;




                           /**
                            * Result codes returned by Session_Open, Session_Close and Session_Ping
                            * and sent to clients as ResultCode. Zero is the only success value,
                            * and callers test for failure with a plain less-than-zero check, so a
                            * new failure code must be negative or it will be reported as success.
                            */
                           public static final int ERROR_SUCCESS                          =  0; //ошибок нет
                           public static final int ERROR_UNKNOWN                          = -1; //неизвестная ошибка
                           public static final int ERROR_INVALID_PARAMETERS               = -2; //неверные данные, параметры запроса
                           public static final int ERROR_SESSION_NOT_FOUND                = -3; //сессия не найдена (завершена)
                           public static final int ERROR_DEVICE_UNAVAILABLE               = -4; //Холтер не доступен (не найден или выключен)
                           public static final int ERROR_DEVICE_LOCKED                    = -5; //Холтер занят, не доступен
    public static final int ERROR_DEVICE_ACCESS_DENIED             = -6; //Холтер недоступен в связи с отсутствием прав доступа
    public static final int ERROR_DEVICE_TIMEOUT                   = -7; //Холтер не ответил на запрос

                               /**
                                * Holds the accept loop, which runs on its own thread started by
                                * the constructor, and the static helpers that frame the wire
                                * format. Every message is a 4-byte length followed by that many
                                * bytes, and the first of those bytes is the data type. For
                                * example, the empty JSON object {} is two bytes, so it is sent as
                                * a length of 3, then type byte 1, then the two characters.
                                */
                               public static class TServer implements Runnable {

                                   /**
                                    * Width of the length prefix read by
                                    * InputStream_ReadDescriptor. The same four bytes also carry
                                    * the error marker that is sent back when a request's data type
                                    * is not handled.
                                    */
                                   public static final int Data_DescriptorLength        = 4;
                                   public static final int Data_Descriptor_OK           = 0;
                                   /**
                                    * Sent alone, with no type byte or body after it, by the
                                    * default branch for any data type other than JSON. A client
                                    * reading a reply therefore has to check the sign of the prefix
                                    * before it tries to read a body.
                                    */
                                   public static final int Data_Descriptor_Error        = -1;

                                   /**
                                    * The type byte is counted inside the length prefix, so body
                                    * offsets and reply lengths both add this one byte. For
                                    * example, a request prefix of 10 means one type byte followed
                                    * by 9 bytes of JSON text.
                                    */
                                   public static final int Data_TypeLength              = 1;
                                   /**
                                    * Only Data_Type_JSON is accepted as a request type.
                                    * Data_Type_Raw tags the binary replies of the storage block
                                    * read and the monitoring buffer read. A request carrying any
                                    * other type byte is answered with the bare error prefix.
                                    */
                                   public static final byte Data_Type_Raw               = 0;
                                   public static final byte Data_Type_JSON              = 1;
                                   public static final byte Data_Type_XML               = 2;

                                   public static final int Data_ReadTimeout             = 5000; // ms: a request's bytes come within it, or its connection is closed








                               /**
                                * Loops until exactly DataSize bytes have filled Data from offset
                                * 0, because a single read call may return fewer bytes than were
                                * asked for. For example, asking for 6 bytes when the reads return
                                * 4 and then 2 takes SummarySize to 4 and then 6, and the method
                                * returns 6. If a read returns a non-positive count, such as -1 at
                                * end of stream, that count is returned at once and any bytes
                                * already read stay in Data. A socket read timeout arrives as an
                                * exception thrown by IS.read, not as a return value. A DataSize of
                                * 0 returns 0 without reading.
                                */
                               public static int InputStream_ReadData(InputStream IS, byte[] Data, int DataSize) throws IOException {
                                   int SummarySize = 0;
                                   while (SummarySize < DataSize) {
                                       int ReadSize = DataSize - SummarySize;
                                       int Size = IS.read(Data, SummarySize, ReadSize);
                                       if (Size <= 0) {
                                           return Size;
                                       }
                                       SummarySize += Size;
                                   }
                                   return SummarySize;
                               }

                                   /**
                                    * Fills the whole array. The caller chooses how many bytes to
                                    * wait for by sizing the array it passes in.
                                    */
                                   public static int InputStream_ReadData(InputStream IS, byte[] Data) throws IOException {
                                       return InputStream_ReadData(IS, Data, Data.length);
                                   }

                               /**
                                * Reads the 4-byte prefix and converts it with
                                * ConvertBEByteArrayToInt32. The count returned by
                                * InputStream_ReadData is not looked at here. If the stream ends
                                * early, the slots that were never filled keep the zeros of the new
                                * array, so a client that closes before sending any byte yields 0,
                                * which the caller treats as an empty request.
                                */
                               public static int InputStream_ReadDescriptor(InputStream IS) throws IOException {
                                   byte[] DescriptorBA = new byte[Data_DescriptorLength];
                                   InputStream_ReadData(IS, DescriptorBA);
                                   return TDataConverter.ConvertBEByteArrayToInt32(DescriptorBA, 0);
                               }




                               /**
                                * Writes a bare 4-byte prefix and nothing else. It is used for the
                                * error marker, so the client receives no bytes after it.
                                */
                               public static void OutputStream_WriteDescriptor(OutputStream OS, int Descriptor) throws IOException {
                                   byte[] DescriptorBA = TDataConverter.ConvertInt32ToBEByteArray(Descriptor);
                                   OS.write(DescriptorBA);
                               }


                                   /**
                                    * Frames a reply. It first copies Data behind the DataType
                                    * byte, then writes the length of that combined array, which is
                                    * Data.length + 1, and finally the array itself. Building the
                                    * copy first means the prefix always counts the type byte. For
                                    * example, 5 bytes of JSON produce a prefix of 6 followed by 6
                                    * bytes. A null Data throws NullPointerException before
                                    * anything is written.
                                    */
                                   public static void OutputStream_WriteTypedData(OutputStream OS, byte DataType, byte[] Data) throws IOException {
                                       byte[] _Data = new byte[Data_TypeLength + Data.length];
                                       _Data[0] = DataType;
                                       System.arraycopy(Data, 0, _Data, Data_TypeLength, Data.length);
                                       byte[] DescriptorBA = TDataConverter.ConvertInt32ToBEByteArray(_Data.length);
                                       OS.write(DescriptorBA);
                                       OS.write(_Data);
                                   }



                               /**
                                * Back reference to the owning module. run uses it to reach the
                                * profile port and the log, and TServerThread uses it to call
                                * Server_ProcessClientRequest.
                                */
                               private TServerModule ServerModule;
                               /**
                                * The accept thread. Its interrupt flag is the condition of run's
                                * loop, and it is also how run's catch tells a shutdown apart from
                                * a real failure.
                                */
                               private final Thread thread;
                               /**
                                * Assigned by the accept thread and closed by Destroy from another
                                * thread, which is why it is volatile. It stays null until run has
                                * bound the port.
                                */
                               private volatile ServerSocket ListenerSocket = null;


                                       /**
                                        * Serves one connection: it reads one request, sends at
                                        * most one reply, and then closes the socket in finally
                                        * whether or not processing threw. Any exception, including
                                        * a read timeout or a failed close, is only logged with its
                                        * stack trace, so in those cases the client sees the
                                        * connection close with no reply.
                                        */
                                       public static class TServerThread extends Thread {

                                                   private TServer Server;
                                           private Socket socket;

                                           public TServerThread(TServer Server, Socket socket) {
                                               this.Server = Server;
                                               this.socket = socket;
                                           }

                                           @Override
                                           public void run() {
                                               try {

                                                   try {

                                                               InputStream IN = socket.getInputStream();
                                                           OutputStream OUT = socket.getOutputStream();
                                                           // The timeout is set before any read, so both the
                                                           // prefix read and the body read in
                                                           // Server_ProcessClientRequest are bounded by
                                                           // Data_ReadTimeout. Those two reads sit outside that
                                                           // method's try. A timeout there therefore ends in
                                                           // this thread's logging catch, and no error reply is
                                                           // written.
                                                           socket.setSoTimeout(Data_ReadTimeout);

                                                                   // Waits here until the module's monitor is free,
                                                                   // because Server_ProcessClientRequest is
                                                                   // synchronized. A long device call made for one
                                                                   // connection holds up every other connection at this
                                                                   // point, and that connection's read timeout only
                                                                   // starts counting once it is inside the method and
                                                                   // reading.
                                                                   Server.ServerModule.Server_ProcessClientRequest(IN, OUT, socket.getInetAddress());

                                                           // Pushes out any reply bytes still buffered in the
                                                           // stream before the finally below closes the socket.
                                                           OUT.flush();

                                                   } finally {
                                                       socket.close();
                                                   }

                                               } catch (Exception E) {
                                                   // Reached for failures in request processing and for
                                                   // a failure of socket.close alike. Nothing is
                                                   // written back to the client from here.
                                                   Server.ServerModule.Device.Log.WriteError("ServerModule.Server", "request processing error", E.getStackTrace());
                                               }
                                           }
                                       }

                                           /**
                                            * Starts the accept thread before the constructor
                                            * returns. Everything run reads, namely the profile
                                            * port and the log reached through the module's Device
                                            * field, must already be set when this runs.
                                            * TServerModule assigns Device before it constructs the
                                            * server, which satisfies this.
                                            */
                                           public TServer(TServerModule ServerModule) {
                                       super();
                                   this.ServerModule = ServerModule;
                                       this.thread = new Thread(this);
                                       thread.start();
                                   }

                               /**
                                * Stops the accept loop from another thread. The interrupt flag is
                                * set before the listener is closed, so when the closed socket
                                * makes accept throw, run finds the flag set and does not log the
                                * shutdown as an error. If run has not bound the socket yet,
                                * ListenerSocket is still null and only the interrupt takes effect;
                                * the loop check in run then exits before the first accept.
                                */
                               public void Destroy() throws IOException {
                                   thread.interrupt();
                                   // Closing the socket ends a waiting accept, which an interrupt does not.
                                   if (ListenerSocket != null) ListenerSocket.close();
                               }

                               /**
                                * Binds the port from the device profile, then accepts connections
                                * until interrupted, starting one TServerThread per socket so the
                                * loop returns to accept at once. A bind failure logs a message and
                                * ends the whole process. Any other exception is logged only when
                                * the thread was not interrupted, so a deliberate Destroy stays
                                * quiet. The finally closes the listener on every exit from the
                                * loop; closing a ServerSocket that is already closed has no
                                * effect.
                                */
                               @Override
                               public void run() {

                                   try {

                                               ListenerSocket = new ServerSocket(ServerModule.Device.Profile.ServerModule_Port);
                                       try {

                                           // Checked before every accept, so an interrupt that
                                           // arrived before the port was bound still ends the loop
                                           // without accepting any connection.
                                           while (!thread.isInterrupted()) {
                                               Socket socket = ListenerSocket.accept();
                                               // Each connection gets its own thread, but those
                                               // threads then queue on the module's monitor inside
                                               // Server_ProcessClientRequest, so requests are
                                               // handled one after another.
                                               new TServerThread(this, socket).start();
                                           }

                                       } finally {
                                           ListenerSocket.close();
                                       }

                                   }  catch (BindException BE) {

                                           ServerModule.Device.Log.WriteError("ServerModule", "ESN Holter Server is already started or its port is busy");
                                           // Exits the whole JVM with status -1, stopping every
                                           // other thread as well. A second instance started on a
                                           // port that is already taken therefore stops at
                                           // startup.
                                           System.exit(-1);

                                   } catch (Exception E) {
                                       // An interrupted thread reaches this catch because Destroy
                                       // closed the listener, so only exceptions that happen
                                       // without an interrupt are logged.
                                       if (!thread.isInterrupted()) ServerModule.Device.Log.WriteError("ServerModele.Server", "error", E.getStackTrace());
                                   }
                               }

                       }




                               /**
                                * The record of the one session: the ID issued to the client and
                                * the device object opened for it. Holter stays null until
                                * Session_Open assigns it. Session_Open publishes the session only
                                * after the device object has been created and Device_Update has
                                * run on it.
                                */
                               public static class TSession {

                                   public final String ID;
                                   public TMX2 Holter = null;

                                   public TSession(String ID) {
                                       this.ID = ID;
                                   }

                                   /**
                                    * Exact, case-sensitive string comparison. String.equals
                                    * returns false for a null argument, so a null ID never
                                    * matches.
                                    */
                                   public boolean Equals(String SessionID) {
                                       return (ID.equals(SessionID));
                                   }

                           }




                           /**
                            * The device context. It supplies the log, the profile port used by the
                            * server, and the RegistratorModule that is passed to every connector
                            * and TMX2 object.
                            */
                           private final TDEVICEModule Device;
                       private final TServer Server;
                           /**
                            * The one session slot, so at most one session exists at a time. It is
                            * accessed only while this object's monitor is held, including by the
                            * timer through Session_Check.
                            */
                           private TSession Session = null;
                       /**
                        * Ping interval in ms, taken from OpenSession. A session expires after
                        * twice this value without activity. It is reset to 0 when the session
                        * closes.
                        */
                       private int Session_Checkpoint_Interval = 0;
                       /**
                        * Time of last activity in epoch ms. Session_Ping and every successful
                        * Session_Get refresh it, and it is set to 0 when no session is open.
                        */
                       private long Session_Checkpoint_Last = 0L;
                               /**
                                * A daemon timer, so it never keeps the JVM alive on its own. It
                                * runs Session_Check and is cancelled in Destroy.
                                */
                               private final Timer Checking;


                           /**
                            * Check period in ms. A session is closed at the first check after its
                            * idle time passes twice its interval, so it can live up to one period
                            * longer. For example, with PingInterval 1000, idle time above 2000 ms
                            * is caught by a check no later than about 3000 ms after the last
                            * activity.
                            */
                           private static final int Checking_Interval = 1000;


                           public TServerModule(TDEVICEModule pDevice) throws IOException {
                       super();

                       // Must be set before the server is created, because the server thread
                       // starts at once and reads the port and the log through this field.
                       // Thread.start after this assignment makes the value visible to that
                       // thread.
                       this.Device = pDevice;

                               // From here on, connections may arrive while the constructor is
                               // still running. Request handling does not use Checking, so it does
                               // not matter that the timer is created afterwards.
                               this.Server = new TServer(this); // сервер запускается сразу

                               this.Checking = new Timer(true); // авто удаление по окончанию работы
                           // Scheduled at a fixed rate with a delay of 0, so the first check runs
                           // immediately; at that moment no session exists and it returns true.
                           // Each run takes the module's monitor through Session_Check, so a check
                           // waits for any request in progress and cannot close a session in the
                           // middle of a device call.
                           Checking.scheduleAtFixedRate(
                                   new TimerTask() {
                                       @Override
                                       public void run() {
                                           Session_Check();
                                       }
                                   },
                                   0, Checking_Interval
                           );

                   }

               /**
                * Tears down in a fixed order. The timer is cancelled first so that no check runs
                * during teardown. The listener then stops taking new connections. Finally, any
                * open session is closed and its device destroyed while the monitor is held. A
                * request that is already running holds that monitor, so the session close waits
                * for it to finish. The null checks are always true after a completed constructor,
                * because both fields are final and assigned there.
                */
               public void Destroy() throws IOException {
                               if (Checking != null) {
                                   Checking.cancel();
                               }
                               if (Server != null) {
                                   Server.Destroy();
                               }
                               // Session is read under the monitor, like every other access to it,
                               // so the timer and running requests cannot change it between the
                               // check and the close.
                               synchronized (this) {
                                   if (Session != null) Session_Close(Session.ID);
                               }
                   }



                       /**
                        * Reused staging area for Device_Monitoring_ReadBuffer. It only grows, to
                        * the largest Size requested so far, and each reply sends only its first
                        * Size bytes. In this file it is touched only while the module's monitor is
                        * held.
                        */
                       public byte[] Server_ProcessClientRequest_Buffer = new byte[0];
                       /**
                        * Reused block array for Device_Storage_Recording_ReadBlocks, holding as
                        * many blocks as the last Count. A request with a different Count replaces
                        * it with a newly allocated array.
                        */
                       public byte[][] Server_ProcessClientRequest_Blocks = new byte[0][];



           /**
            * Reads one framed request and writes at most one framed reply. The reads come before
            * the try, so a failed or timed-out read escapes to the connection thread and nothing
            * is answered. Inside the try, the JSON Type selects a handler. Most handlers look up
            * the session, call the device under the monitor and answer with a JSON object, which
            * is empty for plain success. The catches at the end turn failures into a JSON reply
            * carrying ResultCode and ResultMessage.
            */
           private synchronized void Server_ProcessClientRequest(InputStream IN, OutputStream OUT, InetAddress ClientAddress) throws Exception {
                   int Descriptor = TServer.InputStream_ReadDescriptor(IN);
                   // A prefix of zero, which is also what a client that closes before sending
                   // produces, or a negative prefix ends the request with no reply.
                   if (Descriptor <= 0) {
                       return;
                   }


                                   // The body size comes straight from the prefix, so the whole
                                   // array is allocated before any body byte arrives. A prefix of
                                   // 1 leaves only the type byte and an empty JSON text. That
                                   // empty text then fails to parse and is answered with
                                   // ERROR_UNKNOWN.
                                   byte[] RequestData = new byte[Descriptor];
                                       // If the client closes before the body is complete, the
                                       // rest of the array keeps its zeros and parsing proceeds on
                                       // what is there.
                                       TServer.InputStream_ReadData(IN, RequestData);

                                   // Index 0 exists because the check above rejects prefixes below
                                   // 1. The byte is sign-extended to int and then compared against
                                   // the byte constants in the switch.
                                   int RequestDataType = RequestData[0];

                                   switch (RequestDataType) {
                                       case TServer.Data_Type_JSON: {

                                                       try {

                                               // Decodes everything after the type byte as UTF-8
                                               // and parses it as a JSON object. Malformed text, or
                                               // a JSON array instead of an object, throws the
                                               // runtime JSONException, which reaches the last
                                               // catch and is answered with ERROR_UNKNOWN.
                                               JSONObject RequestParameters = new JSONObject(new String(RequestData, TServer.Data_TypeLength, RequestData.length-TServer.Data_TypeLength, "utf-8"));

                                               // A missing Type becomes the empty string, which
                                               // matches no case. The switch is then left with
                                               // nothing written, and the client receives no reply
                                               // bytes.
                                               String RequestType = RequestParameters.optString("Type", "");
                                               switch (RequestType) {

                                                   //// GLOBAL

                                                   case "Check":
                                                       /*
                                                           FORMATS:
                                                               Request:  {"Type": "Check"}
                                                               Response: {}
                                                       */

                                                       {

                                                           // The empty object lets a client confirm that the
                                                           // server is reachable and speaks the framing. It
                                                           // opens no session and touches no device.
                                                           JSONObject Result = new JSONObject();

                                                           byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                           TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                       }

                                                   break;


                                                           // No reply is written on either path. A loopback
                                                           // client sees the connection drop as the process
                                                           // exits with status -1. Any other client falls
                                                           // through to the break, and its socket closes with
                                                           // no reply bytes.
                                                           case "Shutdown":

                                                                   // Only a client on this machine may end the process.
                                                                   if (ClientAddress.isLoopbackAddress()) System.exit(-1);

                                                           break;


                                                           // Serves only the BT connector. The discovery result
                                                           // of TMX2BTConnector.GetDeviceInfo, called with Mode
                                                           // passed through unchanged (default 0), becomes a
                                                           // JSON array with one object per device. This case
                                                           // and the next end every branch with return instead
                                                           // of break; removing one of those returns would let
                                                           // control fall into the following case.
                                                           case "GetDeviceInfo":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "GetDeviceInfo",
                                                                           "Connector": "BT",
                                                                           "Mode": 0
                                                                         }
                                                               Response: [ { "Address": "...",
                                                                             "Name": "MX-80/64 (ESN)",
                                                                             "ConnectionURL": "BT~0~..."
                                                                           } ]
                                                   */

                                                       {

                                                           // The connector name is compared exactly and is
                                                           // case-sensitive, so bt or Bt is treated as an
                                                           // unknown connector.
                                                           String Connector = RequestParameters.optString("Connector", "");

                                                           int Mode = RequestParameters.optInt("Mode", 0);

                                                           if (Connector.equals("BT")) {

                                                                   ArrayList<TMX2BTConnector.TWirelessDevice> DeviceInfo = TMX2BTConnector.GetDeviceInfo(Mode);

                                                                   // This reply is a JSON array rather than an object,
                                                                   // so a client must parse this one reply differently
                                                                   // from the others. An empty discovery result
                                                                   // produces [].
                                                                   JSONArray Result = new JSONArray();

                                                                   for (TMX2BTConnector.TWirelessDevice device : DeviceInfo) {
                                                                       JSONObject D = new JSONObject();
                                                                       D.put("Address", device.macAddressString);
                                                                       D.put("Name", device.friendlyName);
                                                                       // When this value starts with BT, as the format note
                                                                       // shows, a client can pass it as Link to
                                                                       // OpenSession. Session_Open then builds
                                                                       // TMX2BTConnector from the whole string.
                                                                       D.put("ConnectionURL", device.getConnectionURL());
                                                                       Result.put(D);
                                                                   }

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                                   return;

                                                           }

                                                           // else

                                                           {
                                                               // Any other Connector value, including an absent
                                                               // one, receives ERROR_INVALID_PARAMETERS instead of
                                                               // a device list.
                                                               JSONObject Result = new JSONObject().put("ResultCode", ERROR_INVALID_PARAMETERS);
                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               return;
                                                           }
                                                       }









                                                   //// NOT SESSION

                                                   case "Device_InterfaceModule_Check":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_InterfaceModule_Check",
                                                                           "Connector": "USB"
                                                                         }
                                                               Response: { "Connected": 0
                                                                         }
                                                   */

                                                       {

                                                           // Needs no session. The USB probe goes straight to
                                                           // TMX2USBConnector, so a client can test for the
                                                           // device before opening a session; only the exact
                                                           // value USB is served.
                                                           String Connector = RequestParameters.optString("Connector", "");

                                                           if (Connector.equals("USB")) {

                                                                   boolean flConnected;
                                                                   // The synchronized method already holds this
                                                                   // monitor, so this block re-enters it and changes
                                                                   // nothing about locking. Every device call below
                                                                   // sits in the same kind of block.
                                                                   synchronized (this) {
                                                                       flConnected = TMX2USBConnector.CheckHolterDevice();
                                                                   }

                                                                   // The result is sent as the number 1 or 0, not as a
                                                                   // JSON boolean as in the recording IsActive reply.
                                                                   JSONObject Result = new JSONObject()
                                                                           .put("Connected", (flConnected ? 1 : 0));

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                                   return;

                                                           }

                                                           // else

                                                           {
                                                               JSONObject Result = new JSONObject().put("ResultCode", ERROR_INVALID_PARAMETERS);
                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               return;
                                                           }

                                                       }








                                                   //// SESSION

                                                   case "OpenSession":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "OpenSession",
                                                                           "PingInterval": 1000,
                                                                           "Link": "USB"
                                                                         }
                                                               Response: { "SessionID": "FED7G76AF"
                                                                         }
                                                   */

                                                       {

                                                           // PingInterval defaults to -1 when absent, so
                                                           // leaving it out fails the check below with
                                                           // ERROR_INVALID_PARAMETERS. Link defaults to the
                                                           // empty string, which Session_Open treats as USB.
                                                           int PingInterval = RequestParameters.optInt("PingInterval", -1);
                                                           String Link = RequestParameters.optString("Link", "");

                                                           // Zero is rejected along with negatives. An interval
                                                           // of 0 would make the doubled expiry limit 0, and
                                                           // the session would close at the first check that
                                                           // finds any idle time at all.
                                                           if (PingInterval <= 0) {

                                                               JSONObject Result = new JSONObject().put("ResultCode", ERROR_INVALID_PARAMETERS);

                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                           } else {

                                                               // The ID is generated before Session_Open, which
                                                               // stores it in the session. It reaches the client
                                                               // only when the open succeeds.
                                                               String SessionID = TUIDGenerator.Generate();

                                                               // Possible negative codes are ERROR_DEVICE_LOCKED
                                                               // when a live session exists,
                                                               // ERROR_DEVICE_UNAVAILABLE for an absent device or
                                                               // an unknown Link prefix, and ERROR_UNKNOWN for
                                                               // other failures. IOExceptions not caused by an
                                                               // absent device are rethrown and are answered by the
                                                               // catches at the end instead.
                                                               int ResultCode = Session_Open(SessionID, PingInterval, Link);

                                                               if (ResultCode < 0) {

                                                                   JSONObject Result = new JSONObject().put("ResultCode", ResultCode);

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               } else {

                                                                   JSONObject Result = new JSONObject().put("SessionID", SessionID);

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           }

                                                       }

                                                   break;


                                                   case "CloseSession":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "CloseSession",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                       {

                                                           // An absent SessionID becomes the empty string and
                                                           // is compared like any other ID. Session_Close
                                                           // rejects it unless it equals the open session's ID.
                                                           String SessionID = RequestParameters.optString("SessionID", "");

                                                           // On success the device object has been destroyed
                                                           // and the slot is free, so the next OpenSession can
                                                           // proceed. On failure nothing changes.
                                                           int ResultCode = Session_Close(SessionID);

                                                           if (ResultCode < 0) {

                                                               JSONObject Result = new JSONObject().put("ResultCode", ResultCode);

                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                           } else {

                                                               JSONObject Result = new JSONObject();

                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                           }

                                                       }

                                                   break;


                                                   case "PingSession":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "PingSession",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                       {

                                                           // A ping only refreshes the last-activity time.
                                                           // Every session lookup in the device handlers does
                                                           // the same, so a client that is busy with device
                                                           // calls does not need to ping separately.
                                                           String SessionID = RequestParameters.optString("SessionID", "");

                                                           // A ping for an expired session fails with
                                                           // ERROR_SESSION_NOT_FOUND, because Session_Check has
                                                           // already cleared the slot. The client then has to
                                                           // open a new session.
                                                           int ResultCode = Session_Ping(SessionID);

                                                           if (ResultCode < 0) {

                                                               JSONObject Result = new JSONObject().put("ResultCode", ResultCode);

                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                           } else {

                                                               JSONObject Result = new JSONObject();

                                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                           }

                                                       }

                                                   break;








                                                           //// HOLTER - SESSION NEEDED

                                                           case "Device_Connect":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Connect",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   // Each device handler from here on follows the same
                                                                   // pattern: read its fields, look up the session,
                                                                   // answer ERROR_SESSION_NOT_FOUND when there is none,
                                                                   // call the device under the monitor, then reply.
                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Session_Get finds the session and also counts as
                                                                   // activity. The lookup and the device call below
                                                                   // both run under the monitor that the timer needs,
                                                                   // so the session cannot expire between them.
                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                   synchronized (this) {

                                                                           // Whatever Device_Connect throws is mapped by the
                                                                           // catches at the end. IOExceptions become
                                                                           // ERROR_DEVICE_UNAVAILABLE or ERROR_DEVICE_TIMEOUT,
                                                                           // and any other exception becomes ERROR_UNKNOWN.
                                                                           Session.Holter.Device_Connect();

                                                                   }

                                                                   JSONObject Result = new JSONObject();

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;



                                                           case "Device_Disconnect":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Disconnect",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                   synchronized (this) {

                                                                           // The session stays open after disconnecting. Only
                                                                           // CloseSession, expiry or module Destroy ends it and
                                                                           // destroys the device object.
                                                                           Session.Holter.Device_Disconnect();

                                                                   }

                                                                   JSONObject Result = new JSONObject();

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;




                                                           case "Device_Port_Speed_Set":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Port_Speed_Set",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Speed": 4
                                                                         }
                                                               Response: { "Result": 4
                                                                         }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Speed defaults to 0 when absent and is passed to
                                                                   // the device without any range check here.
                                                                   int SpeedValue = RequestParameters.optInt("Speed", 0);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                   synchronized (this) {

                                                                           // The variable is overwritten with the value
                                                                           // returned by Device_Port_Speed_Set. The reply's
                                                                           // Result reports that returned value, not the one in
                                                                           // the request.
                                                                           SpeedValue = Session.Holter.Device_Port_Speed_Set(SpeedValue);

                                                                   }

                                                                   JSONObject Result = new JSONObject().put("Result", SpeedValue);

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;






                                                           //// NORMAL MODE RESUME



                                                           case "Device_SetMode":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_SetMode",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                   synchronized (this) {

                                                                           // Reads no request fields beyond SessionID, and the
                                                                           // device method is called with no arguments.
                                                                           Session.Holter.Device_SetMode();

                                                                   }

                                                                   JSONObject Result = new JSONObject();

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;





                                                           case "Device_Properties_Set":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Properties_Set",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Frequency": 333,
		                                                                   "Channels": 3,
                                                                   	       "Leads": 2,
		                                                                   "flReoChannel": (True or False),
		                                                                   "flMovementChannel": (True or False),
		                                                                   "flRecording": (True or False),
		                                                                   "flIVR": (True or False),
		                                                                   "flDisplayOn": (True or False),
		                                                                   "flControllingFilter50Hz": (True or False),
		                                                                   "flUnreadStorage": (True or False),
		                                                                   "flDisplayLightOn": (True or False),
		                                                                   "flBrokenLeadsControlIsSet": (True or False),
		                                                                   "flLowPowerConsumption": (True or False),
		                                                                   "flLeadsMode2": (True or False)
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }


                                                                   {

                                                                           // Every field has a default, so omitting a key sets
                                                                           // that property to 0 or false instead of leaving it
                                                                           // unchanged. For example, a request that sends only
                                                                           // Frequency 333 also sets Channels and Leads to 0
                                                                           // and every flag to false.
                                                                           int Frequency = RequestParameters.optInt("Frequency", 0);
                                                                         int Channels = RequestParameters.optInt("Channels", 0);
                                                                   	     int Leads = RequestParameters.optInt("Leads", 0);
                                                                         boolean flReoChannel = RequestParameters.optBoolean("flReoChannel", false);
                                                                         boolean flMovementChannel = RequestParameters.optBoolean("flMovementChannel", false);
                                                                         boolean flRecording = RequestParameters.optBoolean("flRecording", false);
                                                                         boolean flIVR = RequestParameters.optBoolean("flIVR", false);
                                                                         boolean flDisplayOn = RequestParameters.optBoolean("flDisplayOn", false);
                                                                         boolean flControllingFilter50Hz = RequestParameters.optBoolean("flControllingFilter50Hz", false);
                                                                         boolean flUnreadStorage = RequestParameters.optBoolean("flUnreadStorage", false);
                                                                         boolean flDisplayLightOn = RequestParameters.optBoolean("flDisplayLightOn", false);
                                                                         boolean flBrokenLeadsControlIsSet = RequestParameters.optBoolean("flBrokenLeadsControlIsSet", false);
                                                                         boolean flLowPowerConsumption = RequestParameters.optBoolean("flLowPowerConsumption", false);
                                                                         boolean flLeadsMode2 = RequestParameters.optBoolean("flLeadsMode2", false);

                                                                       // Only fields of the session's TMX2 object are
                                                                       // assigned here; this handler calls no device
                                                                       // method. All the fields are written in one block
                                                                       // under the monitor, so Device_Properties_Get
                                                                       // returns either all of the old values or all of the
                                                                       // new ones.
                                                                       synchronized (this) {

                                                                               Session.Holter.Frequency = Frequency;
                                                                             Session.Holter.Channels = Channels;
                                                                             Session.Holter.Leads = Leads;
                                                                             Session.Holter.flReoChannel = flReoChannel;
                                                                             Session.Holter.flMovementChannel = flMovementChannel;
                                                                             Session.Holter.flRecording = flRecording;
                                                                             Session.Holter.flIVR = flIVR;
                                                                             Session.Holter.flDisplayOn = flDisplayOn;
                                                                             Session.Holter.flControllingFilter50Hz = flControllingFilter50Hz;
                                                                             Session.Holter.flUnreadStorage = flUnreadStorage;
                                                                             Session.Holter.flDisplayLightOn = flDisplayLightOn;
                                                                             Session.Holter.flBrokenLeadsControlIsSet = flBrokenLeadsControlIsSet;
                                                                             Session.Holter.flLowPowerConsumption = flLowPowerConsumption;
                                                                             Session.Holter.flLeadsMode2 = flLeadsMode2;

                                                                       }

                                                                   }


                                                                   JSONObject Result = new JSONObject();

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;





                                                           case "Device_Properties_Get":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Properties_Get",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "DeviceManufacturer": 9340,
		                                                                   "DeviceHWVersion": 32,
		                                                                   "DeviceType": 25,
		                                                                   "DeviceSWVersion": 20,
		                                                                   "DeviceID": 985555372,
		                                                                   "DeviceHardwareStatus": 0,
		                                                                   "DeviceStorageType": 0,
		                                                                   "DevicePortSpeed": 4,
		                                                                   "Frequency": 333,
		                                                                   "Channels": 3,
                                                                   	       "Leads": 2,
		                                                                   "flReoChannel": (True or False),
		                                                                   "flMovementChannel": (True or False),
		                                                                   "flRecording": (True or False),
		                                                                   "flIVR": (True or False),
		                                                                   "flDisplayOn": (True or False),
		                                                                   "flControllingFilter50Hz": (True or False),
		                                                                   "flUnreadStorage": (True or False),
		                                                                   "flDisplayLightOn": (True or False),
		                                                                   "flBrokenLeadsControlIsSet": (True or False),
		                                                                   "flLowPowerConsumption": (True or False),
		                                                                   "flLeadsMode2": (True or False)
                                                                         }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }


                                                                   {

                                                                       // Locals are declared first so the fields can be
                                                                       // copied under the monitor and the JSON built after
                                                                       // the block. The reply is therefore one consistent
                                                                       // snapshot of the fields.
                                                                       int     DeviceManufacturer,
                                                                               DeviceHWVersion;
                                                                       short   DeviceType;
                                                                       int     DeviceSWVersion;
                                                                       long    DeviceID;
                                                                       int     DeviceHardwareStatus,
                                                                               DeviceStorageType,
                                                                               DevicePortSpeed,
                                                                               Frequency,
                                                                               Channels,
                                                                               Leads;
                                                                       boolean flReoChannel,
                                                                               flMovementChannel,
                                                                               flRecording,
                                                                               flIVR,
                                                                               flDisplayOn,
                                                                               flControllingFilter50Hz,
                                                                               flUnreadStorage,
                                                                               flDisplayLightOn,
                                                                               flBrokenLeadsControlIsSet,
                                                                               flLowPowerConsumption,
                                                                               flLeadsMode2;

                                                                       synchronized (this) {

                                                                               // These are plain field reads on the session's TMX2
                                                                               // object; nothing is fetched from the device by this
                                                                               // handler.
                                                                               DeviceManufacturer = Session.Holter.DeviceManufacturer;
                                                                               DeviceHWVersion = Session.Holter.DeviceHWVersion;
                                                                               DeviceType = Session.Holter.DeviceType;
                                                                               DeviceSWVersion = Session.Holter.DeviceSWVersion;
                                                                               DeviceID = Session.Holter.DeviceID;
                                                                               DeviceHardwareStatus = Session.Holter.DeviceHardwareStatus;
                                                                               DeviceStorageType = Session.Holter.DeviceStorageType;
                                                                               DevicePortSpeed = Session.Holter.DevicePortSpeed;

                                                                               Frequency = Session.Holter.Frequency;
                                                                               Channels = Session.Holter.Channels;
                                                                               Leads = Session.Holter.Leads;
                                                                               flReoChannel = Session.Holter.flReoChannel;
                                                                               flMovementChannel = Session.Holter.flMovementChannel;
                                                                               flRecording = Session.Holter.flRecording;
                                                                               flIVR = Session.Holter.flIVR;
                                                                               flDisplayOn = Session.Holter.flDisplayOn;
                                                                               flControllingFilter50Hz = Session.Holter.flControllingFilter50Hz;
                                                                               flUnreadStorage = Session.Holter.flUnreadStorage;
                                                                               flDisplayLightOn = Session.Holter.flDisplayLightOn;
                                                                               flBrokenLeadsControlIsSet = Session.Holter.flBrokenLeadsControlIsSet;
                                                                               flLowPowerConsumption = Session.Holter.flLowPowerConsumption;
                                                                               flLeadsMode2 = Session.Holter.flLeadsMode2;

                                                                       }

                                                                       // Flags go out as JSON booleans and the rest as
                                                                       // numbers, with DeviceID written from a long without
                                                                       // narrowing.
                                                                       JSONObject Result = new JSONObject()
                                                                               .put("DeviceManufacturer", DeviceManufacturer)
                                                                               .put("DeviceHWVersion", DeviceHWVersion)
                                                                               .put("DeviceType", DeviceType)
                                                                               .put("DeviceSWVersion", DeviceSWVersion)
                                                                               .put("DeviceID", DeviceID)
                                                                               .put("DeviceHardwareStatus", DeviceHardwareStatus)
                                                                               .put("DeviceStorageType", DeviceStorageType)
                                                                               .put("DevicePortSpeed", DevicePortSpeed)
                                                                               .put("Frequency", Frequency)
                                                                               .put("Channels", Channels)
                                                                               .put("Leads", Leads)
                                                                               .put("flReoChannel", flReoChannel)
                                                                               .put("flMovementChannel", flMovementChannel)
                                                                               .put("flRecording", flRecording)
                                                                               .put("flIVR", flIVR)
                                                                               .put("flDisplayOn", flDisplayOn)
                                                                               .put("flControllingFilter50Hz", flControllingFilter50Hz)
                                                                               .put("flUnreadStorage", flUnreadStorage)
                                                                               .put("flDisplayLightOn", flDisplayLightOn)
                                                                               .put("flBrokenLeadsControlIsSet", flBrokenLeadsControlIsSet)
                                                                               .put("flLowPowerConsumption", flLowPowerConsumption)
                                                                               .put("flLeadsMode2", flLeadsMode2)
                                                                       ;

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                                   }

                                                               }

                                                           break;






                                                           case "Device_InterfaceModule_GetData":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_InterfaceModule_GetData",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "Data": 0
                                                                         }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       int Data;
                                                                       synchronized (this) {
                                                                           // The int returned by the device call is sent back
                                                                           // unchanged as Data.
                                                                           Data = Session.Holter.Device_InterfaceModule_GetData();
                                                                       }

                                                                       JSONObject Result = new JSONObject().put("Data", Data);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;





                                                           case "Device_Clock_SetTime":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Clock_SetTime",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Time": 0.0
                                                                         }
                                                               Response: { }
                                                       INFO:
                                                            FORMAT OF DOUBLE OleDate
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Time defaults to 0.0 when absent, so a request
                                                                   // without Time still calls Device_Clock_SetTime with
                                                                   // an OleDate built from that default.
                                                                   double TimeValue = RequestParameters.optDouble("Time", 0.0);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // The double is wrapped in OleDate without
                                                                               // conversion, so its meaning is exactly what OleDate
                                                                               // gives it.
                                                                               Session.Holter.Device_Clock_SetTime(new OleDate(TimeValue));

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;




                                                           case "Device_Clock_GetTime":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Clock_GetTime",
                                                                           "SessionID": "7676BCD7F",
                                                                         }
                                                               Response: { "Time": 0.0
                                                                         }
                                                       INFO:
                                                            FORMAT OF DOUBLE OleDate
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       TDateTime Time;
                                                                       synchronized (this) {
                                                                           Time = Session.Holter.Device_Clock_GetTime();
                                                                       }

                                                                       // The TDateTime returned by the device goes through
                                                                       // GetDateTime into OleDate and is sent in the double
                                                                       // form that OleDate produces. That is the same type
                                                                       // that Device_Clock_SetTime builds from its Time
                                                                       // field.
                                                                       JSONObject Result = new JSONObject().put("Time", new OleDate(Time.GetDateTime()).toDouble());

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;






                                                           case "Device_Battery_GetState":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Battery_GetState",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "Ubat1": 3579,
                                                                           "Ubat2": 3579,
		                                                                 }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       TMX2.TBatteryState BatteryState;
                                                                       synchronized (this) {
                                                                           // Ubat1 and Ubat2 are copied out of the returned
                                                                           // TBatteryState as they are; no scaling or unit
                                                                           // conversion happens here.
                                                                           BatteryState = Session.Holter.Device_Battery_GetState();
                                                                       }

                                                                       JSONObject Result = new JSONObject()
                                                                               .put("Ubat1", BatteryState.Ubat1)
                                                                               .put("Ubat2", BatteryState.Ubat2);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;






                                                           case "Device_Display_SwitchLight":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Display_SwitchLight",
                                                                           "SessionID": "7676BCD7F",
                                                                           "flOn": (True of False)
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // flOn defaults to false, so a request without it
                                                                   // passes false to Device_Display_SwitchLight.
                                                                   boolean flOn = RequestParameters.optBoolean("flOn", false);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               Session.Holter.Device_Display_SwitchLight(flOn);

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;






                                                           case "Device_Storage_Clear":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Clear",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                       INFO:
                                                            Callc Execution May Be Long!
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               try {

                                                                                   // The device call can run long, and during it the
                                                                                   // monitor is held, so every other request and the
                                                                                   // timer's check wait until it returns.
                                                                                   Session.Holter.Device_Storage_Clear();

                                                                               } finally {
                                                                                   // Runs whether the clear succeeded or threw. Idle
                                                                                   // time is measured from the lookup made before the
                                                                                   // call, so a call longer than twice the ping
                                                                                   // interval would otherwise let the waiting check
                                                                                   // close the session as soon as the lock is released.
                                                                                   Session_Ping(SessionID);
                                                                               }

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;






                                                           case "Device_Storage_GetType":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_GetType",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "Type": 0
		                                                                 }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       int DeviceStorageType;
                                                                       synchronized (this) {
                                                                           // This handler asks the device through
                                                                           // Device_Storage_GetType, while
                                                                           // Device_Properties_Get reports the
                                                                           // DeviceStorageType field stored on the TMX2 object.
                                                                           DeviceStorageType = Session.Holter.Device_Storage_GetType();
                                                                       }

                                                                       JSONObject Result = new JSONObject().put("Type", DeviceStorageType);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;





                                                           case "Device_Storage_GetState":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_GetState",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "State": 1
		                                                                 }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       int DeviceStorageState;
                                                                       synchronized (this) {
                                                                           // The state is the int returned by the device call,
                                                                           // sent unchanged as State.
                                                                           DeviceStorageState = Session.Holter.Device_Storage_GetState();
                                                                       }

                                                                       JSONObject Result = new JSONObject().put("State", DeviceStorageState);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;






                                                           case "Device_Storage_GetWatermark":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_GetWatermark",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "BlockIndex": 7676,
	                                        	                             "Offset": 49507647657
		                                                                 }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       TMX2.TStorageWatermark StorageWatermark;
                                                                       synchronized (this) {
                                                                           // The two parts of TStorageWatermark are copied into
                                                                           // separate keys; the object itself is not
                                                                           // serialized.
                                                                           StorageWatermark = Session.Holter.Device_Storage_GetWatermark();
                                                                       }

                                                                       JSONObject Result = new JSONObject()
                                                                               .put("BlockIndex", StorageWatermark.BlockIndex)
                                                                               .put("Offset", StorageWatermark.Offset);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;




                                                           case "Device_Storage_ResetWatermark":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_ResetWatermark",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Takes no parameters and replies with an empty
                                                                               // object once the device call returns without
                                                                               // throwing.
                                                                               Session.Holter.Device_Storage_ResetWatermark();

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;







                                                           case "Device_Storage_Recording_Start":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_Start",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }

                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Calls the device method with no arguments. The
                                                                               // recording flags set by Device_Properties_Set are
                                                                               // fields on the TMX2 object and are not passed here.
                                                                               Session.Holter.Device_Storage_Recording_Start();

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;



                                                           case "Device_Storage_Recording_Stop":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_Stop",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }

                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Replies with an empty object on success; errors
                                                                               // thrown by the device are mapped by the catches at
                                                                               // the end.
                                                                               Session.Holter.Device_Storage_Recording_Stop();

                                                                       }


                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;



                                                           case "Device_Storage_Recording_IsActive":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_IsActive",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "Active": (True or False)
                                                                         }

                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       boolean Active;
                                                                       synchronized (this) {
                                                                           // Active is sent as a JSON boolean, unlike the 1 or
                                                                           // 0 of Device_InterfaceModule_Check.
                                                                           Active = Session.Holter.Device_Storage_Recording_IsActive();
                                                                       }

                                                                       JSONObject Result = new JSONObject().put("Active", Active);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;




                                                           case "Device_Storage_Recording_GetSize":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_GetSize",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "BlockCount": 76766,
	                                        	                             "Offset": 49507647657
		                                                                 }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       TMX2.TRecordingSize RecordingSize;
                                                                       synchronized (this) {
                                                                           // BlockCount and Offset are taken from the returned
                                                                           // TRecordingSize and sent unchanged.
                                                                           RecordingSize = Session.Holter.Device_Storage_Recording_GetSize();
                                                                       }

                                                                       JSONObject Result = new JSONObject()
                                                                               .put("BlockCount", RecordingSize.BlockCount)
                                                                               .put("Offset", RecordingSize.Offset);

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;



                                                           case "Device_Storage_Recording_GetTimestamp":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_GetTimestamp",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "Timestamp": 3456789.14122
		                                                                 }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       TDateTime Timestamp;
                                                                       synchronized (this) {
                                                                           Timestamp = Session.Holter.Device_Storage_Recording_GetTimestamp();
                                                                       }

                                                                       // Converted in the same way as in
                                                                       // Device_Clock_GetTime: the TDateTime goes through
                                                                       // GetDateTime into OleDate and is sent as its
                                                                       // double.
                                                                       JSONObject Result = new JSONObject().put("Timestamp", new OleDate(Timestamp.GetDateTime()).toDouble());

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;








                                                           case "Device_Storage_Recording_ReadBlocks":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_ReadBlocks",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Position": 3535455
                                                                           "Count": 65656,
                                                                         }
                                                               Response: raw data (Data_Type_Raw), Count blocks of 2052 bytes

                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Position and Count default to 0. Both are passed
                                                                   // as they are; the only check on Count is the one
                                                                   // made by the array allocation below.
                                                                   int Position = RequestParameters.optInt("Position", 0);
                                                                   int Count = RequestParameters.optInt("Count", 0);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // The array is reallocated only when Count changes,
                                                                               // so repeated reads of the same size reuse it. A
                                                                               // negative Count makes the allocation throw
                                                                               // NegativeArraySizeException, which is answered with
                                                                               // ERROR_UNKNOWN before anything has been written.
                                                                               if (Server_ProcessClientRequest_Blocks.length != Count) {
                                                                                   Server_ProcessClientRequest_Blocks = new byte[Count][TMX2.Device_Storage_BlockSize];
                                                                               }

                                                                               // The device call fills the blocks in place, and the
                                                                               // reply is started only after it returns. A device
                                                                               // error therefore produces a JSON error reply rather
                                                                               // than a partly written binary one.
                                                                               Session.Holter.Device_Storage_Recording_ReadBlocks(Position, Server_ProcessClientRequest_Blocks);

                                                                                       // The frame is written piece by piece, so the blocks
                                                                                       // are sent without first being joined into one
                                                                                       // array; the prefix still counts the type byte. If
                                                                                       // the block size is 2052 as the format note says, a
                                                                                       // Count of 3 gives a prefix of 1 + 3 × 2052 = 6157.
                                                                                       int DataLength = (TServer.Data_TypeLength + (Count * TMX2.Device_Storage_BlockSize));
                                                                                       byte[] DescriptorBA = TDataConverter.ConvertInt32ToBEByteArray(DataLength);
                                                                                       OUT.write(DescriptorBA);
                                                                                           OUT.write(new byte[]{TServer.Data_Type_Raw});
                                                                                           for (int I = 0; I < Count; I++) {
                                                                                               OUT.write(Server_ProcessClientRequest_Blocks[I]);
                                                                                           }
                                                                                           // Requests a garbage collection after the block data
                                                                                           // has been written. The JVM may ignore the request,
                                                                                           // and the reply does not depend on it.
                                                                                           System.gc();

                                                                               // Refreshes the session after the read and the
                                                                               // write, for the same reason as the finally in
                                                                               // Device_Storage_Clear. Unlike there, the refresh is
                                                                               // skipped when the device read or the write throws.
                                                                               Session_Ping(SessionID);

                                                                       }

                                                               }

                                                           break;

                                                           case "Device_Storage_Recording_MarkAsRead":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Storage_Recording_MarkAsRead",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Takes no parameters and replies with an empty
                                                                               // object when the call returns.
                                                                               Session.Holter.Device_Storage_Recording_MarkAsRead();

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;




                                                           case "Device_Monitoring_Start":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Monitoring_Start",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Starts monitoring on the device. Data is then
                                                                               // fetched with Device_Monitoring_ReadBuffer calls,
                                                                               // each of which must still name the open session.
                                                                               Session.Holter.Device_Monitoring_Start();

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;



                                                           case "Device_Monitoring_Stop":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Monitoring_Stop",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Calls the device with no arguments and replies
                                                                               // with an empty object when it returns.
                                                                               Session.Holter.Device_Monitoring_Stop();

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;










                                                           case "Device_Monitoring_ReadBuffer":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Monitoring_ReadBuffer",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Size": 65656,
                                                                         }
                                                               Response: raw data (Data_Type_Raw), Size bytes

                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Size defaults to 0. With Size 0, and if the device
                                                                   // call returns normally, the reply is only the type
                                                                   // byte with a prefix of 1.
                                                                   int Size = RequestParameters.optInt("Size", 0);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // The shared buffer grows only when Size exceeds its
                                                                               // length, so it keeps the largest size ever
                                                                               // requested. The device call receives the whole
                                                                               // buffer together with Size, and only the first Size
                                                                               // bytes are sent.
                                                                               if (Server_ProcessClientRequest_Buffer.length < Size) {
                                                                                   Server_ProcessClientRequest_Buffer = new byte[Size];
                                                                               }

                                                                               Session.Holter.Device_Monitoring_ReadBuffer(Server_ProcessClientRequest_Buffer, Size);


                                                                                   // The prefix is Size + 1. For example, a Size of 100
                                                                                   // gives a prefix of 101, then the type byte, then
                                                                                   // 100 bytes taken from the start of the buffer.
                                                                                   int DataLength = (TServer.Data_TypeLength + Size);
                                                                                   byte[] DescriptorBA = TDataConverter.ConvertInt32ToBEByteArray(DataLength);
                                                                                   OUT.write(DescriptorBA);
                                                                                       OUT.write(new byte[]{TServer.Data_Type_Raw});
                                                                                       OUT.write(Server_ProcessClientRequest_Buffer, 0, Size);

                                                                       }

                                                               }

                                                           break;








                                                           case "Device_Monitoring_Normalize":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Monitoring_Normalize",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               // Calls the device with no arguments and replies
                                                                               // with an empty object when it returns.
                                                                               Session.Holter.Device_Monitoring_Normalize();

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;







                                                           case "Device_Monitoring_Shunt_Set":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Monitoring_Shunt_Set",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Value": (True or False)
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Value defaults to false when absent and is passed
                                                                   // straight to the device.
                                                                   boolean BooleanValue = RequestParameters.optBoolean("Value", false);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               Session.Holter.Device_Monitoring_Shunt_Set(BooleanValue);

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;







                                                           case "Device_Monitoring_50HzFilter_Set":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Monitoring_50HzFilter_Set",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Value": (True or False)
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // Value defaults to false when absent. This handler
                                                                   // calls the device directly, while
                                                                   // Device_Properties_Set only assigns the
                                                                   // flControllingFilter50Hz field.
                                                                   boolean BooleanValue = RequestParameters.optBoolean("Value", false);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               Session.Holter.Device_Monitoring_50HzFilter_Set(BooleanValue);

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;







                                                           case "Device_SetBrokenLeadsControl":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_SetBrokenLeadsControl",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Value": (True or False)
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // This handler calls a device method, whereas
                                                                   // Device_Properties_Set only assigns the
                                                                   // flBrokenLeadsControlIsSet field on the TMX2
                                                                   // object.
                                                                   boolean BooleanValue = RequestParameters.optBoolean("Value", false);

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               Session.Holter.Device_SetBrokenLeadsControl(BooleanValue);

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;








                                                           case "Device_Patient_SetInfo":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Patient_SetInfo",
                                                                           "SessionID": "7676BCD7F",
                                                                           "Name": "...",
                                	                                       "BirthDate": "36562.0",
                            		                                       "Gender": "0",
                            		                                       "Constitution": "1",
                            		                                       "Diagnose": "777767",
                            		                                       "GUID": "????????"
                                                                         }
                                                               Response: { }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   // The record is built before the session lookup, so
                                                                   // bad input fails even when the session is unknown.
                                                                   // Invalid Base64 in GUID throws
                                                                   // IllegalArgumentException and is answered with
                                                                   // ERROR_UNKNOWN rather than ERROR_SESSION_NOT_FOUND.
                                                                   TMX2.TPatientInfo PatientInfo = new TMX2.TPatientInfo();
                                                                       PatientInfo.Name_Set(RequestParameters.optString("Name", ""));
                                                                       PatientInfo.BirthDate = RequestParameters.optDouble("BirthDate", 0.0D);
                                                                       // Gender and Constitution are narrowed to byte,
                                                                       // which keeps only the low 8 bits: 300 becomes 44
                                                                       // and 200 becomes -56. Gender defaults to 1 when
                                                                       // absent and Constitution to 0.
                                                                       PatientInfo.Gender = (byte) RequestParameters.optInt("Gender", 1);
                                                                       PatientInfo.Constitution = (byte) RequestParameters.optInt("Constitution", 0);
                                                                       PatientInfo.Diagnose = RequestParameters.optInt("Diagnose", 0);
                                                                       // An absent GUID decodes from the empty string to an
                                                                       // empty array. The basic decoder rejects line breaks
                                                                       // and any character outside the standard Base64
                                                                       // alphabet.
                                                                       PatientInfo.GUID = Base64.getDecoder().decode(RequestParameters.optString("GUID", ""));

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }

                                                                       synchronized (this) {

                                                                               Session.Holter.Device_Patient_SetInfo(PatientInfo);

                                                                       }

                                                                       JSONObject Result = new JSONObject();

                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;








                                                           case "Device_Patient_GetInfo":
                                                       /*
                                                           FORMATS:
                                                               Request:  { "Type": "Device_Patient_GetInfo",
                                                                           "SessionID": "7676BCD7F"
                                                                         }
                                                               Response: { "Name": "...",
                                	                                       "BirthDate": "36562.0",
                            		                                       "Gender": "0",
                            		                                       "Constitution": "1",
                            		                                       "Diagnose": "777767",
                            		                                       "GUID": "????????"
                                                                         }
                                                   */

                                                               {

                                                                   String SessionID = RequestParameters.optString("SessionID", "");

                                                                   TSession Session = Session_Get(SessionID);
                                                                   if (Session == null) {
                                                                       JSONObject Result = new JSONObject().put("ResultCode", ERROR_SESSION_NOT_FOUND);
                                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                                                       return;
                                                                   }


                                                                       TMX2.TPatientInfo PatientInfo;
                                                                       synchronized (this) {

                                                                               // Fetched from the device under the monitor. The
                                                                               // JSON is built outside the block from the returned
                                                                               // object.
                                                                               PatientInfo = Session.Holter.Device_Patient_GetInfo();

                                                                       }

                                                                   // BirthDate is sent as a JSON number and GUID is
                                                                   // re-encoded with the standard Base64 alphabet.
                                                                   // These are the forms that Device_Patient_SetInfo
                                                                   // reads back.
                                                                   JSONObject Result = new JSONObject()
                                                                           .put("Name", PatientInfo.Name_Get())
                                                                           .put("BirthDate", PatientInfo.BirthDate)
                                                                           .put("Gender", PatientInfo.Gender)
                                                                           .put("Constitution", PatientInfo.Constitution)
                                                                           .put("Diagnose", PatientInfo.Diagnose)
                                                                           .put("GUID", Base64.getEncoder().encodeToString(PatientInfo.GUID))
                                                                   ;

                                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                                               }

                                                           break;
























                                               }

                                               // Reached after every break. For an unknown Type no
                                               // case ran, so nothing was written and the client
                                               // sees the connection close with no reply.
                                               return;



























                                           } catch (IOException IOE) {

                                                   // Device I/O errors are sorted by their causes. A
                                                   // TimeoutException directly under the IOException,
                                                   // or one level further down under an IOException
                                                   // cause, is reported as ERROR_DEVICE_TIMEOUT; every
                                                   // other IOException is ERROR_DEVICE_UNAVAILABLE.
                                                   // Writing this reply can itself throw if the client
                                                   // has gone, and that exception leaves the method and
                                                   // is logged by the connection thread.
                                                   if (IOE.getCause() instanceof TimeoutException) {

                                                   Device.Log.WriteError("ServerModule", "Server_ProcessClientRequest() timeout error");
                                                   IOE.printStackTrace();

                                                   // In this branch getCause() is the TimeoutException,
                                                   // so ResultMessage carries its message.
                                                   JSONObject Result = new JSONObject()
                                                           .put("ResultCode", ERROR_DEVICE_TIMEOUT)
                                                           .put("ResultMessage", IOE.getCause().getLocalizedMessage());

                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                               } else if ((IOE.getCause() instanceof IOException)&&(IOE.getCause().getCause() instanceof TimeoutException)) {

                                                   Device.Log.WriteError("ServerModule", "Server_ProcessClientRequest() timeout error");
                                                   IOE.printStackTrace();

                                                       // Here getCause() is the middle IOException, so
                                                       // ResultMessage carries that exception's message,
                                                       // not the message of the TimeoutException beneath
                                                       // it.
                                                       JSONObject Result = new JSONObject()
                                                               .put("ResultCode", ERROR_DEVICE_TIMEOUT)
                                                               .put("ResultMessage", IOE.getCause().getLocalizedMessage());

                                                       byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                       TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);

                                               } else {

                                                   // Also reached by IOExceptions rethrown from
                                                   // Session_Open and by failures while writing a reply
                                                   // inside the try. ResultMessage is taken from the
                                                   // outer exception.
                                                   JSONObject Result = new JSONObject()
                                                           .put("ResultCode", ERROR_DEVICE_UNAVAILABLE)
                                                           .put("ResultMessage", IOE.getLocalizedMessage());

                                                   byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                                   TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                               }
                                               return;



                                           } catch (TimeoutException TE) {

                                           // Handles a TimeoutException thrown directly by a
                                           // device call rather than wrapped in an IOException.
                                           // Unlike the wrapped cases, no stack trace is printed.
                                           Device.Log.WriteError("ServerModule", "Server_ProcessClientRequest() timeout error");

                                               JSONObject Result = new JSONObject()
                                                       .put("ResultCode", ERROR_DEVICE_TIMEOUT)
                                                       .put("ResultMessage", TE.getLocalizedMessage());

                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                               return;




                                           } catch (Exception E) {

                                           // Everything else is reported as ERROR_UNKNOWN together
                                           // with the exception's message. This includes JSON
                                           // parse errors, NegativeArraySizeException from a
                                           // negative Count and an IllegalArgumentException from a
                                           // bad GUID.
                                           Device.Log.WriteError("ServerModule", "Server_ProcessClientRequest() error", E.getStackTrace());

                                               JSONObject Result = new JSONObject()
                                                       .put("ResultCode", ERROR_UNKNOWN)
                                                       .put("ResultMessage", E.getLocalizedMessage());

                                               byte[] ResponseData = Result.toString().getBytes(StandardCharsets.UTF_8);
                                               TServer.OutputStream_WriteTypedData(OUT, TServer.Data_Type_JSON, ResponseData);
                                               return;

                                           }





                                       }

                               // Any data type byte other than JSON, including Raw and XML,
                               // receives only the bare error prefix -1 with no body.
                               default: {
                                   TServer.OutputStream_WriteDescriptor(OUT, TServer.Data_Descriptor_Error);
                               } return;

                                   }


               }




































































           /**
            * Opens the single session or returns the reason it cannot. A present session that
            * passes Session_Check is live, and it blocks the open with ERROR_DEVICE_LOCKED whoever
            * asks; an expired session is closed by that same check and the open continues. The
            * device object is built and updated before anything is stored, so a failure leaves the
            * slot as the check left it. An absent device, whether thrown directly or as an
            * IOException's cause, maps to ERROR_DEVICE_UNAVAILABLE. Other IOExceptions are
            * rethrown, and anything else is logged and returns ERROR_UNKNOWN.
            */
           public synchronized int Session_Open(String SessionID, int CheckpointInterval, String Link) throws Exception { // synchronized
                    try {

                                                   Device.Log.WriteInfo("ServerModule", "session opening: "+SessionID+"  , Checkpoint: "+Integer.toString(CheckpointInterval)+", Link: "+Link);

                        // Short-circuit evaluation means Session_Check runs only when a session
                        // exists. Its side effect of closing an expired session is what lets a new
                        // open succeed after the previous client stopped pinging.
                        if ((Session != null)&&(Session_Check())) {
                    return ERROR_DEVICE_LOCKED;
                }

                                               TSession _Session = new TSession(SessionID);


                                               // An empty Link or one starting with USB selects
                                               // TMX2USBConnector. A Link starting with BT passes
                                               // the whole string to TMX2BTConnector. The prefix
                                               // test is case-sensitive, so usb or bt falls through
                                               // to ERROR_DEVICE_UNAVAILABLE.
                                               if ((Link.length() == 0)||(Link.startsWith("USB"))) {
                                                       _Session.Holter = new TMX2(Device.RegistratorModule, new TMX2USBConnector(Device.RegistratorModule));
                                               } else if (Link.startsWith("BT")) {
                                                   _Session.Holter = new TMX2(Device.RegistratorModule, new TMX2BTConnector(Device.RegistratorModule, Link));
                                               } else {
                                               return ERROR_DEVICE_UNAVAILABLE;
                                            }

                                               // Called before the session is stored, so a device
                                               // that fails here never becomes the active session,
                                               // and its exception is mapped by the catches below.
                                               _Session.Holter.Device_Update();



                        // The three fields are set together under the monitor.
                        // Session_Checkpoint_Last starts at the current time, so the first expiry
                        // is counted from the moment of opening.
                        Session = _Session;
                        Session_Checkpoint_Interval = CheckpointInterval;
                        Session_Checkpoint_Last = System.currentTimeMillis();

                        Device.Log.WriteInfo("ServerModule", "session opened: "+Session.ID);

                        return ERROR_SUCCESS;


                        } catch (IRegistratorConnector.RegistratorIsNotFoundException RINFE) {
                           Device.Log.WriteError("ServerModule", "session device not found");
                           return ERROR_DEVICE_UNAVAILABLE;
                       } catch (IOException IOE) {
                           // Handles the same not-found case when it arrives wrapped in an
                           // IOException, so both forms give the client ERROR_DEVICE_UNAVAILABLE.
                           if (IOE.getCause() instanceof IRegistratorConnector.RegistratorIsNotFoundException) {
                               Device.Log.WriteError("ServerModule", "session device not found");
                               return ERROR_DEVICE_UNAVAILABLE;
                           } else {
                               // A rethrown IOException is answered by
                               // Server_ProcessClientRequest's IOException catch with
                               // ERROR_DEVICE_UNAVAILABLE or ERROR_DEVICE_TIMEOUT.
                               throw IOE;
                           }
                       } catch (Exception E) {

                            Device.Log.WriteError("ServerModule", "session opening error: "+E.getMessage());

                         return ERROR_UNKNOWN;
                    }
                   }








                       /**
                        * Ends the session whose ID matches. It destroys the session's device
                        * object, then clears the slot and both checkpoint fields. A failure in
                        * Destroy is logged and the session is cleared anyway, so a failing device
                        * object does not keep the slot occupied. Returns ERROR_SESSION_NOT_FOUND
                        * when no session is open or the ID differs, and ERROR_UNKNOWN if anything
                        * else in the method throws. It is called by CloseSession, by Session_Check
                        * on expiry and by module Destroy.
                        */
                       public synchronized int Session_Close(String SessionID) { // synchronized
                           try {

                                   if ((Session == null)||(!Session.Equals(SessionID))) {
                               return ERROR_SESSION_NOT_FOUND;
                           }


                           // The log line is written before Destroy, so it appears even when
                           // destroying the device fails.
                           Device.Log.WriteInfo("ServerModule", "session closed: "+Session.ID);


                                   try {

                                               // Holter is checked before use, so a session object
                                               // that was never given a device can still be
                                               // cleared.
                                               if (Session.Holter != null) {
                                                   Session.Holter.Destroy();
                                               }

                                   } catch (Exception E) {

                                                Device.Log.WriteError("ServerModule", "session closing device destroying error, session: " + Session.ID, E.getStackTrace());

                                   }

                           // The session and its interval and checkpoint are cleared together, so
                           // a later Session_Check finds no session and returns true.
                           Session = null;
                           Session_Checkpoint_Interval = 0;
                           Session_Checkpoint_Last = 0;


                           return ERROR_SUCCESS;


                           } catch (Exception E) {

                               return ERROR_UNKNOWN;                   // ERROR CODE IS UNKNOWN
                           }
                       }








                               /**
                                * Refreshes the last-activity time only for the matching ID. A
                                * wrong ID, or any ID when no session is open, changes nothing and
                                * returns ERROR_SESSION_NOT_FOUND.
                                */
                               public synchronized int Session_Ping(String SessionID) { // synchronized
                           if ((Session == null)||(!Session.Equals(SessionID))) {
                               return ERROR_SESSION_NOT_FOUND;
                           }

                           Session_Checkpoint_Last = System.currentTimeMillis();

                           return ERROR_SUCCESS;
                       }





                           /**
                            * Returns the session for a matching ID, or null otherwise, and counts
                            * the lookup as activity. Every device handler calls it, so device
                            * traffic alone keeps a session open without separate pings.
                            */
                           public synchronized TSession Session_Get(String SessionID) { // synchronized

                           if ((Session == null)||(!Session.Equals(SessionID))) {
                               return null;
                           }

                           Session_Checkpoint_Last = System.currentTimeMillis();

                           return Session;
                       }






                       /**
                        * Closes the session when its idle time exceeds twice the ping interval and
                        * returns false; it returns true when no session exists or the session is
                        * still live. For example, with interval 1000 and last activity at t, a
                        * check at t+2001 closes the session and a check at t+2000 does not,
                        * because the test is strictly greater. The interval is an int doubled
                        * before widening, so an interval above 1073741823 wraps negative and such
                        * a session is closed at the next check.
                        */
                       public synchronized boolean Session_Check() { // synchronized
                           if ((Session != null)&&(System.currentTimeMillis() - Session_Checkpoint_Last > (Session_Checkpoint_Interval << 1))) {
                               // Re-enters the monitor already held by this method, so the close
                               // happens in the same locked step as the expiry test.
                               Session_Close(Session.ID);
                               return false;
                           }
                           return true;
                       }










































               }
