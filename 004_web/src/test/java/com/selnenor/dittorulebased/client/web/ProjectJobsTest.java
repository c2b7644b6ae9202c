/*
 * Drives one project through its lifecycle, one ordered test per step: create, validate and save
 * data sources, map inputs and outputs, edit and train models, choose one, query, evaluate, view
 * and compare. The tests share static state (projectId set by the first, a session logged in once,
 * and the rows each step leaves), so they only pass when run in @Order order. createTablesAndUser
 * builds a throwaway database with a 48-row train table and a 12-row eval table and inserts an
 * internal user mapped to role id 1. dropTablesAndUser deletes the user's projects and their
 * dependent rows and drops that database. The helpers post forms with CSRF and return the redirect
 * address whose query flags the tests check, and the static helpers read the main database
 * directly.
 */
package com.selnenor.dittorulebased.client.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selnenor.configuration.Database;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.Model;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.service.DittoPasswordEncoder;
import com.selnenor.security.EncryptionSalt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

// The project jobs, in the order a person does them, through the real security chain, against the main database
// and a training and an evaluation table in a database of this test (one per process)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectJobsTest {

	/**
	 * The process id keeps concurrent test processes from sharing a database, and the DROP IF
	 * EXISTS below clears one left behind by an earlier run.
	 */
	static final String DB = "selnenor_projects_test_" + ProcessHandle.current().pid();
	static final String SUFFIX = Long.toString(System.nanoTime());
	static final String PASSWORD = "ProjPass2026";
	static Connection connection;
	static User user;
	/**
	 * Static because JUnit creates a new instance for each test method, so session and projectId
	 * must outlive the instance to carry over from test to test.
	 */
	static MockHttpSession session;
	static String projectId;

	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void createTablesAndUser() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		MySQL.executeUpdate("DROP DATABASE IF EXISTS " + DB, connection);
		MySQL.executeUpdate("CREATE DATABASE " + DB, connection);
		// class holds the label to predict. eval adds the probability, matchingRule and audit
		// columns that evaluation writes.
		String columns = "id INT PRIMARY KEY, channel VARCHAR(16), amount DOUBLE, age INT, class VARCHAR(8)";
		MySQL.executeUpdate("CREATE TABLE " + DB + ".train (" + columns + ")", connection);
		MySQL.executeUpdate("CREATE TABLE " + DB + ".eval (" + columns + ", probability DOUBLE NULL, matchingRule TEXT NULL,"
				+ " createdUserId VARCHAR(64), createdTimestamp DATETIME(3), lastUpdatedUserId VARCHAR(64), lastUpdatedTimestamp DATETIME(3))", connection);
		String[] channels = { "web", "shop", "phone" };
		List<String> trainRows = new ArrayList<String>();
		List<String> evalRows = new ArrayList<String>();
		// The label is yes when the channel is web and the amount is above 400, or when the amount
		// is above 800. For i = 12 the amount is 444 and the channel is web, so yes; for i = 1 the
		// amount is 37 and the channel is shop, so no.
		for (int i = 1; i <= 48; i++) {
			int amount = i * 37 % 1000;
			boolean yes = channels[i % 3].equals("web") && amount > 400 || amount > 800;
			trainRows.add("(" + i + ",'" + channels[i % 3] + "'," + amount + "," + (20 + i * 7 % 50) + ",'" + (yes ? "yes" : "no") + "')");
			// Evaluation rows shift the channel by one and carry no class. Their age is 25 + i, so
			// id 12 has age 37, which the query test looks for.
			evalRows.add("(" + i + ",'" + channels[(i + 1) % 3] + "'," + (i * 53 % 1000) + "," + (25 + i) + ")");
		}
		MySQL.executeUpdate("INSERT INTO " + DB + ".train VALUES " + String.join(",", trainRows), connection);
		// Only the first 12 rows go in, giving ids 1 to 12, the "48" and "12" record counts the
		// validation page must show.
		MySQL.executeUpdate("INSERT INTO " + DB + ".eval (id, channel, amount, age) VALUES " + String.join(",", evalRows.subList(0, 12)), connection);

		user = new User();
		user.setUserName("projtest" + SUFFIX);
		user.setPassword(new DittoPasswordEncoder().encode(PASSWORD));
		user.setFirstName("Project");
		user.setLastName("Tester");
		user.setStatus("A");
		user.setType("I");
		user.setCreatedUserId("1");
		user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.insertObject(user, connection);
		UserRoleMapping mapping = new UserRoleMapping();
		mapping.setUserId(user.getId());
		mapping.setRoleId("1");
		UserRoleMapping.insertObject(mapping, connection);
	}

	@AfterAll
	static void dropTablesAndUser() throws Exception {
		// Deletion runs children first: models and input/output mappings of the data sources, then
		// data sources, projects, role mappings and finally the user.
		String projects = "SELECT id FROM project WHERE createdUserId = '" + user.getId() + "'";
		String dataSources = "SELECT id FROM data_source WHERE projectId IN (" + projects + ")";
		MySQL.executeUpdate("DELETE FROM model WHERE dataSourceId IN (" + dataSources + ")", connection);
		MySQL.executeUpdate("DELETE FROM data_source_io_mapping WHERE dataSourceId IN (" + dataSources + ")", connection);
		MySQL.executeUpdate("DELETE FROM data_source WHERE projectId IN (" + projects + ")", connection);
		MySQL.executeUpdate("DELETE FROM project WHERE createdUserId = '" + user.getId() + "'", connection);
		MySQL.executeUpdate("DELETE FROM user_role_mapping WHERE userId = '" + user.getId() + "'", connection);
		MySQL.executeUpdate("DELETE FROM user WHERE id = " + user.getId(), connection);
		MySQL.executeUpdate("DROP DATABASE IF EXISTS " + DB, connection);
		connection.close();
	}

	@BeforeEach
	void logIn() throws Exception {
		// Logs in only once, so every ordered test works in the same session and sees the state
		// earlier tests left in it.
		if (session == null) {
			session = newSession();
		}
	}

	MockHttpSession newSession() throws Exception {
		// The redirect is not checked here, so a failed login only shows up in the later requests.
		return (MockHttpSession) mvc.perform(post("/login").param("userName", user.getUserName()).param("password", PASSWORD)
				.param("type", "I").with(csrf())).andReturn().getRequest().getSession();
	}

	String page(String url) throws Exception {
		return mvc.perform(get(url).session(session)).andReturn().getResponse().getContentAsString();
	}

	// the address the request redirects to
	String send(MockHttpServletRequestBuilder request) throws Exception {
		// Returns null when the response is not a redirect.
		return mvc.perform(request.session(session).with(csrf())).andReturn().getResponse().getRedirectedUrl();
	}

	String postForm(String url, String... namesAndValues) throws Exception {
		MockHttpServletRequestBuilder request = post(url);
		// Arguments come in name, value pairs.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.param(namesAndValues[i], namesAndValues[i + 1]);
		}
		return send(request);
	}

	String projectUrl(String path) {
		return "/projects/" + projectId + path;
	}

	String createProject(String name) throws Exception {
		String url = postForm("/projects/create", "name", name, "description", "made by ProjectJobsTest");
		assertTrue(url.startsWith("/projects/"), url);
		// For example, a redirect to "/projects/17" yields "17".
		return url.substring("/projects/".length());
	}

	static DataSource dataSource(String phaseType) {
		// Returns null when the project has no source of that phase, which the validation test
		// relies on. Map.of rejects null values, so projectId must already be set.
		return DataSource.selectObjectByCondition(new HashMap<String, Object>(Map.of("phaseType", phaseType, "projectId", projectId)), connection);
	}

	static List<Model> models() {
		return Model.selectObjectsByConditionWithoutBinary("dataSourceId", dataSource("TRAINING").getId(), connection);
	}

	static Model model(String subType) {
		// Throws NoSuchElementException when no model has that subtype.
		return models().stream().filter(model -> model.getSubType().equals(subType)).findFirst().get();
	}

	// the values of one column of the evaluation table, by id
	static List<String> evaluationColumn(String column, String condition) throws Exception {
		List<String> values = new ArrayList<String>();
		// Rows come ordered by id and each value is read as a string.
		ResultSet resultSet = connection.createStatement().executeQuery("SELECT " + column + " FROM " + DB + ".eval WHERE " + condition + " ORDER BY id");
		while (resultSet.next()) {
			values.add(resultSet.getString(1));
		}
		return values;
	}

	static long connectionsToTheTestDatabase() throws Exception {
		// Counts the server connections whose current database is the test database.
		ResultSet resultSet = connection.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = '" + DB + "'");
		resultSet.next();
		return resultSet.getLong(1);
	}

	@Test
	@Order(1)
	void listCreateAndDeleteProjects() throws Exception {
		// A blank name is rejected with the error flag and no project is created.
		assertEquals("/projects?projectCreateFormError=true", postForm("/projects/create", "name", " ", "description", "blank"));
		projectId = createProject("projtest-one-" + SUFFIX);
		String deleted = createProject("projtest-deleted-" + SUFFIX);
		assertTrue(page("/projects").contains("projtest-deleted-" + SUFFIX));

		assertEquals("/projects", postForm("/projects/delete/" + deleted));
		String projects = page("/projects");
		assertTrue(projects.contains("projtest-one-" + SUFFIX));
		assertFalse(projects.contains("projtest-deleted-" + SUFFIX));
		// The deleted project leaves the list but keeps its row, with status I.
		assertEquals("I", Project.selectObjectByCondition("id", deleted, connection).getStatus());
	}

	String validate(String trainingPassword) throws Exception {
		page(projectUrl(""));
		MockHttpServletRequestBuilder request = post(projectUrl("/setting/validation")).session(session).with(csrf())
				.param("dataSourceType", "mysql").param("name", "projtest-one-" + SUFFIX).param("description", "validated");
		// The prefixes t and e give the training and evaluation sources the same host, port, user
		// and database; only the password and table set below differ.
		for (String prefix : new String[] { "t", "e" }) {
			request.param(prefix + "name", prefix + "-source").param(prefix + "description", "").param(prefix + "dbHost", "127.0.0.1")
					.param(prefix + "dbPort", "3306").param(prefix + "dbUsername", "dittoUser").param(prefix + "dbName", DB);
		}
		request.param("tdbPassword", trainingPassword).param("tdbTableName", "train").param("edbPassword", "DittoPass2026").param("edbTableName", "eval");
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	@Test
	@Order(2)
	void dataSourcesAreValidatedThenSaved() throws Exception {
		// With a wrong training password the training source fails while the evaluation one
		// connects; no save is offered and nothing is stored.
		String failed = validate("WrongPass2026");
		assertTrue(failed.contains("<td>failed</td><td>connected</td>"), failed);
		assertFalse(failed.contains("Save the data sources"));
		assertNull(dataSource("TRAINING"));

		String connected = validate("DittoPass2026");
		assertTrue(connected.contains("<td>Records</td><td>48</td><td>12</td>"), connected);
		assertTrue(connected.contains("<td>id, channel, amount, age, class</td>"));
		// the save link of another project saves nothing
		String other = createProject("projtest-two-" + SUFFIX);
		// Another project's save link redirects to /input-error; the query string is cut before
		// comparing.
		assertEquals("/input-error", send(get("/projects/" + other + "/setting/update")).replaceAll("\\?.*", ""));
		assertNull(dataSource("TRAINING"));
		assertEquals(projectUrl(""), send(get(projectUrl("/setting/update"))).replaceAll("\\?.*", ""));

		for (String phaseType : new String[] { "TRAINING", "EVALUATION" }) {
			DataSource saved = dataSource(phaseType);
			assertEquals(DB, saved.getDbName());
			assertEquals("MYSQL", saved.getSubType());
			// The stored password differs from the plain one but decrypts to it with the stored
			// salt.
			assertNotEquals("DittoPass2026", saved.getDbPassword());
			assertEquals("DittoPass2026", EncryptionSalt.decrypt(saved.getDbPassword(), saved.getDbSalt()));
		}
		assertEquals("validated", Project.selectObjectByCondition("id", projectId, connection).getDescription());
		// nor does the other project's page offer them
		assertFalse(page("/projects/" + other).contains(DB));
	}

	String map(String inputs, String outputs) throws Exception {
		// Each character of inputs and outputs switches one key, in this order; "1110" with "0001"
		// makes channel, amount and age the inputs and class the output.
		String[] keys = { "channel", "amount", "age", "class" };
		MockHttpServletRequestBuilder request = post(projectUrl("/mapping/update"));
		for (int i = 0; i < keys.length; i++) {
			request.param("dataSourceInputMappingList[" + i + "].key", keys[i]).param("dataSourceOutputMappingList[" + i + "].key", keys[i])
					.param("dataSourceInputMappingList[" + i + "].status", String.valueOf(inputs.charAt(i) == '1'))
					.param("dataSourceOutputMappingList[" + i + "].status", String.valueOf(outputs.charAt(i) == '1'));
		}
		return send(request);
	}

	@Test
	@Order(3)
	void inputsAndOutputAreMappedAndTheDefaultModelsAppear() throws Exception {
		// Two outputs are rejected, and so is class as both input and output; no models are made.
		assertTrue(map("1110", "0011").contains("ioMappingError=true"));
		assertTrue(map("1111", "0001").contains("ioMappingError=true"));
		assertTrue(models().isEmpty());

		// One valid mapping is accepted, and mapping again with amount, age and channel is
		// accepted too.
		assertTrue(map("0110", "0001").contains("ioMappingError=false"));
		// mapping again replaces the mapping
		assertTrue(map("1110", "0001").contains("ioMappingError=false"));
		// Four rows, not eight, show that the second mapping replaced the first.
		assertEquals(4, DataSourceIOMapping.selectObjectsByCondition("dataSourceId", dataSource("TRAINING").getId(), connection).size());
		List<String> subTypes = models().stream().map(Model::getSubType).toList();
		// Seven default models appear, in this order.
		assertEquals(List.of("DECISION_TABLE", "JRIP", "PART", "J48", "RANDOM_FOREST", "RANDOM_TREE", "CUSTOM"), subTypes);
		String page = page(projectUrl(""));
		assertTrue(subTypes.stream().allMatch(subType -> page.contains(">" + subType + "</a>")));

		// the page closes what it opens to the training database
		long connections = connectionsToTheTestDatabase();
		page(projectUrl(""));
		page(projectUrl(""));
		assertTrue(connectionsToTheTestDatabase() <= connections);
	}

	// the models form as the page sends it, with the PART model's name given
	String updateModels(String partName) throws Exception {
		// An empty file part named files stands for a form sent with no upload.
		MockHttpServletRequestBuilder request = multipart(projectUrl("/models/update")).file(new MockMultipartFile("files", "", null, new byte[0]));
		List<Model> models = models();
		for (int i = 0; i < models.size(); i++) {
			Model model = models.get(i);
			String prefix = "models[" + i + "].";
			// Every field is sent back unchanged except PART's name; a null configuration goes as
			// "" and a null customFilePath as "custom-models/".
			request.param(prefix + "id", model.getId()).param(prefix + "status", model.getStatus()).param(prefix + "subType", model.getSubType())
					.param(prefix + "name", model.getSubType().equals("PART") ? partName : model.getName())
					.param(prefix + "description", model.getDescription()).param(prefix + "testingSize", model.getTestingSize().toString())
					.param(prefix + "configuration", model.getConfiguration() == null ? "" : model.getConfiguration())
					.param(prefix + "customFilePath", model.getCustomFilePath() == null ? "custom-models/" : model.getCustomFilePath());
		}
		return send(request);
	}

	@Test
	@Order(4)
	void modelsAreEditedAndTrained() throws Exception {
		// A blank name is rejected and the stored name stays PART.
		assertTrue(updateModels(" ").contains("trainingModelError=true"));
		assertEquals("PART", model("PART").getName());
		assertTrue(updateModels("Explaining PART").contains("trainingModelError=false"));
		assertEquals("Explaining PART", model("PART").getName());

		// Training redirects to the project page. Every trained model other than CUSTOM must beat
		// 0.8 accuracy and show that value in a cell.
		assertEquals(projectUrl(""), postForm(projectUrl("/models/train")).replaceAll("\\?.*", ""));
		String page = page(projectUrl(""));
		for (Model model : models()) {
			if (!model.getSubType().equals("CUSTOM")) {
				assertTrue(model.getAccuracy() > 0.8, model.getName() + " " + model.getAccuracy());
				assertTrue(page.contains("<td>" + model.getAccuracy() + "</td>"));
			}
		}
	}

	@Test
	@Order(5)
	void oneModelAndTheModelsReportAreShown() throws Exception {
		String part = page("/models/" + model("PART").getId());
		assertTrue(part.contains("Model: Explaining PART") && part.contains("PART decision list"), part);
		String report = page(projectUrl("/models/report"));
		assertTrue(models().stream().allMatch(model -> report.contains(">" + model.getName() + "</a>")), report);
	}

	String choose(String... subTypes) throws Exception {
		MockHttpServletRequestBuilder request = post(projectUrl("/models/choose"));
		List<Model> models = models();
		for (int i = 0; i < models.size(); i++) {
			request.param("models[" + i + "].id", models.get(i).getId())
					.param("models[" + i + "].isSelectedModel", String.valueOf(List.of(subTypes).contains(models.get(i).getSubType())));
		}
		return send(request);
	}

	@Test
	@Order(6)
	void oneModelIsChosenForEvaluation() throws Exception {
		// Choosing two models or none is rejected, and RANDOM_FOREST stays the selected one.
		assertTrue(choose("J48", "PART").contains("choosenTrainingModelError=true"));
		assertTrue(choose().contains("choosenTrainingModelError=true"));
		assertTrue(model("RANDOM_FOREST").getIsSelectedModel());

		assertTrue(choose("J48").contains("choosenTrainingModelError=false"));
		// Choosing J48 alone leaves it as the only selected model.
		assertEquals(List.of("J48"), models().stream().filter(Model::getIsSelectedModel).map(Model::getSubType).toList());
		assertTrue(page(projectUrl("")).contains("Selected: J48"));
	}

	@Test
	@Order(7)
	void trainingAndEvaluationTablesAreQueried() throws Exception {
		// The query results live in the session: row 1 with class no and row 12 with age 37 show
		// here, but not on a new session's page.
		postForm(projectUrl("/training/query"), "queryString", "SELECT id, class FROM train WHERE id < 3");
		postForm(projectUrl("/evaluation/query"), "queryString", "SELECT id, age FROM eval WHERE id > 11");
		String page = page(projectUrl(""));
		assertTrue(page.contains("<tr><td>1</td><td>no</td></tr>") && page.contains("<tr><td>12</td><td>37</td></tr>"), page);
		String second = mvc.perform(get(projectUrl("")).session(newSession())).andReturn().getResponse().getContentAsString();
		assertFalse(second.contains("<tr><td>1</td><td>no</td></tr>"), second);

		// Rejected queries: a second statement, another table, a join and an update. The train
		// table still has 48 rows afterwards.
		assertTrue(postForm(projectUrl("/training/query"), "queryString", "SELECT * FROM train; DELETE FROM train").contains("queryTrainingInputsError=true"));
		assertTrue(postForm(projectUrl("/training/query"), "queryString", "SELECT * FROM eval").contains("queryTrainingInputsError=true"));
		assertTrue(postForm(projectUrl("/training/query"), "queryString", "SELECT train.id, eval.age FROM train, eval").contains("queryTrainingInputsError=true"));
		assertTrue(postForm(projectUrl("/evaluation/query"), "queryString", "UPDATE eval SET age = 1").contains("queryInputsError=true"));
		assertEquals(48, MySQL.selectAllCount(DB + ".train", connection));
	}

	String evaluate(String amount) throws Exception {
		// Sends channel, amount and age as key/value pairs; an empty amount is rejected.
		return postForm(projectUrl("/evaluation/test"), "keyValueInputs[0].key", "channel", "keyValueInputs[0].value", "web",
				"keyValueInputs[1].key", "amount", "keyValueInputs[1].value", amount, "keyValueInputs[2].key", "age", "keyValueInputs[2].value", "30");
	}

	@Test
	@Order(8)
	void oneHandEnteredInstanceIsEvaluated() throws Exception {
		assertTrue(evaluate("").contains("keyValueInputsError=true"));
		// Web with amount 900 falls under the training rule, so the expected class is yes with
		// probability 1.0.
		assertTrue(evaluate("900").contains("keyValueInputsError=false"));
		// The groups are the class, the probability, the matching rule text and the timestamp.
		Matcher result = Pattern.compile("<td>class = (\\w+)</td>\\s*<td>([\\d.]+)</td>\\s*<td>([^<]+)</td>\\s*<td>([\\d-]+ [\\d:.]+)</td>")
				.matcher(page(projectUrl("")));
		assertTrue(result.find());
		assertEquals("yes", result.group(1));
		assertEquals(1.0, Double.parseDouble(result.group(2)));
		assertTrue(result.group(3).startsWith("channel = web: yes"), result.group(3));
	}

	@Test
	@Order(9)
	void anIdRangeIsEvaluatedIntoTheEvaluationTable() throws Exception {
		// A lower bound above the upper bound is rejected and all 12 rows stay unevaluated.
		assertTrue(postForm(projectUrl("/evaluation/manual"), "lowerBoundary", "6", "upperBoundary", "2").contains("boundariesError=true"));
		assertEquals(12, evaluationColumn("id", "probability IS NULL").size());

		// Bounds are inclusive: 2 to 6 fills probability, class and matchingRule for five rows.
		assertTrue(postForm(projectUrl("/evaluation/manual"), "lowerBoundary", "2", "upperBoundary", "6").contains("boundariesError=false"));
		assertEquals(List.of("2", "3", "4", "5", "6"), evaluationColumn("id", "probability IS NOT NULL AND class IS NOT NULL AND matchingRule IS NOT NULL"));
		assertTrue(page(projectUrl("")).contains("<td>class = no</td>"));

		// a row with a channel that training never saw is listed with its matching rule
		MySQL.executeUpdate("INSERT INTO " + DB + ".eval (id, channel, amount, age) VALUES (41, 'mail', 300, 30)", connection);
		postForm(projectUrl("/evaluation/manual"), "lowerBoundary", "41", "upperBoundary", "41");
		assertTrue(Pattern.compile("<td>41</td>\\s*<td>Value not defined for given nominal attribute!</td>").matcher(page(projectUrl(""))).find());
	}

	// the ids of the rows that the evaluation data table shows
	List<String> viewedIds(String isNotEvaluatedOnly) throws Exception {
		// Asks for 4 records, none skipped, in ascending order.
		postForm(projectUrl("/evaluation/view"), "numberOfRecords", "4", "numberOfSkipRecords", "0", "isDescendant", "false", "isNotEvaluatedOnly", isNotEvaluatedOnly);
		String page = page(projectUrl(""));
		// Only the part between the Evaluation data heading and the next h3 is parsed.
		Matcher row = Pattern.compile("<tr><td>(\\d+)</td>").matcher(page.substring(page.indexOf("<h2>Evaluation data</h2>"), page.indexOf("<h3>")));
		List<String> ids = new ArrayList<String>();
		while (row.find()) {
			ids.add(row.group(1));
		}
		return ids;
	}

	@Test
	@Order(10)
	void evaluatedAndNotYetEvaluatedRowsAreViewed() throws Exception {
		// All rows give ids 1 to 4; unevaluated rows only skip 2 to 6, leaving 1, 7, 8 and 9.
		assertEquals(List.of("1", "2", "3", "4"), viewedIds("false"));
		assertEquals(List.of("1", "7", "8", "9"), viewedIds("true"));
	}

	@Test
	@Order(11)
	void twoProjectsAreComparedWithTheirModels() throws Exception {
		// The new project has no models, so the comparison must show PART's name for the first
		// project and "No models." for this one.
		String other = createProject("projtest-other-" + SUFFIX);
		String compare = page("/projects/compare?projectIds=" + projectId + "&projectIds=" + other);
		String comparison = compare.substring(compare.indexOf("<h2>Comparison</h2>"));
		assertTrue(comparison.contains("projtest-one-" + SUFFIX) && comparison.contains("projtest-other-" + SUFFIX));
		assertTrue(comparison.contains("<td>Explaining PART</td>") && comparison.contains("No models."), comparison);
	}
}
