package com.novell.security.sso;

import java.util.Date;

/**
 * A secret is a value kept under an id in a secret store.  Subclasses read,
 * write and delete the value through the hooks <code>read0</code>,
 * <code>write0</code> and <code>delete0</code>.
 *
 * @see com.novell.security.sso.SecretStore
 */
public abstract class Secret
{
	protected String id;
	protected byte[] secret;
	/**
	 * False until a read or write succeeds; getValue reads from the store only while it is false.
	 */
	protected boolean isInitialized;

	/**
	 * Creates a secret with the given id in the given store.
	 *
	 * @param id
	 *        The id of the secret.
	 * @param store
	 *        The secret store of this secret.
	 */
	protected Secret(String id, SecretStore store)
	{
		this.id = id;
	}

	/**
	 * Reads the value of this secret with default flags.  A failed read
	 * leaves the value as it was, so a secret that is not stored yet reads as
	 * empty.
	 */
	public void read()
	{
		// A thrown SSException is dropped here; isInitialized stays false, so a later getValue
		// reads again and can throw.
		try
		{
			read(0);
		}
		catch (SSException sse) {}
	}

	/**
	 * Reads the value of this secret.
	 *
	 * @param flags
	 *        The read flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public void read(int flags) throws SSException
	{
		read0(flags);
		// Set only after read0 returns, so a failed read leaves the secret unread.
		isInitialized = true;
	}

	/**
	 * Returns the value of this secret, reading it first if it has not been
	 * read yet.
	 *
	 * @return The value of this secret.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public byte[] getValue() throws SSException
	{
		// Returns the held array itself, not a copy, so changes by the caller change the cached
		// value.
		if (!isInitialized) read(0);
		return secret;
	}

	/**
	 * Writes the value of this secret with default flags.
	 *
	 * @param value
	 *        The new value.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public void setValue(byte[] value) throws SSException
	{
		setValue(value, 0);
	}

	/**
	 * Writes the value of this secret.
	 *
	 * @param value
	 *        The new value.
	 * @param flags
	 *        The write flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public void setValue(byte[] value, int flags) throws SSException
	{
		// Store first: if write0 throws, secret and isInitialized keep their old state.
		write0(value, flags);
		// The caller's array is kept as given, so later changes to it show through getValue.
		secret = value;
		isInitialized = true;
	}

	/**
	 * Deletes this secret from its store.
	 *
	 * @param flags
	 *        The delete flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public void delete(int flags) throws SSException
	{
		// This method leaves secret and isInitialized unchanged.
		delete0(flags);
	}

	/**
	 * Compares the id of this secret with the given secret's id, or with the
	 * string form of any other object.
	 *
	 * @return <code>true</code> if the ids are equal.
	 */
	public boolean equals(Object obj)
	{
		// Equality is by id alone, whatever the subclass.
		if (obj instanceof Secret)
		{
			return id.equals(((Secret)obj).id);
		}
		else
		{
			// Any other object compares by its string form, so a String "abc" equals a secret
			// whose id is "abc".
			return id.equals(obj.toString());
		}
	}

	/**
	 * Returns the hashcode of this secret's id.
	 *
	 * @return The hashcode of this secret's id.
	 */
	public int hashCode()
	{
		// Hashes the id only, in step with equals.
		return id.hashCode();
	}

	/**
	 * Returns the id of this secret.
	 *
	 * @return The id of this secret.
	 */
	public String toString()
	{
		// Callers pass this to SecretStore.getSecret to reach the same stored value.
		return id;
	}

	/**
	 * Returns the time that this secret was last accessed.
	 *
	 * @return The last time this secret was accessed.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract Date getAccessTime() throws SSException;

	/**
	 * Returns the time that this secret was created.
	 *
	 * @return The time this secret was created.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract Date getCreateTime() throws SSException;

	/**
	 * Returns the time that this secret was last modified.
	 *
	 * @return The last time this secret was modified.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract Date getModifyTime() throws SSException;

	/**
	 * Returns the status flags for this secret.
	 *
	 * @return The status flags for this secret.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract int getStatus() throws SSException;

	/**
	 * Returns if this secret exists.
	 *
	 * @return <code>true</code> if the secret exists in the secret store,
	 * 		<code>false</code> otherwise.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract boolean exists() throws SSException;

	/**
	 * Sets the policy for checking for secret name collisions when writing a
	 * secret.
	 *
	 * @param policy
	 *        The policy used to check for secret name collisions.
	 */
	public abstract void setCheckingSecretIDCollision(boolean policy);

	/**
	 * Returns whether secret name collision checking was requested on write.
	 *
	 * @return <code>true</code> if secret name collision checking was
	 * 		requested, else <code>false</code>.
	 */
	public abstract boolean isCheckingSecretIDCollision();

	/**
	 * Sets whether the secret is written with enhanced protection.
	 *
	 * @param policy
	 *        The policy for protecting the secret with enhanced protection.
	 */
	public abstract void setEnhancedProtected(boolean policy);

	/**
	 * Returns whether this secret is enhanced protected.
	 *
	 * @return <code>true</code> if it is enhanced protected,
	 * 		<code>false</code> otherwise.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract boolean isEnhancedProtected() throws SSException;

	/**
	 * Returns whether this secret is enhanced password protected.
	 *
	 * @return <code>true</code> if it is enhanced password protected,
	 * 		<code>false</code> otherwise.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract boolean isEnhancedProtectedWithPassword() throws SSException;

	/**
	 * Sets a password to be used for protecting or unprotecting secrets.
	 *
	 * @param erPass
	 *        The enhanced protection password.
	 */
	public abstract void setEnhancedProtectionPassword(char[] erPass);

	/**
	 * Unsets the enhanced protection password of this secret.
	 */
	public abstract void unsetEnhancedProtectionPassword();

	/**
	 * Updates the target secret from this secret or this secret from the
	 * target, as the direction says.
	 *
	 * @param targetSecret
	 *        The secret to be updated.
	 * @param direction
	 *        The update flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	public abstract void update(Secret targetSecret, int direction) throws SSException;

	/**
	 * Reads the value of this secret from its store.
	 *
	 * @param flags
	 *        The read flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	protected abstract void read0(int flags) throws SSException;

	/**
	 * Writes the value of this secret to its store.
	 *
	 * @param value
	 *        The new value.
	 * @param flags
	 *        The write flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	protected abstract void write0(byte[] value, int flags) throws SSException;

	/**
	 * Deletes this secret from its store.
	 *
	 * @param flags
	 *        The delete flags.
	 * @exception SSException
	 *            Thrown if an SSO error occurs.
	 */
	protected abstract void delete0(int flags) throws SSException;
}
