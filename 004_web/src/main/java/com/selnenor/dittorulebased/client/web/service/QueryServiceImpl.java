/*
 * Runs user-typed SQL against a project's own data source and returns the result as column names
 * and string rows. queryEvaluation and queryTraining differ only in the phaseType they look up.
 * Each uses the application connection just to find the DataSource row, closes it, then opens a
 * connection to that source and passes it to query, which closes it when done.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.QueryModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class QueryServiceImpl implements QueryService{
	
	static Logger logger = LogManager.getLogger(QueryServiceImpl.class.getName());  
		
	@Override
	public QueryModel queryEvaluation(String query, String projectId) {
		Connection conn = ConnectModel.getConnection();
		Connection dataSourceConnection =  null;
		
		try  {
			Map<String, Object> condition = new HashMap<String, Object>();					
			condition.put("phaseType", "EVALUATION");	
			condition.put("projectId", projectId);	
			DataSource dataSource =  DataSource.selectObjectByCondition(condition, conn);	

			// If the lookup or the open fails, the error is only logged and null goes on to query;
			// for a select statement the resulting exception becomes the query error.
			dataSourceConnection = MySQL.openConnection(dataSource);
		}
		catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}			
		}
		return query(query, dataSourceConnection);

	}

	@Override
	public QueryModel queryTraining(String query, String projectId) {
		Connection conn = ConnectModel.getConnection();
		Connection dataSourceConnection =  null;
		
		try  {
			Map<String, Object> condition = new HashMap<String, Object>();					
			condition.put("phaseType", "TRAINING");	
			condition.put("projectId", projectId);			
			DataSource dataSource =  DataSource.selectObjectByCondition(condition, conn);	

			dataSourceConnection = MySQL.openConnection(dataSource);
		}
		catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));	
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}			
		}

		return query(query, dataSourceConnection);
	}
	
	private QueryModel query(String query, Connection dataSourceConnection) {
		
		QueryModel queryModel =  new QueryModel();
		ResultSet resultSet = null;
		 		
		try {
			// Only text starting with "select" in any case runs: "SELECT * FROM t" passes, but
			// text with a leading space is refused and only logged.
			if (query.toLowerCase().startsWith("select")) {
				PreparedStatement statement = dataSourceConnection.prepareStatement(query);

				resultSet = statement.executeQuery();
				
				if (resultSet != null) { 	
					queryModel.setQueryResultSet(resultSet);
				
					List<String> queryColumnNames =	new ArrayList<String>();
					
					// JDBC numbers columns from 1, hence i+1 while the loop counts from 0.
					for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) { 
						String queryColumnName = resultSet.getMetaData().getColumnName(i+1);
						queryColumnNames.add(queryColumnName);
					}
					queryModel.setQueryColumnNames(queryColumnNames);
										
					// Values are copied into strings before the finally block closes the
					// connection that the stored ResultSet comes from.
					List<List<String>> queryTableRows = new ArrayList<List<String>>();
					
					 while (resultSet.next()) {
						 List<String> row = new ArrayList<String>();
							 for(int i=1;i<=resultSet.getMetaData().getColumnCount();i++){
								try {
									// A SQL NULL makes getObject return null, so toString throws
									// and the cell shows "UNDEFINED". The row keeps its column
									// count.
									row.add(resultSet.getObject(i).toString());	//add each column value
								}
								catch(Exception e) {
									row.add("UNDEFINED");
									logger.error("query_queryTableRows_"+e);
								}
							}	
							queryTableRows.add(row);//add list of all the attributes in each row
					}
					 queryModel.setQueryTableRows(queryTableRows);
					 queryModel.setQueryError(null);
					 
				}
			}
			else {
				logger.error("Invalid query: " + query);
			}
		} catch(Exception e) {		
			queryModel.setQueryError(e.getMessage());
			logger.error("query_"+e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if (dataSourceConnection != null) {
				try {
					dataSourceConnection.close();
				} catch (SQLException e) {}
			}
		}
		return queryModel;
	}
}
