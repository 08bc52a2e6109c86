package com.ftdichip.usb;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;

import javax.usb.UsbDevice;

/**
 * Stand-in for the FTDI driver's device enumeration. Which devices are attached is a setting: the
 * system property ftdi.attached names their product strings, comma separated, and is read at each
 * call.
 */
public class FTDIUtility
{
	public static final String AttachedProperty = "ftdi.attached";

	public static Collection<UsbDevice> findFTDIDevices()
	{
		ArrayList<UsbDevice> Result = new ArrayList<UsbDevice>();
		for (String ProductString : System.getProperty(AttachedProperty, "").split(","))
		{
			if (!ProductString.isBlank()) Result.add(Device(ProductString.trim()));
		}
		return Result;
	}

	/**
	 * A USB device that answers its product string; the server asks it nothing else.
	 */
	private static UsbDevice Device(String ProductString)
	{
		// Unlike a javax.usb device, any other call throws, even toString.
		return (UsbDevice)Proxy.newProxyInstance(UsbDevice.class.getClassLoader(), new Class<?>[] { UsbDevice.class },
			(Device, Method, Arguments) ->
			{
				if (Method.getName().equals("getProductString")) return ProductString;
				throw new UnsupportedOperationException(Method.getName());
			});
	}
}
