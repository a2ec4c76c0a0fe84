/*
 * Writes values in the little-endian layout that VGOInputStream reads back. writeVGOData emits the
 * flag, the length, the key as bytes, '=' and the data. writeVGODeletedUID emits flag 0, length
 * 16, the GUID, '=', a time stamp and a trailing zero byte after the last record. A time stamp is
 * eight shorts.
 */
package com.novell.security.sso.vgo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This is for internal use only.  This class should not be referenced directly.
 * 
 * @see com.novell.security.sso.vgo.VGOSecret
 */
class VGOOutputStream extends FilterOutputStream
{
	public static final int HEADER_LENGTH = 6;

	public VGOOutputStream(OutputStream out)
	{
		super(out);
	}

	public void writeInt(int i) throws IOException
	{
		out.write((i >>> 0) & 0xFF);
		out.write((i >>> 8) & 0xFF);
		out.write((i >>> 16) & 0xFF);
		out.write((i >>> 24) & 0xFF);
	}

	public void writeShort(short s) throws IOException
	{
		// For s = -2 (0xFFFE), this writes 0xFE and then 0xFF.
		out.write((s >>> 0) & 0xFF);
		out.write((s >>> 8) & 0xFF);
	}

	
	public void writeVGOData(VGOData data) throws IOException
	{
		writeShort(data.encrypt);
		writeInt(data.value.length);
		char[] key = data.key.toCharArray();
		for (int i = 0; i < key.length; i++)
		{
			// write(int) keeps only the low 8 bits of each char.
			out.write(key[i]);
		}
		out.write('=');
		out.write(data.value);
	}

	public void writeVGODeletedUID(VGODeletedUID delUid, boolean isLast) throws IOException
	{
		writeShort((short)0);
		// 16 is the byte size of the time stamp that follows: eight two-byte shorts.
		writeInt(16);
		char[] chars = delUid.guid.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			out.write(chars[i]);
		}
		out.write('=');
		writeVGOTimeStamp(delUid.deletedTime);
		if (isLast)
		{
			out.write(0);
		}
	}
	
	public void writeVGOHeader(byte[] header) throws IOException
	{
		if (header.length != HEADER_LENGTH)
		{
			throw new IOException("Header length is not " + HEADER_LENGTH);
		}
		out.write(header);
	}

	public void writeVGOTimeStamp(Date date) throws IOException
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);

		writeShort((short)cal.get(java.util.Calendar.YEAR));
		writeShort((short)(cal.get(java.util.Calendar.MONTH) + 1));
		// The day of the week fills the slot that readVGOTimeStamp skips, so the fields line up on
		// reading.
		writeShort((short)cal.get(java.util.Calendar.DAY_OF_WEEK));
		writeShort((short)cal.get(java.util.Calendar.DAY_OF_MONTH));
		writeShort((short)cal.get(java.util.Calendar.HOUR_OF_DAY));
		writeShort((short)cal.get(java.util.Calendar.MINUTE));
		writeShort((short)cal.get(java.util.Calendar.SECOND));
		writeShort((short)cal.get(java.util.Calendar.MILLISECOND));
	}
}
