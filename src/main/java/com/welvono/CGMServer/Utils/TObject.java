/*
 * Root object type with a string TypeID. Inheritance checks, unique IDs and interface lookup all
 * start from GetTypeID, which returns an empty string at this level; GetInterface returns null
 * here.
 */
package com.welvono.CGMServer.Utils;

public class TObject
{
	public String GetTypeID() {
		return "";
	}

	public boolean IsInheritedFrom(String TypeID) {
		// Inheritance is a prefix test, so a type whose ID is Interface.Markable.Stream counts as
		// inheriting from Interface.Markable.
		return GetTypeID().startsWith(TypeID);
	}

	public String GetUID() throws Exception {
		// Joins the TypeID and the hash code with a dot, so an ID of Interface.Available with hash
		// 42 gives Interface.Available.42.
		return GetTypeID() + "." + Integer.toString(hashCode());
	}

	public IInterface GetInterface(String TypeID) throws Exception {
		return null;
	}
}
