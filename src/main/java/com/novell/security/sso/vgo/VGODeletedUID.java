package com.novell.security.sso.vgo;

import java.io.Serializable;
import java.util.Date;

/**
 * This is for internal use only.  This class should not be referenced directly.
 * 
 * @see com.novell.security.sso.vgo.VGOOutputStream
 */
class VGODeletedUID implements Serializable
{
	String guid;
	Date deletedTime;

	VGODeletedUID(String guid, Date deletedTime)
	{
		this.guid = guid;
		this.deletedTime = deletedTime;
	}

	/**
	 * Equality and hash use only the GUID and ignore deletedTime, so any object whose toString()
	 * equals the GUID compares equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof VGODeletedUID)
		{
			return guid.equals(((VGODeletedUID)obj).guid);
		}
		else
		{
			return guid.equals(obj.toString());
		}
	}
	
	public int hashCode()
	{
		return guid.hashCode();
	}
	
	public String toString()
	{
		return guid;
	}
}
