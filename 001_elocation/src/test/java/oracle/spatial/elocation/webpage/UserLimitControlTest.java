package oracle.spatial.elocation.webpage;

import static oracle.spatial.elocation.webpage.UserLimitControl.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class UserLimitControlTest
{
  /** Users up to the limit are let in, an active one again; a new one only when the oldest has timed out or the limit is raised. */
  @Test
  public void sessionControlRules()
  {
    sessionControl(SET_USER_LIMIT, "3");
    for (String user : new String[] {"a", "b", "c"})
      assertTrue(sessionControl(IS_SESSION_ALLOWED, user));
    assertFalse(sessionControl(IS_SESSION_ALLOWED, "d"));
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "a"));
    assertFalse(sessionControl(IS_SESSION_ALLOWED, " "));

    // b is now the least recently updated: once it is older than the time-out, d takes its place
    sessionTable.put("b", Long.valueOf(System.currentTimeMillis() - (TIME_OUT_SECONDS + 1) * 1000));
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "d"));
    assertFalse(sessionControl(IS_SESSION_ALLOWED, "b"));

    sessionControl(SET_USER_LIMIT, "4");
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "b"));
    assertFalse(sessionControl(IS_SESSION_ALLOWED, "e"));
  }
}
