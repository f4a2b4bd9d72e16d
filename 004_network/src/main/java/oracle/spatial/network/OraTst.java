package oracle.spatial.network;

/**
 * Console output of the sample programs.
 */
class OraTst
{
  static void print(String text)
  {
    System.out.print(text);
  }
}
