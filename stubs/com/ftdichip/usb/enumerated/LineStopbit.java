package com.ftdichip.usb.enumerated;

/**
 * Stand-in for the FTDI driver's serial setting of the same name: only the value the server uses.
 */
public enum LineStopbit
{
	STOP_BIT_1
}
