package de.mud.telnet;

import de.mud.jta.Wrapper;

import java.io.IOException;

/**
 * Telnet transport for Wrapper. Reads never block, and every option the peer
 * offers or asks for is refused, so the session stays a plain line stream.
 */
public class TelnetWrapper extends Wrapper {

  private static final int IAC = 255;
  private static final int DONT = 254;
  private static final int DO = 253;
  private static final int WONT = 252;
  private static final int WILL = 251;
  private static final int SB = 250;
  private static final int SE = 240;

  // where the parser stands in a command that may span two reads
  private static final int DATA = 0, COMMAND = 1, OPTION = 2, SUB = 3, SUB_IAC = 4;
  private int state = DATA;
  private int verb;

  /**
   * Read the data that is available, without waiting.
   * @param buffer buffer for the read data
   * @return number of data bytes read, 0 when nothing is available
   */
  public int read(byte[] buffer) throws IOException {
    int count = 0;
    while (count == 0 && in.available() > 0) {
      byte[] raw = new byte[Math.min(in.available(), buffer.length)];
      int len = in.read(raw);
      if (len < 0) {
        return -1;
      }
      for (int i = 0; i < len; i++) {
        int b = raw[i] & 0xff;
        switch (state) {
          case DATA:
            if (b == IAC) {
              state = COMMAND;
            } else {
              buffer[count++] = (byte) b;
            }
            break;
          case COMMAND:
            if (b == IAC) {
              buffer[count++] = (byte) b;
              state = DATA;
            } else if (b == DO || b == DONT || b == WILL || b == WONT) {
              verb = b;
              state = OPTION;
            } else {
              state = b == SB ? SUB : DATA;
            }
            break;
          case OPTION:
            if (verb == DO) {
              write(new byte[] {(byte) IAC, (byte) WONT, (byte) b});
            } else if (verb == WILL) {
              write(new byte[] {(byte) IAC, (byte) DONT, (byte) b});
            }
            state = DATA;
            break;
          case SUB:
            if (b == IAC) {
              state = SUB_IAC;
            }
            break;
          case SUB_IAC:
            state = b == SE ? DATA : SUB;
            break;
        }
      }
    }
    return count;
  }

  /**
   * Write the command and a line end, then wait for the prompt if one is set.
   * @param cmd the command to send
   * @return the data up to the prompt, or null when no prompt is set
   */
  public String send(String cmd) throws IOException {
    write((cmd + "\r\n").getBytes());
    if (getPrompt() == null) {
      return null;
    }
    return waitfor(getPrompt());
  }
}
