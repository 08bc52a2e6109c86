package com.welvono.CGMServer.Utils;

import java.util.UUID;

public class TUIDGenerator
{
	/**
	 * A new unique id: 32 upper-case hex digits.
	 */
	public static String Generate()
	{
		// The 36-character UUID text less its four hyphens leaves 32 digits.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
