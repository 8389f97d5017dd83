package com.priteria.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of {@link NodeFilter} objects
 *
 */
public class NodeFilterCollection implements Collection {

    List<NodeFilter> _COLLECTION = new ArrayList<NodeFilter>();
    List<String> _OPERATORS = new ArrayList<String>();
    /**
     * Joins the filters only when no separators were recorded from a filter string; setOperator
     * changes it.
     */
    String _OPERATOR = "AND";
    private final String FILTER_OP_RE = "\\|\\||\\&\\&";
    private final Pattern FILTER_OP_PATTERN = Pattern.compile(FILTER_OP_RE);

    public NodeFilterCollection() {
    }

    public NodeFilterCollection(String f) {
        add(f);
    }

    public NodeFilterCollection(List<NodeFilter> nf) {
        add(nf);
    }

    public NodeFilterCollection(NodeFilterCollection nfc) {
        add(nfc);
    }

    /**
     * Add a filter string to the collection e.g. EQ:myColumn:myValue:int||EQ:myOtherColumn:myOtherValue:date
     *
     * @param f {@link NodeFilter} string
     * @return NodeFilterCollection object
     */
    public NodeFilterCollection add(String f) {
        if (f != null && !f.isEmpty()) {
            // Separators are read in the order they occur, as SQL OR or AND; separators.get(i - 1)
            // is the one written before part i.
            List<String> separators = new ArrayList<String>();
            Matcher m = FILTER_OP_PATTERN.matcher(f);

            while (m.find()) {
                if (m.group() != null && !m.group().isEmpty()) {
                    separators.add(m.group().replace(NodeFilter.FILTER_OR, NodeFilter.SQL_OR).replace(NodeFilter.FILTER_AND, NodeFilter.SQL_AND));
                }
            }

            // Each part between "||" and "&&" becomes its own filter; parts that fail isValid are
            // left out together with the separator written before them. Every later filter
            // records its separator, to join it to the one before in toString.
            String[] filters = f.split(FILTER_OP_RE);
            boolean first = true;

            for (int i = 0; i < filters.length; i++) {
                NodeFilter nf = new NodeFilter(filters[i]);
                if (nf.isValid()) {
                    if (!first) {
                        _OPERATORS.add(separators.get(i - 1));
                    }
                    first = false;
                    add(nf);
                }
            }
        }

        return this;
    }

    public String getOperator() {
        return _OPERATOR;
    }

    /**
     * Concatenates each filter's values in collection order, which is the order of the "?"
     * placeholders; values written as NULL are left out.
     */
    public List getValues() {
        List psVals = new ArrayList();

        for (NodeFilter nf : getCollection().toArray(new NodeFilter[0])) {
            psVals.addAll(nf.getValue());
        }

        return psVals;
    }

    /**
     * Sets the NodeFilterCollection operator
     *
     * @param op an SQL operator such as AND or OR
     * @return NodeFilterCollection object
     */
    public NodeFilterCollection setOperator(String op) {
        _OPERATOR = op;
        return this;
    }

    /**
     * Adds a NodeFilter to the group
     *
     * @param nf NodeFilter
     * @return NodeFilterCollection
     */
    public NodeFilterCollection add(NodeFilter nf) {
        _COLLECTION.add(nf);
        return this;
    }
    

    
    /**
     * Adds a NodeFilter list
     * 
     * @param nf list of NodeFilter objects
     * @return NodeFilterCollection
     */
        public NodeFilterCollection add(List nf) {
        _COLLECTION.addAll(nf);
        return this;
    }

    /**
     * Adds the filters of another collection to the group
     *
     * @param nfc NodeFilterCollection
     * @return NodeFilterCollection
     */
    public NodeFilterCollection add(NodeFilterCollection nfc) {
        // Adds the same NodeFilter objects, so both collections share them.
        add(nfc.getCollection());
        return this;
    }

    public List<NodeFilter> getCollection() {
        return _COLLECTION;
    }

    /**
     * @return The NodeFilterCollection parsed SQL
     */
    @Override
    public String toString() {
        String filterStr = "";
        String andOr = "";
        // The first filter gets no joiner. After each filter the next recorded separator is taken,
        // and when they run out the last one is reused. Example: "EQ:a:1:int||EQ:b:2:int" gives
        // "(a = ? OR b = ?)".
        int opIndex = 0;

        if (_COLLECTION.size() > 0) {
            for (NodeFilter nf : _COLLECTION.toArray(new NodeFilter[0])) {
                filterStr = String.format("%s %s %s", filterStr, andOr, nf.toString());
                if (_OPERATORS.size() > 0) {
                    if (_OPERATORS.size() > opIndex) {
                        andOr = _OPERATORS.get(opIndex++);
                    }
                } else {
                    andOr = _OPERATOR;
                }
            }

            // trim removes the blanks left by the empty first joiner.
            filterStr = String.format("(%s)", filterStr.trim());
        }

        return filterStr;
    }

    @Override
    public boolean add(Object e) {
        int size = _COLLECTION.size();

        try {
            if (e instanceof NodeFilter) {
                add((NodeFilter) e);
            } else if (e instanceof NodeFilterCollection) {
                add((NodeFilterCollection) e);
            } else if (e instanceof List) {
                add((List) e);
            } else if (e instanceof String) {
                add(e.toString());
            }
        } catch (Exception ex) {
        }

        // True when a filter was added, as Collection.add promises.
        return _COLLECTION.size() != size;
    }

    @Override
    public int size() {
        return _COLLECTION.size();
    }

    @Override
    public boolean isEmpty() {
        return _COLLECTION.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return _COLLECTION.contains(o);
    }

    @Override
    public Iterator iterator() {
        return _COLLECTION.iterator();
    }

    @Override
    public Object[] toArray() {
        return _COLLECTION.toArray();
    }

    @Override
    public Object[] toArray(Object[] a) {
        return _COLLECTION.toArray(a);
    }

    @Override
    public boolean remove(Object o) {
        return _COLLECTION.remove(o);
    }

    @Override
    public boolean containsAll(Collection c) {
        return _COLLECTION.containsAll(c);
    }

    @Override
    public boolean addAll(Collection c) {
        return _COLLECTION.addAll(c);
    }

    @Override
    public boolean removeAll(Collection c) {
        return _COLLECTION.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection c) {
        return _COLLECTION.retainAll(c);
    }

    @Override
    public void clear() {
        _COLLECTION.clear();
    }
}
