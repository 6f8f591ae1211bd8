package de.mud.telnet;

/**
 * Holds one text that Wrapper.waitfor looks for in the received data.
 */
public class ScriptHandler {

  private String match;

  /**
   * Set the text to match.
   * @param match the text to look for
   */
  public void setup(String match) {
    this.match = match;
  }
}
