package com.welvono.CGMServer;

import com.welvono.CGMServer.DEVICEModule.TDEVICEModule;
import com.welvono.CGMServer.DEVICEModule.TDEVICEModuleProfile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the program's module with its server on a free port, and talks to that
 * server in its framing: a 4-byte big-endian length, a type byte and the data.
 */
public class TServerClient
{
	public final int Port;
	public String Host = "127.0.0.1";
	/**
	 * How long a reply may take, in ms; 0 waits for ever.
	 */
	public int Timeout = 0;
	/**
	 * Goes into the SessionID key of every JSON request that Json builds.
	 */
	public String SessionID = "";

	public TServerClient(int pPort)
	{
		Port = pPort;
	}

	/**
	 * Creates the module as TDEVICEModule.main does, with the server and the log server on free ports.
	 */
	public static TServerClient Start() throws Exception
	{
		TDEVICEModuleProfile Profile = new TDEVICEModuleProfile();
		Profile.ServerModule_Port = FreePort();
		Profile.Log_Server_Port = FreePort();
		TDEVICEModule.CreateDevice(Profile);
		return new TServerClient(Profile.ServerModule_Port);
	}

	/**
	 * The probe socket closes before the port is returned, so another process may take the port
	 * before the server binds it.
	 */
	public static int FreePort() throws IOException
	{
		try (ServerSocket Socket = new ServerSocket(0))
		{
			return Socket.getLocalPort();
		}
	}

	/**
	 * The condition is always checked at least once, even with Timeout 0; between checks the wait
	 * is 50 ms, and an assertion ends it once Timeout ms have passed.
	 */
	public static void WaitFor(Callable<Boolean> Condition, int Timeout) throws Exception
	{
		long Deadline = System.currentTimeMillis() + Timeout;
		while (!Condition.call())
		{
			assertTrue("condition not met in " + Timeout + " ms", System.currentTimeMillis() < Deadline);
			Thread.sleep(50);
		}
	}

	/**
	 * Sends one request; gives back all the server answered, its length first.
	 */
	public byte[] Send(byte Type, byte[] Data) throws Exception
	{
		// Only a refused connection is retried: 51 tries 100 ms apart, about 5 s. Any other
		// failure is thrown at once.
		for (int Try = 0; ; Try++)
		{
			try (Socket Connection = new Socket(Host, Port))
			{
				Connection.setSoTimeout(Timeout);
				DataOutputStream OUT = new DataOutputStream(Connection.getOutputStream());
				// The length counts the type byte as well, so 10 data bytes give 11.
				OUT.writeInt(1 + Data.length);
				OUT.write(Type);
				OUT.write(Data);
				OUT.flush();
				// This reads until the server closes the connection. A server that keeps it open
				// blocks here for ever unless Timeout is set.
				return Connection.getInputStream().readAllBytes();
			}
			catch (ConnectException E)
			{
				// the server is still starting
				if (Try == 50) throw E;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * The data of a reply of the given type.
	 */
	public byte[] Reply(byte[] Response, byte Type) throws IOException
	{
		DataInputStream IN = new DataInputStream(new ByteArrayInputStream(Response));
		int Length = IN.readInt();
		// The length must cover every byte after it, so the reply holds exactly one frame.
		assertEquals(Response.length - 4, Length);
		assertEquals(Type, IN.readByte());
		return IN.readAllBytes();
	}

	/**
	 * A JSON request of the type, with the keys and values that follow, and the session's id.
	 */
	public JSONObject Request(String Type, Object... KeysAndValues) throws Exception
	{
		// Type 1 goes out and is expected back for JSON; RequestRaw expects type 0 back instead.
		return new JSONObject(new String(Reply(Send((byte)1, Json(Type, KeysAndValues)), (byte)1), StandardCharsets.UTF_8));
	}

	/**
	 * A JSON request whose reply is raw data.
	 */
	public byte[] RequestRaw(String Type, Object... KeysAndValues) throws Exception
	{
		return Reply(Send((byte)1, Json(Type, KeysAndValues)), (byte)0);
	}

	private byte[] Json(String Type, Object... KeysAndValues)
	{
		JSONObject Request = new JSONObject().put("Type", Type).put("SessionID", SessionID);
		// Keys and values come in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
		// key that is not a String throws ClassCastException. A key named Type or SessionID
		// replaces the value set above.
		for (int I = 0; I < KeysAndValues.length; I += 2) Request.put((String)KeysAndValues[I], KeysAndValues[I + 1]);
		return Request.toString().getBytes(StandardCharsets.UTF_8);
	}
}
