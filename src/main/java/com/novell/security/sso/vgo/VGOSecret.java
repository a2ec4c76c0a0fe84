package com.novell.security.sso.vgo;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A v-GO secret is an object that encapsulates v-GO data.  It wraps another
 * secret to read, write and delete v-GO logon information.
 *
 * @see com.novell.security.sso.Secret
 */
public class VGOSecret extends Secret
{
	/**
	 * v-GO ids have the form VGOID_HEADER + config name + ':' + 36-char GUID. The constructors and
	 * populateSecretFromData parse ids by this layout.
	 */
	public static final String VGOID_HEADER = "\\\\Novell.com\\VGOAM\\";

	public static final String ACTIVE_LOGON_KEY = "ActiveLogon";
	public static final String AUTO_OK_KEY = "AutoOK";
	public static final String CONFIG_KEY = "ConfigKey";
	public static final String CONFIG_NAME_KEY = "ConfigName";
	public static final String DESCRIPTION_KEY = "Description";
	public static final String ID_NAME_KEY = "IDName";
	public static final String LAST_USED_KEY = "LastUsed";
	public static final String MODIFIED_KEY = "Modified";
	public static final String MODULE_NAME1_KEY = "ModuleName1";
	public static final String MODULE_NAME2_KEY = "ModuleName2";
	public static final String OLD_PASS_KEY = "OldPassKey";
	public static final String PASS_KEY = "PassKey";
	public static final String UID_KEY = "UID";
	public static final String URL_KEY = "URL";
	public static final String WINDOW_TITLE1_KEY = "WindowTitle1";
	public static final String WINDOW_TITLE2_KEY = "WindowTitle2";

	public static final String MAINFRAME_TYPE = "Mainframe";
	public static final String USER_DEFINED_TYPE = "UserDefined";
	public static final String WEBSITE_TYPE = "Web Site";

	private static final int GUID_LEN = 36;

	private boolean isNewVGOSecret;
	private boolean isValidVGOSecret = true;
	private transient Map vgoData;
	/**
	 * Six zero bytes serve as the header until a read replaces them with the stored header; writes
	 * send the header back unchanged.
	 */
	private byte[] vgoHeader = new byte[] {0x0,0x0,0x0,0x0,0x0,0x0};
	private Secret wrapSecret;
	private String configKey;
	private String guid;

	/**
	 * Creates a v-GO secret from an existing secret.
	 *
	 * @param secret
	 *        The secret to wrap.
	 */
	public VGOSecret(Secret secret)
	{
		this(secret, null);
	}

	/**
	 * Creates a v-GO secret from an existing secret to be stored with the given
	 * store.
	 *
	 * @param secret
	 *        The secret to wrap.
	 * @param store
	 *        The secret store of this secret.
	 */
	public VGOSecret(Secret secret, SecretStore store)
	{
		super(secret.toString(), store);
		wrapSecret = secret;
		vgoData = new TreeMap();
		// Only ids containing the header carry a GUID, taken as the last 36 chars. A header id of
		// 36 chars or fewer leaves guid null. Other ids get an empty guid, so a later write stores
		// an empty UID.
		if (super.id.indexOf(VGOID_HEADER) >= 0)
		{
			int idlen = super.id.length();
			if (idlen > GUID_LEN) guid = super.id.substring(idlen-GUID_LEN, idlen);
		}
		else
		{
			guid = "";
		}
	}

	/**
	 * Create a new v-GO secret from a secret store and a configuration name.
	 *
	 * @param store
	 *        The secret store used to obtain the wrapped secret.
	 * @param configKey
	 *        The configuration name key of the v-GO secret to be created.
	 *        There are three predefined configuration names declared as key
	 *        variables of this class: MAINFRAME_TYPE, USER_DEFINED_TYPE, and
	 *        WEBSITE_TYPE.  Any string may be used.
	 */
	public VGOSecret(SecretStore store, String configKey)
	{
		// configKey is only a placeholder id for super; the real id is built below once the GUID
		// exists, and wrapSecret must be fetched after that.
		super(configKey, store);
		guid = generateGUID();
		this.configKey = configKey;
		// For example, configKey "Web Site" gives \\Novell.com\VGOAM\Web Site: followed by the
		// 36-char GUID.
		super.id = new StringBuffer().append(VGOID_HEADER).append(configKey).append(':').append(guid).toString();
		wrapSecret = store.getSecret(super.id);
		vgoData = new TreeMap();
		// Nothing is stored yet, so the lazy getters must not read from the store; write0 clears
		// this flag.
		isNewVGOSecret = true;
	}



	/**
	 * Returns the time that this secret was last accessed.
	 *
	 * @return The last time this secret was accessed.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public Date getAccessTime() throws SSException
	{
		return wrapSecret.getAccessTime();
	}

	/**
	 * Returns the time that this secret was created.
	 *
	 * @return The time this secret was created.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public Date getCreateTime() throws SSException
	{
		return wrapSecret.getCreateTime();
	}

	/**
	 * Sets the policy for checking for secret name collisions when writing a
	 * secret.
	 *
	 * @param policy
	 *        The policy used to check for secret name collisions.
	 */
	public void setCheckingSecretIDCollision(boolean policy)
	{
		wrapSecret.setCheckingSecretIDCollision(policy);
	}

	/**
	 * Sets whether the secret is written with enhanced protection.
	 *
	 * @param policy
	 *        The policy for protecting the secret with enhanced protection.
	 */
	public void setEnhancedProtected(boolean policy)
	{
		wrapSecret.setEnhancedProtected(policy);
	}

	/**
	 * Returns whether secret name collision checking was requested on write.
	 *
	 * @return <code>true</code> if secret name collision checking was
	 * 		requested, else <code>false</code>.
	 */
	public boolean isCheckingSecretIDCollision()
	{
		return wrapSecret.isCheckingSecretIDCollision();
	}

	/**
	 * Returns whether this secret should be written with enhanced protection.
	 *
	 * @return <code>true</code> if a write request is to be made with enhanced
	 * 		protection, <code>false</code> otherwise.
	 */
	public boolean isEnhancedProtected() throws SSException
	{
		return wrapSecret.isEnhancedProtected();
	}

	/**
	 * Returns whether this secret is enhanced password protected.
	 *
	 * @return <code>true</code> if it is enhanced password protected,
	 * 		<code>false</code> otherwise.
	 *
	 * @exception SSException
	 *		A problem occured while reading information about the secret.
	 */
	public boolean isEnhancedProtectedWithPassword() throws SSException
	{
		return wrapSecret.isEnhancedProtectedWithPassword();
	}

	/**
	 * Sets a password to be used for protecting or unprotecting secrets.
	 *
	 * @param erPass
	 *        The enhanced protection password.
	 */
	public void setEnhancedProtectionPassword(char[] erPass)
	{
		wrapSecret.setEnhancedProtectionPassword(erPass);
	}

	/**
	 * Returns formatted data associated with the specified v-GO key or null if
	 * no value exists that is associated with the key or it cannot be decoded.
	 * String keys are returned as Strings, time stamp keys as Dates, numeric
	 * keys as Integers and other keys as byte arrays.
	 *
	 * @param key
	 *        The v-GO key.
	 * @param alwaysReturnAsString
	 *        If <code>true</code>, time stamps and other non-numeric data
	 * 		are returned as Strings.  Numeric keys are always returned as
	 * 		Integers.
	 * @return The v-GO data or null if the key is not valid.
	 */
	public Object getFormattedVGOData(String key, boolean alwaysReturnAsString)
	{
		byte[] data = getVGOData(key);
		if (data != null)
		{
			// These are the keys whose values setVGOData stores with a trailing zero byte, which
			// is cut off here.
			if (key.equals("ConfigKey") || key.equals("ConfigName") ||
					key.equals("Description") || key.equals("IDName") ||
					key.equals("ModuleName1") || key.equals("ModuleName2") ||
					key.equals("OldPassKey") || key.equals("PassKey") ||
					key.equals("UID") || key.equals("URL") ||
					key.equals("WindowTitle1") || key.equals("WindowTitle2"))
			{
				String strData = new String(data);
				// The value is decoded with the default charset and cut at the first zero char, so
				// "abc\0" becomes "abc".
				int nullidx = strData.indexOf(0);
				if (nullidx >= 0) strData = strData.substring(0, nullidx);
				return strData;
			}
			else if (key.equals("LastUsed") || key.equals("Modified"))
			{
				// A value shorter than 16 bytes ends in EOFException, which is swallowed, so the
				// method returns null.
				VGOInputStream in = new VGOInputStream(new ByteArrayInputStream(data));
				try
				{
					Date date = in.readVGOTimeStamp();
					if (alwaysReturnAsString)
					{
						SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM dd, yyyy hh:mm:ss a");
						return formatter.format(date);
					}
					else
					{
						return date;
					}
				}
				catch (IOException ioe) {}
			}
			else if (key.equals("ActiveLogon") ||
					key.equals("AutoOK") ||
					key.equals("NUMCONSMAX") ||
					key.equals("NUMERIC") ||
					key.equals("NUMFLAGFIRST") ||
					key.equals("NUMFLAGLAST") ||
					key.equals("NUMRPTMAX") ||
					key.equals("NUMSIZE") ||
					key.equals("NUMSIZEMIN") ||
					key.equals("SBYE") ||
					key.equals("SCHARFLAGFIRST") ||
					key.equals("SCHARFLAGLAST") ||
					key.equals("SCHARS") ||
					key.equals("SCHARSIZE") ||
					key.equals("SCHARSIZEMIN") ||
					key.equals("SIZE") ||
					key.equals("SIZEMIN") ||
					key.equals("IDCtrl") ||
					key.equals("PassKeyCtrl"))
			{
				// Numeric values are 4-byte little-endian ints, returned as Integer even when
				// alwaysReturnAsString is set. Fewer than 4 bytes yields null.
				VGOInputStream in = new VGOInputStream(new ByteArrayInputStream(data));
				try
				{
					return new Integer(in.readInt());
				}
				catch (Exception e) {}
			}
			else
			{
				if (alwaysReturnAsString)
				{
					String strData = new String(data);
					int nullidx = strData.indexOf(0);
					if (nullidx >= 0) strData = strData.substring(0, nullidx);
					return strData;
				}
				else
				{
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the time that this secret was last modified.
 	 *
	 * @return The last time this secret was modified.
 	 * @exception SSException
	 *            Thrown if an SSO error occurs.
 	 */
	public Date getModifyTime() throws SSException
	{
		return wrapSecret.getModifyTime();
	}

	/**
	 * Returns the status flags for this secret.
	 *
	 * @return The status flags for this secret.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public int getStatus() throws SSException
	{
		return wrapSecret.getStatus();
	}

	/**
	 * Sets a v-GO key and associated data.  Any previous value associated with
	 * the key will be overwritten.
	 *
	 * @param key The key for the data.
	 * @param value The associated data for the key as a byte array.
	 * @param encrypt The encryption flag stored with the data.
	 */
	public void setVGOData(String key, byte[] value, int encrypt)
	{
		if (!super.isInitialized && !isNewVGOSecret) read();
		// Setting any value marks the data as v-GO again, even after a failed parse, so the next
		// write encodes the map instead of passing the raw value through.
		isValidVGOSecret = true;
		// String values are stored with a trailing null.
		if (key.equals(CONFIG_NAME_KEY) || key.equals(DESCRIPTION_KEY) ||
				key.equals(ID_NAME_KEY) || key.equals(MODULE_NAME1_KEY) ||
				key.equals(MODULE_NAME2_KEY) || key.equals(OLD_PASS_KEY) ||
				key.equals(PASS_KEY) || key.equals(UID_KEY) ||
				key.equals(URL_KEY) || key.equals(WINDOW_TITLE1_KEY) ||
				key.equals(WINDOW_TITLE2_KEY) || key.equals(CONFIG_KEY))
		{
			// "abc" (3 bytes) becomes 4 bytes ending in 0.
			byte[] newValue = new byte[value.length+1];
			System.arraycopy(value, 0, newValue, 0, value.length);
			newValue[value.length] = 0;
			value = newValue;
		}

		if (vgoData.containsKey(key))
		{
			VGOData data = (VGOData)vgoData.get(key);
			data.value = value;
			data.encrypt = (short)encrypt;
		}
	    else
		{
			VGOData newData = new VGOData(key, value, encrypt);
			vgoData.put(key, newData);
	    }
	}
	
	/**
	 * Sets a v-GO key and associated data.  Any previous value associated with
	 * the key will be overwritten.
	 *
	 * @param key The key for the data.
	 * @param value The associated data for the key as a String.
	 * @param encrypt The encryption flag stored with the data.
	 */	
	public void setVGOData(String key, String value, int encrypt)
	{
		// Encodes with the platform default charset.
		setVGOData(key, value.getBytes(), encrypt);
	}

	/**
	 * Gets the data associated with a key.
	 *
	 * @param key The key for the data.
	 * @return The data associated with the key as a byte array.
	 */
	public byte[] getVGOData(String key)
	{
		// Loads from the store lazily on first access. A new secret has nothing stored yet, so it
		// is not read.
		if (!super.isInitialized && !isNewVGOSecret) read();
		VGOData data = (VGOData)vgoData.get(key);
		if (data != null)
		{
			// Returns the stored array itself, so changes made by the caller alter the entry.
			return data.value;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns an iterator over the keys contained in this v-GO secret.
	 *
	 * @return An iterator over the keys contained in this v-GO secret.
	 */
	public Iterator getVGOKeys()
	{
		if (!super.isInitialized && !isNewVGOSecret) read();
		return vgoData.keySet().iterator();
	}

	/**
	 * Compares the wrapped secret with the given object.
	 *
	 * @return <code>true</code> if the wrapped secret equals the object.
	 */
	public boolean equals(Object obj)
	{
		// Equality and hashCode both delegate to the wrapped secret, so they stay consistent with
		// each other.
		return wrapSecret.equals(obj);
	}

	/**
	 * Returns if this v-GO secret exists.
	 *
	 * @return <code>true</code> if the secret exists in the secret store,
	 * 		<code>false</code> otherwise.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public boolean exists() throws SSException
	{
		return wrapSecret.exists();
	}

	/**
	 * Returns the hashcode for this v-GO secret object.
	 *
	 * @return The hashcode for this v-GO secret object.
	 */
	public int hashCode()
	{
		return wrapSecret.hashCode();
	}

	/**
	 * Unsets enhanced password protection for this secret.  The enhanced
	 * protection password is set by calling the method
	 * <code>setEnhancedProtectionPassword</code>.
	 */
	public void unsetEnhancedProtectionPassword()
	{
		wrapSecret.unsetEnhancedProtectionPassword();
	}
	
	/**
	 * Updates the target secret through the wrapped secret.
	 *
	 * @param targetSecret
	 *        The secret to be updated.
	 * @param direction
	 *        The update flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public void update(Secret targetSecret, int direction) throws SSException
	{
		wrapSecret.update(targetSecret, direction);
	}	

	/**
	 * This method is for internal use only.  Appends the GUID of the deleted
	 * secret to the list of deleted UIDs in the store.
	 */
	public static void updateDeletedUIDs(SecretStore store, VGOSecret deletedSecret) throws SSException
	{
		// All deletions share one store entry, a header followed by deleted-UID records. The entry
		// is rewritten whole on each call.
		Secret deletedUIDs = store.getSecret("\\\\Novell.com\\DeletedUIDs");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		VGOOutputStream vout = new VGOOutputStream(bout);
		try
		{
			// A fresh zero header is always written; the stored header is only read to skip it.
			vout.writeVGOHeader(new byte[] {0,0,0,0,0,0});
			if (deletedUIDs.exists())
			{
				byte[] tempVal = deletedUIDs.getValue();
				if (tempVal.length > 0)
				{
					try
					{
						ByteArrayInputStream bin = new ByteArrayInputStream(tempVal);
						VGOInputStream vin = new VGOInputStream(bin);
						vin.readVGOHeader();
						// Old records are copied until the data runs out. EOFException is the
						// normal exit and is raised by the zero byte after the previous last
						// record.
						while(true)
						{
							VGODeletedUID tempObj = vin.readVGODeletedUID();
							vout.writeVGODeletedUID(tempObj, false);
						}
					}
					catch (EOFException eofe) {}
				}
			}

			VGODeletedUID del = new VGODeletedUID(deletedSecret.guid, new Date());
			// Only the newest record carries the trailing zero byte.
			vout.writeVGODeletedUID(del, true);

			deletedUIDs.setValue(bout.toByteArray());
		}
		catch (IOException ioe)
		{
			throw new SSException(ioe);
		}
		finally
		{
			try
			{
				vout.close();
				bout.close();
			}
			catch (Exception e) {}
		}

	}
	
	protected void create0(int flags) throws SSException
	{
	}

	protected void delete0(int flags) throws SSException
	{
		wrapSecret.delete(flags);
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Reads the wrapped secret and parses its v-GO data.
	 */
	protected void read0(int flags) throws SSException
	{
		// Set before the wrapped read, so a failing read is not retried by the lazy getters.
		super.isInitialized = true;
		wrapSecret.read(flags);
		try
		{
			// Reset before parsing; populateDataFromSecret clears it again if the value is not
			// v-GO data.
			isValidVGOSecret = true;
			populateDataFromSecret(wrapSecret.getValue());
		}
		catch (IOException ioe)
		{
			throw new SSException(ioe, "Either the secret may not be a v-GO secret or a IOException occurred");
		}
	}

	/**
	 * Writes the value as v-GO data through the wrapped secret.
	 */
	protected void write0(byte[] value, int flags) throws SSException
	{
		// The plain value becomes the PassKey entry and the whole map is encoded. isNewVGOSecret
		// is cleared only if setValue returns normally.
		wrapSecret.setValue(populateSecretFromData(value), flags);
		isNewVGOSecret = false;
	}

	// Builds a 36 character GUID of random hex digits separated by dashes.
	private static String generateGUID()
	{
		// 32 hex digits plus 4 dashes make 36 chars in 8-4-4-4-12 groups, matching GUID_LEN.
		StringBuffer id = new StringBuffer( 96 );
		try { Thread.sleep( 16 ); } catch (Exception e){}
		Random random = new Random();
		byte[] bits = new byte[ 32 ];
		random.nextBytes(bits);

		for( int i = 0; i < bits.length; i++ )
		{
			switch( i )
			{
				case 8:
				case 12:
				case 16:
				case 20:
					id.append( '-' );
					break;
			}
			// Negating keeps bits[i] % 16 in 0..15, so each byte yields exactly one digit. For
			// example, -27 becomes 27, then 11, then "b". -128 stays -128, but -128 % 16 is 0.
			if (bits[i] < 0) bits[i] *= -1;
			id.append(Integer.toHexString(bits[i] % 16));
		}

		return id.toString().toUpperCase();
	}

	private void populateDataFromSecret(byte[] stuffedValue) throws IOException
	{
		// The value is parsed into a fresh map and swapped in at the end. On EOF the records read
		// so far are kept; on corruption the map ends up empty.
		TreeMap newVgoData = new TreeMap();

		try
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(stuffedValue);
			VGOInputStream vin = new VGOInputStream(bin);
			vgoHeader = vin.readVGOHeader();
			while(true)
			{
				VGOData data = vin.readVGOData();
				if (data.key.equals(PASS_KEY))
				{
					// The previous PassKey bytes are zeroed before super.secret is pointed at the
					// new value. super.secret shares its array with the map entry.
					if (super.secret != null)
					{
						Arrays.fill(super.secret, (byte)0);
					}
					super.secret = data.value;
				}
				newVgoData.put(data.key, data);
			}
		}
		catch (EOFException eofe) {}
		catch (StreamCorruptedException sce)
		{
			// Not v-GO data: the raw value becomes the secret and the map stays empty. Later
			// writes then pass values through unencoded.
			isValidVGOSecret = false;
			super.secret = stuffedValue;
			newVgoData.clear();
		}
		catch (Error e)
		{
			// Any Error while parsing is handled the same way as corrupt data.
			System.gc();
			isValidVGOSecret = false;
			super.secret = stuffedValue;
			newVgoData.clear();
		}

		vgoData = newVgoData;
	}

	private byte[] populateSecretFromData(byte[] strippedValue)
	{
		// Data that failed to parse as v-GO is written back exactly as given.
		if (!isValidVGOSecret)
		{
			return strippedValue;
		}
		
		// A null or empty value leaves PassKey unchanged, but the timestamps are still refreshed
		// and the map is re-encoded.
		if (strippedValue != null && strippedValue.length > 0)
		{
			byte[] passKey = getVGOData(PASS_KEY);
			// The previous password is kept as OldPassKey before the new one replaces it. setVGOData
			// adds the trailing zero, so the one the stored PassKey ends in is cut off first.
			if (passKey != null)
			{
				int passLen = passKey.length;
				if (passLen > 0 && passKey[passLen - 1] == 0) passLen--;
				setVGOData(OLD_PASS_KEY, Arrays.copyOf(passKey, passLen), 1);
				setVGOData(PASS_KEY, strippedValue, 1);
			}
			else
			{
				setVGOData(PASS_KEY, strippedValue, 1);
			}
		}

		byte[] modStamp;
		try
		{
			Date date = new Date();
			ByteArrayOutputStream modbout = new ByteArrayOutputStream();
			VGOOutputStream modvout = new VGOOutputStream(modbout);
			modvout.writeVGOTimeStamp(date);
			modStamp = modbout.toByteArray();
		}
		catch (IOException ioe)
		{
			return strippedValue;
		}

		// LastUsed is set only on the first write, when no Modified stamp exists yet; Modified is
		// refreshed on every write.
		if (getVGOData(MODIFIED_KEY) == null)
		{
			setVGOData(LAST_USED_KEY, modStamp, 1);
		}
		setVGOData(MODIFIED_KEY, modStamp, 1);

		if (getVGOData(UID_KEY) == null)
		{
			if (guid != null)
			{
				setVGOData(UID_KEY, guid.getBytes(), 1);
			}
			else
			{
				if (super.id.indexOf(VGOID_HEADER) >= 0)
				{
					int idlen = super.id.length();
					if (idlen > GUID_LEN)
					{
						guid = super.id.substring(idlen-GUID_LEN, idlen);
						setVGOData(UID_KEY, guid.getBytes(), 1);
					}
				}
			}
		}

		if (getVGOData(CONFIG_KEY) == null)
		{
			if (configKey != null)
			{
				// The predefined Web Site and Mainframe types are stored with a leading '*'.
				// UserDefined stores no ConfigKey at all.
				if (configKey.equals(WEBSITE_TYPE))
				{
					setVGOData(CONFIG_KEY, "*Web Site".getBytes(), 1);
				}
				else if (configKey.equals(MAINFRAME_TYPE))
				{
					setVGOData(CONFIG_KEY, "*Mainframe".getBytes(), 1);
				}
				else if (configKey.equals(USER_DEFINED_TYPE))
				{
					// Write nothing
				}
				else
				{
					setVGOData(CONFIG_KEY, configKey.getBytes(), 1);
				}
			}
			else
			{
				// The config name is recovered from the id, e.g. "\\Novell.com\VGOAM\Web Site:" +
				// GUID gives "Web Site", stored without the '*'. Without a ':' nothing is stored.
				if (super.id.indexOf(VGOID_HEADER) >= 0)
				{
					StringBuffer buff = new StringBuffer(super.id.length());
					if (super.id.length() > VGOID_HEADER.length())
					{
						String temp = super.id.substring(VGOID_HEADER.length());
						for (int i = 0; i < temp.length(); i++)
						{
							if (temp.charAt(i) == ':')
							{
								configKey = buff.toString();
								break;
							}
							buff.append(temp.charAt(i));
						}
						
						if (configKey != null) setVGOData(CONFIG_KEY, configKey.getBytes(), 1);
					}
				}
			}
		}
		
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			VGOOutputStream vout = new VGOOutputStream(bout);
			vout.writeVGOHeader(vgoHeader);
			// vgoData is a TreeMap, so records are written sorted by key, whatever order they were
			// set in.
			Iterator iterator = vgoData.values().iterator();
			while (iterator.hasNext())
			{
				VGOData tempVGOData = (VGOData)iterator.next();
				vout.writeVGOData(tempVGOData);
			}
			return bout.toByteArray();
		}
		catch (IOException ioe)
		{
			// If encoding fails, the store receives the plain value without any v-GO framing.
			return strippedValue;
		}
	}
}
