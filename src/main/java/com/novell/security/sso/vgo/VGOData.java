package com.novell.security.sso.vgo;

import java.io.Serializable;

/**
 * This is for internal use only.  This class should not be referenced directly.
 * 
 * @see com.novell.security.sso.vgo.VGOOutputStream
 */
class VGOData implements Serializable
{
	String key;
	byte[] value;
	short encrypt;

	VGOData(String key, byte[] value, int encrypt)
	{
		this.key = key;
		this.value = value;
		this.encrypt = (short)encrypt;
	}

	/**
	 * Equality and hash use only the key, so any object whose toString() equals the key compares
	 * equal to this record.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof VGOData)
		{
			return key.equals(((VGOData)obj).key);
		}
		else
		{
			return key.equals(obj.toString());
		}
	}
	
	public int hashCode()
	{
		return key.hashCode();
	}
	
	public String toString()
	{
		return key;
	}
}
