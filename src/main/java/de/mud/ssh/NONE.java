package de.mud.ssh;

/**
 * Implements no encryption. Using this cipher directly might be
 * considered unencrypted communication.
 */
final public class NONE extends Cipher {

  /**
   * Encrypt bytes from the offset of length. This cipher is simply
   * copying from the input buffer to the output buffer. Thus making
   * this Cipher a No-Operation.
   * @param input the input buffer
   * @param inputOffset the offset within the input buffer
   * @param output the output buffer
   * @param outputOffset the offset within the output buffer
   * @param length the length of the data area to encrypt
   */
  public synchronized void encrypt(byte[] input, int inputOffset, 
                                   byte[] output, int outputOffset, int length) {
    // Output equals input, and no key is used. Overlapping ranges in one array are copied
    // correctly. Ranges past either array's bounds throw IndexOutOfBoundsException, and a length
    // of 0 copies nothing.
    System.arraycopy(input, inputOffset, output, outputOffset, length);
  }

  /**
   * Decrypt bytes from the offset of length. This cipher is simply
   * copying from the input buffer to the output buffer. Thus making
   * this Cipher a No-Operation.
   * @param input the input buffer
   * @param inputOffset the offset within the input buffer
   * @param output the output buffer
   * @param outputOffset the offset within the output buffer
   * @param length the length of the data area to decrypt
   */
  public synchronized void decrypt(byte[] input, int inputOffset, byte[] output,
                                   int outputOffset, int length) {
    // Same copy as encrypt, so decrypt(encrypt(x)) returns x unchanged. Both setKey methods ignore
    // the key, so this cipher works without one.
    System.arraycopy(input, inputOffset, output, outputOffset, length);
  }

  /**
   * Set the key for the cipher. But from the NONE implementation this
   * method will do nothing.
   * @param key the new key
   */
  public void setKey(String key) {
  }

  /**
   * Set the key for the cipher. But from the NONE implementation this
   * method will do nothing.
   * @param key the new key
   */
  public void setKey(byte[] key) {
  }
}
