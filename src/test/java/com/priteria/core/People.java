package com.priteria.core;

/**
 * Collection class for the test table PEOPLE, in the form that NodeUtils.buildClass generates.
 */
public class People extends NodeCollection<People>
{
	@Override
	public People initProperties()
	{
		setTable("PEOPLE")
		.addPrimaryColumns("ID")
		.resetDirtyProperties();

		return this;
	}

	// SETTORS
	public People setAge(int i){set("AGE",i);return this;}
	public People setCity(String s){set("CITY",s);return this;}

	@Override
	public Person getInstance() {return new Person();}

	/* business logic */
	public People cancel(){return doRollback();}
}
