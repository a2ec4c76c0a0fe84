package com.novell.security.sso;

/**
 * A secret store holds secrets by id.
 *
 * @see com.novell.security.sso.Secret
 */
public abstract class SecretStore
{
	/**
	 * Returns the secret of this store with the given id, whether or not a
	 * value is stored under it yet.
	 *
	 * @param id
	 *        The id of the secret.
	 * @return The secret with the given id.
	 */
	public abstract Secret getSecret(String id);
}
