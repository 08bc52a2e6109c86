/*
 * Contract for getting and setting a timeout held in milliseconds; both calls may throw.
 */
package com.welvono.CGMServer.Utils;

public interface ITimeoutable
{
	String TypeID = "Interface.Timeoutable";
	
	void Timeout_Set(int milliseconds) throws Exception;
	
	int Timeout_Get() throws Exception;
}
