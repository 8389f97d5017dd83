package com.priteria.core;

/**
 * ObjectBaseCollection for the test table GADGETS, written as a web app writes one.
 */
public class Gadgets extends ObjectBaseCollection {

    public Gadgets() {
        _TABLE = "GADGETS";
        _PRIMARYCOLUMN = "ROID";
        _BASEOBJECT = new Gadget();
    }

    public void setName(String name) { set("NAME", name); }
    public void setQty(int qty) { set("QTY", qty); }

    public void add(Gadget gadget) { _COLLECTION.add(gadget); }
}
