/*
 * Holds back-end agents in a growable array and hands them out round-robin, scanning for a live
 * one when the chosen agent is marked dead. One DaemonThread, started by spawnDaemon, walks the
 * pool through size() and getAgent(int) and sets the statuses getAgent() relies on. All state sits
 * under the pool's monitor, so a poll inside a synchronized method blocks other callers for up to
 * that agent's timeout.
 */
package oracle.spatial.elocation.dispatcher;

import java.util.ArrayList;
import java.util.Date;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;

public class AgentPool {
 
  private static Logger log = 
    Logger.getLogger("oracle.lbs.dispatcher.AgentPool");  

  /**
   * spawnDaemon starts a daemon only while this is 0; destroy resets it.
   */
  int count = 0;
  /**
   * Starting at -1 makes the first pick index 0.
   */
  int next = -1;

  Agent[] agents = null;
  int capacity = 0;
  int size = 0;

  DaemonThread daemonThread = null;

  public AgentPool() {
    capacity = 128;
    agents = new Agent[capacity];
    size = 0;
  }

  public synchronized int size() { 
    return size; 
  }

  public synchronized void spawnDaemon() {
    if (count == 0) {
      count++;
 
      // Spawn a daemon thread
      daemonThread = new DaemonThread(this, Dispatcher.pollInterval);
      daemonThread.setDaemon(true);
      daemonThread.setPriority(Thread.MIN_PRIORITY);
      daemonThread.start();
      log.info("Daemon thread started."); 
    }
  }

  public synchronized int addAgent(Agent agent) {
    if (agent == null) return size;

    // The 129th agent doubles capacity from 128 to 256.
    if (size >= capacity)  {
      Agent[] newAgents = new Agent[capacity * 2];
      capacity = capacity * 2;
      System.arraycopy(this.agents, 0, newAgents, 0, size);
      this.agents = newAgents;
    }

    this.agents[size++] = agent;

    return size;
  }

  public synchronized void removeAgent(Agent agent)
  {
	int elementToBeRemoved = -1;

    // Removes the first reference-equal match by shifting later slots left, e.g. removing A from
    // [A,B,C] leaves [B,C] with size 2; no match leaves size unchanged.
    for (int i = 0; i < size; i++) {
      if (elementToBeRemoved < 0) {
        // might contain more than one same element in one pool, so take the first element only
        if (this.agents[i] == agent) elementToBeRemoved = i;
      }
	  if (elementToBeRemoved >= 0) {	    
	    if (i >= elementToBeRemoved && i < size-1) this.agents[i] = this.agents[i + 1];
  	  }
	}
	if (elementToBeRemoved >= 0) size--;
  }

  public synchronized boolean agentExists(String url) {
    for(int i = 0; i < size; i++) {
      if (agents[i].url.equalsIgnoreCase(url)) return true;
    } 
    return false;
  }

  public synchronized Agent getAgent() 
    throws LBSException {

    if (size == 0) {
      throw new LBSException(LBSException.DISPATCHER, 
                             "No agent in pool.");
    }

    // Find the next agent
    next = ++next % size;
    Agent agent = agents[next];

    // Everything is good
    if (agent.getStatus() != Agent.STATUS_DEAD) {
      return agent;
    }

    // Time to cycle through all the agents. We need to find
    // an alive agent
    for (int i = 0; i < size; i++) {
      // Polls every agent once, starting after the dead one and ending with it, without changing
      // any status.
      next = ++next % size;
      boolean isAlive = agents[next].isAlive();
      if (isAlive) {
        return agents[next];
      }
    }

    // Nothing alive, give up!
    throw new LBSException(LBSException.DISPATCHER,
                           "could not find an active agent.");
  }


  /**
   * The index is not checked against size.
   */
  public synchronized Agent getAgent(int i) {
    return agents[i];
  }

  public synchronized Agent getAgent(String s) 
  	throws LBSException {

    if (size == 0) {
      throw new LBSException(LBSException.DISPATCHER, 
                             "No agent in pool.");
    }

    // Find the agent with the given url
    for (int i = 0; i < size; i++) {
      Agent agent = agents[i];
      // The url match ignores case; null is returned when none matches.
      if (agent.url.equalsIgnoreCase(s))  return agent;
    }
    return null;
  }

  public void destroy() {
    DaemonThread t;
    synchronized (this) {
      // The daemon is stopped and joined outside the lock because its loop calls the synchronized
      // size() and getAgent(int) and could not finish otherwise.
      t = daemonThread;
      daemonThread = null;
    }
    if (t != null) {
      t.markDead();
      // Wakes the daemon from its sleep so join need not wait a full poll interval.
      t.interrupt();
      try {
        t.join();
      } catch(InterruptedException ie) {
        ie.printStackTrace(System.err);
      }
    } 

    synchronized (this) {
      for (int i = 0; i < size; i++) {
        Agent a = agents[i];
        agents[i] = null;
      }
      size = 0;
      count = 0;
    }
  }

  public synchronized void inspectAllAgents() {

    for (int i = 0; i < size; i++) {

      Agent a = agents[i];

      boolean isAlive = a.isAlive();
      // Dead agents are only logged and mailed here; their status is left unchanged.
      if (!isAlive) {

        String s = "****[" + new Date() + "] detected a dead component [" + a.getURL() + "]***";
        log.error(s);

        if (Dispatcher.mailer != null) {
          Dispatcher.mailer.send("[ELOCATION ERROR] component(s) down", s);
        }
      }
    }
  }

  public synchronized String[] reportAgentStatus() {
    ArrayList temp = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      Agent a = agents[i];
      // getServerStatus polls the agent and rewrites its status.
      temp.add(a.getServerStatus());
    }
    // See whether there's any object in a list
    if (temp.size() == 0) {
      // An empty pool yields null, not an empty array.
      return null;
    } else {
      return (String[])temp.toArray(new String[temp.size()]);    
    }
  }

}
