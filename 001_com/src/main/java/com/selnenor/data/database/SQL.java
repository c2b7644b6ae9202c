/*
 * Opens JDBC connections to a database and runs SQL text on them. A connection comes either from
 * DriverManager, one at a time, or from a single HikariCP pool held in a static field. Outcomes
 * are mapped to Activity.STATUS values, or the raw result set is returned. openPoolConnection
 * builds the pool on its first call, through createHikariDataSource and getSQLHikariConfig, and
 * every later pooled call shares that pool. The single-connection methods log failures and return
 * null instead of throwing. Callers therefore check a connection, for example with
 * isAnyConnectionIssue or isConnectionValid, before passing it to execute, executeUpdate or
 * executeQuery.
 */
package com.selnenor.data.database;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.logger.Activity;
import com.selnenor.security.EncryptionSalt;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQL {
	static Logger logger = LogManager.getLogger(SQL.class.getName());
	// Connection Pooling
	private static HikariDataSource hikariDataSource;
	
	public static HikariDataSource getHikariDataSource() {
		return hikariDataSource;
	}

	/**
	 * Replaces the pool that openPoolConnection hands out from. It does not close the previous
	 * pool, and setting null makes the next openPoolConnection build a fresh pool from its map.
	 */
	public static void setHikariDataSource(HikariDataSource hikariDataSource) {
		SQL.hikariDataSource = hikariDataSource;
	}

	// Single connection with connectionString parameter
	public static Connection openConnection(String driver, String connectionString) {
		// Stays null if loading the driver class or connecting fails; both errors are logged and
		// swallowed, so null is the only failure signal the caller gets.
		Connection result = null; 
		try {
			// STEP 1: Register JDBC driver
			Class.forName(driver);
			// STEP 2: Open a connection
			result = DriverManager.getConnection(connectionString);
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		} catch(ClassNotFoundException e) {
			// Handle errors for Class.forName
			logger.error(Log.getAllStackTraces(e)); 
		}
		
		return result;
	}

	// Single connection with database configuration map parameter
	public static Connection openConnection(String driver, Map<String, String> databaseConfigurationMap) {
		Connection result = null; 
		// Unlike the pooled path, SQL_PASSWORD goes into the URL as stored, with no decryption,
		// and any missing key is concatenated as the text "null".
		try {
			// STEP 1: Register JDBC driver
			Class.forName(driver);
			// STEP 2: Open a connection
			result = DriverManager.getConnection("jdbc:mysql://" + databaseConfigurationMap.get("SQL_HOST") + ":" + databaseConfigurationMap.get("SQL_PORT") + "/" + databaseConfigurationMap.get("SQL_DATABASE_NAME") 
					+ "?user=" + databaseConfigurationMap.get("SQL_USER") + "&password=" + databaseConfigurationMap.get("SQL_PASSWORD") + "&useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=" + databaseConfigurationMap.get("SQL_TIMEZONE"));
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		} catch(ClassNotFoundException e) {
			// Handle errors for Class.forName
			logger.error(Log.getAllStackTraces(e)); 
		}
		
		return result;
	}

	// Single connection with separate connection parameters
	public static Connection openConnection(String driver, String dbSubType, String dbHost, String dbPort, String dbName, String dbUsername, String dbPassword) {
		Connection result = null; 
		// The URL comes from Util.buildConnectionString, so a null port is left out and the server
		// time zone is fixed to UTC; driver or connection errors give null.
		try {
			// STEP 1: Register JDBC driver
			Class.forName(driver);
			// STEP 2: Open a connection
			result = DriverManager.getConnection(Util.buildConnectionString(dbSubType, dbHost, dbPort, dbName, dbUsername, dbPassword));
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		} catch(ClassNotFoundException e) {
			// Handle errors for Class.forName
			logger.error(Log.getAllStackTraces(e)); 
		}
		
		return result;
	}

	// Single connection
	public static Connection openConnection(DataSource dataSource) {
		Connection result = null; 
		try {
			
			// Only the "MYSQL" subtype is handled; any other value falls through the switch, and
			// the method returns null without logging anything.
			switch(dataSource.getSubType()) {
				case "MYSQL":
					// STEP 1: Register JDBC driver
					Class.forName("com.mysql.cj.jdbc.Driver");
					// STEP 2: Open a connection
					String decryptedPassword = EncryptionSalt.decrypt(dataSource.getDbPassword(), dataSource.getDbSalt());					
					// The stored password is decrypted with the record's own salt before it is
					// placed in the URL.
					result = DriverManager.getConnection(Util.buildConnectionString(dataSource.getSubType(), dataSource.getDbHost(), dataSource.getDbPort(), dataSource.getDbName(), dataSource.getDbUsername(), decryptedPassword));
					break;
			}
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		} catch(ClassNotFoundException e) {
			// Handle errors for Class.forName
			logger.error(Log.getAllStackTraces(e)); 
		}
		
		return result;
	}
	
	// Connection Pooling
	public static Connection openPoolConnection(Map<String, String> databaseConfigurationMap) throws SQLException {
		Connection result = null; 
		 
        // The first call's map configures the pool; later calls reuse that pool and ignore their
        // map argument.
        if (hikariDataSource == null) {
            hikariDataSource = createHikariDataSource(databaseConfigurationMap);
        }
        // Unlike the single-connection methods, failures here are thrown as SQLException, for
        // example when no connection frees up within the pool's connection timeout.
        result = hikariDataSource.getConnection();
        
        return result;
	}
	
	public static Boolean closeConnection(Connection connection) {
		Boolean result = false;
		try {
			// Expects a non-null connection; a null one raises NullPointerException, which is not
			// caught here. Returns true only when close completes.
			connection.close();
			result = true;
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se));
		}
		
		return result;
	}
	
	public static Boolean isAnyConnectionIssue(Connection connection) {
		Boolean result = false;
		try {
			// True for a null or closed connection. If isClosed itself throws, the error is logged
			// and false is returned.
			if(connection == null || connection.isClosed()) {
				result = true;
			}
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		}
		
		return result;
	}
	
	public static Boolean isConnectionValid(Connection connection) {
		Boolean result = false;
		try {
			if(connection!=null && !connection.isClosed() ) {
				// Run a trivial query to check the connection
				try (PreparedStatement statement = connection.prepareStatement("SELECT 1")) {
					statement.executeQuery();
				}
				result = true;
			}
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		}
		
		return result;
	}
	
	public static Activity.STATUS execute(String query, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// STEP 2: Execute a query
			PreparedStatement statement = connection.prepareStatement(query);		
			Boolean executeResult = statement.execute(query);
			// false is a statement without result set (update, insert, DDL): it succeeded too
			if(executeResult || statement.getUpdateCount() >= 0) {
				result = Activity.STATUS.PASS;
			}
			else {
				// Reached only when getUpdateCount is -1, meaning the statement produced neither a
				// result set nor an update count.
				result = Activity.STATUS.FAIL;
			}
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
			// SQL errors map to ERROR rather than FAIL, so callers can tell a statement that threw
			// from one that had no effect.
			result = Activity.STATUS.ERROR;
		} 
		
		return result;
	}
	
	public static Activity.STATUS executeUpdate(String query, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// STEP 2: Execute a query
			PreparedStatement statement = connection.prepareStatement(query);		
			int executeResult = statement.executeUpdate(query);
			// Zero affected rows counts as FAIL: an UPDATE whose WHERE matches nothing, or DDL
			// that reports 0, returns FAIL even though it ran without error.
			if(executeResult > 0) {
				result = Activity.STATUS.PASS;
			}
			else {
				result = Activity.STATUS.FAIL;
			}
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
			result = Activity.STATUS.ERROR;
		} 
		
		return result;
	}
	
	public static ResultSet executeQuery(String query, Connection connection) {
		ResultSet result = null;
		try {
			// STEP 2: Execute a query
			PreparedStatement statement = connection.prepareStatement(query);
			// Returns null on error, so callers must check before reading. The statement is not
			// closed here, since closing it would also close the returned ResultSet.
			result = statement.executeQuery(query);
		} catch(SQLException se) {
			// Handle errors for JDBC
			logger.error(Log.getAllStackTraces(se)); 
		} 
		
		return result;
	}


    private static HikariDataSource createHikariDataSource(Map<String, String> databaseConfigurationMap) {
		HikariDataSource result = null;
		
        HikariConfig hikariConfig = getSQLHikariConfig(databaseConfigurationMap);
        result = new HikariDataSource(hikariConfig);
        
        return result;
    }

    private static HikariConfig getSQLHikariConfig(Map<String, String> databaseConfigurationMap) {
        HikariConfig result = new HikariConfig();
        // The URL carries no credentials; user and password are set on the config instead.
        result.setJdbcUrl("jdbc:mysql://" + databaseConfigurationMap.get("SQL_HOST") + ":" + databaseConfigurationMap.get("SQL_PORT") + "/" + databaseConfigurationMap.get("SQL_DATABASE_NAME") + 
        		"?useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=" + databaseConfigurationMap.get("SQL_TIMEZONE"));
        result.setUsername(databaseConfigurationMap.get("SQL_USER"));
        String encryptedPassword = databaseConfigurationMap.get("SQL_PASSWORD");

        // SQL_PASSWORD is decrypted with the SQL_CREDENTIALS value as the second argument, the
        // role the salt plays in openConnection(DataSource).
        result.setPassword(EncryptionSalt.decrypt(encryptedPassword, databaseConfigurationMap.get("SQL_CREDENTIALS")));
        result.setDriverClassName(databaseConfigurationMap.get("SQL_DRIVER"));
        // Connector/J statement cache: up to 250 prepared statements per connection, each with SQL
        // text up to 2048 characters.
        result.addDataSourceProperty( "cachePrepStmts" , "true" );
        result.addDataSourceProperty( "prepStmtCacheSize" , "250" );
        result.addDataSourceProperty( "prepStmtCacheSqlLimit" , "2048" );
        
        // Each optional key falls back to a default when absent: minimum idle 1, maximum pool size
        // 10, and the timeouts set below.
        if(databaseConfigurationMap.get("SQL_POOL_NAME") == null) {
        	result.setPoolName("Selnenor_Pool-1");
        }
        else {
        	result.setPoolName(databaseConfigurationMap.get("SQL_POOL_NAME"));  
        }
        
        if(databaseConfigurationMap.get("SQL_POOL_MIN_IDLE") == null) {
        	result.setMinimumIdle(1);
        }
        else {
        	// Values must be plain integers. A non-numeric value throws NumberFormatException out
        	// of openPoolConnection, and the static pool stays null, so the next call tries again.
        	result.setMinimumIdle(Integer.parseInt(databaseConfigurationMap.get("SQL_POOL_MIN_IDLE")));
        }
        
        if(databaseConfigurationMap.get("SQL_POOL_MAX_SIZE") == null) {
        	result.setMaximumPoolSize(10);
        }
        else {
        	result.setMaximumPoolSize(Integer.parseInt(databaseConfigurationMap.get("SQL_POOL_MAX_SIZE")));
        }
        
        // Timeout keys are given in seconds and converted to the milliseconds HikariCP expects;
        // for example "45" becomes 45000, and the 80-second default becomes 80000.
        if(databaseConfigurationMap.get("SQL_POOL_CONNECT_TIMEOUT") == null) {
        	result.setConnectionTimeout(Duration.ofSeconds(80).toMillis() );
        }
        else {
        	result.setConnectionTimeout(Duration.ofSeconds(Long.parseLong(databaseConfigurationMap.get("SQL_POOL_CONNECT_TIMEOUT"))).toMillis());
        }
        
        // By default a connection is retired after 1800 s (30 minutes).
        if(databaseConfigurationMap.get("SQL_POOL_MAX_LIFETIME") == null) {
        	result.setMaxLifetime(Duration.ofSeconds(1800).toMillis() );
        }
        else {
        	result.setMaxLifetime(Duration.ofSeconds(Long.parseLong(databaseConfigurationMap.get("SQL_POOL_MAX_LIFETIME"))).toMillis());
        }
        
        if(databaseConfigurationMap.get("SQL_POOL_IDLE_TIMEOUT") == null) {
        	// By default an idle connection is dropped after 600 s (10 minutes).
        	result.setIdleTimeout(Duration.ofSeconds(600).toMillis() );
        }
        else {
        	result.setIdleTimeout(Duration.ofSeconds(Long.parseLong(databaseConfigurationMap.get("SQL_POOL_IDLE_TIMEOUT"))).toMillis());
        }
        
        if(databaseConfigurationMap.get("SQL_POOL_VALIDATION_TIMEOUT") == null) {
        	// By default a validation check is allowed up to 30 s.
        	result.setValidationTimeout(Duration.ofSeconds(30).toMillis() );
        }
        else {
        	result.setValidationTimeout(Duration.ofSeconds(Long.parseLong(databaseConfigurationMap.get("SQL_POOL_VALIDATION_TIMEOUT"))).toMillis());
        }
        
        return result;
    }

	

}
