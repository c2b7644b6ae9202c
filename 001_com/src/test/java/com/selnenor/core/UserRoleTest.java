/*
 * Exercises the User, Role, Project and Model data-access methods on one pooled MySQL connection:
 * insert, select by a column or by a map of conditions, filtered paging, counting, update, delete,
 * and the null returned by a failed select. Every name the tests write carries the nanoTime
 * suffix, so @AfterAll can delete this run's rows by pattern even when a test stopped midway. The
 * tests share only that connection and that cleanup.
 */
package com.selnenor.core;

import static org.junit.jupiter.api.Assertions.*;

import com.selnenor.configuration.Database;
import com.selnenor.data.database.MySQL;
import com.selnenor.logger.Activity.STATUS;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// User, Role, Project and Model DAOs against the main database that .ci/run prepares
class UserRoleTest {

	static Connection connection;
	static String suffix = String.valueOf(System.nanoTime());

	@BeforeAll
	static void open() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
	}

	@AfterAll
	static void close() throws Exception {
		// The pattern utest%<suffix> matches every user name built here, including the O'Brien
		// one, whose suffix still comes last.
		MySQL.executeUpdate("DELETE FROM user WHERE userName LIKE 'utest%" + suffix + "'", connection);
		MySQL.executeUpdate("DELETE FROM role WHERE name = 'RTEST" + suffix + "'", connection);
		MySQL.executeUpdate("DELETE FROM project WHERE name = 'ptest" + suffix + "'", connection);
		MySQL.executeUpdate("DELETE FROM model WHERE dataSourceId = 'mtest" + suffix + "'", connection);
		connection.close();
	}

	/**
	 * Builds an unsaved user of type "I" whose first name carries the suffix, which the count by
	 * firstName depends on. The id stays empty for insertObject to fill.
	 */
	static User newUser(String userName) {
		User user = new User();
		user.setUserName(userName);
		user.setFirstName("Test" + suffix);
		user.setStatus("A");
		user.setType("I");
		user.setCreatedUserId("1");
		user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		return user;
	}

	@Test
	void userInsertSelectUpdateFilterAndCount() {
		User user = newUser("utest-a-" + suffix);
		assertEquals(STATUS.PASS, User.insertObject(user, connection));
		// insertObject writes the generated id back onto the passed object, and the later lookups
		// by id depend on it.
		assertNotNull(user.getId());

		User byKey = User.selectObjectByCondition("id", user.getId(), connection);
		assertEquals(user.getUserName(), byKey.getUserName());
		// Columns never set come back as zero and false, not as null.
		assertEquals(0, byKey.getMaximumAttemptedLogin());
		assertFalse(byKey.getResetPassword());
		assertFalse(byKey.getIsRemembered());
		assertNotNull(byKey.getCreatedTimestamp());

		byKey.setMaximumAttemptedLogin(2);
		byKey.setResetPassword(true);
		byKey.setLastName("Changed");
		assertEquals(STATUS.PASS, User.updateObject(byKey, connection));

		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("userName", user.getUserName());
		conditions.put("type", "I");
		// The map form takes several columns at once; here both userName and type point at the row
		// just updated.
		User byMap = User.selectObjectByCondition(conditions, connection);
		assertEquals("Changed", byMap.getLastName());
		assertEquals(2, byMap.getMaximumAttemptedLogin());
		assertTrue(byMap.getResetPassword());

		assertEquals(STATUS.PASS, User.insertObject(newUser("utest-b-" + suffix), connection));

		Map<String, Object> filter = new HashMap<String, Object>();
		// Both inserted users have the suffix in their names, so the filter matches two rows and
		// the paging arguments cut this to one, expected to be utest-b.
		filter.put("userName", suffix);
		List<User> page = User.selectObjectsByFilteredCondition(filter, "userName", true, 1, 0, connection);
		assertEquals(1, page.size());
		assertEquals("utest-b-" + suffix, page.get(0).getUserName());
		// The two users from newUser share this first name. The O'Brien test changes its own
		// user's first name so that this total stays 2 in any test order.
		assertEquals(2, User.getTotalUsersByConditions(new HashMap<String, Object>() {{
			put("firstName", "Test" + suffix);
		}}, connection));
		// A lookup that matches no row gives null instead of throwing.
		assertNull(User.selectObjectByCondition("userName", "utest-none-" + suffix, connection));
	}

	@Test
	void roleInsertSelectAndUpdate() {
		Role role = new Role();
		role.setName("RTEST" + suffix);
		role.setStatus("A");
		role.setType("E");
		role.setGuid("guid" + suffix);
		// Role's list-based insert still sets the id on each element of the list.
		assertEquals(STATUS.PASS, Role.insertObjects(List.of(role), connection));
		assertNotNull(role.getId());

		Role byKey = Role.selectObjectByCondition("guid", "guid" + suffix, connection);
		assertEquals(role.getId(), byKey.getId());
		byKey.setStatus("D");
		assertEquals(STATUS.PASS, Role.updateObjects(List.of(byKey), connection));

		List<Role> byMap = Role.selectObjectsByCondition(new HashMap<String, Object>() {{
			put("name", "RTEST" + suffix);
			put("status", "D");
		}}, connection);
		assertEquals(1, byMap.size());
	}

	@Test
	void nullIsStoredAsSqlNullAndItsRowDeleted() {
		Project project = new Project();
		project.setName("ptest" + suffix);
		project.setStatus("A");
		assertEquals(STATUS.PASS, Project.insertObject(project, connection));

		Project stored = Project.selectObjectByCondition("id", project.getId(), connection);
		assertNull(stored.getDescription());
		assertNull(stored.getLastUpdatedTimestamp());
		// A null map value matches the NULL column, which a plain = NULL in SQL never does, so the
		// count comes out 1.
		assertEquals(1, MySQL.selectCountByConditions("project", new HashMap<String, Object>() {{
			put("id", project.getId());
			put("description", null);
		}}, connection));
		assertEquals(STATUS.PASS, Project.deleteObject(stored, connection));
		assertNull(Project.selectObjectByCondition("id", project.getId(), connection));
	}

	@Test
	void aFailedSelectGivesNoList() throws Exception {
		// A connection closed before use makes each select fail, and each then returns null, not
		// an empty list, so callers must check for null.
		Connection closed = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		closed.close();
		assertNull(Project.selectAllObjects(closed));
		assertNull(User.selectObjectsByCondition("type", "E", closed));
		assertNull(Role.selectObjectsByCondition(new HashMap<String, Object>(Map.of("status", "A")), closed));
	}

	@Test
	void projectsOfOneBatchGetEachTheirOwnId() {
		Project first = new Project();
		first.setName("ptest" + suffix);
		first.setDescription("first");
		Project second = new Project();
		second.setName("ptest" + suffix);
		second.setDescription("second");
		// Both projects share a name, so only their ids tell them apart. Reading each description
		// back by its own id shows that the batch gave first and second distinct ids.
		assertEquals(STATUS.PASS, Project.insertObjects(List.of(first, second), connection));
		assertEquals("first", Project.selectObjectByCondition("id", first.getId(), connection).getDescription());
		assertEquals("second", Project.selectObjectByCondition("id", second.getId(), connection).getDescription());
	}

	@Test
	void modelsUpdatedWithoutTheirFilesKeepThemAndAFailedUpdateIsNoSuccess() {
		Model model = new Model();
		model.setDataSourceId("mtest" + suffix);
		model.setName("JRip");
		model.setStatus("D");
		model.setSubType("JRIP");
		model.setModelString("rules");
		model.setMainFile(new byte[] { 1, 2 });
		model.setSecondaryFile(new byte[] { 3 });
		Model.resetImportantModels(model);
		Model.resetTrainedAndTestedModel(model);
		assertEquals(STATUS.PASS, Model.insertObject(model, connection));

		// Models selected without their binary columns carry no file bytes. Updating them must
		// still leave the stored main file {1, 2} in place.
		List<Model> withoutFiles = Model.selectObjectsByConditionWithoutBinary("dataSourceId", "mtest" + suffix, connection);
		assertEquals(STATUS.PASS, Model.updateObjects(withoutFiles, connection));
		assertArrayEquals(new byte[] { 1, 2 }, Model.selectObjectByCondition("id", model.getId(), connection).getMainFile());

		// a model tested on no instance has no accuracy: the row is not written, whatever its files
		model.setAccuracy(Double.NaN);
		assertNotEquals(STATUS.PASS, Model.updateObject(model, connection));
	}

	@Test
	void quoteAndBackslashAreSavedAsTyped() {
		// The user name holds a single quote and a backslash, both special inside SQL string
		// literals. Insert, select by name, update and the partial-name filter must each give back
		// the text exactly as typed.
		User user = newUser("utest-a-O'Brien\\" + suffix);
		// Changing the first name keeps this user out of the count by "Test"+suffix in the first
		// test.
		user.setFirstName("Annie");
		assertEquals(STATUS.PASS, User.insertObject(user, connection));
		User byName = User.selectObjectByCondition("userName", user.getUserName(), connection);
		assertEquals(user.getId(), byName.getId());
		byName.setLastName("O'Brien \\ Jr");
		assertEquals(STATUS.PASS, User.updateObject(byName, connection));
		assertEquals("O'Brien \\ Jr", User.selectObjectByCondition("id", user.getId(), connection).getLastName());
		List<User> filtered = User.selectObjectsByFilteredCondition(new HashMap<String, Object>() {{
			put("userName", "O'Brien");
		}}, "userName", true, 10, 0, connection);
		assertEquals(user.getUserName(), filtered.get(0).getUserName());
	}

}
