/*
 * Caps how many user sessions are held at once, using static state shared across the whole
 * process. Callers go through sessionControl, which is synchronized on the class and picks an
 * operation by its constant. A table maps each user ID to a millisecond timestamp, and a stack
 * orders the same IDs by last update with the oldest at index 0, so both must change together. A
 * new user is admitted when the count is below the limit, or when the oldest session has passed
 * the timeout and is evicted.
 */
package oracle.spatial.elocation.webpage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

public class UserLimitControl 
{

    /**
     * These are the operation codes for sessionControl. Only IS_SESSION_ALLOWED yields a
     * meaningful result; the other operations always return false.
     */
    public static final int IS_SESSION_ALLOWED  = 0;
    public static final int SET_SESSION_ACTIVE  = 1;
    public static final int UPDATE_SESSION      = 2;
    public static final int SET_USER_LIMIT      = 3;

    /**
     * The stored timestamp plus TIME_OUT_SECONDS marks when the oldest session can be evicted.
     * Setting a session active adds MAXIMUM_ACTIVE_TIME to its timestamp, so it survives 120 + 60
     * seconds after that update.
     */
    final static int TIME_OUT_SECONDS           = 60;
    final static int MAXIMUM_ACTIVE_TIME        = 120;
    /**
     * This is not final: SET_USER_LIMIT replaces it at run time for the whole process.
     */
    static int MAXIMUM_NUMBER_OF_USER           = 3;          //default

    /**
     * The stack and table must hold the same user IDs. Each ID appears on the stack once, with the
     * least recently updated at index 0.
     */
    static Stack sessionStack = new Stack();
    static Hashtable  sessionTable = new Hashtable();
    static Random random = new Random();
    static boolean critical_free = true;

    static boolean userSessionIsActive(String userID)
    {
        if(userID == null) {
           return false;
        }
        // Presence in the table is enough. The stored time is not compared with the clock here, so
        // a timed-out session still counts as active until it is evicted.
        Long storeSessionTime = (Long) sessionTable.get(userID);
        if(storeSessionTime == null){
           return false;
        }
        return true;
    }


    static boolean userLimitReached()
    {
        if(sessionTable.size() < MAXIMUM_NUMBER_OF_USER) {
            return false;
        }
        //the bottom of the stack holds the least recently updated session; if it has timed out
        //it is dropped to make room for the new user
        String oldestUserID = (String) sessionStack.get(0);
        Long oldestSessionTime = (Long) sessionTable.get(oldestUserID);
        // An ID on the stack with no table entry is removed from both, and the request is still
        // refused for this call.
        if(oldestSessionTime == null){
            displayStack();
            displayTable();
            if (oldestUserID != null) {
                sessionStack.remove(0);
                sessionTable.remove(oldestUserID);
            }
            return true;
        }                    else if((System.currentTimeMillis() - oldestSessionTime.longValue())> TIME_OUT_SECONDS*1000){
            sessionStack.remove(0);
            sessionTable.remove(oldestUserID);
            return false;
        }
        return true;
    }

    public static boolean isUserIDValid(String userID)
    {
      if((userID == null) || (userID.trim().length() == 0)) 
        return false;
      else 
        return true;
    }


    //for debugging
    private static void displayStack() 
    {
        Stack temp = new Stack();
        System.out.println("Session Stack:");
        for(int index = sessionStack.size()-1; index >= 0; index--){
            System.out.println(sessionStack.get(index));
        }
        System.out.println("**************************");
    }


    //for debugging
    private static void displayTable()
    {
        Enumeration keys = sessionTable.keys();
        String  object;
        System.out.println("Session Table:");
        while(keys.hasMoreElements()) {
           object = (String) keys.nextElement();
           System.out.println(object +":"+ sessionTable.get(object));
        }
        System.out.println("**************************");
    }


    //Method to serialize the session updating for each user
    public static synchronized boolean sessionControl(int operation, String userID)
    {
        boolean retCode = false;

        // Every operation gets false for a null or blank ID, including SET_USER_LIMIT, whose ID
        // argument carries the limit.
        if(!isUserIDValid(userID)) {
          return retCode;
        }

        switch  (operation) {

          case IS_SESSION_ALLOWED:
               retCode = isUserSessionAllowed(userID);
               break;

          case SET_SESSION_ACTIVE:
               updateUserSession(userID, MAXIMUM_ACTIVE_TIME);
               break;

          case UPDATE_SESSION:
               updateUserSession(userID,0);
               break;

          case SET_USER_LIMIT:
               // Here the userID argument is the new limit as text, for example "5".
               setUserLimit(userID);
               break;

          default:
               break;

        }

        return retCode;

    }


    private static void setUserLimit (String maxUsers)
    {
      // Non-numeric text, or a value of zero or less, leaves the current limit unchanged.
      try {
        int max_users = Integer.parseInt(maxUsers);
        if (max_users > 0)
          MAXIMUM_NUMBER_OF_USER = max_users;
      }
      catch (Exception e) {
      }
    }


    private static boolean isUserSessionAllowed(String userID)
    {
        if(!isUserIDValid(userID)) {
           return false;
        }

        // A known user is refreshed and moved to the top of the stack without counting against the
        // limit.
        if(userSessionIsActive(userID)) {
          // User is already logged in
          updateUserSession(userID,0);   //update session
          return true;
        }

        if(userLimitReached()) {
           return false;
        }

        addUserSession(userID);
        return true;
    }


    private static void updateUserSession(String userID, int inactiveTime)
    {
        if (userID == null) return;

        if (sessionTable.get(userID) != null) {
          // The shown callers pass 0 or MAXIMUM_ACTIVE_TIME. The stored time is therefore either
          // now or 120 seconds in the future, which delays eviction by that amount.
          if (inactiveTime < 0) {
            sessionTable.put(userID, new Long(System.currentTimeMillis()));
          }
          else {
            sessionTable.put(userID,new Long(System.currentTimeMillis()+inactiveTime*1000));
          }
          // Moving the ID to the top keeps the bottom of the stack as the least recently updated
          // entry. This relies on the ID being on the stack whenever it is in the table.
          int index = sessionStack.indexOf(userID);
          sessionStack.remove(index);
          sessionStack.push(userID);
        }
    }


    private static void addUserSession(String userID){
   
        if (userID == null)   return;
      
        sessionTable.put(userID,new Long(System.currentTimeMillis()));
        // Removing any existing copy first keeps each ID on the stack at most once.
        sessionStack.remove(userID);
        sessionStack.push(userID);
    }


}
