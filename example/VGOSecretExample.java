import com.novell.security.sso.SecretStore;
import com.novell.security.sso.memory.MemorySecretStore;
import com.novell.security.sso.vgo.VGOSecret;

import java.util.Iterator;

/**
 * Writes a web site logon to an in-memory secret store, reads it back,
 * changes its password and deletes it.
 *
 * Arguments: URL, user name, password, new password.
 */
public class VGOSecretExample
{
	/**
	 * Runs the example.
	 *
	 * @param args
	 *        The URL, the user name, the password and the new password.
	 */
	public static void main(String[] args) throws Exception
	{
		SecretStore store = new MemorySecretStore();
		VGOSecret logon = new VGOSecret(store, VGOSecret.WEBSITE_TYPE);
		logon.setVGOData(VGOSecret.URL_KEY, args[0], 0);
		logon.setVGOData(VGOSecret.ID_NAME_KEY, args[1], 0);
		logon.setValue(args[2].getBytes());
		// The id is what store.getSecret needs to reach this logon again.
		String id = logon.toString();
		System.out.println("Stored " + id);

		// A new wrapper over store.getSecret(id) shows what the store holds rather than what logon
		// holds.
		VGOSecret stored = new VGOSecret(store.getSecret(id), store);
		Iterator keys = stored.getVGOKeys();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			System.out.println(key + ": " + stored.getFormattedVGOData(key, true));
		}

		stored.setValue(args[3].getBytes());
		// Wrap again after the change so PassKey and OldPassKey come from the store.
		VGOSecret changed = new VGOSecret(store.getSecret(id), store);
		System.out.println("PassKey: " + changed.getFormattedVGOData(VGOSecret.PASS_KEY, true));
		System.out.println("OldPassKey: " + changed.getFormattedVGOData(VGOSecret.OLD_PASS_KEY, true));

		changed.delete(0);
		// Records the deleted logon's UID in the store's deleted UIDs secret.
		VGOSecret.updateDeletedUIDs(store, changed);
		System.out.println("Exists after delete: " + changed.exists());
	}
}
