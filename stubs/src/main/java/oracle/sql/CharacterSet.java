// Stand-in for the database vendor's oracle.sql.CharacterSet (not available here): the character set a CHAR is made
// with. The stand-in's CHAR always keeps Java strings and gives UTF-8 bytes (stubs/README.md).
package oracle.sql;

import java.io.Serializable;

public class CharacterSet implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_CHARSET = -1;

    private CharacterSet() {}

    public static CharacterSet make(int id) { return new CharacterSet(); }
}
