package oracle.spatial.elocation.dispatcher;

import java.util.Date;

import oracle.spatial.util.Logger;

/**
 * Background loop that polls every agent in the pool and marks each one alive or dead. An agent is
 * reported only when it first turns dead.
 */
public class DaemonThread extends Thread {
  
  private static Logger log = 
    Logger.getLogger("oracle.lbs.dispatcher.DaemonThread");  

  int pollInterval;
  AgentPool pool;
  /**
   * Cleared by markDead and checked once per pass, so a pass already under way finishes first.
   */
  boolean run;

  public DaemonThread(AgentPool pool, int pollInterval) {
    this.pool = pool;
    this.run = true;
    this.pollInterval = pollInterval;
  }

  public void run() {

    while(run) {

      try {

        // Exceptions are caught so that the daemon keeps running
        for (int i = 0; i < pool.size(); i++) {
          Agent a = pool.getAgent(i);
          try {

          boolean isAlive = a.isAlive();
          if (!isAlive) {
            // Report an agent only the first time it is found dead
            if (a.getStatus() != Agent.STATUS_DEAD) {
              a.markDead();
           
              String s = "****[" + new Date() + "] detected a dead component [" + a.getURL() + "]***"; 
              log.warn(s);

              if (Dispatcher.mailer != null) {
                Dispatcher.mailer.send("[LBS ERROR] component(s) down", s);
              }
            }
          } else {
            a.markAlive();
          }
          } catch(Exception e) {
            log.warn("error while polling component [" + a.getURL() + "]: " + e);
          }
        } 
        
      } catch(Exception e) {
        // Log it and carry on with the next pass
        log.warn("error during poll pass: " + e);
      }
       
      // Sleep a bit
      try {
        // pollInterval is in seconds. An interrupt only ends the sleep early, and the loop then
        // checks run.
        sleep(pollInterval * 1000);
      } catch(InterruptedException ie) {
      }
    } 
  }

  public void markDead() {
    run = false;
  }


}
