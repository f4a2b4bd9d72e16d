package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.Vector;

/**
 * Variables of a pattern, in order of first appearance (index 0..size()-1), named without
 * the '?'. For each: the column it is bound to in the generated SQL (canonical id, and the
 * exact id for objects), and whether it may hold a literal, i.e. it never stands as subject
 * or predicate.
 */
public class VariableSet {

    private Vector names = new Vector();
    private HashMap maybeLiteral = new HashMap();
    private HashMap mapping = new HashMap();
    private HashMap exactMapping = new HashMap();

    /** Records a variable seen at position pos (0 subject, 1 predicate, 2 object). */
    public void add(String name, int pos) {
        if (!maybeLiteral.containsKey(name)) {
            names.add(name);
            maybeLiteral.put(name, Boolean.TRUE);
        }
        if (pos < 2)
            maybeLiteral.put(name, Boolean.FALSE);
    }

    public int size() { return names.size(); }

    public String getNameByIndex(int i) { return (String) names.elementAt(i); }

    public void addMapping(String name, String column) { mapping.put(name, column); }
    public void addExactMapping(String name, String column) { exactMapping.put(name, column); }

    public String getMappingByName(String name) { return (String) mapping.get(name); }
    public String getExactMappingByName(String name) { return (String) exactMapping.get(name); }
    public boolean getMaybeLiteralByName(String name) { return Boolean.TRUE.equals(maybeLiteral.get(name)); }

    public String getMappingByIndex(int i) { return getMappingByName(getNameByIndex(i)); }
    public String getExactMappingByIndex(int i) { return getExactMappingByName(getNameByIndex(i)); }
    public boolean getMaybeLiteralByIndex(int i) { return getMaybeLiteralByName(getNameByIndex(i)); }
}
