/*
 * Reads the little-endian binary layout that VGOOutputStream writes, on top of any byte stream:
 * ints and shorts come low byte first. A data record is a short encryption flag, an int data
 * length, key bytes up to an '=' byte, then that many data bytes. VGOSecret reads the six-byte
 * header first, then calls readVGOData or readVGODeletedUID until an EOFException ends the loop.
 */
package com.novell.security.sso.vgo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This is for internal use only.  This class should not be referenced directly.
 * 
 * @see com.novell.security.sso.vgo.VGOSecret
 */
class VGOInputStream extends FilterInputStream
{
	public static final int HEADER_LENGTH = 6;
	private static final int MAX_KEY_LEN = 50;

	public VGOInputStream(InputStream in)
	{
		super(in);
	}

	public byte readByte() throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw (new EOFException());
		}
		return ((byte) b);
	}

	public int readInt() throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
		{
			throw (new EOFException());
		}
		// Bytes 0x01, 0x02, 0x00, 0x00 become 0x00000201, which is 513.
		return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
	}

	public short readShort() throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
		{
			throw (new EOFException());
		}
		return ((short) ((ch2 << 8) + (ch1 << 0)));
	}

	public VGOData readVGOData() throws IOException
	{
		short encrypted = readShort();
		int dataLen = readInt();

		StringBuffer keyname = new StringBuffer();
		for (int i = 0; ; i++)
		{
			char c = (char)readByte();
			if (c == '=')
			{
				break;
			}
			else
			{
				keyname.append(c);
			}
			// The check comes after each appended byte, so a key of 52 or more bytes with no '='
			// throws StreamCorruptedException.
			if (i > MAX_KEY_LEN)
			{
				throw new StreamCorruptedException();
			}
		}

		// Rejects a negative or oversized length before the array is allocated; for a
		// ByteArrayInputStream, available() is the count of unread bytes.
		if (dataLen < 0 || dataLen > in.available())
		{
			throw new StreamCorruptedException();
		}

		byte[] data = new byte[dataLen];
		new DataInputStream(in).readFully(data);

		return new VGOData(keyname.toString(), data, encrypted);
	}

	public VGODeletedUID readVGODeletedUID() throws IOException
	{
		short encrypt = readShort();
		int length = readInt();
		// The GUID is always read as exactly 36 bytes, followed by one '=' byte and a 16-byte time
		// stamp.
		char[] chars = new char[36];
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)readByte();
		}
		int equ = readByte();
		Date deletedTime = readVGOTimeStamp();

		return new VGODeletedUID(new String(chars), deletedTime);
	}

	public byte[] readVGOHeader() throws IOException
	{
		byte[] buff = new byte[HEADER_LENGTH];
		
		new DataInputStream(in).readFully(buff);
		return buff;
	}

	public Date readVGOTimeStamp() throws IOException
	{
		short year = readShort();
		// The stored month is 1-based and Calendar months are 0-based.
		short mo = (short) (readShort() - 1);
		// The day of the week is stored before the day of the month and is skipped.
		short day = readShort();
		day = readShort();
		short hr = readShort();
		short min = readShort();
		short sec = readShort();
		short milli = readShort();
		// The Date is built in the default time zone to whole seconds only.
		return new GregorianCalendar(year, mo, day, hr, min, sec).getTime();
	}
}
