/*
 * Maps rows of the agent table to Agent objects and back, and wraps select, insert, update and
 * delete calls to the MySQL helper so that each call returns an Agent, a list or a STATUS and logs
 * its outcome through ServerActivity.setLog. Each data method builds column maps with
 * convertObjectToMap, or turns returned row maps into Agents with convertMapToObject, and passes
 * them to MySQL with the caller's Connection. Exceptions in the data methods are caught, logged
 * with their full stack trace, and reported as a null result or an ERROR status instead of being
 * thrown. The remaining methods link an agent to an operating system service named from its id:
 * one holds back updates while that service is not OFF, and two start or stop it.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.logger.Activity.DATA_SOURCE_TYPE;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.logger.ServerActivity;
import com.selnenor.service.ServiceController;
import com.selnenor.service.ServiceController.SERVICE_STATUS;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one agent row. The created and last-updated audit values are set and read through methods
 * inherited from AuditableRecords, which both conversion methods address by literal column names.
 */
public class Agent extends AuditableRecords {

	/**
	 * All static methods share this logger. Each catch block writes the full stack trace here
	 * before turning the failure into a null result or an ERROR status.
	 */
	static Logger logger = LogManager.getLogger(Agent.class.getName());
	
	/******************************************************
	 * SYSTEM's CONSTANTS
	 *****************************************************/
	public final static String TABLE_NAME 							= "agent";
	public final static String DEFAULT_STATUS 						= "A";
	/**
	 * Prefix joined with an agent's id to name that agent's service, in updateObjectInOperation,
	 * startAgentServices and stopAgentServices.
	 */
	public final static String DEFAULT_SERVICE_NAME 				= "dittoevaluationagents-";
	public final static String DEFAULT_AGENT_NAME 					= "Evaluation Agent ";
	public final static String DEFAULT_AGENT_DESCRIPTION 			= "Evaluation Agent for ProjectId:";
	
	/******************************************************
	 * TABLE's COLUMN NAME
	 *****************************************************/
	public final static String DEFAULT_PRIMARY_KEY 					= "id";
	/**
	 * These names are also the keys of the maps exchanged with MySQL. A renamed column must change
	 * here and is then picked up by both conversion methods.
	 */
	public final static String PROJECT_ID 							= "projectId";
	public final static String NAME 								= "name";
	public final static String DESCRIPTION 							= "description";
	public final static String STATUS_COLUMN 						= "status";
	public final static String TYPE 								= "type";
	public final static String SUB_TYPE 							= "subType";
	public final static String SERVER_ID 							= "serverId";
	public final static String CONNECTION_ID 						= "connectionId";
	public final static String MACHINE_ID 							= "machineId";
	public final static String MACHINE_NAME 						= "machineName";
	public final static String MACHINE_LOCATION 					= "machineLocation";
	public final static String INCOMING_EVENT 						= "incomingEvent";
	public final static String INCOMING_TIMESTAMP 					= "incomingTimestamp";
	public final static String PROCESSED_EVENT 						= "processedEvent";
	public final static String PROCESSED_EVENT_INTERVAL				= "processedEventInterval";
	public final static String PROCESSED_TIMESTAMP 					= "processedTimestamp";
	public final static String OUTGOING_EVENT 						= "outgoingEvent";
	public final static String OUTGOING_TIMESTAMP 					= "outgoingTimestamp";
	
	// Operational Columns
	private String id;
	private String projectId;
	private String name;
	private String description;
	private String status;
	private String type;
	private String subType;
	// Server Connection Column
	private String serverId;
	private String connectionId;
	// Machine Column
	private String machineId;
	private String machineName;
	private String machineLocation;
	// Data Source Capture / Incoming Column
	private Integer incomingEvent;
	private Timestamp incomingTimestamp;
	// Process Column
	private Integer processedEvent;
	private Integer processedEventInterval;
	private Timestamp processedTimestamp;
	// Trajectory / Outgoing Column
	private Integer outgoingEvent;
	private Timestamp outgoingTimestamp;
	
	/*****************************************************
	 * GETTER / SETTER
	 ****************************************************/
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSubType() {
		return subType;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public String getConnectionId() {
		return connectionId;
	}
	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
	public String getMachineId() {
		return machineId;
	}
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}
	public String getMachineName() {
		return machineName;
	}
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	public String getMachineLocation() {
		return machineLocation;
	}
	public void setMachineLocation(String machineLocation) {
		this.machineLocation = machineLocation;
	}
	public Integer getIncomingEvent() {
		return incomingEvent;
	}
	public void setIncomingEvent(Integer incomingEvent) {
		this.incomingEvent = incomingEvent;
	}
	public Timestamp getIncomingTimestamp() {
		return incomingTimestamp;
	}
	public void setIncomingTimestamp(Timestamp incomingTimestamp) {
		this.incomingTimestamp = incomingTimestamp;
	}
	public Integer getProcessedEvent() {
		return processedEvent;
	}
	public void setProcessedEvent(Integer processedEvent) {
		this.processedEvent = processedEvent;
	}
	public Integer getProcessedEventInterval() {
		return processedEventInterval;
	}
	public void setProcessedEventInterval(Integer processedEventInterval) {
		this.processedEventInterval = processedEventInterval;
	}
	public Timestamp getProcessedTimestamp() {
		return processedTimestamp;
	}
	public void setProcessedTimestamp(Timestamp processedTimestamp) {
		this.processedTimestamp = processedTimestamp;
	}
	public Integer getOutgoingEvent() {
		return outgoingEvent;
	}
	public void setOutgoingEvent(Integer outgoingEvent) {
		this.outgoingEvent = outgoingEvent;
	}
	public Timestamp getOutgoingTimestamp() {
		return outgoingTimestamp;
	}
	public void setOutgoingTimestamp(Timestamp outgoingTimestamp) {
		this.outgoingTimestamp = outgoingTimestamp;
	}
	
	/*****************************************************
	 * SELECT METHOD
	 ****************************************************/
	/**
	 * Return list of objects
	 * @param connection
	 * @return list of Agent object
	 */
	public static List<Agent> selectAllObjects(Connection connection)
	{
		// Stays non-null unless the query or a conversion throws. An empty table therefore gives
		// an empty list, which is logged as PASS with id={}.
		List<Agent> results = null;
		STATUS status = STATUS.INCONCLUSIVE;
		
		try
		{	
			results = new ArrayList<Agent>();
			
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
			
			for (Map<String, Object> map : maps) 
			{
				results.add(convertMapToObject(map));		
			}
		}
		catch(Exception e)
		{
			// The list is then dropped, so a caller gets null rather than a partly filled list.
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		
		// The logged status depends only on whether a list exists. A list, even an empty one, logs
		// PASS with its ids, and a null list logs FAIL.
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with no condition";
		}
		
		// Every call writes one SELECT entry, whatever the outcome, with an empty suffix.
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;	
	}
	
	/**
	 * <p>Return 1 object value</p> 
	 * <p><b>It is strongly recommended to use primary keyt or other unique key as <code>key</code></b> to ensure
	 * only return 1 object value.</p>
	 * @param key
	 * @param value
	 * @param connection
	 * @return 1 Agent object value
	 */
	public static Agent selectObjectByCondition(String key, Object value, Connection connection)
	{
		// Stays null both when no row matches and when the query throws. Either way the log shows
		// FAIL together with the condition.
		Agent result = null;
		STATUS status = STATUS.INCONCLUSIVE;
		
		try
		{	
			Map<String, Object> conditions = new HashMap<String, Object>();
			// Example: key "id" with value 7 becomes the single condition {id=7}.
			conditions.put(key, value);
			
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			// Only the first returned row is converted and any further matches are ignored. With a
			// non-unique key, the Agent returned is whichever row the helper lists first.
			if (maps.size() > 0)
			{
				result = convertMapToObject(maps.get(0));
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		
		String prefixMessage = "";
		
		if (result != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + result.getId();
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return result;	
	}
	
	/**
	 * Return list of objects
	 * @param key
	 * @param value
	 * @param connection
	 * @return list of Agent object
	 */
	public static List<Agent> selectObjectsByCondition(String key, Object value, Connection connection)
	{
		// Unlike the single-row variant, no match returns an empty list and logs PASS with id={}.
		// Null comes back only after an exception.
		List<Agent> results = null;
		STATUS status = STATUS.INCONCLUSIVE;
		
		try
		{	
			results = new ArrayList<Agent>();
			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			for (Map<String, Object> map : maps) 
			{
				results.add(convertMapToObject(map));		
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;	
	}
	
	/**
	 * <p>Return 1 object value</p> 
	 * <p><b>It is strongly recommended to use primary keyt or other unique key <code>conditions</code> to ensure
	 * only return 1 object value.</p>
	 * @param conditions
	 * @param connection
	 * @return 1 Agent object value
	 */
	public static Agent selectObjectByCondition(Map<String, Object> conditions, Connection connection)
	{
		Agent result = null;
		STATUS status = STATUS.INCONCLUSIVE;
		
		try
		{	
			
			// The caller's map is passed on unchanged, so every entry becomes a condition. A miss
			// is logged with the map as rendered by ServerActivity.getStringFromMap.
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			if (maps.size() > 0)
			{
				result = convertMapToObject(maps.get(0));
			}
			
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		
		String prefixMessage = "";
		
		if (result != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + result.getId();
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return result;	
	}
	
	/**
	 * Return list of objects
	 * @param conditions
	 * @param connection
	 * @return list of Agent object
	 */
	public static List<Agent> selectObjectsByCondition(Map<String, Object> conditions, Connection connection)
	{
		List<Agent> results = null;
		STATUS status = STATUS.INCONCLUSIVE;	
		
		try
		{
			results = new ArrayList<Agent>();
			
			// Same flow as the key/value variant, but with any number of conditions. An empty
			// match gives an empty list, not null.
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			for (Map<String, Object> map : maps) 
			{
				results.add(convertMapToObject(map));		
			}
			
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;	
	}
	
	/*****************************************************
	 * INSERT METHOD
	 ****************************************************/
	public static STATUS insertObject(Agent object, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{	
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> map = convertObjectToMap(object);
			
			// convertObjectToMap puts the id even when it is null, so it is removed here and the
			// insert does not carry it.
			map.remove(DEFAULT_PRIMARY_KEY);
			
			maps.add(map);
			
			// insertRows takes a list of rows, so the single map is wrapped in a one-element list.
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			
			if (result == STATUS.PASS)
			{
				// The new id is looked up by the row's projectId, name, type and subType and
				// written back into the caller's object. After PASS, object.getId() is the stored
				// row's id. The double-brace map is an anonymous HashMap subclass filled with
				// these four conditions.
				String lastInsertedId = MySQL.selectLastIdByConditions(TABLE_NAME, new HashMap<String, Object>(){{put(PROJECT_ID, object.getProjectId());put(NAME, object.getName());put(TYPE, object.getType());put(SUB_TYPE, object.getSubType());}}, connection);
				
				object.setId(lastInsertedId);
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		// The logged id is the new one only after a successful insert. Otherwise it is whatever id
		// the caller's object already held.
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	public static STATUS insertObjects(List<Agent> objects, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{	
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			for(Agent object : objects)
			{
				Map<String, Object> map = convertObjectToMap(object);
				
				// Each row drops its id before the insert, as in insertObject.
				map.remove(DEFAULT_PRIMARY_KEY);
				
				maps.add(map);
			}
			
			// All objects go into a single insertRows call, and the ids handed back below follow
			// the list order.
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			
			if (result == STATUS.PASS)
			{
				// the rows of one insert get consecutive ids, from the first one on
				long insertedId = Long.parseLong(MySQL.selectLastInsertId(connection));
				// parseLong throws on a non-numeric value. The catch then reports ERROR and leaves
				// the objects' ids as they were.
				for(Agent object : objects)
				{
					// Post-increment: with a first id of 41 and three objects, they receive 41, 42
					// and 43 in list order.
					String lastInsertedId = String.valueOf(insertedId++);
					
					object.setId(lastInsertedId);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		// Logged ids are read after assignment, for example {41,42,43}. On failure the log shows
		// the ids the objects held before.
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}
	
	/*****************************************************
	 * UPDATE METHOD
	 ****************************************************/
	public static STATUS updateObject(Agent object, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> map = convertObjectToMap(object);
			
			// The creation audit columns are dropped so this update does not write who created the
			// row or when. The id stays in the map and reaches updateRows with the other columns.
			map.remove("createdUserId");
			map.remove("createdTimestamp");
			
			maps.add(map);
			
			// updateRows takes a list of rows, so the single map is wrapped in a one-element list.
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	public static STATUS updateObjects(List<Agent> objects, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{	
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			for(Agent object : objects)
			{
				Map<String, Object> map = convertObjectToMap(object);
				
				// Same removal as in updateObject, done for every object in the batch.
				map.remove("createdUserId");
				map.remove("createdTimestamp");
				
				maps.add(map);
			}
			
			// One updateRows call covers the whole batch, and its single STATUS is returned for
			// all objects.
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}
	
	public static STATUS updateObjectByCondition(String key, Object value, Agent object, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{	
			Map<String, Object> map = convertObjectToMap(object);
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			// The matching column is removed from the values so it is used only to find rows, not
			// rewritten. Example: key projectId and value 5 write every other column except the
			// two creation columns on rows matched by projectId=5. Unless the key is id, the
			// object's id stays among the values written.
			map.remove(key);
			map.remove("createdUserId");
			map.remove("createdTimestamp");
			
			result = MySQL.updateRowByConditions(TABLE_NAME, conditions, map, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		// The log names the object's id, not the condition that selected the rows.
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	public static STATUS updateObjectPropertyByCondition(String key, Object value, String propertyKey, Object propertyValue, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{	
			Map<String, Object> map = new HashMap<String, Object>();
			
			// Only this one column is written. Example: key id, value 12, propertyKey status,
			// propertyValue "A" sets status to A where id is 12.
			map.put(propertyKey, propertyValue);
			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			result = MySQL.updateRowByConditions(TABLE_NAME, conditions, map, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		// The log records the property that was set, not the condition used to find the rows.
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with property=" + propertyKey + ":" + propertyValue, "");
		
		return result;
	}
	
	/*****************************************************
	 * DELETE METHOD
	 ****************************************************/
	public static STATUS deleteObject(Agent object, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			// The full column map, id and audit columns included, is handed to deleteRows as the
			// row to delete.
			Map<String, Object> map = convertObjectToMap(object);
			
			maps.add(map);
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	public static STATUS deleteObjects(List<Agent> objects, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			for(Agent object : objects)
			{
				Map<String, Object> map = convertObjectToMap(object);		
				maps.add(map);
			}
			
			// One deleteRows call covers every object, each given as its full column map.
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
			
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}
	
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			// The conditions map takes the place where deleteObject passes a full column map, so
			// deleteRows receives only the given columns.
			maps.add(conditions);
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions), "");
		
		return result;
	}
	
	public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
			
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			Map<String, Object> conditions = new HashMap<String, Object>();
			// Example: key projectId and value 5 become the one-column row {projectId=5}.
			conditions.put(key, value);
			maps.add(conditions);
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + key + ":" + value, "");
		
		return result;
	}
	
	/*****************************************************
	 * ADDITIONAL METHOD
	 ****************************************************/
	public static STATUS updateObjectInOperation(Agent object, ServiceController.OPERATING_SYSTEM_TYPE osType, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;		
		String suffixMessage = "";

		try
		{	
			// The service name is the prefix followed by the id. An id of 12 gives
			// DEFAULT_SERVICE_NAME with 12 appended.
			String agentServiceName = DEFAULT_SERVICE_NAME.concat(object.getId());
			SERVICE_STATUS serviceStatus = ServiceController.getServiceStatus(agentServiceName, osType);

			// Only update while the agent service is stopped
			if (serviceStatus == SERVICE_STATUS.OFF)
			{				
				// updateObject writes its own UPDATE entry, so an allowed update produces two log
				// entries for this id.
				result = updateObject(object, connection);		
			}
			else
			{
				// result stays INCONCLUSIVE on this path. The suffix records the service status
				// that blocked the update.
				suffixMessage = "while service status is " + serviceStatus;
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + object.getId(), suffixMessage);
		
		return result;
	}
	
	public static STATUS startAgentServices(Agent object, ServiceController.OPERATING_SYSTEM_TYPE osType, Connection connection) throws InterruptedException
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		// Builds the same service name as updateObjectInOperation. The controller's status is
		// returned as is, nothing is logged here, and an InterruptedException reaches the caller.
		String agentServiceName = DEFAULT_SERVICE_NAME.concat(object.getId());
		
		result = ServiceController.startService(agentServiceName, osType);
		
		return result;
	}
	
	public static STATUS stopAgentServices(Agent object, ServiceController.OPERATING_SYSTEM_TYPE osType, Connection connection) throws InterruptedException
	{
		STATUS result = STATUS.INCONCLUSIVE;
		
		// Counterpart of startAgentServices that stops the named service. It builds the same name
		// and returns the controller's status unlogged.
		String agentServiceName = DEFAULT_SERVICE_NAME.concat(object.getId());
		
		result = ServiceController.stopService(agentServiceName, osType);
		
		return result;
	}
	
	public static String getPrimaryKeyStringFromList(List<Agent> objects)
	{
		// Null input returns null and an empty list gives {}. Ids 3 and 7 give {3,7}, and an
		// object with a null id contributes the text null.
		String result = null;

		try
		{
			if (objects != null)
			{
				result = "{";			
				for (int i = 0; i < objects.size(); i++) 
				{
					result += objects.get(i).getId();
					
					// A comma is added only between ids, never after the last one.
					if (i < objects.size() - 1)
					{
						result += ",";
					}
				}
				result += "}";
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	private static Agent convertMapToObject(Map<String, Object> map)
	{
		Agent result = null;
		
		try
		{
			result = new Agent();
			
			// Computed once per row, so every timestamp defaulted in this row gets the same value.
			Timestamp now = TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis()));

			// These first columns, together with status, type and subType below, are read without
			// a null check. A null in any of them throws into the catch below. The optional text
			// columns that follow default to an empty string.
			result.setId(map.get(DEFAULT_PRIMARY_KEY).toString());
			result.setProjectId(map.get(PROJECT_ID).toString());
			result.setName((map.get(NAME) == null ? "" : map.get(NAME).toString()));
			result.setDescription((map.get(DESCRIPTION) == null ? "" : map.get(DESCRIPTION).toString()));
			result.setStatus(map.get(STATUS_COLUMN).toString());
			result.setType(map.get(TYPE).toString());
			result.setSubType(map.get(SUB_TYPE).toString());

			result.setServerId((map.get(SERVER_ID) == null ? "" : map.get(SERVER_ID).toString()));
			result.setConnectionId((map.get(CONNECTION_ID) == null ? "" : map.get(CONNECTION_ID).toString()));
			
			result.setMachineId((map.get(MACHINE_ID) == null ? "" : map.get(MACHINE_ID).toString()));
			result.setMachineName((map.get(MACHINE_NAME) == null ? "" : map.get(MACHINE_NAME).toString()));
			result.setMachineLocation((map.get(MACHINE_LOCATION) == null ? "" : map.get(MACHINE_LOCATION).toString()));
			
			// Counters default to 0 when null. A non-null value must already be an Integer,
			// because the cast does not convert other numeric types and a mismatch throws into the
			// catch.
			result.setIncomingEvent((map.get(INCOMING_EVENT) == null ? 0 : (Integer)map.get(INCOMING_EVENT)));
			// Missing timestamps default to the shared now, and present ones pass through
			// TimestampFormat.tsChecker.
			result.setIncomingTimestamp((map.get(INCOMING_TIMESTAMP) == null ? now : TimestampFormat.tsChecker(map.get(INCOMING_TIMESTAMP))));
			
			result.setProcessedEvent((map.get(PROCESSED_EVENT) == null ? 0 : (Integer)map.get(PROCESSED_EVENT)));
			result.setProcessedEventInterval((map.get(PROCESSED_EVENT_INTERVAL) == null ? 0 : (Integer)map.get(PROCESSED_EVENT_INTERVAL)));
			result.setProcessedTimestamp((map.get(PROCESSED_TIMESTAMP) == null ? now : TimestampFormat.tsChecker(map.get(PROCESSED_TIMESTAMP))));
			
			result.setOutgoingEvent((map.get(OUTGOING_EVENT) == null ? 0 : (Integer)map.get(OUTGOING_EVENT)));
			result.setOutgoingTimestamp((map.get(OUTGOING_TIMESTAMP) == null ? now : TimestampFormat.tsChecker(map.get(OUTGOING_TIMESTAMP))));
			
			// Audit columns are read by literal name. Missing user ids default to EVALUATION_AGENT
			// and missing times to now.
			result.setCreatedUserId((map.get("createdUserId") == null ? "EVALUATION_AGENT" : map.get("createdUserId").toString()));
			result.setCreatedTimestamp((map.get("createdTimestamp") == null ? now : TimestampFormat.tsChecker(map.get("createdTimestamp"))));
			result.setLastUpdatedUserId((map.get("lastUpdatedUserId") == null ? "EVALUATION_AGENT" : map.get("lastUpdatedUserId").toString()));
			result.setLastUpdatedTimestamp((map.get("lastUpdatedTimestamp") == null ? now : TimestampFormat.tsChecker(map.get("lastUpdatedTimestamp"))));
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
			
		return result;
	}
	
	private static Map<String, Object> convertObjectToMap(Agent object)
	{
		Map<String, Object> result = null;
		
		try
		{
			// Every column, including the id and the four audit columns, is put even when its
			// value is null. Callers then remove what a statement must not carry: the id for
			// inserts, the creation columns for updates, and the condition key for updates by
			// condition.
			result = new HashMap<String, Object>();
			
			result.put(DEFAULT_PRIMARY_KEY, object.getId());
			result.put(PROJECT_ID, object.getProjectId());
			result.put(NAME, object.getName());
			result.put(DESCRIPTION, object.getDescription());
			result.put(STATUS_COLUMN, object.getStatus());
			result.put(TYPE, object.getType());
			result.put(SUB_TYPE, object.getSubType());
			
			result.put(SERVER_ID, object.getServerId());
			result.put(CONNECTION_ID, object.getConnectionId());
			
			result.put(MACHINE_ID, object.getMachineId());
			result.put(MACHINE_NAME, object.getMachineName());
			result.put(MACHINE_LOCATION, object.getMachineLocation());
			
			result.put(INCOMING_EVENT, object.getIncomingEvent());
			result.put(INCOMING_TIMESTAMP, object.getIncomingTimestamp());
			
			result.put(PROCESSED_EVENT, object.getProcessedEvent());
			result.put(PROCESSED_EVENT_INTERVAL, object.getProcessedEventInterval());
			result.put(PROCESSED_TIMESTAMP, object.getProcessedTimestamp());
			
			result.put(OUTGOING_EVENT, object.getOutgoingEvent());
			result.put(OUTGOING_TIMESTAMP, object.getOutgoingTimestamp());
			
			result.put("createdUserId", object.getCreatedUserId());
			result.put("createdTimestamp", object.getCreatedTimestamp());
			result.put("lastUpdatedUserId", object.getLastUpdatedUserId());
			result.put("lastUpdatedTimestamp", object.getLastUpdatedTimestamp());
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
}
