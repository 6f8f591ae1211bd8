package de.mud.jta;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import de.mud.telnet.ScriptHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Simple communication wrapper class to ease usage of socket connection.
 *
 * This wrapper handles all connection specific tasks like:
 * <UL><LI>connect and disconnect functions</LI>
 *     <LI>read and write (byte array oriented functions, no String)</LI>
 *     <LI>wait (for string)</LI>
 *     <LI>send (string)</LI>
 *     <LI>login (simple string compare auth mechanism)</LI></UL>
 */
public class Wrapper {

  private static final int debug = 0;
  private static final boolean debugMode = false;

  /* Telnet helper to create script entries */
  protected ScriptHandler scriptHandler = new ScriptHandler();

  // member variables
  protected Socket socket;

  protected InputStream in;

  protected OutputStream out;

  protected String host;

  protected int port = 23;

  protected Vector script = new Vector();

  private String loginPrompt = "login:";

  private String passwordPrompt = "Password:";

  private String prompt = null;
  

	private boolean callInProgress = false;
	private boolean incomingCall = false; 
	private boolean outgoingCall = false;
	private String callNumber = "Unknown";
	private String phonebook = "";
	private String callLog = "";
  
  
//for handling worker command and sending proximity event
  	private Thread reader;
	private Timer eventTimer;
	private WebView webviewEvent; 
	private String currentEvent;
	private volatile boolean timerFinished = false;
	private Timer timer; //to avoid blocking
	/**
	 * Milliseconds without data before waitfor gives up and returns the partial text.
	 */
	private int waitMaxDelay = 3500;

	/**
	 * Starts true, so the event timer reads nothing until SetPauseTimer(false).
	 */
	private volatile boolean pauseTimer = true;
	
	private byte[] b1Event = new byte[2048];
	private int bytesReceivedEvent = 0;
	private StringBuffer retEvent = new StringBuffer();
	

  /**
   * Connect to the given server.
   * @param host the server to connect to
   * @param port the port to connect on the server
   */
  public void connect(String host, int port) throws IOException {
    try {
      // host and port are stored only after the socket opens, so a failed connect leaves the old
      // values.
      socket = new Socket(host, port);
      in = socket.getInputStream();
      out = socket.getOutputStream();
      this.host = host;
      this.port = port;
    } catch (Exception ioe) {
      System.err.println("Wrapper: " + ioe); 
      disconnect();
      throw ioe instanceof IOException ? (IOException) ioe : new IOException(ioe);
    }
  }

  /**
   * Disconnects the current connection.
   */
  public void disconnect() throws IOException {
    // Only the socket is closed; in and out keep their references.
    if (socket != null) {
      socket.close();
    }
  }

  /**
   * Set the login prompt
   * @param prompt the string indicating the login process
   */
  public void setLoginPrompt(String prompt) {
    loginPrompt = prompt;
  }

  /**
   * Set the password prompt
   * @param prompt the string indicating the password process
   */
  public void setPasswordPrompt(String prompt) {
    passwordPrompt = prompt;
  }

  /**
   * Login using the given username and password.
   * @param username the username to use when logging in (skipped if empty)
   * @param password the password to use when logging in
   */
  public void login(String username, String password) throws IOException {
    // An empty username skips the login prompt and waits only for the password prompt.
    if (!username.contentEquals("")) {
      waitfor(loginPrompt);
      send(username);
    }
    waitfor(passwordPrompt);
    send(password);
  }
  
  /**
   * Login using the given password
   * @param password the password to use when logging in
   */
  public void login(String password) throws IOException {
      waitfor(loginPrompt);
      send(password);
  }

  /**
   * Set the expected generic expect to indicate prompt state.
   * @param prompt the new prompt to use.
   */
  public void setPrompt(String prompt) {
    this.prompt = prompt;
  }

  /**
   * Return the expected expect prompt (or null if none set).
   * @return the expect prompt string or null if none set
   */
  public String getPrompt() {
    return prompt;
  }

  /**
   * Returns the servers name set at connect.
   * @return the host set at connect
   */
  public String getHost() {
    return host;
  }

  /**
   * Returns the port used at connect.
   * @return the port set at connect
   */
  public int getPort() {
    return port;
  }

  /**
   * Writes a new string. Does nothing here; subclasses provide the transport.
   * @param cmd the string to write
   * @return always null in this base implementation
   */
  public String send(String cmd) throws IOException {
    return null;
  }

  /**
   * Read some bytes and fill the given buffer with what
   * is read from the transport.
   * @param buffer buffer for the read data
   * @return number of bytes read (-1 in this base implementation)
   */
    public int read(byte[] buffer) throws IOException {
		return -1;
	}

  /**
   * Writes a new buffer.
   * @param buffer data buffer to write
   */
  public void write(byte[] buffer) throws IOException {
    // Writes straight to the socket stream, unlike read and send, and needs connect first.
    out.write(buffer);
  }

  /**
   * Wait for specific answer on input stream.
   * Just examines the input stream without sending something.
   * Several alternative answers may be separated by '|'.
   * @param answer the expected answer
   * @return returns all data until the expected string was received
   */
  public String waitfor(String answer) throws IOException {
    
	
	  //handling multiple string matches 
	  String[] answers;
    // split takes a regex, so the bar must be escaped. "login:|Password:" gives two answers. An
    // empty alternative, as in "a||b", matches any chunk.
    if (answer.contains("|")) {
    	answers = answer.split("\\|");    	
    } else {
    	answers = new String[1];
    	answers[0] = answer;
    }
    return waitfor(answers);
  }

  /**
   * Wait until one of the given answers appears in a received chunk,
   * or until no data arrived for the maximum delay.
   * @param answers the expected answers
   * @return returns all data until the expected string was received
   */
  public String waitfor(String[] answers) throws IOException {
	  ScriptHandler[] handlers = new ScriptHandler[answers.length];
	  for(int j = 0; j < answers.length; j++) {
		  handlers[j] = new ScriptHandler();    
		  handlers[j].setup(answers[j]);
	  }
	  
	  String data;
	  StringBuffer sb = new StringBuffer();
	  
	  int bytesReceived = 0;
	  byte[] b1 = new byte[2048];	  
	  StringBuffer currentString = new StringBuffer();
	  timerFinished = false;
	  this.timer = null;
	  
	// The loop ends only when read returns a negative count (end of stream), a match is found, or
	// the idle timer fires.
	while (bytesReceived >= 0) {
		  if (timerFinished) {
			  return "Not complete return: " + sb.toString();
		  } else {		  
			  //process input stream
			  bytesReceived = read(b1);
			  // Any data cancels the pending timeout, so waitMaxDelay counts idle time since the
			  // last data, not total time.
			  if (bytesReceived > 0) {
				  
				  if (this.timer != null) {
					  this.timer.cancel();
					  this.timer = null;
					  timerFinished = false;
				  }
				  
				  data = new String(b1, 0, bytesReceived);
				  Log.d("JML",data);

				  sb.append(data);

				  // Each answer is matched against everything received so far, so an answer split
				  // across two reads is found too. On a match, everything received so far is
				  // returned.
				  for (int j=0; j < answers.length; j++) {
				  		if (currentString.length() > 0)
				  			currentString.delete(0, currentString.length()); 
					  //append all data received to buffer to process
					  currentString.append(sb);
					  if (currentString.indexOf(answers[j]) != -1)  {
						  if (this.timer != null) {
							  this.timer.cancel();
							  this.timer = null;
							  timerFinished = false;
						  }
						  return sb.toString();
					  }
				  }
			  } else {
				  // A zero-byte read starts one daemon timer. The timer thread only sets the flag,
				  // and the loop checks it on its next pass.
				  if (this.timer == null) {
					  this.timer = new Timer(true);
					  this.timer.schedule(new TimerTask() {
						  public void run() {
							  timerFinished = true;
						  }
					  }, waitMaxDelay);					  
				  }				  
			  }	
		  }
	  }
	  return "Not complete return: " + sb.toString();
  }
  
  /*
   * Returns the input without the elements equal to deleteMe
   */
  public static String[] removeElements(String[] input, String deleteMe) {
	    // Keeps order. deleteMe must not be null because equals is called on it, while null items
	    // are kept.
	    LinkedList result = new LinkedList();

	    for(String item : input)
	        if(!deleteMe.equals(item))
	            result.add(item);
	    return (String[]) result.toArray(new String[0]);
	}
  
  
  /**
   * Discards bytes already buffered so the next read starts at fresh data.
   */
  public void waitforEmptyBuffer() throws IOException {
	  int bytesReceivedEvent;
	  byte[] b1 = new byte[2048];
	  try {
		  
		  while (in.available() > 0) {
			  bytesReceivedEvent =  read(b1);
		  }
	  } catch (IOException e) {
		  throw e;
	  }
  }
  
  
  public String getTerminalType() {
	  return "dumb";
  }
  
  public void setLocalEcho(boolean b) {
	  
  }
  
  public void SetPauseTimer(boolean pause) {
	  this.pauseTimer = pause;
  }

  /*
   * Use b1Event and bytesReceivedEvent to read input stream 
   */
  public void StartReadEventTimer(WebView webviewEvent, final Handler mHandlerEvent) {
	  
	  try {
		// Stale input is drained first so it is not reported as an event.
		waitforEmptyBuffer();
	  } catch (IOException e) {
		e.printStackTrace();
	  }
	  
	  eventTimer = new Timer();
	  // Runs on the Timer thread 100 ms after start and then every 500 ms. Results reach the GUI
	  // only through the handler.
	  eventTimer.scheduleAtFixedRate(new TimerTask() {
		public void run() {
			if (!pauseTimer) {
				try {
					if (in.available() > 0) {
						
						// Seeded at 1 so the read loop runs at least once. It stops when read
						// returns 0 or less.
						bytesReceivedEvent = 1; //reset
						retEvent.delete(0, retEvent.length()); //reset
						currentEvent = "";
						
						/* read data */	
						while (bytesReceivedEvent > 0) {
							bytesReceivedEvent = read(b1Event);
							if (bytesReceivedEvent > 0) {								
								currentEvent = new String(b1Event, 0, bytesReceivedEvent);
								retEvent.append(currentEvent);
							}							
						}
						
						/* send data to GUI */
						String temp = 
							"'" + getHost() + "', '" 
							+ getPort() + "', '"
							+ Uri.encode(retEvent.toString()) + "'";
						
						// Message 1 is sent before message 2, which carries the payload, and a
						// Handler delivers them in send order.
						Message msg = new Message();
						msg.arg1 = 1;
					    mHandlerEvent.sendMessage(msg);
							
						Message msg2 = new Message();
						msg2.arg1 = 2;
						msg2.obj = temp;
					    mHandlerEvent.sendMessage(msg2);
						
						
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("JML", "Exception: " + e.getLocalizedMessage());
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.d("JML", "Exception: " + e.getLocalizedMessage());
				}
			}
		}
	  },100,500);
  }

  public void StopReadEventTimer() {
	  if (eventTimer == null) return;
	  // A cancelled Timer cannot take new tasks, so StartReadEventTimer creates a fresh one.
	  eventTimer.cancel();
  }
  
  /*
   * clear input buffer
   */
  public void ClearInputBuffer() 
  {
	 // Reads until read returns 0 or less, and only when data is available.
	 int bytes = 1; 
	 try {
		 if (in.available() > 0) {
			 while (bytes > 0) 
				 bytes = read(b1Event);						
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
  }
 
  
  	public boolean GetCallInProgress() { return this.callInProgress; }
  	public void SetCallInProgress(boolean value) { this.callInProgress = value; }

	public boolean GetIncomingCall() { return this.incomingCall; }  	
	public void SetIncomingCall(boolean value) {this.incomingCall = value; }
	
	public boolean GetOutgoingCall() { return this.outgoingCall; }
	public void SetOutgoingCall(boolean value) { this.outgoingCall = value; }
	
	public String GetCallNumber() { return this.callNumber; }
	public void SetCallNumber(String value) { this.callNumber = value; }
	
	public String GetPhonebook() { return this.phonebook; }
	public void SetPhonebook(String value) {this.phonebook = value; }
	
	public String GetCallLog() { return this.callLog; }
	public void SetCallLog(String value) { this.callLog = value; }
}
