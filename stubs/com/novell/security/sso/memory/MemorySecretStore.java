/*
 * Stand-in for the secret store server, which can't be had here: it keeps the
 * secrets in memory by id, for the example and the tests.
 */
package com.novell.security.sso.memory;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A secret store that keeps its secrets in memory.
 */
public class MemorySecretStore extends SecretStore
{
	/** Status flag of a secret stored with enhanced protection. */
	public static final int ENHANCED_PROTECTED = 1;
	/** Status flag of a secret stored with an enhanced protection password. */
	public static final int ENHANCED_PROTECTED_WITH_PASSWORD = 2;
	/** Update direction that copies the secret's value to the target. */
	public static final int UPDATE_TARGET = 0;
	/** Update direction that copies the target's value to the secret. */
	public static final int UPDATE_FROM_TARGET = 1;

	private Map stored = new HashMap();

	/**
	 * Creates an empty store.
	 */
	public MemorySecretStore()
	{
	}

	/**
	 * Returns the secret with the given id, whether or not it is stored.
	 *
	 * @param id
	 *        The id of the secret.
	 * @return The secret with the given id.
	 */
	public Secret getSecret(String id)
	{
		return new MemorySecret(id);
	}

	// What is stored under an id: a copy of the value, its times and its protection.
	private static class Entry
	{
		byte[] value;
		Date createTime;
		Date modifyTime;
		Date accessTime;
		boolean enhancedProtected;
		char[] password;
	}

	private class MemorySecret extends Secret
	{
		private boolean checkingCollision;
		private boolean enhancedProtected;
		private char[] erPass;

		MemorySecret(String id)
		{
			super(id, MemorySecretStore.this);
		}

		private Entry entry() throws SSException
		{
			Entry entry = (Entry)stored.get(id);
			if (entry == null)
			{
				throw new SSException(null, "No secret is stored under " + id);
			}
			return entry;
		}

		public Date getAccessTime() throws SSException
		{
			return entry().accessTime;
		}

		public Date getCreateTime() throws SSException
		{
			return entry().createTime;
		}

		public Date getModifyTime() throws SSException
		{
			return entry().modifyTime;
		}

		public int getStatus() throws SSException
		{
			Entry entry = entry();
			int status = 0;
			if (entry.enhancedProtected) status |= ENHANCED_PROTECTED;
			if (entry.password != null) status |= ENHANCED_PROTECTED_WITH_PASSWORD;
			return status;
		}

		public boolean exists()
		{
			return stored.containsKey(id);
		}

		public void setCheckingSecretIDCollision(boolean policy)
		{
			checkingCollision = policy;
		}

		public boolean isCheckingSecretIDCollision()
		{
			return checkingCollision;
		}

		public void setEnhancedProtected(boolean policy)
		{
			enhancedProtected = policy;
		}

		public boolean isEnhancedProtected() throws SSException
		{
			return entry().enhancedProtected;
		}

		public boolean isEnhancedProtectedWithPassword() throws SSException
		{
			return entry().password != null;
		}

		public void setEnhancedProtectionPassword(char[] erPass)
		{
			this.erPass = (char[])erPass.clone();
		}

		public void unsetEnhancedProtectionPassword()
		{
			erPass = null;
		}

		public void update(Secret targetSecret, int direction) throws SSException
		{
			if (direction == UPDATE_TARGET)
			{
				targetSecret.setValue(getValue());
			}
			else
			{
				setValue(targetSecret.getValue());
			}
		}

		protected void read0(int flags) throws SSException
		{
			Entry entry = entry();
			entry.accessTime = new Date();
			secret = (byte[])entry.value.clone();
		}

		protected void write0(byte[] value, int flags) throws SSException
		{
			Entry entry = (Entry)stored.get(id);
			Date now = new Date();
			if (entry == null)
			{
				entry = new Entry();
				entry.createTime = now;
				stored.put(id, entry);
			}
			else if (checkingCollision)
			{
				throw new SSException(null, "A secret is already stored under " + id);
			}
			entry.value = (byte[])value.clone();
			entry.modifyTime = now;
			entry.accessTime = now;
			entry.enhancedProtected = enhancedProtected;
			entry.password = enhancedProtected && erPass != null ? (char[])erPass.clone() : null;
		}

		protected void delete0(int flags)
		{
			stored.remove(id);
		}
	}
}
