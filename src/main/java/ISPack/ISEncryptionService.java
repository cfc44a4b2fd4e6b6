package ISPack;

/**
 * A pluggable document encryption, loaded by the class name a volume names.
 */
public interface ISEncryptionService
{
	/** Writes the encrypted form of srcFile to encryptedFile. */
	void encryptDoc(String srcFile, String encryptedFile, String userIndex) throws Exception;

	/** Writes the decrypted form of encryptedFile to destFile. */
	void decryptDoc(String encryptedFile, String destFile, String userIndex) throws Exception;
}
