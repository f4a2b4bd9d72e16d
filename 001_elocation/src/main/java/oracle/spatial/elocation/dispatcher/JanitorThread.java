package oracle.spatial.elocation.dispatcher;

import java.io.File;

/** 
 * polls the config file periodically and makes the dispatcher
 * reload it whenever the file has been modified
 */
public class JanitorThread extends Thread {
  static int recycleCount = 720;
  int  pollInterval = 120; // seconds
  volatile boolean run = false;
  String configfile;
  long lastModified=0;
  
  int count = 0;
  
  public JanitorThread(String configfile) {
    run = true;
    this.configfile = configfile;
    // Taking the current time here means an unchanged file does not trigger a reload on the first
    // poll.
    lastModified = new File(configfile).lastModified();
  }
  
  public void run() {
    while(run) {      
      long sleepyTime = 0;
      long newModifiedTime = new File(configfile).lastModified();

      if(newModifiedTime>lastModified) {
        try {
          // tell the dispatcher not to serve while we are doing
          // the updating...
          server.dispatcher.setValidStatus(false);
          server.dispatcher.updateFromConfigFile();
          server.dispatcher.setValidStatus(true);
        }
        catch (Exception e) {
          e.printStackTrace(System.err);
          // The dispatcher goes on serving with what it had loaded before.
          server.dispatcher.setValidStatus(true);
        }
        finally {
          // This is set even when the reload fails, so a bad file is not retried until it changes
          // again.
          lastModified = newModifiedTime;
        }
      }
        
      try { 
        sleep(pollInterval * 1000); 
      } catch (InterruptedException ie) {}
      count++;
    }
  }
  
  
  public void markDead() {
    // The loop exits only after the current sleep, which can take up to pollInterval seconds.
    run = false;
  }
}
