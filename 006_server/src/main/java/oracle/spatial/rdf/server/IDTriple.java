/*
 * Holds four long values set by position from decimal strings; equality and hashing use only s, p
 * and co, so o is carried but ignored when comparing.
 */
package oracle.spatial.rdf.server;

public class IDTriple {
    public long s ;
    public long p ;
    public long co ;
    public long o ;

    /**
     * Positions 0 to 3 select s, p, co and o; other positions are ignored, and a non-numeric
     * string throws NumberFormatException.
     */
    void set(int pos, String valueID) {
        switch (pos) {
        case 0:
            s = Long.parseLong(valueID) ; break;
        case 1:
            p = Long.parseLong(valueID) ; break;
        case 2:
            co = Long.parseLong(valueID) ; break;
        case 3:
            o = Long.parseLong(valueID) ; break;
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof IDTriple)) { return false; }
        IDTriple i = (IDTriple) o;
        return (s == i.s && p == i.p && co == i.co);
    }

    public int hashCode() {
        long hash = s ^ (p<<22|p>>42) ^ (co<<42|co>>22);
        return (int) (hash ^ (hash >> 32)) ;
    }
    
    public String toString() {
        return "<" + s + ", " + p + ", " + co + ", [" + o + "]>";
    }
    
}
