/*
 * Tests VGOSecret against a MemorySecretStore. Most tests write through one VGOSecret wrapper and
 * check the result through a fresh wrapper from store.getSecret, so each check reads the stored
 * bytes rather than a wrapper's own state. Other tests build VGO byte streams with VGOOutputStream
 * and parse them with VGOInputStream. Between them they cover malformed values, short reads,
 * formatting by key, the record of deleted UIDs, and calls handed on to the wrapped secret.
 */
package com.novell.security.sso.vgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.memory.MemorySecretStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class VGOSecretTest
{
	/**
	 * JUnit 4 creates a new test instance for each test method, so each test starts with an empty
	 * store and ids never carry over between tests.
	 */
	private MemorySecretStore store = new MemorySecretStore();

	/**
	 * Each call returns a new wrapper that has read nothing yet, so whatever it reports comes from
	 * the value stored under the id at that moment.
	 */
	private VGOSecret wrap(String id)
	{
		return new VGOSecret(store.getSecret(id), store);
	}

	/**
	 * Writes a web site logon with a fixed URL and user name and returns the id the wrapper
	 * reports after its first write; the tests take the last 36 characters of this id as the UID.
	 */
	private String createWebSite(String password) throws SSException
	{
		VGOSecret logon = new VGOSecret(store, VGOSecret.WEBSITE_TYPE);
		logon.setVGOData(VGOSecret.URL_KEY, "https://example.com/login", 0);
		logon.setVGOData(VGOSecret.ID_NAME_KEY, "alice", 0);
		logon.setValue(password.getBytes());
		return logon.toString();
	}

	/**
	 * The lower bound is rounded down to a whole second, so a time stored with second precision
	 * still passes: a from of 12345 ms accepts times from 12000 ms up to to.
	 */
	private static void assertWithin(long from, long to, Object date)
	{
		long time = ((Date)date).getTime();
		assertTrue(date + " is not the write time", time >= from / 1000 * 1000 && time <= to);
	}

	@Test
	public void writesNewSecretOfEachConfigType() throws Exception
	{
		// The two arrays are parallel: each type's expected CONFIG_KEY value. USER_DEFINED_TYPE
		// expects no config key, and an unlisted type such as Intranet is expected back as given.
		String[] types = {VGOSecret.WEBSITE_TYPE, VGOSecret.MAINFRAME_TYPE, VGOSecret.USER_DEFINED_TYPE, "Intranet"};
		String[] configKeys = {"*Web Site", "*Mainframe", null, "Intranet"};
		for (int i = 0; i < types.length; i++)
		{
			// before and after bracket the write, so the MODIFIED and LAST_USED times can be
			// checked against it.
			long before = System.currentTimeMillis();
			VGOSecret created = new VGOSecret(store, types[i]);
			created.setVGOData(VGOSecret.URL_KEY, "https://example.com/login", 0);
			created.setVGOData(VGOSecret.ID_NAME_KEY, "alice", 0);
			created.setValue("s3cret".getBytes());
			long after = System.currentTimeMillis();
			String id = created.toString();

			VGOSecret read = wrap(id);
			assertEquals("https://example.com/login", read.getFormattedVGOData(VGOSecret.URL_KEY, false));
			assertEquals("alice", read.getFormattedVGOData(VGOSecret.ID_NAME_KEY, false));
			assertEquals("s3cret", read.getFormattedVGOData(VGOSecret.PASS_KEY, false));
			// The UID must equal the id's last 36 characters, the length of a GUID in 8-4-4-4-12
			// form.
			assertEquals(id.substring(id.length() - 36), read.getFormattedVGOData(VGOSecret.UID_KEY, false));
			assertEquals(configKeys[i], read.getFormattedVGOData(VGOSecret.CONFIG_KEY, false));
			assertWithin(before, after, read.getFormattedVGOData(VGOSecret.MODIFIED_KEY, false));
			assertWithin(before, after, read.getFormattedVGOData(VGOSecret.LAST_USED_KEY, false));
		}
	}

	@Test
	public void changesStoredSecret() throws Exception
	{
		String id = createWebSite("old");
		// The last-used time is captured before the password change, and the short sleep lets the
		// clock move on. The check below then shows that a change keeps the old last-used time
		// instead of stamping a new one.
		byte[] lastUsed = wrap(id).getVGOData(VGOSecret.LAST_USED_KEY);
		Thread.sleep(5);
		wrap(id).setValue("new".getBytes());
		VGOSecret changed = wrap(id);
		assertEquals("new", changed.getFormattedVGOData(VGOSecret.PASS_KEY, false));
		// The password replaced by the change is expected under OLD_PASS_KEY.
		assertEquals("old", changed.getFormattedVGOData(VGOSecret.OLD_PASS_KEY, false));
		assertArrayEquals(lastUsed, changed.getVGOData(VGOSecret.LAST_USED_KEY));

		// Data set on a wrapper that has not read the stored secret yet survives its write, and an
		// empty value leaves the password as it was.
		VGOSecret unread = wrap(id);
		unread.setVGOData(VGOSecret.AUTO_OK_KEY, new byte[] {7, 1, 0, 0}, 0);
		unread.setValue(new byte[0]);
		VGOSecret read = wrap(id);
		// 263 is the little-endian int in the bytes {7, 1, 0, 0}: 7 + 1 * 256.
		assertEquals(new Integer(263), read.getFormattedVGOData(VGOSecret.AUTO_OK_KEY, false));
		assertEquals("new", read.getFormattedVGOData(VGOSecret.PASS_KEY, false));
		assertEquals("alice", read.getFormattedVGOData(VGOSecret.ID_NAME_KEY, false));
	}

	@Test
	public void firstWriteToHeaderIdStoresUidAndConfigKeyFromId() throws Exception
	{
		String guid = "0123ABCD-4567-89EF-0123-456789ABCDEF";
		// The id is VGOID_HEADER, a config name, a colon and a GUID. The first write uses the
		// constructor that takes no store, and the checks show the UID and the config name are
		// taken from the id.
		String id = VGOSecret.VGOID_HEADER + "Web Site:" + guid;
		new VGOSecret(store.getSecret(id)).setValue("s3cret".getBytes());

		VGOSecret read = wrap(id);
		assertEquals(guid, read.getFormattedVGOData(VGOSecret.UID_KEY, false));
		assertEquals("Web Site", read.getFormattedVGOData(VGOSecret.CONFIG_KEY, false));
		assertEquals("s3cret", read.getFormattedVGOData(VGOSecret.PASS_KEY, false));
	}

	@Test
	public void valueThatIsNotVGODataPassesThroughWhole() throws Exception
	{
		ByteArrayOutputStream longKey = new ByteArrayOutputStream();
		VGOOutputStream out = new VGOOutputStream(longKey);
		out.writeVGOHeader(new byte[6]);
		out.writeShort((short)0);
		out.writeInt(1);
		out.write(new byte[60]);
		// The first value has a VGO header followed by hand-written fields. The second is a
		// well-formed record with two of its bytes overwritten with 0xFF.
		ByteArrayOutputStream negativeLength = new ByteArrayOutputStream();
		out = new VGOOutputStream(negativeLength);
		out.writeVGOHeader(new byte[6]);
		out.writeVGOData(new VGOData("Key", new byte[] {1}, 0));
		byte[] negative = negativeLength.toByteArray();
		negative[8] = (byte)0xFF;
		negative[11] = (byte)0xFF;

		byte[][] values = {longKey.toByteArray(), negative};
		// Each value must read back byte for byte, show no VGO keys, and come through a write back
		// through the wrapper unchanged.
		for (int i = 0; i < values.length; i++)
		{
			store.getSecret("raw").setValue(values[i]);
			VGOSecret raw = wrap("raw");
			assertArrayEquals(values[i], raw.getValue());
			assertFalse(raw.getVGOKeys().hasNext());
			raw.setValue(raw.getValue());
			assertArrayEquals(values[i], store.getSecret("raw").getValue());
		}
	}

	@Test
	public void readsRecordsFromStreamThatReturnsOneByteAtATime() throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		VGOOutputStream out = new VGOOutputStream(bout);
		out.writeVGOHeader(new byte[] {1, 2, 3, 4, 5, 6});
		out.writeVGOData(new VGOData("PassKey", "s3cret".getBytes(), 1));
		// The stream returns at most one byte per read call. The test passes only if
		// VGOInputStream keeps reading until each field is filled.
		VGOInputStream in = new VGOInputStream(new FilterInputStream(new ByteArrayInputStream(bout.toByteArray()))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
		});

		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, in.readVGOHeader());
		VGOData data = in.readVGOData();
		assertEquals("PassKey", data.key);
		assertArrayEquals("s3cret".getBytes(), data.value);
	}

	@Test
	public void formatsDataByKey() throws Exception
	{
		VGOSecret logon = new VGOSecret(store, VGOSecret.WEBSITE_TYPE);
		logon.setVGOData(VGOSecret.AUTO_OK_KEY, new byte[] {7, 1, 0, 0}, 0);
		logon.setVGOData(VGOSecret.ACTIVE_LOGON_KEY, new byte[] {7, 1}, 0);
		logon.setVGOData("Custom", new byte[] {'a', 'b', 0, 'c'}, 0);
		logon.setValue("s3cret".getBytes());

		assertEquals(new Integer(263), logon.getFormattedVGOData(VGOSecret.AUTO_OK_KEY, true));
		// A two-byte ACTIVE_LOGON_KEY value formats to null.
		assertNull(logon.getFormattedVGOData(VGOSecret.ACTIVE_LOGON_KEY, false));
		Date modified = (Date)logon.getFormattedVGOData(VGOSecret.MODIFIED_KEY, false);
		assertEquals(new SimpleDateFormat("EEEE, MMM dd, yyyy hh:mm:ss a").format(modified),
				logon.getFormattedVGOData(VGOSecret.MODIFIED_KEY, true));
		assertArrayEquals(new byte[] {'a', 'b', 0, 'c'}, (byte[])logon.getFormattedVGOData("Custom", false));
		// Formatted output of custom bytes stops at the first zero byte, giving "ab". An absent
		// key gives null.
		assertEquals("ab", logon.getFormattedVGOData("Custom", true));
		assertNull(logon.getFormattedVGOData("Missing", true));
	}

	@Test
	public void deleteRecordsDeletedUids() throws Exception
	{
		long before = System.currentTimeMillis();
		String[] ids = {createWebSite("one"), createWebSite("two")};
		for (int i = 0; i < ids.length; i++)
		{
			VGOSecret deleted = wrap(ids[i]);
			deleted.delete(0);
			VGOSecret.updateDeletedUIDs(store, deleted);
			assertFalse(deleted.exists());
		}
		long after = System.currentTimeMillis();

		// The deleted-UIDs secret must hold a header and then one record per deletion, in the
		// order of the deletes. Each record carries the GUID and a time inside the delete window,
		// and the stream ends after the second record, so records accumulate rather than replace
		// each other.
		byte[] value = store.getSecret("\\\\Novell.com\\DeletedUIDs").getValue();
		VGOInputStream in = new VGOInputStream(new ByteArrayInputStream(value));
		in.readVGOHeader();
		for (int i = 0; i < ids.length; i++)
		{
			VGODeletedUID deleted = in.readVGODeletedUID();
			assertEquals(ids[i].substring(ids[i].length() - 36), deleted.guid);
			assertWithin(before, after, deleted.deletedTime);
		}
		try
		{
			in.readVGODeletedUID();
			fail("more than two deleted UIDs");
		}
		catch (EOFException eofe) {}
	}

	@Test
	public void handsCallsOnToWrappedSecret() throws Exception
	{
		VGOSecret logon = new VGOSecret(store, VGOSecret.WEBSITE_TYPE);
		// Before its first write, the new wrapper's id is not in the store.
		assertFalse(logon.exists());
		logon.setEnhancedProtected(true);
		logon.setEnhancedProtectionPassword("guard".toCharArray());
		logon.setValue("s3cret".getBytes());

		Secret stored = store.getSecret(logon.toString());
		assertTrue(logon.exists());
		assertTrue(logon.equals(logon));
		// equals and hashCode follow the id, so the wrapper matches a plain store secret with the
		// same id.
		assertTrue(logon.equals(stored));
		assertEquals(stored.hashCode(), logon.hashCode());
		assertEquals(stored.getCreateTime(), logon.getCreateTime());
		assertEquals(stored.getModifyTime(), logon.getModifyTime());
		assertEquals(stored.getAccessTime(), logon.getAccessTime());
		assertTrue(logon.isEnhancedProtected());
		assertTrue(logon.isEnhancedProtectedWithPassword());
		// The status is the OR of both flags, 1 | 2 = 3.
		assertEquals(MemorySecretStore.ENHANCED_PROTECTED | MemorySecretStore.ENHANCED_PROTECTED_WITH_PASSWORD,
				logon.getStatus());
		// Unsetting the password takes effect only at the next write, so setValue must run before
		// the checks.
		logon.unsetEnhancedProtectionPassword();
		logon.setValue("n3w".getBytes());
		assertFalse(logon.isEnhancedProtectedWithPassword());
		assertEquals(MemorySecretStore.ENHANCED_PROTECTED, logon.getStatus());

		logon.setCheckingSecretIDCollision(true);
		assertTrue(logon.isCheckingSecretIDCollision());
		// With collision checking on, MemorySecret.write0 throws when the id is already stored.
		try
		{
			logon.setValue("again".getBytes());
			fail("a write over a stored secret passed the collision check");
		}
		catch (SSException sse) {}

		// UPDATE_TARGET copies logon's value to copy, which then reads as a VGO secret. Collision
		// checking is turned off first because UPDATE_FROM_TARGET writes over logon's own stored
		// id.
		logon.update(store.getSecret("copy"), MemorySecretStore.UPDATE_TARGET);
		assertEquals("n3w", wrap("copy").getFormattedVGOData(VGOSecret.PASS_KEY, false));
		Secret source = store.getSecret(createWebSite("other"));
		logon.setCheckingSecretIDCollision(false);
		logon.update(source, MemorySecretStore.UPDATE_FROM_TARGET);
		assertEquals("other", wrap(logon.toString()).getFormattedVGOData(VGOSecret.PASS_KEY, false));
	}
}
