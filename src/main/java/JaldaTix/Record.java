/*
 * Ordered multimap from names to lists of string values, kept as parallel vectors where names[i]
 * owns values[i]. Lookup is linear and ignores case by default. A trailing '#' is stripped before
 * comparing, so "X#" and "x" name the same entry.
 */
package JaldaTix;

import java.util.Vector;

/**
 * Named values of an input set or an output item. Names match without regard to case unless told
 * otherwise; a name keeps several values, and set("X#", v) appends to the collection X.
 */
public class Record {
    private Vector<String> names = new Vector<String>();
    private Vector<Vector<String>> values = new Vector<Vector<String>>();
    private String elementName = "";
    private boolean ignoreCase = true;

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String name) {
        elementName = name;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public int indexOf(String name) {
        if (name.endsWith("#")) {
            name = name.substring(0, name.length() - 1);
        }
        for (int i = 0; i < names.size(); i++) {
            if (ignoreCase ? names.get(i).equalsIgnoreCase(name) : names.get(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String get(String name) {
        return getValue(indexOf(name), 0);
    }

    /**
     * Replaces the values of a name; a name ending in '#' appends instead.
     */
    public void set(String name, String value) {
        int i = indexOf(name);
        // With X holding ["a"], set("X","b") leaves ["b"], while set("X#","b") leaves ["a","b"].
        if (!name.endsWith("#") && i >= 0) {
            values.get(i).clear();
        }
        add(name, value);
    }

    public void add(String name, String value) {
        values.get(addName(name)).add(value);
    }

    /**
     * The index of a name, added with no values when it is not there.
     */
    public int addName(String name) {
        int i = indexOf(name);
        if (i < 0) {
            // The stored name never keeps the '#'.
            names.add(name.endsWith("#") ? name.substring(0, name.length() - 1) : name);
            values.add(new Vector<String>());
            i = names.size() - 1;
        }
        return i;
    }

    public void addAll(Record record) {
        for (int i = 0; i < record.names.size(); i++) {
            // Values are added under the other record's names using this record's case rule, so
            // "Id" and "ID" from a case-sensitive source merge here when case is ignored.
            for (String value : record.values.get(i)) {
                add(record.names.get(i), value);
            }
        }
    }

    public int count(String name) {
        return count(indexOf(name));
    }

    public int count(int index) {
        return index < 0 ? 0 : values.get(index).size();
    }

    public String getValue(String name, int i) {
        return getValue(indexOf(name), i);
    }

    public String getValue(int index, int i) {
        // A missing name or an out-of-range position gives null rather than throwing.
        return index < 0 || i >= count(index) ? null : values.get(index).get(i);
    }

    public String getName(int index) {
        return names.get(index);
    }

    public int size() {
        return names.size();
    }

    public String[] getNames() {
        return names.toArray(new String[0]);
    }
}
