/*
 * Records an uncaught exception's stack trace before passing the exception on. uncaughtException
 * renders the trace as text, writes it to a file under localPath if one is set, and posts it to
 * url if one is set. It then hands the thread and exception to the handler that was the default
 * when this object was built. Errors while writing or posting are only printed, so that earlier
 * handler still runs.
 */
package dk.mellatix.control.zuluu;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private String url;
 
    /**
     * The default handler is read here, so this object must be built before it is installed as the
     * default, or defaultUEH would point to itself.
     */
    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
 
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
         
        //NOW save file
        if (localPath != null) {
            // The name is fixed and FileWriter truncates, so each crash overwrites the previous
            // trace.
            writeToFile(stacktrace, "NOW" + ".stacktrace");
        }
        //Send it to the server!
        if(url != null) {
            sendToServer(stacktrace, "NOW" + ".stacktrace");
        }
        //Send it to the normal method!
        defaultUEH.uncaughtException(t, e);
 
    }
 
    private void writeToFile(String stacktrace, String filename) {
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }
     
    private void sendToServer(String stacktrace, String filename) {
        // Sends filename and stacktrace as a UTF-8 form-encoded POST on the crashing thread; the
        // response is not read.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("filename", filename));
        nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));
        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpClient.execute(post);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
