/*
 * Holds the option values used to build event searches: one enum of registration filters and one
 * of sort orders.
 */
package com.pelvivio.as3client.parameters;

public class EventSearchParameters extends AS3Parameters {

	public enum EVENTFILTERSVALUE{
		regOpen, anyReg
	}
	
	public enum EVENTSORTVALUE{
		date_asc, date_desc, distance, relevance
	}
}
