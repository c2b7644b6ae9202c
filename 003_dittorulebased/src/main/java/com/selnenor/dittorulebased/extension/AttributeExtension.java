/*
 * Holds three type vocabularies as constants: integer codes for Java value types, Weka attribute
 * type names and MySQL column type names. Two overloaded methods translate between them. One maps
 * a Weka attribute type to its name, and the other maps a MySQL column type name to a Java type
 * code.
 */
package com.selnenor.dittorulebased.extension;

import com.selnenor.configuration.Log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.core.Attribute;

public class AttributeExtension {
	static Logger logger = LogManager.getLogger(AttributeExtension.class.getName());
	
	/**
	 * Codes run from 0 to 11. The MySQL converter only ever returns STRING, TEXT, BYTE, INTEGER,
	 * LONG or DOUBLE.
	 */
	public static final int STRING_JAVATYPEINT = 0;
	public static final int BOOL_JAVATYPEINT = 1;
	public static final int DOUBLE_JAVATYPEINT = 2;
	public static final int BYTE_JAVATYPEINT = 3;
	public static final int SHORT_JAVATYPEINT = 4;
	public static final int INTEGER_JAVATYPEINT = 5;
	public static final int LONG_JAVATYPEINT = 6;
	public static final int FLOAT_JAVATYPEINT = 7;
	public static final int DATE_JAVATYPEINT = 8;
	public static final int TEXT_JAVATYPEINT = 9;
	public static final int TIME_JAVATYPEINT = 10;
	public static final int TIMESTAMP_JAVATYPEINT = 11;

	public static final String NUMERIC_WEKATYPESTRING = "NUMERIC";
	public static final String NOMINAL_WEKATYPESTRING = "NOMINAL";
	public static final String STRING_WEKATYPESTRING = "STRING";
	public static final String DATE_WEKATYPESTRING = "DATE";
	public static final String RELATIONAL_WEKATYPESTRING = "RELATIONAL";
	
	public static final String VARCHAR_MYSQLTYPESTRING = "VARCHAR";
	public static final String TINYTEXT_MYSQLTYPESTRING = "TINYTEXT";
	public static final String TEXT_MYSQLTYPESTRING = "TEXT";
	public static final String MEDIUMTEXT_MYSQLTYPESTRING = "MEDIUMTEXT";
	public static final String LONGTEXT_MYSQLTYPESTRING = "LONGTEXT";

	public static final String DOUBLE_MYSQLTYPESTRING = "DOUBLE";
	public static final String TINYINT_MYSQLTYPESTRING = "TINYINT";
	public static final String INT_MYSQLTYPESTRING = "INT";
	public static final String MEDIUMINT_MYSQLTYPESTRING = "MEDIUMINT";
	public static final String BIGINT_MYSQLTYPESTRING = "BIGINT";
	
	/**
	 * Returns null for any int that is not one of the five Weka attribute kinds. For example,
	 * Attribute.NUMERIC gives "NUMERIC".
	 */
	public static String convertAttributeType(int attributeType)
	{
		String result = null;
		try 
		{
			switch (attributeType)
			{
				case Attribute.NUMERIC:
					result = NUMERIC_WEKATYPESTRING; break;
				case Attribute.NOMINAL:
					result = NOMINAL_WEKATYPESTRING; break;
				case Attribute.STRING:
					result = STRING_WEKATYPESTRING; break;
				case Attribute.DATE:
					result = DATE_WEKATYPESTRING; break;
				case Attribute.RELATIONAL:
					result = RELATIONAL_WEKATYPESTRING; break;
			}
		} 
		catch (Exception e) 
		{
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "MEDIUMINT" gives 5 while "mediumint" falls to the
	 * default and gives 0. A null argument makes the String switch throw NullPointerException,
	 * which is caught, and -1 is returned.
	 */
	public static int convertAttributeType(String attributeType)
	{
		int result = -1;
		try 
		{
			switch (attributeType)
			{
				case VARCHAR_MYSQLTYPESTRING:
					result = STRING_JAVATYPEINT; break;
				case TEXT_MYSQLTYPESTRING:
					result = TEXT_JAVATYPEINT; break;
				case LONGTEXT_MYSQLTYPESTRING:
					result = TEXT_JAVATYPEINT; break;
				case TINYTEXT_MYSQLTYPESTRING:
					result = TEXT_JAVATYPEINT; break;
				case MEDIUMTEXT_MYSQLTYPESTRING:
					result = TEXT_JAVATYPEINT; break;
				case TINYINT_MYSQLTYPESTRING:
					result = BYTE_JAVATYPEINT; break;
				case INT_MYSQLTYPESTRING:
					result = INTEGER_JAVATYPEINT; break;
				case MEDIUMINT_MYSQLTYPESTRING:
					result = INTEGER_JAVATYPEINT; break;
				case BIGINT_MYSQLTYPESTRING:
					result = LONG_JAVATYPEINT; break;
				case DOUBLE_MYSQLTYPESTRING:
					result = DOUBLE_JAVATYPEINT; break;
				// Any MySQL type not listed here, such as a date or float column, is treated as a
				// string and gives 0.
				default:
					result = STRING_JAVATYPEINT; break;
			}
		} 
		catch (Exception e) 
		{
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
}
