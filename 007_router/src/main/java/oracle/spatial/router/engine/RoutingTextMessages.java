package oracle.spatial.router.engine;

/**
 * The words of driving directions, one array per message, indexed by language (0 = English).
 * An instruction reads maneuver, street and "(going direction)", or maneuver, "toward" and a
 * destination.<br>
 */
public class RoutingTextMessages
{
  public static String[] EAST           = { "east" };
  public static String[] NORTHEAST      = { "northeast" };
  public static String[] NORTH          = { "north" };
  public static String[] NORTHWEST      = { "northwest" };
  public static String[] WEST           = { "west" };
  public static String[] SOUTHWEST      = { "southwest" };
  public static String[] SOUTH          = { "south" };
  public static String[] SOUTHEAST      = { "southeast" };

  public static String[] STAY_STRAIGHT  = { "stay straight" };
  public static String[] TURN_SLT_LEFT  = { "turn slight left" };
  public static String[] TURN_LEFT      = { "turn left" };
  public static String[] TURN_SHP_LEFT  = { "turn sharp left" };
  public static String[] TURN_SLT_RIGHT = { "turn slight right" };
  public static String[] TURN_RIGHT     = { "turn right" };
  public static String[] TURN_SHP_RIGHT = { "turn sharp right" };
  public static String[] MAKE_U_TURN    = { "make u turn" };

  // One letter each: road names carry them as " N" or "N " and getBaseName strips two characters.
  public static String[] N              = { "N" };
  public static String[] S              = { "S" };
  public static String[] E              = { "E" };
  public static String[] W              = { "W" };

  public static String[] TOWARD         = { "toward" };
  public static String[] START_OUT      = { "start out on" };
  public static String[] RAMP           = { "RAMP" };
  public static String[] MERGE_ONTO     = { "merge onto" };
  public static String[] STAY_ON        = { "stay on" };
  public static String[] GO_ONTO        = { "go onto" };
  public static String[] BECOMES        = { "becomes" };
  public static String[] GOING          = { "going" };
  public static String[] TAKE           = { "take" };
  public static String[] EXIT           = { "exit" };
  public static String[] CONTINUE_ON    = { "continue on" };
  public static String[] UNKNOWN_ROAD   = { "unknown road" };
}
