/*
 * Builds MySQL statements as text from a table name, column names, condition maps and paging
 * values, then runs them through executeQuery or executeUpdate inherited from SQL on a Connection
 * the caller supplies and keeps open. Most read operations come in pairs: one form turns the
 * ResultSet into a list of column-to-value maps through Util, while the form with an extra Boolean
 * returns the live ResultSet to the caller. Write operations return an Activity.STATUS that starts
 * as INCONCLUSIVE and becomes ERROR when the catch block runs. Most methods catch every Exception
 * and log it, so callers see null, an empty list, zero or ERROR instead of an exception. Only
 * updateRowsByConditions changes the connection's auto-commit mode.
 */
package com.selnenor.data.database;

import com.selnenor.configuration.Log;
import com.selnenor.logger.Activity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MySQL extends SQL {    
    
    /**
     * Shared by every method below; each catch block sends the full stack trace text from
     * Log.getAllStackTraces here at error level.
     */
    static Logger logger = LogManager.getLogger(MySQL.class.getName());
    /**
     * JDBC driver class name for MySQL Connector/J.
     */
    public static final String DRIVER = "com.mysql.cj.jdbc.Driver";
    
    
    // 1. Selecting
    
    // #1
    // Select all rows of All columns
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectAllColumns(String tableName, Connection connection){
        // Replaced by an empty list before any SQL runs, so a failure in executeQuery or in the
        // conversion returns an empty list, not null.
        List<Map<String, Object>> results = null;
        try {
            results = new ArrayList<>();
                                        
            // tableName is inserted as given, with no quoting; for tableName "users" the text is
            // "SELECT * FROM users;".
            String query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(";").
                    toString();
            
            // The rows are read into maps right away, so the returned list does not depend on the
            // ResultSet staying open.
            ResultSet rs = executeQuery(query, connection);           
            results = Util.convertResultSetToMaps(rs);            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #2
    // Select all rows of All columns
    // Return: ResultSet
    public static ResultSet selectAllColumns(String tableName, Connection connection, Boolean isResultSet){
        // Stays null when isResultSet is false or an exception is caught. A null isResultSet
        // throws NullPointerException on unboxing, which is caught and logged, so the result is
        // also null.
        ResultSet results = null;
        try {
            // The flag mainly tells this overload apart from the list form; false skips the query
            // entirely.
            if( isResultSet ){
                String query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(";").
                        toString();

                // The live ResultSet goes back to the caller, so reading it requires the
                // connection to stay open.
                results = executeQuery(query, connection);           
                // Remember to close ResultSet
            }
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #3
    // Select all rows of All columns ordered and limited by condition
    // Not Using Conditions
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectAllColumns(String tableName, 
            String orderColumn, Boolean isDescendant,
            Integer limit, Integer offset,
            Connection connection){
        // Unlike the first overload, no empty list is made first, so any failure returns null.
        List<Map<String, Object>> results = null;
        try {            
            String query = "";
            // Unboxing a null limit or offset throws here and returns null through the catch. If
            // either is negative, both LIMIT and OFFSET are dropped and every row comes back
            // sorted. With limit 10 and offset 20 the query ends "LIMIT 10 OFFSET 20;", which
            // skips 20 rows and returns at most the next 10.
            if( limit >= 0 && offset >= 0 ){
                query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" ORDER BY ").
                    append("`").
                    append(orderColumn).
                    append("`").
                    append(" ").
                    append(Util.getOrderType(isDescendant)).
                    append(" LIMIT ").
                    append(limit).
                    append(" OFFSET ").
                    append(offset).
                    append(";").    
                    toString();
            } else{
               // For example, limit -1 and offset 0 land here, giving "SELECT * FROM t ORDER BY
               // `col` <order>;" with no paging.
               query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" ORDER BY ").
                    append("`").
                    append(orderColumn).
                    append("`").
                    append(" ").
                    append(Util.getOrderType(isDescendant)).
                    append(";").    
                    toString();
            }
            
            // orderColumn sits inside backticks, MySQL's identifier quotes, so a column named like
            // a keyword, such as order, still parses; the sort direction text comes from
            // Util.getOrderType(isDescendant).
            ResultSet rs = executeQuery(query, connection);
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #4
    // Select all rows of All columns ordered and limited by condition
    // Not Using Conditions
    // Return: ResultSet
    public static ResultSet selectAllColumns(String tableName, 
            String orderColumn, Boolean isDescendant,
            Integer limit, Integer offset,
            Connection connection,
            Boolean isResultSet){
        // Returns null when isResultSet is false or on any caught exception, including unboxing a
        // null limit or offset.
        ResultSet results = null;
        try {            
            if( isResultSet ){
                String query = "";
                // Same rule as the list form: a negative limit or offset drops paging altogether
                // rather than applying only the valid part.
                if( limit >= 0 && offset >= 0 ){
                    query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(" ORDER BY ").
                            append("`").
                            append(orderColumn).
                            append("`").
                        append(" ").
                        append(Util.getOrderType(isDescendant)).
                        append(" LIMIT ").
                        append(limit).
                        append(" OFFSET ").
                        append(offset).
                        append(";").    
                        toString();
                } else{
                   query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(" ORDER BY ").
                            append("`").
                            append(orderColumn).
                            append("`").
                        append(" ").
                        append(Util.getOrderType(isDescendant)).
                        append(";").    
                        toString();
                }
                // The caller receives the live ResultSet and is responsible for closing it.
                results = executeQuery(query, connection);            
            }
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #5
    // Select all rows of All columns by condition
    // Using Conditions
    // All conditions are performed with AND
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectAllColumnsByConditions(
            String tableName, 
            Map<String, Object> conditions,
            Connection connection){
        // Empty list by default; rs is declared outside the try so the finally block can reach it
        // whether or not the conversion succeeded.
        List<Map<String, Object>> results = null;
        ResultSet rs = null;
        try {
            results = new ArrayList<>();
                        
            // The WHERE text comes entirely from Util.getMapConditionString; with conditions
            // {status: x} the query takes the form "SELECT * FROM t WHERE <status condition>;".
            String query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(";").
                    toString();  
            
            rs = executeQuery(query, connection);
            // Conversion happens before the finally block closes rs, so the maps are filled while
            // the cursor is still open.
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        finally {
            // rs is still null when building or running the query threw, so only a ResultSet that
            // was actually obtained gets closed.
            if( rs != null ){
                try {
                    // A failure while closing is logged but leaves results unchanged.
                    rs.close();
                } catch (SQLException e) {
                    logger.error(Log.getAllStackTraces(e));
                }
            }            
        }
        return results;
    }  
  
    // #6
    // Select all rows of All columns by condition
    // Using Conditions
    // All conditions are performed with AND
    // Return: ResultSet
     public static ResultSet selectAllColumnsByConditions(
            String tableName, 
            Map<String, Object> conditions,
            Connection connection,
            Boolean isResultSet){
        // Not closed here, since the live ResultSet is handed to the caller.
        ResultSet results = null;
        try {
            if( isResultSet ){
                String query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(" WHERE ").
                        append(Util.getMapConditionString(conditions)).
                        append(";").
                        toString();  
                results = executeQuery(query, connection);     
            }
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
            
    // #7 Query Bulk
    // Select all rows of All columns by condition with order and limit
    // Using Conditions
    // All conditions are performed with AND
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectAllColumnsByConditions(
            String tableName, 
            Map<String, Object> conditions,
            String orderColumn, Boolean isDescendant,
            Integer limit, Integer offset,
            Connection connection){
        // Starts as an empty list, so a failure returns empty, not null.
        List<Map<String, Object>> results = null;
        try {
            results = new ArrayList<>();
            String query = "";
            // Clause order is fixed as WHERE, ORDER BY, LIMIT, OFFSET, the order MySQL's SELECT
            // grammar requires; placing ORDER BY before WHERE would make the statement fail to
            // parse.
            if( limit >= 0 && offset >= 0 ){
                query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(" ORDER BY ").
                    append("`").
                    append(orderColumn).
                    append("`").
                    append(" ").
                    append(Util.getOrderType(isDescendant)).
                    append(" LIMIT ").
                    append(limit).
                    append(" OFFSET ").
                    append(offset).
                    append(";").    
                    toString();
            } else{
               // Reached when limit or offset is negative; the conditions and sort still apply,
               // but every matching row is returned.
               query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(" ORDER BY ").
                    append("`").
                    append(orderColumn).
                    append("`").
                    append(" ").
                    append(Util.getOrderType(isDescendant)).
                    append(";").    
                    toString();
            }
           
            // Rows are read into maps here, so the list is complete before it is returned.
            ResultSet rs = executeQuery(query, connection);
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #8 Query Bulk
    // Select all rows of All columns by condition with order and limit
    // Using Conditions
    // All conditions are performed with AND
    // Return: ResultSet
    public static ResultSet selectAllColumnsByConditions(
            String tableName, 
            Map<String, Object> conditions,
            String orderColumn, Boolean isDescendant,
            Integer limit, Integer offset,
            Connection connection,
            Boolean isResultSet){
        // Null when isResultSet is false, when limit or offset is null, or when the query fails.
        ResultSet results = null;
        try {
            if( isResultSet ){
                String query = "";
                // For example, limit 5 and offset 0 ask for the first five matching rows in the
                // chosen order.
                if( limit >= 0 && offset >= 0 ){
                    query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(" WHERE ").
                        append(Util.getMapConditionString(conditions)).
                        append(" ORDER BY ").
                        append("`").
                        append(orderColumn).
                        append("`").
                        append(" ").
                        append(Util.getOrderType(isDescendant)).
                        append(" LIMIT ").
                        append(limit).
                        append(" OFFSET ").
                        append(offset).
                        append(";").    
                        toString();
                } else{
                   query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(" WHERE ").
                        append(Util.getMapConditionString(conditions)).
                        append(" ORDER BY ").
                        append("`").
                        append(orderColumn).
                        append("`").
                        append(" ").
                        append(Util.getOrderType(isDescendant)).
                        append(";").    
                        toString();
                }
                // The returned ResultSet remains open for the caller to read and close.
                results = executeQuery(query, connection);            
            }
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #9
    // Select all rows of All columns by filtered condition with order and limit
    // Using Conditions
    // All conditions are performed with AND
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectAllColumnsByFilteredConditions(
            String tableName, 
            Map<String, Object> conditions,
            String orderColumn, Boolean isDescendant,
            Integer limit, Integer offset,
            Connection connection){
        // Identical to the ordered, paged conditional select except that the WHERE text comes from
        // Util.getMapFilteredConditionString instead of Util.getMapConditionString.
        List<Map<String, Object>> results = null;
        try {
            results = new ArrayList<>();
            String query = "";
            // A negative limit or offset again drops both paging clauses.
            if( limit >= 0 && offset >= 0 ){
                query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapFilteredConditionString(conditions)).
                    append(" ORDER BY ").
                    append("`").
                    append(orderColumn).
                    append("`").
                    append(" ").
                    append(Util.getOrderType(isDescendant)).
                    append(" LIMIT ").
                    append(limit).
                    append(" OFFSET ").
                    append(offset).
                    append(";").    
                    toString();
            } else{
               query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapFilteredConditionString(conditions)).
                    append(" ORDER BY ").
                    append("`").
                    append(orderColumn).
                    append("`").
                    append(" ").
                    append(Util.getOrderType(isDescendant)).
                    append(";").    
                    toString();
            }
            
            // A failure here leaves the empty list set above as the result.
            ResultSet rs = executeQuery(query, connection);
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
    
    // #10
    // Select all rows of Selected (mentioned) column(s) by condition
    // Using Conditions
    // All conditions are performed with AND
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectSelectedColumnsByConditions(
            String tableName, 
            Map<String, Object> conditions, 
            String[] columnNames,
            Connection connection){
        // rs is declared outside the try so the finally block can close it after conversion.
        List<Map<String, Object>> results = null;
        ResultSet rs = null;
        try {
            results = new ArrayList<>();
            
            // Util.getArrayString is called with false wherever the array holds column names
            // placed as identifiers, and with true wherever its entries are compared as values.
            // With columnNames {"id", "name"} the select list is the joined form of those two
            // names.
            String query = new StringBuilder().
                    append("SELECT ").
                    append(Util.getArrayString(columnNames, false)).
                    append(" FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(";").
                    toString();  
            
            rs = executeQuery(query, connection);
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        finally{
            // Closing happens only after convertResultSetToMaps has read every row.
            if( rs != null ){
                try {
                    // Catches any Exception here, not just SQLException as in the all-columns
                    // conditional select; either way, the failure is only logged.
                    rs.close();
                } catch (Exception e) {
                    logger.error(Log.getAllStackTraces(e));
                }
            }            
        }        
        return results;
    }  
    
    // #11
    // Select all rows of Selected (mentioned) column(s) by condition
    // Using Conditions
    // All conditions are performed with AND
    // Return: ResultSet
    public static ResultSet selectSelectedColumnsByConditions(
            String tableName, 
            Map<String, Object> conditions, 
            String[] columnNames,
            Connection connection,
            Boolean isResultSet){
        // Null when isResultSet is false or on a caught exception.
        ResultSet results = null;
        try {
            if( isResultSet  ){
                String query = new StringBuilder().
                        append("SELECT ").
                        append(Util.getArrayString(columnNames, false)).
                        append(" FROM ").
                        append(tableName).
                        append(" WHERE ").
                        append(Util.getMapConditionString(conditions)).
                        append(";").
                        toString();  

                // Returned open; only the columns listed in columnNames are present in it.
                results = executeQuery(query, connection);
            }            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }   
        return results;
    }
    
    // #12
    // Select columns, with mentioned names
    // Not Using Conditions
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectSelectedColumns(String tableName, 
            String[] columnNames, 
            Connection connection){
        // An empty list is set before the query runs, so failures return empty.
        List<Map<String, Object>> results = null;
        try {            
            results = new ArrayList<>();

            // No WHERE clause, so every row is returned, limited to the named columns.
            String query = new StringBuilder().
                    append("SELECT ").
                    append(Util.getArrayString(columnNames, false)).
                    append(" FROM ").
                    append(tableName).
                    append(";").
                    toString();

            ResultSet rs = executeQuery(query, connection);
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  

    // #13
    // Select columns, with mentioned names
    // Not Using Conditions
    // Return: ResultSet
    public static ResultSet selectSelectedColumns(String tableName, 
            String[] columnNames, 
            Connection connection,
            Boolean isResultSet){
        // Null when the flag is false or the query fails.
        ResultSet results = null;
        try {            
            if( isResultSet ){
                String query = new StringBuilder().
                        append("SELECT ").
                        append(Util.getArrayString(columnNames, false)).
                        append(" FROM ").
                        append(tableName).
                        append(";").
                        toString();

                // The live ResultSet is returned for the caller to read and close.
                results = executeQuery(query, connection);
            }            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  

    // #14
    // Select all rows of All columns  in given range, [lowerBoundValue, upperBoundValue] for given key
    // Return: List<Map<String, Object>>
    public static List<Map<String, Object>> selectAllColumnsInRange(
            String tableName, 
            String key,
            Integer lowerBoundValue, Integer upperBoundValue,
            Connection connection){
        // Empty list by default, returned unchanged if the query fails.
        List<Map<String, Object>> results = null;
        try {
            results = new ArrayList<>();
                        
            // MySQL's BETWEEN includes both ends, so lower 5 and upper 10 match keys 5 through 10;
            // if lower exceeds upper, nothing matches. key is appended bare, not wrapped in
            // backticks like orderColumn.
            String query = new StringBuilder().
                    append("SELECT * FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(key).
                    append(" BETWEEN ").
                    append(lowerBoundValue).
                    append(" AND ").
                    append(upperBoundValue).
                    append(";").    
                    toString();
                    
            // Rows are converted here, so the list is complete when returned.
            ResultSet rs = executeQuery(query, connection);
            results = Util.convertResultSetToMaps(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  

    // #15
    // Select all rows of All columns  in given range, [lowerBoundValue, upperBoundValue] for given key
    // Return: ResultSet
     public static ResultSet selectAllColumnsInRange(
            String tableName, 
            String key,
            Integer lowerBoundValue, Integer upperBoundValue,
            Connection connection,
            Boolean isResultSet){
        // Null when isResultSet is false or on a caught exception.
        ResultSet results = null;
        try {
            if( isResultSet ){
                String query = new StringBuilder().
                        append("SELECT * FROM ").
                        append(tableName).
                        append(" WHERE ").
                        append(key).
                        append(" BETWEEN ").
                        append(lowerBoundValue).
                        append(" AND ").
                        append(upperBoundValue).
                        append(";").    
                        toString();

                // Returned open; the same inclusive range rule applies.
                results = executeQuery(query, connection);
            }            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        return results;
    }  
        
    // 2. Inserting
    // #16
    public static Activity.STATUS insertRows(String tableName, List<Map<String, Object>> rows, Connection connection) {
        // Stays INCONCLUSIVE when rows is empty, because no statement is sent. A null list throws
        // inside the try and becomes ERROR.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            if( rows.size() > 0 ){
                // The column list comes only from the first row, while each row supplies values()
                // in its own iteration order. Every row must therefore have the same keys in the
                // same iteration order as the first, or values will land in the wrong columns.
                Object[] columnNames = rows.get(0).keySet().toArray();
                String query = new StringBuilder().
                        append("INSERT INTO ").
                        append(tableName).
                        append(" (").
                        append(Util.getArrayString(columnNames, false)).
                        append(") VALUES ").
                        toString();

                // All rows go into one multi-row INSERT; for two rows the text becomes "INSERT
                // INTO t (<cols>) VALUES (<row0>),(<row1>);".
                for( int i = 0; i < rows.size(); i++ ){
                    Object[] columnValues = rows.get(i).values().toArray();

                    // true makes getArrayString treat the entries as values, not identifiers.
                    query += new StringBuilder().
                            append("(").
                            append(Util.getArrayString(columnValues, true)).
                            append(")").
                            toString();

                    // A comma goes only between groups, so the last group is followed directly by
                    // the semicolon.
                    if( i < rows.size() - 1 ){
                        query += ",";
                    }    
                }
                query += ";" ;


                // The status is whatever executeUpdate reports for the whole batch.
                result = executeUpdate(query, connection);
            }            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            // Any exception raised while building or running the statement ends as ERROR.
            result = Activity.STATUS.ERROR;
        }      
        return result;
    }
    
    // 3. Updating
    // In SQL terms, this is basically, adding new rows with ON DUPLICATE conditions.
    
    // #17
    public static Activity.STATUS updateRows(String tableName, List<Map<String, Object>> rows, Connection connection) {
        // INCONCLUSIVE when rows is empty, since nothing is executed.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            if( rows.size() > 0 ){
                // As with insertRows, every row must share the first row's keys in the same
                // iteration order.
                Object[] columnNames = rows.get(0).keySet().toArray();
                String query = new StringBuilder().
                        append("INSERT INTO ").
                        append(tableName).
                        append(" (").
                        append(Util.getArrayString(columnNames, false)).
                        append(") VALUES ").
                        toString();

                // Builds the same multi-row VALUES list as insertRows, one parenthesized group per
                // row.
                for( int i = 0; i < rows.size(); i++ ){
                    Object[] columnValues = rows.get(i).values().toArray();

                    query += new StringBuilder().
                            append("(").
                            append(Util.getArrayString(columnValues, true)).
                            append(")").
                            toString();

                    if( i < rows.size() - 1 ){
                        query += ",";
                    }    
                }
                // In MySQL, a row whose primary or unique key already exists is updated with the
                // assignments built by Util.getArrayWithValuesString instead of raising a
                // duplicate-key error, so one statement both inserts new rows and updates existing
                // ones.
                query += " ON DUPLICATE KEY UPDATE " + Util.getArrayWithValuesString(columnNames, false) + ";" ;

                // A single statement covers every row, with no explicit transaction around it.
                result = executeUpdate(query, connection);
            }            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }      
        return result;
    }
    
    // #18
    // Updates byte[] columns by conditions using a prepared statement
    public static Activity.STATUS updateBytesByConditions(String tableName, Map<String, Object> conditions, 
            Map<String, byte[]> bytesMap,
            Connection connection) {
        // INCONCLUSIVE is replaced by PASS or ERROR on every path that returns normally.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;

        try {
            // The SET text from Util.getBytesMapWithValuesString must hold one parameter marker
            // per bytesMap entry, in the order bytesMap.values() yields them, because the loop
            // below binds by position.
            String query = new StringBuilder().
                    append("UPDATE ").
                    append(tableName).
                    append(" SET ").
                    append(Util.getBytesMapWithValuesString(bytesMap, false, true)).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    toString();
            
            // The byte arrays are bound as parameters, not written into the SQL text, so binary
            // data keeps its exact bytes.
            PreparedStatement statement = connection.prepareStatement(query);
            
            // JDBC parameter indexes start at 1, hence i + 1; with two entries the loop calls
            // setBytes(1, first) and setBytes(2, second).
            Object[] bytesValues = bytesMap.values().toArray();
            for( int i = 0; i < bytesMap.size(); i++ ){
               statement.setBytes(i + 1, (byte[])bytesValues[i]);
            }
            
            statement.executeUpdate();
            // PASS is set once executeUpdate returns, whether it changed zero rows or many.
            result = Activity.STATUS.PASS;
        }
        catch (SQLException e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }

        return result;
    }
        
    // #19
    // Update a single row for specific conditions
    // Using Conditions
    // All conditions are performed with AND
    public static Activity.STATUS updateRowByConditions(String tableName, 
            Map<String, Object> conditions, Map<String, Object> row, 
            Connection connection) {
        
        // Ends as the value from executeUpdate, or ERROR if an exception is caught.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;

        try {
            // SQL UPDATE changes every row the WHERE text matches, so the conditions must pick out
            // a single row, such as by key, for only one row to change. The SET assignments come
            // from Util.getMapWithValuesString(row, true, false).
            String query = new StringBuilder().
                    append("UPDATE ").
                    append(tableName).
                    append(" SET ").
                    append(Util.getMapWithValuesString(row, true, false)).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(";").
                    toString();
            
            result = executeUpdate(query, connection);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }

        return result;
    }
    
    // #20
    // Update bulk rows getting used conditions from the given list, inside a transaction
    public static Activity.STATUS updateRowsByConditions(String tableName, List<Map<String, Object>> rows, 
            Connection connection){
        // INCONCLUSIVE is always replaced, either by the executeUpdate result or by ERROR.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            // Auto-commit is switched off before anything else so the statement below runs inside
            // a transaction that commit or rollback ends. There is no empty check, so an empty
            // list throws on get(0), which leads to rollback and ERROR.
            connection.setAutoCommit(false);
            Object[] columnNames = rows.get(0).keySet().toArray();

            String query = new StringBuilder().
                    append("INSERT INTO ").
                    append(tableName).
                    append(" (").
                    append(Util.getArrayString(columnNames, false)).
                    append(") VALUES ").
                    toString();

            // Each row becomes one parenthesized VALUES group, in the first row's column order.
            for( int i = 0; i < rows.size(); i++ ){
                Object[] columnValues = rows.get(i).values().toArray();

                query += new StringBuilder().
                        append("(").
                        append(Util.getArrayString(columnValues, true)).
                        append(")").
                        toString();

                if( i < rows.size() - 1 ){
                    query += ",";
                }    
            }

            // Existing keys are updated and new ones inserted, as in updateRows.
            query += " ON DUPLICATE KEY UPDATE " + Util.getArrayWithValuesString(columnNames, false) + ";" ;    

            result = executeUpdate(query, connection);     
            // Commit runs only if building and executing the statement did not throw; otherwise
            // the catch rolls the transaction back.
            connection.commit();
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            try {
                // Rollback has its own try, so a rollback failure is logged and ERROR is still
                // returned.
                connection.rollback();
            } catch (SQLException e1) {
                logger.error(Log.getAllStackTraces(e1));
            }
            result = Activity.STATUS.ERROR;
        }      
        finally {
            try {
                // Sets auto-commit to true whatever it was before the call, so a caller that had
                // it off finds it on afterward.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error(Log.getAllStackTraces(e));
            }
        }
        return result;
    }
            
    // 4. Deleting
    // #21
    // Deletes all rows from the mentioned table
    public static Activity.STATUS deleteAllRows(String tableName, Connection connection) {
        // Ends as the executeUpdate result, or ERROR on a caught exception.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        
        try {
            // With no WHERE clause, every row is removed while the table itself stays.
            String query = new StringBuilder().
                    append("DELETE FROM ").
                    append(tableName).
                    append(";").
                    toString();
            
            result = executeUpdate(query, connection);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }

        return result;
    }
    
    // #22
    // Delete rows on the basis of given set of rows. Get  hte keys from the set, and compare with the other rows on that basis..
    public static Activity.STATUS deleteRows(String tableName, List<Map<String, Object>> rows, Connection connection) {
        // INCONCLUSIVE when rows is empty, since no DELETE is sent.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            if( rows.size() > 0 ){
                // The first row's keys serve as the column tuple for every row, so all rows must
                // have the same keys in the same order.
                Object[] columnNames = rows.get(0).keySet().toArray();
                String query = new StringBuilder().
                        append("DELETE FROM ").
                        append(tableName).
                        append(" WHERE ").
                        toString();

                for( int i = 0; i < rows.size(); i++ ){
                    Object[] columnValues = rows.get(i).values().toArray();

                    // Each row becomes a row-constructor comparison using <=>, MySQL's NULL-safe
                    // equality, so a null value matches a NULL column instead of producing NULL.
                    // Tuples are joined with OR: two rows give "DELETE FROM t WHERE (<cols>) <=>
                    // (<row0>) OR (<cols>) <=> (<row1>);".
                    query += new StringBuilder().
                            append("(").
                            append(Util.getArrayString(columnNames, false)).
                            append(") <=> (").
                            append(Util.getArrayString(columnValues, true)).
                            append(")").
                            toString();
                    if( i < rows.size() - 1 ){
                        query += " OR ";
                    }
                }
                query += ";";

                // All matching rows are removed in one statement.
                result = executeUpdate(query, connection);
            }            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }      
        return result;
    }
    
    // 5. Others
    // #23.
    // returns all columns names of the given table..
    public static List<String> selectColumnNames(String tableName, Connection connection) {
        // Empty list by default, returned if the query fails.
        List<String> results = null;
        ResultSet rs = null;
        try {
            results = new ArrayList<>();

            // SHOW COLUMNS yields one row per table column, which Util.convertResultSetToList
            // turns into the returned list.
            String query = new StringBuilder().
                    append("SHOW columns FROM ").
                    append(tableName).
                    append(";").
                    toString();
            
            rs = executeQuery(query, connection);
            results = Util.convertResultSetToList(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        finally{
            // rs is closed only after the list has been built from it.
            if( rs != null ){
                try{
                    rs.close();
                }
                catch(Exception e){
                    logger.error(Log.getAllStackTraces(e));
                }
            }
        }
        return results;
    }
  
    // #24.
    // returns all columns names of the given table..except excludingColumnNames
    public static List<String> selectColumnNamesByWithoutConditions(String tableName, 
            String[] excludingColumnNames, Connection connection) {
        // Empty list by default; rs is declared outside the try so the finally block can close it.
        List<String> results = null;
        ResultSet rs = null;
        try {
            results = new ArrayList<>();
                        
            // The WHERE applies to SHOW COLUMNS output, where Field holds each column name. The
            // names are compared as values, so getArrayString gets true; for example, excluding
            // {"id", "created"} leaves every other column.
            String query = new StringBuilder().
                    append("SHOW columns FROM ").
                    append(tableName).
                    append(" WHERE FIELD NOT IN (").
                    append(Util.getArrayString(excludingColumnNames, true)).
                    append(");").
                    toString();
            
            rs = executeQuery(query, connection);
            results = Util.convertResultSetToList(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }        
        finally{
            // Closing comes after conversion; a close failure is only logged.
            if( rs != null ){
                try{
                    rs.close();
                }
                catch(Exception e){
                    logger.error(Log.getAllStackTraces(e));
                }
            }
        }
        return results;
    }
      
    // #25.
    // Returns the highest id of the rows matching the given conditions..    
    public static String selectLastIdByConditions(String tableName, Map<String, Object> conditions, Connection connection) {
        // Null on any caught exception; otherwise whatever Util.convertResultSetToString makes of
        // the result.
        String result = null;
        try {
            // The table must have a column named id. ORDER BY id DESC LIMIT 1 keeps only the
            // largest id among matching rows; for matching ids 3, 9 and 7, it selects 9.
            String query = new StringBuilder().
                    append("SELECT id FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(" ORDER BY id DESC LIMIT 1 ").
                    append(";").
                    toString();

            ResultSet rs = executeQuery(query, connection);
            result = Util.convertResultSetToString(rs);
            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }
    
    // #25.1
    // Returns the id generated for the first row of the last insert on this connection..    
    public static String selectLastInsertId(Connection connection) {
        // Null if the query or conversion throws.
        String result = null;
        try {
            // In MySQL, LAST_INSERT_ID is kept per connection, so it must run on the same
            // Connection that did the insert; inserts on other connections do not change it.
            ResultSet rs = executeQuery("SELECT LAST_INSERT_ID();", connection);
            result = Util.convertResultSetToString(rs);
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }
    
    // #26.
    // Returns count of rows in the table..    
    public static Integer selectAllCount(String tableName, Connection connection) {
        // Starts at 0, so a failed query returns the same value as an empty table.
        Integer result = 0;
        try {
            String query = new StringBuilder().
                    append("SELECT COUNT(*) FROM ").
                    append(tableName).
                    append(";").
                    toString();

            // COUNT(*) returns a single row with one value, which Util.convertResultSetToInteger
            // reads.
            ResultSet rs = executeQuery(query, connection);
            result = Util.convertResultSetToInteger(rs);
            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }
    
    // #27.
    // Returns count of rows in the table matching the given conditions..    
    public static Integer selectCountByConditions(String tableName, Map<String, Object> conditions, Connection connection) {
        // Starts at 0, so a failure returns the same value as "no matching rows".
        Integer result = 0;
        try {
            // With the WHERE text from Util.getMapConditionString, only rows meeting the
            // conditions are counted.
            String query = new StringBuilder().
                    append("SELECT COUNT(*) FROM ").
                    append(tableName).
                    append(" WHERE ").
                    append(Util.getMapConditionString(conditions)).
                    append(";").
                    toString();

            ResultSet rs = executeQuery(query, connection);
            result = Util.convertResultSetToInteger(rs);
            
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }
}
