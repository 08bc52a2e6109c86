/*
 * Connects to a Bluetooth serial device whose friendly name starts with "Holter" and exposes it as
 * a registrator connector, using the JSR-82 API with BlueCove helpers. The constructor either runs
 * a blocking inquiry and picks a matching device, or takes a ready connection URL from the second
 * comma-separated field of the link. Connect resolves that URL, running a blocking service search
 * when none is known, opens the stream and starts a reader thread that copies incoming bytes into
 * a memory stream adapter; Read, Normalize and the purge call work on that adapter. Discovered
 * devices go into a static map shared by every caller, and both inquiry and service search park
 * the caller on a monitor until the stack's completion callback calls notifyAll. The nested
 * formatter classes render devices, device classes and service records as indented text for debug
 * logs.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.Types.MX2;

import com.welvono.CGMServer.DEVICE.RegistratorModule.Registrator.IRegistratorConnector;
import com.welvono.CGMServer.DEVICE.RegistratorModule.TRegistratorModule;
import com.welvono.CGMServer.Utils.TMemoryInOutStreamAdapter;
import com.intel.bluetooth.BluetoothConsts;
import com.intel.bluetooth.RemoteDeviceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TMX2BTConnector implements IRegistratorConnector
{
	/**
	 * Static formatters that build multi-line text blocks, each line ending in CRLF and each
	 * nested level indented by the two-space tabulation; the inquiry listener uses them to log
	 * found devices.
	 */
	public static class TWirelessParamToString
	{
		public final static Logger logger = LogManager.getLogger(TWirelessParamToString.class);
		public final static String lineTerminator = "\r\n";
		public final static String tabulation = "  ";

		/**
		 * Returns a new array of array1's runtime component type holding array1's elements
		 * followed by array2's, so [a, b] and [c] give [a, b, c]; the zero-length typed array only
		 * tells toArray which type to allocate, and neither argument may be null.
		 */
		static<T>  T[] concatWithCollection(T[] array1, T[] array2)
		{
			List<T> resultList = new ArrayList<T>(array1.length + array2.length);
			Collections.addAll(resultList, array1);
			Collections.addAll(resultList, array2);

			@SuppressWarnings("unchecked")
			T[] resultArray = (T[])Array.newInstance(array1.getClass().getComponentType(), 0);
			return resultList.toArray(resultArray);
		}

		/**
		 * Cuts the address into two-character groups, each followed by a colon, so "0011AA"
		 * becomes "00:11:AA:"; an odd-length input throws StringIndexOutOfBoundsException on the
		 * last substring.
		 */
		private static String macAddressToString(String str)
		{
			String newString = "";

			for( int i = 0; i < str.length(); i = i + 2 )
			{
				newString = newString + str.substring(i, i + 2);
				newString = newString + ":";
			}

			return newString;
		}

		/**
		 * Nests an already formatted block one level deeper by splitting it on CRLF and re-joining
		 * the lines with the two-space prefix; split drops trailing empty pieces, so a final CRLF
		 * adds no blank line.
		 */
		public static String appendTabulation(final String str)
		{
			String result = "";
			final String[] lines = str.split(lineTerminator);

			for(String line : lines)
				if(line != "")
					result = result + tabulation + line + lineTerminator;

			return result;
		}

		/**
		 * Major, minor and service class values are printed in uppercase hex, followed by
		 * BlueCove's readable description of the same class.
		 */
		public static String deviceClassToString(DeviceClass deviceClass)
		{
			String result = "DeviceClass: " + lineTerminator;
			String major = String.format("Major: %X", deviceClass.getMajorDeviceClass());
			result = result + tabulation + major + lineTerminator;
			String minor = String.format("Minor: %X", deviceClass.getMinorDeviceClass());
			result = result + tabulation + minor + lineTerminator;
			String service = String.format("Service: %X", deviceClass.getServiceClasses());
			result = result + tabulation + service + lineTerminator;
			String description = BluetoothConsts.toString(deviceClass);
			result = result + tabulation + description + lineTerminator;

			return result;
		}

		/**
		 * Uses the cached friendly name first and only queries the device over the air
		 * (getFriendlyName(true)) when none is cached; an IOException from either lookup yields
		 * "No name" and is logged rather than thrown.
		 */
		public static String remoteDeviceToString(RemoteDevice remoteDevice)
		{
			String result = "RemoteDevice: " + lineTerminator;
			String address = "Bluetooth address: " + macAddressToString(remoteDevice.getBluetoothAddress());
			result = result + tabulation + address + lineTerminator;

			String name = "Friendly name: ";
			try
			{
				String friendlyName = remoteDevice.getFriendlyName(false);

				if(null == friendlyName)
					friendlyName = remoteDevice.getFriendlyName(true);
				name = name + friendlyName;
			}
			catch(IOException e)
			{
				name = name + "No name";
				logger.error(e.toString(), e);
			}

			result = result + tabulation + name + lineTerminator;

			return result;
		}

		/**
		 * getDiscoverable returns the discoverable mode as an int, so it is appended as a decimal
		 * number.
		 */
		public static String localDeviceToString(LocalDevice localDevice)
		{
			String result = "LocalDevice: " + lineTerminator;
			String address = "Bluetooth address: " + macAddressToString(localDevice.getBluetoothAddress());
			result = result + tabulation + address + lineTerminator;

			String name = "Friendly name: " + localDevice.getFriendlyName();
			result = result + tabulation + name + lineTerminator;
			String discoverable = "Discoverable: " + localDevice.getDiscoverable();
			result = result + tabulation + discoverable + lineTerminator;

			return result;
		}

		/**
		 * Maps a DataElement type code to the name of its constant; a code matching none of these
		 * cases leaves "Unknown".
		 */
		public static String dataElementToString(DataElement dataElement)
		{
			String type = "Unknown";

			switch (dataElement.getDataType())
			{
				case DataElement.NULL:
					type = "NULL";
				break;
				case DataElement.U_INT_1:
					type = "U_INT_1";
				break;
				case DataElement.U_INT_2:
					type = "U_INT_2";
				break;
				case DataElement.U_INT_4:
					type = "U_INT_4";
				break;
				case DataElement.U_INT_8:
					type = "U_INT_8";
				break;
				case DataElement.U_INT_16:
					type = "U_INT_16";
				break;
				case DataElement.INT_1:
					type = "INT_1";
				break;
				case DataElement.INT_2:
					type = "INT_2";
				break;
				case DataElement.INT_4:
					type = "INT_4";
				break;
				case DataElement.INT_8:
					type = "INT_8";
				break;
				case DataElement.INT_16:
					type = "INT_16";
				break;
				case DataElement.UUID:
					type = "UUID";
				break;
				case DataElement.STRING:
					type = "STRING";
				break;
				case DataElement.BOOL:
					type = "BOOL";
				break;
				case DataElement.DATSEQ:
					type = "DATSEQ";
				break;
				case DataElement.DATALT:
					type = "DATALT";
				break;
				case DataElement.URL:
					type = "URL";
			}

			return type;
		}

		/**
		 * Lists the record's connection URL, asked for without authentication or encryption and
		 * without requiring the master role, then every attribute that has a value, as a 4-digit
		 * hex ID with its type name, such as "0x0100 type(STRING) service name: ...". A
		 * ClassCastException while reading attributes is logged and the text built so far is
		 * returned.
		 */
		public static String serviceRecordToString(ServiceRecord servRecord)
		{
			String result = "ServiceRecord: " + lineTerminator;
			String url_string = "URL: Null";
			// getConnectionURL can return null for a record it cannot build a URL from, which
			// leaves the "URL: Null" default.
			String url = servRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

			if(null != url)
				url_string = "URL: " + url;

			result = result + tabulation + url_string + lineTerminator;

			try
			{
				final int[] availableIDs = servRecord.getAttributeIDs();
				result = result + tabulation + "Available service IDs:" + lineTerminator;

				for(int i : availableIDs)
				{
					final DataElement dataElement = servRecord.getAttributeValue(i);

					if(null != dataElement)
					{
						final String type = dataElementToString(dataElement);

						// The service name attribute (0x100) has its value printed too.
						if(BluetoothConsts.AttributeIDServiceName == i)
						{
							final String serviceName = dataElement.getValue().toString();
							final String serviceDescription = String.format("0x%04X type(%s) service name: %s", i, type, serviceName);
							result = result + tabulation + tabulation + serviceDescription + lineTerminator;
						}
						else
						{
							final String serviceDescription = String.format("0x%04X type(%s)", i, type);
							result = result + tabulation + tabulation + serviceDescription + lineTerminator;
						}
					}
				}
			}
			catch(ClassCastException e)
			{
				logger.error(e.toString(), e);
			}

			return result;
		}
	}

	/**
	 * Wraps one remote device with its friendly name, colon-joined address, device class and the
	 * service URLs collected so far, and resolves the serial-port connection URL on demand.
	 */
	public static class TWirelessDevice
	{
		public final static Logger logger = LogManager.getLogger(TWirelessDevice.class);
		/**
		 * Runs a blocking service search on a single remote device and keeps the returned records;
		 * the listener callbacks and the waiting thread meet on serviceSearchCompletedEvent.
		 */
		public static class TWirelessDiscoveryServices
		{
			public final static Logger logger = LogManager.getLogger(TWirelessDiscoveryServices.class);
			private final Object serviceSearchCompletedEvent = new Object();
			private RemoteDevice remoteDevice;
			/**
			 * Records accumulate across searches; HashSet.add keeps an existing equal element, so
			 * servicesDiscovered removes first to store the newer instance.
			 */
			private HashSet<ServiceRecord> serviceRecordHashSet = new HashSet<ServiceRecord>();
			private static final boolean isDebug = false;

			public HashSet<ServiceRecord> getServiceRecordHashSet()
			{
				return serviceRecordHashSet;
			}

			/**
			 * Passed only to searchServices, so only the two service callbacks do work; the
			 * inquiry callbacks just log.
			 */
			private final DiscoveryListener listener = new DiscoveryListener()
			{
				public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
				{
					logger.error("deviceDiscovered callback catches in impossible place!");
				}

				public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords)
				{
					for(ServiceRecord serviceRecord : serviceRecords)
					{
						// Compared by reference with the device given to the constructor; records
						// hosted by any other RemoteDevice object are logged and not stored.
						if(serviceRecord.getHostDevice() == remoteDevice)
						{
							serviceRecordHashSet.remove(serviceRecord);
							serviceRecordHashSet.add(serviceRecord);
						}
						else
						{
							logger.error("Found service for unknown RemoteDevice ({" + serviceRecord.getHostDevice() + "}).");
						}
					}
				}

				public void serviceSearchCompleted(int transID, int respCode)
				{
					// notifyAll wakes the thread waiting in discoverServices; respCode is not
					// inspected, so a failed, terminated or empty search wakes it the same way.
					synchronized (serviceSearchCompletedEvent)
					{
						serviceSearchCompletedEvent.notifyAll();
					}
				}

				public void inquiryCompleted(int discType)
				{
					logger.error("inquiryCompleted callback catches in impossible place!");
				}
			};

			public TWirelessDiscoveryServices(RemoteDevice remoteDevice)
			{
				this.remoteDevice = remoteDevice;
			}

			/**
			 * Blocks the caller with no timeout until serviceSearchCompleted fires; throws
			 * NullPointerException for a null device, BluetoothStateException if the search cannot
			 * start, and InterruptedException if interrupted while waiting.
			 */
			public void discoverServices() throws InterruptedException, BluetoothStateException
			{
				int transID = 0;

				if(null == this.remoteDevice)
					throw new NullPointerException("Can't search services for null RemoteDevice");

				logger.debug("Start discover services on {" + this.remoteDevice.toString() + "}");

				// 0x1002 is the public browse group UUID, so every browsable service is matched;
				// the service name attribute (0x100) is requested as well as the defaults.
				UUID[] searchUuidSet = new UUID[] { new UUID(0x1002) };
				int[] attrIDSet = new int[] { BluetoothConsts.AttributeIDServiceName };

				// searchServices is issued while holding the monitor, so a completion callback
				// arriving at once still blocks on the lock until wait() releases it and cannot
				// notify before anyone waits.
				synchronized(serviceSearchCompletedEvent)
				{
					transID = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(attrIDSet, searchUuidSet, remoteDevice, listener);
					serviceSearchCompletedEvent.wait();
				}

				logger.debug("Done discover services on {" + this.remoteDevice.toString() + "} transaction {" + transID + "}.");
			}
		}

		private RemoteDevice remoteDevice;
		private DeviceClass deviceClass;
		private TWirelessDiscoveryServices wirelessDiscoveryServices;

		/**
		 * Filled by setRemoteDevice; stays empty for a wrapper built from a preset URL only.
		 */
		public String friendlyName;
		public String macAddressString;
		/**
		 * getConnectionURL appends every non-null URL from each service search to this list, so
		 * later searches add further entries.
		 */
		public ArrayList<String> serviceURLs;
		/**
		 * Once set, by the connector directly or by getConnectionURL, it is returned by
		 * getConnectionURL with no further lookup.
		 */
		public String ConnectionURL;

		private boolean isOpen;

		//Constructor:
		public TWirelessDevice()
		{
			this.remoteDevice = null;
			this.deviceClass = null;
			this.wirelessDiscoveryServices = null;
			this.friendlyName = "";
			this.macAddressString = "";
			this.serviceURLs = new ArrayList<String>();
			isOpen = false;
		}

		/**
		 * Also fills friendlyName, cached name first and then a remote query, and
		 * macAddressString; a null remoteDevice throws NullPointerException here.
		 */
		public void setRemoteDevice(RemoteDevice remoteDevice)
		{
			this.remoteDevice = remoteDevice;
			try
			{
				this.friendlyName = remoteDevice.getFriendlyName(false);

				if(null == this.friendlyName)
					this.friendlyName = remoteDevice.getFriendlyName(true);
			}
			catch(IOException e)
			{
				this.friendlyName = "No name";
				logger.error(e.toString(), e);
			}

			this.macAddressString = macAddressToString(remoteDevice.getBluetoothAddress());
		}

		public void setDeviceClass(DeviceClass deviceClass)
		{
			this.deviceClass = deviceClass;
		}

		public RemoteDevice getRemoteDevice()
		{
			return this.remoteDevice;
		}
		
		/**
		 * Authenticates only a device that is not yet authenticated, passing the fixed PIN string
		 * shown; the boolean result is only logged and an IOException is logged and swallowed, so
		 * callers see no failure.
		 */
		public void tryPair() throws IOException
		{
			if(false == remoteDevice.isAuthenticated())
			{
				try
				{
					logger.debug("Authenticate " + RemoteDeviceHelper.authenticate(remoteDevice, "0000") + " device: " + macAddressString);
				}
				catch(IOException e)
				{
					logger.error(e.toString(), e);
				}
			}
		}

		private String getFirstSPPURLFromServiceURLs(ArrayList<String> serviceURLs)
		{
			if(0 == serviceURLs.size())
				return null;

			String result = null;

			for(String url : serviceURLs)
			{
				result = url;

				if(null != result && true == result.contains("btspp://"))
					break;
			}

			return result;
		}

		/**
		 * Resolution order is the stored ConnectionURL, then the URLs already collected, then a
		 * fresh blocking service search whose record URLs are appended before choosing again;
		 * throws when nothing is found, and a search on a wrapper without a RemoteDevice throws
		 * NullPointerException from discoverServices.
		 */
		public String getConnectionURL() throws Exception
		{
			if (ConnectionURL != null)
			{
				return ConnectionURL;
			}
			ConnectionURL = getFirstSPPURLFromServiceURLs(this.serviceURLs);

			if(null == ConnectionURL)
			{
				if(null == wirelessDiscoveryServices)
				{
					// Created once and reused, so its record set keeps growing over repeated calls
					// that still find no URL.
					wirelessDiscoveryServices = new TWirelessDiscoveryServices(remoteDevice);
				}

				wirelessDiscoveryServices.discoverServices();

				for(ServiceRecord serviceRecord :  wirelessDiscoveryServices.getServiceRecordHashSet())
				{
					String serviceURL = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

					if(null != serviceURL)
						serviceURLs.add(serviceURL);
				}

				ConnectionURL = getFirstSPPURLFromServiceURLs(this.serviceURLs);
			}

			if(null == ConnectionURL)
				throw new Exception("No connection URL found");

			if(null != ConnectionURL)
				logger.trace(ConnectionURL);

			return ConnectionURL;
		}

		/**
		 * Same CRLF split and two-space indent as the formatter class; toString(true) uses it to
		 * nest the device and class blocks.
		 */
		private static String appendTabulation(final String str)
		{
			String result = "";
			final String[] lines = str.split("\r\n");

			for(String line : lines)
			{
				if(line != "")
					result = result + "  " + line + "\r\n";
			}

			return result;
		}

		/**
		 * Joins two-character groups with colons and adds none after the last group, so "0011AA"
		 * gives "00:11:AA"; an odd-length input throws StringIndexOutOfBoundsException.
		 */
		private static String macAddressToString(String str)
		{
			String newString;

			newString = new String();

			for(int i = 0; i < str.length(); i = i + 2)
			{
				newString = newString + str.substring(i, i + 2);

				if(i + 2 < str.length())
					newString = newString + ":";
			}

			return newString;

		}

		/**
		 * Same layout as the formatter class's version, but the address goes through this class's
		 * colon joining, which puts no colon after the last group.
		 */
		private static String remoteDeviceToString(RemoteDevice remoteDevice)
		{
			String result = "RemoteDevice: " + "\r\n";
			String address = "Bluetooth address: " + macAddressToString(remoteDevice.getBluetoothAddress());
			result = result + "  " + address + "\r\n";

			String name = "Friendly name: ";
			try
			{
				String friendlyName = remoteDevice.getFriendlyName(false);

				if(null == friendlyName)
					friendlyName = remoteDevice.getFriendlyName(true);
				name = name + friendlyName;
			}
			catch(IOException e)
			{
				name = name + "No name";
				logger.error(e.toString(), e);
			}

			result = result + "  " + name + "\r\n";

			return result;
		}

		private static String deviceClassToString(DeviceClass deviceClass)
		{
			String result = "DeviceClass: " + "\r\n";
			String major = String.format("Major: %X", deviceClass.getMajorDeviceClass());
			result = result + "  " + major + "\r\n";
			String minor = String.format("Minor: %X", deviceClass.getMinorDeviceClass());
			result = result + "  " + minor + "\r\n";
			String service = String.format("Service: %X", deviceClass.getServiceClasses());
			result = result + "  " + service + "\r\n";
			String description = BluetoothConsts.toString(deviceClass);
			result = result + "  " + description + "\r\n";

			return result;
		}

		/**
		 * Attribute lines use a four-space indent, equal to two tabulation levels in the formatter
		 * class's version.
		 */
		private static String serviceRecordToString(ServiceRecord servRecord)
		{
			String result = "ServiceRecord: " + "\r\n";
			String url_string = "URL: Null";
			String url = servRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

			if(null != url)
				url_string = "URL: " + url;

			result = result + "  " + url_string + "\r\n";

			try
			{
				int[] availableIDs = servRecord.getAttributeIDs();
				result = result + "  Available service IDs:" + "\r\n";

				for(int i : availableIDs)
				{
					DataElement dataElement = servRecord.getAttributeValue(i);
					if(null != dataElement)
					{
						final String type = TWirelessParamToString.dataElementToString(dataElement);

						if(BluetoothConsts.AttributeIDServiceName == i)
						{
							final String serviceName = dataElement.getValue().toString();
							final String serviceDescription = String.format("0x%04X type(%s) service name: %s", i, type, serviceName);
							result = result + "    " + serviceDescription + "\r\n";
						}
						else
						{
							final String serviceDescription = String.format("0x%04X type(%s)", i, type);
							result = result + "    " + serviceDescription + "\r\n";
						}
					}
				}
			}
			catch(ClassCastException e)
			{
				logger.error(e.toString(), e);
			}

			return result;
		}

		/**
		 * Always lists name, address and every collected URL; the verbose form adds the remote
		 * device and device class blocks one level deeper, or a null marker for each one that is
		 * unset.
		 */
		public String toString(boolean isVerbose)
		{
			String result = "WirelessDevice: " + "\r\n";
			result = result + "  " + "FrendlyName: " + this.friendlyName + "\r\n";
			result = result + "  " + "MAC address: " + this.macAddressString + "\r\n";
			result = result + "  " + String.format("URL (%d): ", serviceURLs.size()) + "\r\n";

			for(String url : this.serviceURLs)
			{
				result = result + "    " + url + "\r\n";
			}

			if(true == isVerbose)
			{
				if(null != this.remoteDevice)
					result = result + appendTabulation(remoteDeviceToString(this.remoteDevice));
				else
					result = result + "  RemoteDevice: null." + "\r\n";

				if(null != this.deviceClass)
					result = result + appendTabulation(deviceClassToString(this.deviceClass));
				else
					result = result + "  DeviceClass: null." + "\r\n";
			}

			return result;
		}

		/**
		 * Short form without the device and class blocks.
		 */
		public String toString()
		{
			return toString(false);
		}

		/**
		 * Single line with the friendly name and the colon-joined address in parentheses.
		 */
		public String toStringShort()
		{
			return String.format("%s (%s)",this.friendlyName, this.macAddressString);
		}
	}

	/**
	 * Static device registry filled by a blocking inquiry or by the stack's cached and pre-known
	 * lists; entries live in a static map that nothing here clears, so each discovery adds to
	 * earlier results.
	 */
	public static class TWirelessDiscoveryDevices
	{
		/**
		 * Same blocking service search as TWirelessDevice's nested class, with an identical
		 * listener and wait on the same kind of monitor.
		 */
		public static class TWirelessDiscoveryServices
		{
			public final static Logger logger = LogManager.getLogger(TWirelessDiscoveryServices.class);
			private final Object serviceSearchCompletedEvent = new Object();
			private RemoteDevice remoteDevice;
			private HashSet<ServiceRecord> serviceRecordHashSet = new HashSet<ServiceRecord>();
			private static final boolean isDebug = false;

			public HashSet<ServiceRecord> getServiceRecordHashSet()
			{
				return serviceRecordHashSet;
			}

			private final DiscoveryListener listener = new DiscoveryListener()
			{
				public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
				{
					logger.error("deviceDiscovered callback catches in impossible place!");
				}

				public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords)
				{
					for(ServiceRecord serviceRecord : serviceRecords)
					{
						if(serviceRecord.getHostDevice() == remoteDevice)
						{
							serviceRecordHashSet.remove(serviceRecord);
							serviceRecordHashSet.add(serviceRecord);
						}
						else
						{
							logger.error("Found service for unknown RemoteDevice ({" + serviceRecord.getHostDevice() + "}).");
						}
					}
				}

				public void serviceSearchCompleted(int transID, int respCode)
				{
					synchronized (serviceSearchCompletedEvent)
					{
						serviceSearchCompletedEvent.notifyAll();
					}
				}

				public void inquiryCompleted(int discType)
				{
					logger.error("inquiryCompleted callback catches in impossible place!");
				}
			};

			public TWirelessDiscoveryServices(RemoteDevice remoteDevice)
			{
				this.remoteDevice = remoteDevice;
			}

			public void discoverServices() throws InterruptedException, BluetoothStateException
			{
				int transID = 0;

				if(null == this.remoteDevice)
					throw new NullPointerException("Can't search services for null RemoteDevice");

				logger.debug("Start discover services on {" + this.remoteDevice.toString() + "}...");

				UUID[] searchUuidSet = new UUID[] { new UUID(0x1002) };
				int[] attrIDSet = new int[] { BluetoothConsts.AttributeIDServiceName };

				synchronized(serviceSearchCompletedEvent)
				{
					transID = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(attrIDSet, searchUuidSet, remoteDevice, listener);
					serviceSearchCompletedEvent.wait();
				}

				logger.debug("Done discover services on {" + this.remoteDevice.toString() + "} transaction {" + transID + "}.");
			}
		}

		public final static Logger logger = LogManager.getLogger(TWirelessDiscoveryDevices.class);
		/**
		 * Keyed by RemoteDevice equals and hashCode; the first wrapper stored for a key is the one
		 * kept.
		 */
		private static HashMap<RemoteDevice, TWirelessDevice> remoteDeviceToWirelessDevice = new HashMap<RemoteDevice, TWirelessDevice>();
		/**
		 * Monitor that discoverDevices waits on and the inquiry listener notifies.
		 */
		private final static Object inquiryCompletedEvent = new Object();
		private final static boolean isDebugOutput = true;

		/**
		 * Copies the map's values into an array in HashMap iteration order, so a caller's "first"
		 * match follows hashing, not discovery order; an empty map gives a zero-length array,
		 * never null.
		 */
		public final static TWirelessDevice[] getAvailableDevices()
		{
			if(0 == remoteDeviceToWirelessDevice.size())
				return new TWirelessDevice[0];

			TWirelessDevice[] wirelessDevices = new TWirelessDevice[remoteDeviceToWirelessDevice.size()];

			int index = 0;
			for(HashMap.Entry<RemoteDevice, TWirelessDevice> entry : remoteDeviceToWirelessDevice.entrySet())
			{
				if(wirelessDevices.length <= index)
					break;

				wirelessDevices[index] = entry.getValue();
				++index;
			}

			return wirelessDevices;
		}

		/**
		 * The wrapper is built first, which queries the friendly name, but it is stored only for a
		 * device not yet mapped, so an existing entry keeps its class and collected URLs.
		 */
		private final static void addRemoteDeviceToWirelessDevices(RemoteDevice remoteDevice)
		{
			TWirelessDevice wirelessDevice = new TWirelessDevice();
			wirelessDevice.setRemoteDevice(remoteDevice);

			if(false == remoteDeviceToWirelessDevice.containsKey(remoteDevice))
			{
				remoteDeviceToWirelessDevice.put(remoteDevice, wirelessDevice);
			}
		}

		/**
		 * Ensures an entry exists for the device, then sets the class on whichever wrapper is
		 * mapped.
		 */
		private final static void addDeviceClassOnWirelessDeviceByRemoteDevice(RemoteDevice remoteDevice, DeviceClass deviceClass)
		{
			if(false == remoteDeviceToWirelessDevice.containsKey(remoteDevice))
			{
				addRemoteDeviceToWirelessDevices(remoteDevice);
			}

			TWirelessDevice wirelessDevice = remoteDeviceToWirelessDevice.get(remoteDevice);
			wirelessDevice.setDeviceClass(deviceClass);
		}

		/**
		 * Passed only to startInquiry; each found device is logged, registered and given its
		 * class, and inquiryCompleted wakes discoverDevices whatever discType says.
		 */
		private final static DiscoveryListener listener = new DiscoveryListener()
		{
			public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass cod)
			{
				logger.debug("Device discovered: ");
				logger.debug(TWirelessParamToString.remoteDeviceToString(remoteDevice));
				logger.debug(TWirelessParamToString.deviceClassToString(cod));

				addRemoteDeviceToWirelessDevices(remoteDevice);
				addDeviceClassOnWirelessDeviceByRemoteDevice(remoteDevice, cod);
			}

			public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
			{
				logger.error("servicesDiscovered callback catches in impossible place!");
			}

			public void serviceSearchCompleted(int transID, int respCode)
			{
				logger.error("serviceSearchCompleted callback catches in impossible place!");
			}

			public void inquiryCompleted(int discType)
			{
				logger.debug("Inquiry completed.");

				synchronized(inquiryCompletedEvent)
				{
					inquiryCompletedEvent.notifyAll();
				}
			}
		};

		/**
		 * Does not block: asks the stack for devices from earlier inquiries; retrieveDevices
		 * returns null when it has none, which leaves the map unchanged.
		 */
		public static void discoverCachedDevices() throws BluetoothStateException
		{
			logger.debug("Start discover cached devices...");

			RemoteDevice[] remoteDevices = LocalDevice.getLocalDevice().getDiscoveryAgent().retrieveDevices(DiscoveryAgent.CACHED);

			if(null != remoteDevices)
			{
				for(RemoteDevice device : remoteDevices)
				{
					logger.debug("Cached: ");
					logger.debug(TWirelessParamToString.remoteDeviceToString(device));

					addRemoteDeviceToWirelessDevices(device);
				}
			}
		}

		/**
		 * Same as the cached variant but registers the devices the stack lists as pre-known.
		 */
		public static void discoverPreknownDevices() throws BluetoothStateException
		{
			logger.debug("Start discover cached devices...");
			RemoteDevice[] remoteDevices = LocalDevice.getLocalDevice().getDiscoveryAgent().retrieveDevices(DiscoveryAgent.PREKNOWN);

			if(null != remoteDevices)
			{
				for(RemoteDevice device : remoteDevices)
				{
					logger.debug("Pre-known: ");
					logger.debug(TWirelessParamToString.remoteDeviceToString(device));

					addRemoteDeviceToWirelessDevices(device);
				}
			}
		}

		/**
		 * Starts a general inquiry and, only if startInquiry returns true, waits with no timeout
		 * for inquiryCompleted; the start happens inside the lock so the completion notify cannot
		 * be missed.
		 */
		public static void discoverDevices() throws BluetoothStateException, InterruptedException
		{
			logger.debug("Start discover devices...");

			boolean started = false;

			synchronized(inquiryCompletedEvent)
			{
				started = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, listener);

				if(true == started)
				{
					inquiryCompletedEvent.wait();
				}
			}

			logger.debug("Discover devices done.");
		}
	}

	/**
	 * Mode 0 runs a blocking inquiry, 1 adds cached devices and 2 pre-known ones; any other value
	 * runs no discovery and only filters the registry. Returns every registered device whose name
	 * starts with "Holter", including ones found by earlier calls.
	 */
	public static ArrayList<TWirelessDevice> GetDeviceInfo(int Mode) throws BluetoothStateException, InterruptedException
	{
		ArrayList<TWirelessDevice> Result = new ArrayList<TWirelessDevice>();
		switch (Mode)
		{
			case 0:
				TWirelessDiscoveryDevices.discoverDevices();
				break;
			case 1:
				TWirelessDiscoveryDevices.discoverCachedDevices();
				break;
			case 2:
				TWirelessDiscoveryDevices.discoverPreknownDevices();
				break;
		}

		TWirelessDevice[] allDevicesA;
		allDevicesA = TWirelessDiscoveryDevices.getAvailableDevices();

		for (TWirelessDevice D : allDevicesA)
		{
			if (D.friendlyName.startsWith(Holter_Prefix))
			{
				Result.add(D);
			}
		}
		return Result;
	}

	/**
	 * A thread started in the constructor copies everything read from Holter_IN into
	 * InOutStreamAdapter until cancelled, end of stream or an exception; Read and Reading_Avaiable
	 * take data from the adapter, not from the connection.
	 */
	private class TReading implements Runnable
	{
		private final Thread			thread;
		private volatile boolean							flCancelled		= false;
		public final TMemoryInOutStreamAdapter InOutStreamAdapter = new TMemoryInOutStreamAdapter(true);

		public TReading()
		{
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * join waits for the loop to end, which needs any read in progress to return first, by
		 * data, end of stream or an error; the adapter is destroyed only after the thread has
		 * stopped writing to it.
		 */
		public void Destroy() throws Exception
		{
			flCancelled = true;
			thread.join();
			InOutStreamAdapter.Destroy();
		}

		public void run()
		{
			try
			{
				final int MaxPacketSize = 1024;
				byte[] Packet = new byte[MaxPacketSize];
				while (!flCancelled)
				{
					// A count of 0 just loops again; a negative count means end of stream and ends
					// the thread.
					int ReadCount = Holter_IN.read(Packet);
					if (ReadCount > 0)
					{
						InOutStreamAdapter.OutStream().write(Packet, 0, ReadCount);
					}
					else if (ReadCount < 0)
					{
						break;
					}
				}
			}
			catch (Exception E)
			{
				// An error ends the thread after its stack trace is written to the module's device
				// log; the connector itself is not told.
				RegistratorModule.Device.Log.WriteError("MX2BTConnector", "Reading.run(): error", E.getStackTrace());
			}
		}
	}

	/**
	 * Chosen device; set by the constructor, which throws rather than leave it null.
	 */
	private     TWirelessDevice			Holter					= null;
	/**
	 * Non-null from a successful Connect until Disconnect; IsConnected reports exactly this.
	 */
	private     StreamConnection		Holter_Connection	= null;
	private     InputStream				Holter_IN					= null;
	private     OutputStream				Holter_OUT				= null;
	private TReading					                Holter_Reading			= null;
	private TRegistratorModule	                RegistratorModule		= null;
	private static final String Holter_Prefix	= "Holter";

	public TMX2BTConnector(TRegistratorModule pRegistratorModule, String pLink) throws Exception
	{
		// calc Holter data
		RegistratorModule = pRegistratorModule;
		Holter = null;
		String[] LinkSA = pLink.split(",");
		if (LinkSA.length < 2)
		{
			TWirelessDiscoveryDevices.discoverDevices();
			final TWirelessDevice[] allDevicesA;
			allDevicesA = TWirelessDiscoveryDevices.getAvailableDevices();
			for (TWirelessDevice D : allDevicesA)
			{
				if (D.friendlyName.startsWith(Holter_Prefix))
				{
					Holter = D;
					break;
				}
			}
		}
		else
		{
			// A bare wrapper with no RemoteDevice: getConnectionURL returns the preset URL, so no
			// search is needed.
			Holter = new TWirelessDevice();
			Holter.ConnectionURL = LinkSA[1];
		}

		if (Holter == null)
		{
			throw new RegistratorIsNotFoundException();
		}
	}

	/**
	 * Closes any previous connection, then makes up to five tries one second apart to resolve the
	 * URL and open it; the exceptions from single tries are dropped and the IOException thrown at
	 * the end names only the try count.
	 */
	public void Connect() throws Exception
	{
		Disconnect();
		boolean flOpen = false;
		int TriesCount = 5;
		for (int I = 0; I < TriesCount; I++)
		{
			try
			{
				// Resolution sits inside the retry loop, so a failed service search is retried as
				// well; once found, the URL stays cached on Holter.
				final String ConnectionURL = Holter.getConnectionURL();
				Holter_Connection = (StreamConnection) Connector.open(ConnectionURL);
				System.out.println("BT Device is connected at address: " + ConnectionURL);
				flOpen = true;
				break;
			}
			catch (Exception E)
			{
				Thread.sleep(1000);
			}
		}
		if (!flOpen)
		{
			throw new IOException("could not open BT Holter device after " + Integer.toString(TriesCount) + " tries");
		}
		// The streams must be set before TReading is created, because its thread starts reading
		// Holter_IN at once.
		Holter_IN = Holter_Connection.openDataInputStream();
		Holter_OUT = Holter_Connection.openDataOutputStream();
		Holter_Reading = new TReading();
	}

	public void Disconnect() throws Exception
	{
		if (Holter_Connection != null)
		{
			// A Connect that failed after opening the connection left its streams or reader unset.
			if (Holter_OUT != null) Holter_OUT.close();
			if (Holter_IN != null) Holter_IN.close();
			Holter_Connection.close();

			// The reader is destroyed after the streams and connection are closed, so a read
			// blocked on the input can return and the join in Destroy can finish.
			if (Holter_Reading != null) Holter_Reading.Destroy();

			Holter_Connection = null;
		}
	}

	/**
	 * Probes with a full Connect and Disconnect, including up to five tries and a possible service
	 * search, so it can block for seconds and drops any current connection.
	 */
	public boolean IsConnectable()
	{
		try
		{
			Connect();
			Disconnect();
			return true;
		}
		catch (Exception E)
		{
			return false;
		}
	}

	/**
	 * True from a successful Connect until Disconnect; a reader thread that stopped on its own
	 * does not change it.
	 */
	public boolean IsConnected()
	{
		return Holter_Connection != null;
	}

	public void Reset() throws Exception
	{
		//TODO Reset
	}

	public void Normalize()
	{
		// Works only after Connect has created the reader; before that Holter_Reading is null and
		// this throws NullPointerException.
		Holter_Reading.InOutStreamAdapter.Normalize();
	}

	public int Reading_Avaiable() throws Exception
	{
		return Holter_Reading.InOutStreamAdapter.Reading_Available();
	}

	public int Writing_Avaiable() throws Exception
	{
		// Writes go straight to Holter_OUT with no buffer of their own, so -1 is returned.
		return -1;
	}

	public void Reading_Purge() throws Exception
	{
		// Passes Integer.MAX_VALUE to the adapter's Clean; only data already copied into the
		// adapter is affected, not bytes still waiting on the connection.
		Holter_Reading.InOutStreamAdapter.Clean(Integer.MAX_VALUE, null);
	}

	public void Writing_Purge() throws Exception
	{
		// TODO Writing_Purge
	}

	public int Read(byte[] BA, int Size, int Timeout) throws Exception
	{
		// The timeout is stored on the adapter before each read, so it applies to this call and
		// stays in place until the next one.
		Holter_Reading.InOutStreamAdapter.Reading_Timeout = Timeout;
		return Holter_Reading.InOutStreamAdapter.Read(BA, 0, Size);
	}

	public void Write(byte[] BA, int Size) throws Exception
	{
		// Sends the first Size bytes of BA on the connection directly, outside the reader thread
		// and the adapter.
		Holter_OUT.write(BA, 0, Size);
	}

}
