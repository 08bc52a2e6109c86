package com.welvono.CGMServer.Utils;

public class TObjectHolder 
{
	public TObjectHolder(){
		// The default value is a boxed Integer 0, not null.
		this(0);
	}
	
	public TObjectHolder(Object pValue){
		this.Value = pValue;
	}
	
	public Object Value;
}
