/*
 * Declares a single public, mutable static string field, initialized when the class loads.
 */
package com.tibco.mdm.util.seeddata.util;

public class IConstants {
	
	public static String st ="Hello";

}
