/*
 * Keeps an ordered list of BaseBasic elements beside the inherited name/value properties and
 * renders that list as JSON, each element in list order through its own toJSONObject.
 */
package com.priteria.core;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class BaseBasicCollection extends BaseBasic {

    private ArrayList<BaseBasic> bcollection = new ArrayList();
    
    public BaseBasicCollection() {
    }
    
    public BaseBasicCollection(boolean debugMode) {
        setDebug(debugMode);
    }
    
    /**
     * The index must be from 0 to size()-1, or ArrayList throws IndexOutOfBoundsException.
     */
    public BaseBasic get(int index) {
        return bcollection.get(index);
    }
    
    /**
     * Only replaces an existing element, so an index equal to size() throws rather than appending.
     */
    public void set(int index, BaseBasic o) {
        bcollection.set(index, o);
    }
    
    public void add(BaseBasic o) {
        bcollection.add(o);
    }

    public int size() {
        return bcollection.size();
    }

    /**
     * Returns the list itself, not a copy, so changes made through it show in size() and
     * toJSONArray.
     */
    public ArrayList getCollection() {
        return bcollection;
    }
    
    /**
     * Translate basic-collection to JSONArray.
     * @return JSONArray
     */
    public JSONArray toJSONArray() {
        JSONArray arr = new JSONArray();
        for(int i = 0; i < size(); i++) {
            // Each element is serialised without getter methods.
            arr.put(get(i).toJSONObject());
        }
        return arr;
    }
    
    /**
     * Translate basic-collection to JSON String.
     * @return JSONArray.toString()
     */
    public String toJSON() {
        return toJSONArray().toString();
    }
}
