package de.mud.ssh;

/**
 * Base class for all ciphers. This class is abstract virtual, it provides
 * only the basic interface for Cipher objects.
 */
abstract public class Cipher {

  /**
   * Returns an instance of the named Cipher type.
   * @param name the name of the Cipher class to access
   * @return delivers a new, empty instance of the Cipher class
   */
  static public Cipher getInstance(String name) {
    try {
      // The name is a simple class name in this package, e.g. "NONE" gives de.mud.ssh.NONE, and
      // needs a public no-argument constructor. Any failure, including a class that is not a
      // Cipher, is caught here.
      return (Cipher) Class.forName("de.mud.ssh." + name).newInstance();
    } catch (Throwable t) {
      System.err.println("Cipher: unable to load instance of '" + name + "'");
    }
    // Reached only after a failed load, so callers must check for null.
    return null;
  }

  /**
   * Encrypt bytes from the offset of length.
   * @param input the input buffer
   * @param inputOffset the offset within the input buffer
   * @param output the output buffer
   * @param outputOffset the offset within the output buffer
   * @param length the length of the data area to encrypt
   */
  abstract public void encrypt(byte[] input, int inputOffset, byte[] output,
                               int outputOffset, int length);

  /**
   * Decrypt bytes from the offset of length.
   * @param input the input buffer
   * @param inputOffset the offset within the input buffer
   * @param output the output buffer
   * @param outputOffset the offset within the output buffer
   * @param length the length of the data area to decrypt
   */
  abstract public void decrypt(byte[] input, int inputOffset, byte[] output,
                               int outputOffset, int length);

  /**
   * Encrypt the buffer and return a new buffer with the result.
   * @param input the input buffer
   * @return the output result buffer
   */
  public byte[] encrypt(byte[] input) {
    // The output has the input's length, so subclasses must keep the data length unchanged. The
    // input array is left untouched.
    byte[] output = new byte[input.length];
    encrypt(input, 0, output, 0, input.length);
    return output;
  }

  /**
   * Decrypt the buffer and return a new buffer with the result.
   * @param input the input buffer
   * @return the output result buffer
   */
  public byte[] decrypt(byte[] input) {
    byte[] output = new byte[input.length];
    decrypt(input, 0, output, 0, input.length);
    return output;
  }

  /**
   * Set the key for the cipher.
   * @param key the new key
   */
  abstract public void setKey(byte[] key);

  /**
   * Store a String as key.
   * @param key the String to be set as key
   */
  public void setKey(String key) {
    // getBytes uses the platform default charset, so the same string can give different key bytes
    // on different platforms.
    setKey(key.getBytes());
  }
}
