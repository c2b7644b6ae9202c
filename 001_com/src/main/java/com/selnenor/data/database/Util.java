/*
 * Builds fragments of SQL text from maps and arrays, such as WHERE conditions, column lists and
 * SET clauses. It also turns JDBC result sets into lists, maps or single values. Values are either
 * embedded as literals through escape, which handles backslashes and single quotes, or replaced by
 * ? placeholders that the caller binds in the map's iteration order. Every public method catches
 * and logs exceptions instead of throwing; what it then returns differs by method.
 */
package com.selnenor.data.database;

import com.selnenor.configuration.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util {
	static Logger logger = LogManager.getLogger(Util.class.getName());
	
	public static String buildConnectionString(String dbSubType, String dbHost, String dbPort, String dbName, String dbUsername, String dbPassword) {
		String result = null;
		
		try {
			String dbURL = dbHost;
			
			if(dbPort != null) {
				dbURL += ":" + dbPort;
			}
			
			result = "jdbc:" + dbSubType.toLowerCase() + "://" + dbURL + "/" + dbName + "?" + "user=" + dbUsername + "&password=" + dbPassword + "&useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=UTC";
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}

	// Escapes \ and ' of a value put between '...', as MariaDB/MySQL read them
	static String escape(Object value) {
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash just added for a quote. For example, it's becomes it\'s. A null value becomes
		// the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	public static String getMapConditionString(Map<String, Object> map) {
		String result = null;
			
		try {
			// Set before the loop, so a null map makes the method return "" rather than null.
			result = "";
			
			int i = 0;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if(entry.getValue() == null) {
					// For example, {a=1, b=null} gives `a`='1' AND `b` IS  NULL , in the map's
					// iteration order; an empty map gives "".
					result += "`" + entry.getKey() + "`" + " IS " + " NULL ";
				}
				else {
					result += "`" + entry.getKey() + "`" + "=" + "'" + escape(entry.getValue()) + "'";
				}
				
				// AND is appended after every entry except the last, counted by i against the map
				// size.
				if(i < map.size() - 1) {
					result += " AND ";
				}
				
				i++;
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static String getMapFilteredConditionString(Map<String, Object> map) {
		String result = null;
			
		try {
			result = "";
			
			int i = 0;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if(entry.getValue() == null) {
					// LIKE '%%' matches any non-NULL value but not rows where the column is NULL.
					result += "`" + entry.getKey() + "`" + " LIKE " + "'%%'";
				}
				else {
					// escape leaves % and _ alone, so they still act as wildcards inside the
					// value.
					result += "`" + entry.getKey() + "`" + " LIKE " + "'%" + escape(entry.getValue()) + "%'";
				}
				
				if(i < map.size() - 1) {
					result += " AND ";
				}
				
				i++;
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}

	public static String getArrayString(Object[] array, Boolean isQuoted) {
		String result = null;
			
		try {
			result = "";

			for(int i = 0; i < array.length; i++) {
				// True gives a value list, for example ["a", null] becomes 'a',NULL; false gives
				// backtick-quoted identifiers such as `a`,`b`. A null isQuoted throws on unboxing,
				// and the "" set above is returned.
				if(isQuoted) {
					result += array[i] == null ? "NULL" : "'" + escape(array[i]) + "'";
				}
				else {
					result += "`" + array[i] + "`";
				}
				
				if(i < array.length - 1) {
					result += ",";
				}
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}

	public static String getArrayWithValuesString(Object[] array, Boolean isQuoted) {
		String result = null;
			
		try {
			result = "";

			for(int i = 0; i < array.length; i++) {
				if(isQuoted) {
					result += "'" + array[i] + "'=VALUES('" + array[i] + "')";					
				}
				else {
					// Produces the update list of an INSERT … ON DUPLICATE KEY UPDATE. For
					// example, ["a","b"] gives `a`=VALUES(`a`),`b`=VALUES(`b`), so each column
					// takes the value it would have been inserted with.
					result += "`" + array[i] + "`=VALUES(`" + array[i] + "`)";
				}
				
				if(i < array.length - 1) {
					result += ",";
				}
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static String getBytesMapWithValuesString(Map<String, byte[]> bytesMap, Boolean isQuoted, Boolean isQuestionMarked) {
		String result = null;
			
		try {
			result = "";
			
			// In each mode both isQuoted branches emit the same text, so only isQuestionMarked
			// changes the output. With placeholders, the caller binds the byte arrays in the map's
			// iteration order.
			if(isQuestionMarked) {
				int counter = 0;
				for (Map.Entry<String, byte[]> entry : bytesMap.entrySet()) {
					if(isQuoted) {
						result += "`" + entry.getKey() + "`" + "=" + "(?)";					
					}
					else {
						result += "`" + entry.getKey() + "`" + "=" + "(?)";
					}
					
					if(counter < bytesMap.size() - 1) {
						result += ",";
					}
					
					counter++;
				}
			}
			else {
				int counter = 0;
				for (Map.Entry<String, byte[]> entry : bytesMap.entrySet()) {
					if(isQuoted) {
						// Writes a hex literal such as X'0aff' in lowercase. A null byte array
						// throws, and the text built so far is returned.
						result += "`" + entry.getKey() + "`" + "=" + "X'" + Hex.encodeHexString(entry.getValue()) + "'";					
					}
					else {
						result += "`" + entry.getKey() + "`" + "=" + "X'" + Hex.encodeHexString(entry.getValue()) + "'";
					}
					
					if(counter < bytesMap.size() - 1) {
						result += ",";
					}
					
					counter++;
				}
			}

			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static String getMapWithValuesString(Map<String, Object> map, Boolean isQuoted, Boolean isQuestionMarked) {
		String result = null;
			
		try {
			result = "";
			
			if(isQuestionMarked) {
				int counter = 0;
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if(isQuoted) {
						result += "`" + entry.getKey() + "`" + "=" + "(?)";					
					}
					else {
						result += "`" + entry.getKey() + "`" + "=" + "(?)";
					}
					
					if(counter < map.size() - 1) {
						result += ",";
					}
					
					counter++;
				}
			}
			else {
				int counter = 0;
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if(isQuoted) {
						// Quoted mode escapes each value and writes SQL NULL for null. Unquoted
						// mode inserts toString() as is, so {n=5} gives `n`=5 and a null value
						// gives `n`=null.
						result += "`" + entry.getKey() + "`" + "=" + (entry.getValue() == null ? "NULL" : "'" + escape(entry.getValue()) + "'");
					}
					else {
						result += "`" + entry.getKey() + "`" + "=" + entry.getValue();
					}
					
					if(counter < map.size() - 1) {
						result += ",";
					}
					
					counter++;
				}
			}

			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static List<Map<String, Object>> convertResultSetToMaps(ResultSet rs) {
		List<Map<String, Object>> result = null;
			
		try {
			result = new ArrayList<Map<String, Object>>();
			ResultSetMetaData md = rs.getMetaData();
			
			while(rs.next()){
				Map<String, Object> row = new HashMap<String, Object>();
			    
			    for(int i = 1; i <= md.getColumnCount(); i++) {
			       // Keys are column names from the metadata, so two columns with the same name in
			       // a join collapse into one entry, and the later one wins. An empty result gives
			       // an empty list, an error gives null, and the result set is read to its end.
			       row.put(md.getColumnName(i), rs.getObject(i));
			    }
			    
			    result.add(row);
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = null;
		}
		
		return result;
	}

	public static List<String> convertResultSetToList(ResultSet rs) {
		List<String> result = null;
			
		try {
			result = new ArrayList<String>();
			
			while(rs.next()){
			    // A SQL NULL in the first column throws here, and the list built so far is
			    // returned.
			    result.add(rs.getObject(1).toString());
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static String convertResultSetToString(ResultSet rs) {
		String result = null;
			
		try {
			// Keeps the first column of the last row; an empty result returns null.
			while(rs.next()){
			    result = rs.getObject(1).toString();
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static Integer convertResultSetToInteger(ResultSet rs) {
		Integer result = 0;
			
		try {
			// An empty result returns 0. A value that is not an integer stops the loop, and the
			// last value parsed, or 0, is returned.
			while(rs.next()){
			    result = Integer.parseInt(rs.getObject(1).toString());
			}
			
			return result;
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	public static String getOrderType(Boolean isDescendant) {
		String result = null;
			
		try {
			result = "ASC";
			
			// A null argument throws on unboxing, and the "ASC" already set is returned.
			if(isDescendant) {
				result = "DESC";
			}
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}

}
