/*
 * Exercises the User persistence calls on one pooled connection in a fixed order: it loads one
 * record and a list by the same condition, updates each, deletes both, then inserts one new User
 * directly and another through a one-element list before closing the connection.
 */
package com.selnenor.test;

import com.selnenor.core.User;
import com.selnenor.data.database.MySQL;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TestUser {
	public static void main(String [] args) throws Exception {
		Connection c = MySQL.openPoolConnection(com.selnenor.configuration.Database.getDatabaseConfiguration());
		User u = User.selectObjectByCondition("id", "1", c);
		List<User> lu = User.selectObjectsByCondition("id", "1", c);
		
		// UPDATE
		u.setFirstName("John");
		u.setLastName("Doe");
		u.setStatus("A");
		u.setPassword("123456");
		u.setIsRemembered(true);
		u.setEmail("john.doe@example.com");
		u.setCountryCode("66");
		u.setMobilePhone("555000000");
		u.setLastUpdatedUserId("1");
		u.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.updateObject(u, c);
		
		// lu.get(0) throws IndexOutOfBoundsException when the condition matched no rows; the
		// edited element stays inside lu, so updateObjects receives the change.
		User uAtIndex0 = lu.get(0);
		uAtIndex0.setFirstName("Jane");
		uAtIndex0.setLastName("Roe");
		uAtIndex0.setStatus("A");
		uAtIndex0.setPassword("123456");
		uAtIndex0.setIsRemembered(true);
		uAtIndex0.setEmail("jane.roe@example.com");
		uAtIndex0.setCountryCode("66");
		uAtIndex0.setMobilePhone("555000000");
		uAtIndex0.setLastUpdatedUserId("1");
		uAtIndex0.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.updateObjects(lu, c);
		
		// DELETE
		User.deleteObject(u, c);
		User.deleteObjects(lu, c);
		
		User u1 = new User();
		u1.setFirstName("John");
		u1.setLastName("Doe");
		u1.setStatus("A");
		u1.setPassword("123456");
		u1.setIsRemembered(true);
		u1.setEmail("john.doe@example.com");
		u1.setCountryCode("66");
		u1.setMobilePhone("555000000");
		u1.setCreatedUserId("1");
		u1.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		u1.setLastUpdatedUserId("1");
		u1.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.insertObject(u1, c);
		
		User u2 = new User();
		u2.setFirstName("Jim");
		u2.setLastName("Doe");
		u2.setStatus("A");
		u2.setPassword("123456");
		u2.setIsRemembered(true);
		u2.setEmail("jim.doe@example.com");
		u2.setCountryCode("66");
		u2.setMobilePhone("555000000");
		u2.setCreatedUserId("1");
		u2.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		u2.setLastUpdatedUserId("1");
		u2.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		
		// insertObjects takes a list, so the single new User is wrapped in one.
		List<User> lu2 = new ArrayList<User>();
		lu2.add(u2);
		
		User.insertObjects(lu2, c);
		
		MySQL.closeConnection(c);
	}
}
