/*
 * Exercises the Project persistence calls on one pooled database connection: it loads a record and
 * a list by the same condition, updates and deletes them singly and as a list, then inserts one
 * new Project alone and another through a one-element list before closing the connection.
 */
package com.selnenor.test;

import com.selnenor.core.Project;
import com.selnenor.data.database.MySQL;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TestProject {
	public static void main(String [] args) throws Exception {
		Connection c = MySQL.openPoolConnection(com.selnenor.configuration.Database.getDatabaseConfiguration());
		Project p = Project.selectObjectByCondition("id", "1", c);
		List<Project> lp = Project.selectObjectsByCondition("id", "1", c);
		
		// UPDATE
		p.setName("Project B");
		p.setStatus("A");
		p.setLastUpdatedUserId("1");
		p.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		Project.updateObject(p, c);
		
		// List.get throws IndexOutOfBoundsException if the condition matched no rows.
		Project pAtIndex0 = lp.get(0);
		pAtIndex0.setStatus("A");
		pAtIndex0.setLastUpdatedUserId("1");
		pAtIndex0.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		Project.updateObjects(lp, c);
		
		// DELETE
		Project.deleteObject(p, c);
		Project.deleteObjects(lp, c);
		
		// New objects set both the created and last-updated fields, while the updates above only
		// touch the last-updated pair.
		Project p1 = new Project();
		p1.setName("Project A");
		p1.setStatus("A");
		p1.setCreatedUserId("1");
		p1.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		p1.setLastUpdatedUserId("1");
		p1.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		
		Project.insertObject(p1, c);
		
		Project p2 = new Project();
		p2.setName("Project B");
		p2.setStatus("A");
		p2.setCreatedUserId("1");
		p2.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		p2.setLastUpdatedUserId("1");
		p2.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		
		List<Project> lp2 = new ArrayList<Project>();
		lp2.add(p2);
		
		Project.insertObjects(lp2, c);
		
		MySQL.closeConnection(c);
	}
}
