/*
 * Table class for ITEMS used by the example app. initProperties sets ID, NAME and QTY to null,
 * names the table and its key, then clears the dirty flags so those defaults are not treated as
 * changes. The setters return this so that calls can be chained.
 */
package com.priteria.example;

import com.priteria.core.Node;

/**
 * The example's table class for ITEMS, in the form that NodeUtils.buildClass generates.
 */
public class Item extends Node<Item>
{
	@Override
	public Item initProperties()
	{
		setNull("ID")
		.setNull("NAME")
		.setNull("QTY")
		.setTable("ITEMS")
		.addPrimaryColumns("ID")
		.resetDirtyProperties();

		return this;
	}

	public Item setId(long l){set("ID",l);return this;}
	public Item setName(String s){set("NAME",s);return this;}
	public Item setQty(int i){set("QTY",i);return this;}

	public long getId(){return getLong("ID");}
	public String getName(){return getString("NAME");}
	public int getQty(){return getInt("QTY");}
}
