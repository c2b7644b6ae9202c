package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.configuration.Database;
import com.selnenor.configuration.Log;
import com.selnenor.security.EncryptionSalt;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectModel {
    static Logger logger = LogManager.getLogger(ConnectModel.class.getName());
    /**
     * Read once when the class loads; the pool is built from this map on first use.
     */
    static Map<String, String> dbConfiguration = Database.getDatabaseConfiguration();
    private static DataSource dataSource;

    private static DataSource getDataSource() {
        // create the datasource object, if it is not available yet
        
        if (null == dataSource) {
            System.out.println("No DataSource is available. We will create a new one.");
            createDataSource();          
        }        //returning the datasource
        return dataSource;
    }
 
    private static void createDataSource() {
     //creating the config using HikariConfig
     HikariConfig hikariConfig = getHikariConfig();
     System.out.println("Configuration is ready.");    
     System.out.println("Creating the HikariDataSource and assigning it as the global");
     //creating the hikariDataSource and assigning it to the global dataSource
     HikariDataSource hikariDataSource = new HikariDataSource(hikariConfig);
     dataSource = hikariDataSource;    } 

    private static HikariConfig getHikariConfig() {
        System.out.println("Creating the config with HikariConfig with maximum pool size of 5");  
        HikariConfig hikaConfig = new HikariConfig();
        // the MySQL JDBC url with connector specific property and value pairs
        hikaConfig.setJdbcUrl("jdbc:mysql://"+dbConfiguration.get("SQL_HOST")+":"+dbConfiguration.get("SQL_PORT")+"/"+dbConfiguration.get("SQL_DATABASE_NAME")+"?useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone="+dbConfiguration.get("SQL_TIMEZONE"));
        //setting up the credentials
        hikaConfig.setUsername(dbConfiguration.get("SQL_USER")); 
        String encryptedPassword = dbConfiguration.get("SQL_PASSWORD");
        // The stored password is encrypted and is decrypted with the SQL_CREDENTIALS value before
        // it reaches the pool.
        hikaConfig.setPassword(EncryptionSalt.decrypt(encryptedPassword,dbConfiguration.get("SQL_CREDENTIALS")));
        //setting up the driver and the pool configurations
        hikaConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikaConfig.setPoolName("DittoAI_Pool-1");
        hikaConfig.setMinimumIdle(1);
        hikaConfig.setMaximumPoolSize(5); 
        hikaConfig.setConnectionTimeout( Duration.ofSeconds( 30L ).toMillis() ) ;
        // Times are passed in milliseconds: 1800 s becomes 1,800,000 ms (30 minutes) per
        // connection, and idle connections above the minimum of 1 close after 600,000 ms.
        hikaConfig.setMaxLifetime(Duration.ofSeconds(1800L).toMillis()) ;
        hikaConfig.setIdleTimeout(Duration.ofSeconds(600L).toMillis()) ;
        hikaConfig.setValidationTimeout(Duration.ofSeconds(30L).toMillis()) ;
        hikaConfig.addDataSourceProperty( "cachePrepStmts" , "true" );
        // The driver caches up to 250 prepared statements per connection, for SQL strings of up to
        // 2048 characters.
        hikaConfig.addDataSourceProperty( "prepStmtCacheSize" , "250" );
        hikaConfig.addDataSourceProperty( "prepStmtCacheSqlLimit" , "2048" );

        return hikaConfig;
    }

    //get connection from connection pool
    static Connection getPoolConnection() {
        Connection con=null;
        try {
                con=getDataSource().getConnection();
            } catch (SQLException ex) {
                 logger.error(Log.getAllStackTraces(ex));
            }
      
      // Returns null when no connection can be had; the error is only logged, so callers must
      // check for null before use.
      return con;
    }

    //each caller gets a connection of its own, and closing it gives it back to the pool
    public static Connection getConnection() {
        // Callers must close the connection to give it back. At most 5 are open at once, so a
        // sixth request waits up to 30 s and then yields null.
        return getPoolConnection();
    }
   


}
