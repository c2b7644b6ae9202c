/*
 * Runs Training, Evaluating, WekaModel and InstanceExtension end to end over thirteen ordered
 * steps that share static state. Setup creates a train table of 48 labelled rows and an eval table
 * of 12 unlabelled rows with result columns, in a database named after the process id. It also
 * creates a project, TRAINING and EVALUATION data sources, and four mappings on the training
 * source. The steps create the default models, train them, remap and retrain them unchanged,
 * evaluate one instance, an id range, the rows not yet evaluated and an agent's events, and check
 * that the results are written back into eval. Later steps rely on earlier ones: the rows still
 * unevaluated depend on which rows step 6 wrote, and step 11 reuses step 8's agent. The last three
 * steps check that connections to the test database are closed.
 */
package com.selnenor.dittorulebased.core;

import static org.junit.jupiter.api.Assertions.*;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Database;
import com.selnenor.core.Agent;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.Model;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.file.Util;
import com.selnenor.dittorulebased.extension.InstanceExtension;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.security.EncryptionSalt;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.rules.part.ClassifierDecList;
import weka.core.Instances;

// The model jobs on a training and an evaluation table that the test creates in its own database (one per process)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WekaModelsTest {

	/**
	 * The process id keeps concurrent runs from sharing a database.
	 */
	static final String DB = "selnenor_ml_test_" + ProcessHandle.current().pid();
	/**
	 * The Weka model subtypes; each is checked one by one after training.
	 */
	static final List<String> WEKA_SUBTYPES = List.of(WekaModel.MODEL_SUBTYPES);

	static Connection connection;
	static Project project;
	static DataSource training;
	static DataSource evaluation;
	static User user;
	/**
	 * Created in step 8 and reused in step 11.
	 */
	static Agent agent;

	@BeforeAll
	static void createTablesAndProject() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		// Starts each run from an empty database.
		MySQL.executeUpdate("DROP DATABASE IF EXISTS " + DB, connection);
		MySQL.executeUpdate("CREATE DATABASE " + DB, connection);
		String columns = "id INT PRIMARY KEY, channel VARCHAR(16), amount DOUBLE, age INT, class VARCHAR(8)";
		MySQL.executeUpdate("CREATE TABLE " + DB + ".train (" + columns + ")", connection);
		// Beyond the training columns, eval has the columns that evaluation writes back:
		// probability, matchingRule and the audit fields. class starts out NULL in every row.
		MySQL.executeUpdate("CREATE TABLE " + DB + ".eval (" + columns + ", probability DOUBLE NULL, matchingRule TEXT NULL,"
				+ " createdUserId VARCHAR(64), createdTimestamp DATETIME(3), lastUpdatedUserId VARCHAR(64), lastUpdatedTimestamp DATETIME(3))", connection);
		String[] channels = { "web", "shop", "phone" };
		List<String> trainRows = new ArrayList<String>();
		List<String> evalRows = new ArrayList<String>();
		for (int i = 1; i <= 48; i++) {
			// For example, i = 12 gives amount 444 on channels[0], which is web, so the row is
			// yes.
			int amount = i * 37 % 1000;
			// && binds tighter than ||, so a row is yes when it is web with an amount over 400, or
			// has any amount over 800: i = 27 gives 999, which is yes on any channel.
			boolean yes = channels[i % 3].equals("web") && amount > 400 || amount > 800;
			// % binds tighter than +, so age is 20 + (i * 7 % 50): i = 8 gives 20 + 6 = 26.
			trainRows.add("(" + i + ",'" + channels[i % 3] + "'," + amount + "," + (20 + i * 7 % 50) + ",'" + (yes ? "yes" : "no") + "')");
			// Eval rows shift the channel by one (i = 1 gives phone) and leave class unset.
			evalRows.add("(" + i + ",'" + channels[(i + 1) % 3] + "'," + (i * 53 % 1000) + "," + (25 + i) + ")");
		}
		MySQL.executeUpdate("INSERT INTO " + DB + ".train VALUES " + String.join(",", trainRows), connection);
		// Only rows 1 to 12 are inserted here; step 9 adds rows 13 and 14.
		MySQL.executeUpdate("INSERT INTO " + DB + ".eval (id, channel, amount, age) VALUES " + String.join(",", evalRows.subList(0, 12)), connection);

		project = new Project();
		// nanoTime makes the project name unique across runs.
		project.setName("mltest" + System.nanoTime());
		project.setStatus("A");
		assertEquals(STATUS.PASS, Project.insertObject(project, connection));
		training = newDataSource("TRAINING", "train");
		evaluation = newDataSource("EVALUATION", "eval");
		String[] keys = { "channel", "amount", "age", "class" };
		List<DataSourceIOMapping> mappings = new ArrayList<DataSourceIOMapping>();
		for (int i = 0; i < keys.length; i++) {
			DataSourceIOMapping mapping = new DataSourceIOMapping();
			mapping.setDataSourceId(training.getId());
			mapping.setKey(keys[i]);
			mapping.setKeyIndex(i);
			// channel, amount and age are inputs with keyIndex 0 to 2, and class is the output.
			mapping.setType(i < 3 ? "I" : "O");
			mappings.add(mapping);
		}
		assertEquals(STATUS.PASS, DataSourceIOMapping.insertObjects(mappings, connection));
		// Evaluations by this user write "1" as lastUpdatedUserId, which later steps assert.
		user = User.selectObjectByCondition("id", "1", connection);
	}

	// The password is stored encrypted with a new salt, as SQL.openConnection(DataSource) reads it
	static DataSource newDataSource(String phaseType, String table) throws Exception {
		// Connects with a fixed local host, port and account rather than those in the database
		// configuration.
		DataSource dataSource = new DataSource();
		dataSource.setProjectId(project.getId());
		dataSource.setName(phaseType);
		dataSource.setStatus("A");
		dataSource.setPhaseType(phaseType);
		dataSource.setType("DB");
		dataSource.setSubType("MYSQL");
		dataSource.setDbHost("127.0.0.1");
		dataSource.setDbPort("3306");
		dataSource.setDbUsername("dittoUser");
		dataSource.setDbSalt(EncryptionSalt.generateRandomSalt());
		dataSource.setDbPassword(EncryptionSalt.encrypt("DittoPass2026", dataSource.getDbSalt()));
		dataSource.setDbName(DB);
		dataSource.setDbTableName(table);
		assertEquals(STATUS.PASS, DataSource.insertObject(dataSource, connection));
		return dataSource;
	}

	@AfterAll
	static void dropTablesAndProject() throws Exception {
		// The two ids joined into an IN list; rows that refer to the data sources and project are
		// deleted before those rows themselves.
		String dataSourceIds = training.getId() + "," + evaluation.getId();
		MySQL.executeUpdate("DELETE FROM model WHERE dataSourceId IN (" + dataSourceIds + ")", connection);
		MySQL.executeUpdate("DELETE FROM data_source_io_mapping WHERE dataSourceId IN (" + dataSourceIds + ")", connection);
		MySQL.executeUpdate("DELETE FROM data_source WHERE id IN (" + dataSourceIds + ")", connection);
		MySQL.executeUpdate("DELETE FROM agent WHERE projectId = " + project.getId(), connection);
		MySQL.executeUpdate("DELETE FROM project WHERE id = " + project.getId(), connection);
		MySQL.executeUpdate("DROP DATABASE " + DB, connection);
		connection.close();
	}

	/**
	 * Keyed by subtype; Collectors.toMap throws on a duplicate key, so two models with one subtype
	 * fail the test.
	 */
	static Map<String, Model> models() {
		return Model.selectObjectsByCondition("dataSourceId", training.getId(), connection).stream()
				.collect(Collectors.toMap(Model::getSubType, model -> model));
	}

	static Map<String, Object> evaluationRow(int id) {
		// One eval row by id; get(0) throws if no such row exists.
		return MySQL.selectAllColumnsInRange(DB + ".eval", "id", id, id, connection).get(0);
	}

	// the ids of the connections open to the test's database
	static Set<String> openConnections() {
		return new HashSet<String>(com.selnenor.data.database.Util.convertResultSetToList(
				MySQL.executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE DB = '" + DB + "'", connection)));
	}

	// the connections opened since before are closed (one just closed may take a moment to go)
	static void assertClosedSince(Set<String> before) throws Exception {
		for (int i = 0; i < 20 && !before.containsAll(openConnections()); i++) {
			Thread.sleep(100);
		}
		assertTrue(before.containsAll(openConnections()), openConnections() + " open, " + before + " before");
	}

	@Test
	@Order(1)
	void defaultModelsAreCreatedFromMasterCode() {
		assertEquals(STATUS.PASS, Training.constructAndSaveDefaultModels(training, connection));

		Map<String, Model> models = models();
		// The Weka models plus the CUSTOM model make seven.
		assertEquals(7, models.size());
		assertTrue(models.keySet().containsAll(WEKA_SUBTYPES));
		assertEquals("CUSTOM", models.get("CUSTOM").getType());
		assertEquals("-C 0.25 -M 1", models.get("PART").getConfiguration());
		// -1 is the accuracy of a model that has not been trained yet.
		assertEquals(-1d, models.get("J48").getAccuracy());
	}

	@Test
	@Order(2)
	void allSixWekaModelsAreTrained() {
		// Loaded without their binary files, as training starts from the mappings and the training
		// table.
		List<Model> models = Model.selectObjectsByConditionWithoutBinary("dataSourceId", training.getId(), connection);
		assertEquals(STATUS.PASS, Training.trainAndSaveAllModels(models, connection));

		Map<String, Model> trained = models();
		// The best accuracy among all stored models, CUSTOM included.
		double best = trained.values().stream().mapToDouble(Model::getAccuracy).max().getAsDouble();
		for (String subType : WEKA_SUBTYPES) {
			Model model = trained.get(subType);
			assertTrue(model.getAccuracy() > 0.8, subType);
			// All 48 training rows are counted.
			assertEquals(48d, model.getTotal());
			assertNotNull(model.getModelString(), subType);
			assertNotNull(model.getModelJSON(), subType);
			// Only J48 and RANDOM_TREE produce a graph.
			assertEquals(subType.equals("J48") || subType.equals("RANDOM_TREE"), model.getModelGraph() != null, subType);
			// A model is marked best exactly when it reaches the top accuracy, so a tie marks more
			// than one.
			assertEquals(model.getAccuracy() == best, model.getIsBestModel(), subType);
			// The stored main file must deserialise into a Weka classifier.
			assertInstanceOf(AbstractClassifier.class, Util.convertBytesToObject(model.getMainFile()), subType);
		}
		assertTrue(trained.get("RANDOM_FOREST").getIsSelectedModel());
		assertTrue(trained.get("PART").getIsExplainedModel());
		assertTrue(trained.get("PART").getModelJSON().contains("ClassifierDecisionListRule_0"));
	}

	@Test
	@Order(3)
	void modelsStayIntactWhenRemappedRetrainedAndReloaded() {
		Map<String, Model> before = models();
		// Running it again over existing models must keep their files, header and text as they
		// were.
		assertEquals(STATUS.PASS, Training.constructAndSaveDefaultModels(training, connection));
		Map<String, Model> remapped = models();
		for (String subType : WEKA_SUBTYPES) {
			assertArrayEquals(before.get(subType).getMainFile(), remapped.get(subType).getMainFile(), subType);
			assertArrayEquals(before.get(subType).getAttributesHeader(), remapped.get(subType).getAttributesHeader(), subType);
			assertEquals(before.get(subType).getModelString(), remapped.get(subType).getModelString(), subType);
		}

		// Retraining on the same rows must reproduce the same accuracy and model text.
		assertEquals(STATUS.PASS, Training.trainAndSaveAllModels(
				Model.selectObjectsByConditionWithoutBinary("dataSourceId", training.getId(), connection), connection));
		Map<String, Model> retrained = models();
		for (String subType : WEKA_SUBTYPES) {
			assertEquals(before.get(subType).getAccuracy(), retrained.get(subType).getAccuracy(), subType);
			assertEquals(before.get(subType).getModelString(), retrained.get(subType).getModelString(), subType);
			assertInstanceOf(AbstractClassifier.class, Util.convertBytesToObject(retrained.get(subType).getMainFile()), subType);
		}

		// Binaries given uncompressed (as PythonModel sets them) read back as given
		Model custom = retrained.get("CUSTOM");
		// Plain serialised strings stand in the CUSTOM row's binary columns, and must come back
		// byte for byte.
		custom.setMainFile(Util.convertObjectToBytes("[rules]"));
		custom.setSecondaryFile(Util.convertObjectToBytes("{probabilities}"));
		assertEquals(STATUS.PASS, Model.updateObjects(List.of(custom), connection));
		assertArrayEquals(custom.getMainFile(), models().get("CUSTOM").getMainFile());
		assertArrayEquals(custom.getSecondaryFile(), models().get("CUSTOM").getSecondaryFile());
	}

	@Test
	@Order(4)
	void oneInstanceIsEvaluatedWithPartsMatchingRule() {
		// amount is given as text and parsed to 650.0; web with an amount over 400 is labelled yes
		// in the training data.
		Map<String, Object> instance = new HashMap<String, Object>(Map.of("channel", "web", "amount", "650", "age", "30"));
		EvaluationResult result = Evaluating.evaluateInstance(training, instance, user, connection);

		assertEquals(Map.of("class", "yes"), result.getOutputInstanceMap());
		assertTrue(result.getProbabilitiesMap().get("yes") > 0.5);
		// With two classes, the probabilities must add up to 1.
		assertEquals(1d, result.getProbabilitiesMap().get("yes") + result.getProbabilitiesMap().get("no"), 1e-9);
		assertTrue(result.getMatchingRule().toString().contains("channel = web"), result.getMatchingRule().toString());
	}

	@Test
	@Order(5)
	void unknownNominalValueGivesTheInvalidResult() {
		// fax is none of web, shop or phone, so it is not a value of the nominal channel
		// attribute.
		Map<String, Object> instance = new HashMap<String, Object>(Map.of("channel", "fax", "amount", "650", "age", "30"));
		EvaluationResult result = Evaluating.evaluateInstance(training, instance, user, connection);

		assertNull(result.getOutputInstanceMap());
		// The invalid result gives every class a probability of -1.
		assertEquals(Map.of("yes", -1d, "no", -1d), result.getProbabilitiesMap());
		assertEquals("Value not defined for given nominal attribute!", result.getMatchingRule());
	}

	@Test
	@Order(6)
	void anIdRangeIsEvaluatedAndWrittenBack() {
		// The range is inclusive, so ids 2 to 4 give three results.
		List<EvaluationResult> results = Evaluating.manualEvaluateInstances(null, training, evaluation, 2, 4, user, connection);

		assertEquals(3, results.size());
		for (EvaluationResult result : results) {
			Map<String, Object> row = evaluationRow(Integer.parseInt(result.getId()));
			String predicted = (String) result.getOutputInstanceMap().get("class");
			assertEquals(predicted, row.get("class"));
			assertEquals(result.getProbabilitiesMap().get(predicted), row.get("probability"));
			// The matching rule is written back as its text form.
			assertEquals(((ClassifierDecList) result.getMatchingRule()).toString(), row.get("matchingRule"));
			assertEquals("1", row.get("lastUpdatedUserId"));
		}
		// Rows outside the range keep their NULL results.
		assertNull(evaluationRow(1).get("probability"));
		assertNull(evaluationRow(5).get("probability"));
	}

	@Test
	@Order(7)
	void rowsNotYetEvaluatedAreEvaluatedUpToALimit() {
		// The expected ids are the rows whose class is still NULL after step 6 wrote rows 2 to 4,
		// taken in id order: 1, 5 and 6.
		List<EvaluationResult> results = Evaluating.manualEvaluateInstances(null, training, evaluation, false, 3, 0, user, connection);

		assertEquals(List.of("1", "5", "6"), results.stream().map(EvaluationResult::getId).collect(Collectors.toList()));
		assertNotNull(evaluationRow(6).get("class"));
		// Row 7 lies past the three rows taken, so it stays unevaluated.
		assertNull(evaluationRow(7).get("class"));
	}

	@Test
	@Order(8)
	void anAgentsEventsAreEvaluatedAndCounted() {
		agent = new Agent();
		agent.setProjectId(project.getId());
		agent.setName("mltest agent");
		agent.setStatus("A");
		agent.setType("EVALUATION");
		agent.setSubType("MYSQL");
		agent.setProcessedEventInterval(2);
		// The count starts at 10, so five events give 15.
		agent.setOutgoingEvent(10);
		assertEquals(STATUS.PASS, Agent.insertObject(agent, connection));
		// Events 8 to 12 are read straight from eval, as an agent would receive them.
		List<Map<String, Object>> events = MySQL.selectAllColumnsInRange(DB + ".eval", "id", 8, 12, connection);

		List<EvaluationResult> results = Evaluating.autoEvaluateInstances(agent, training, evaluation, events, connection);

		assertEquals(5, results.size());
		// Agent evaluations are written with EVALUATION_AGENT, not with a user's id.
		assertEquals("EVALUATION_AGENT", evaluationRow(12).get("lastUpdatedUserId"));
		assertNotNull(evaluationRow(8).get("matchingRule"));
		Agent stored = Agent.selectObjectByCondition("id", agent.getId(), connection);
		assertEquals(5, stored.getProcessedEvent());
		assertEquals(15, stored.getOutgoingEvent());
	}

	@Test
	@Order(9)
	void aRowWithAnUnseenValueIsWrittenWithTheInvalidResult() {
		// Row 13 repeats a known case; row 14's channel mail was never seen in training.
		MySQL.executeUpdate("INSERT INTO " + DB + ".eval (id, channel, amount, age) VALUES (13, 'web', 650, 30), (14, 'mail', 650, 30)", connection);
		List<EvaluationResult> results = Evaluating.manualEvaluateInstances(null, training, evaluation, 13, 14, user, connection);

		assertEquals(2, results.size());
		assertEquals("yes", evaluationRow(13).get("class"));
		assertTrue((Double) evaluationRow(13).get("probability") > 0.5);
		Map<String, Object> unseen = evaluationRow(14);
		assertNull(unseen.get("class"));
		// The unseen value writes the invalid result: class NULL, probability -1 and the error
		// text.
		assertEquals(-1d, unseen.get("probability"));
		assertEquals("Value not defined for given nominal attribute!", unseen.get("matchingRule"));
		assertEquals("1", unseen.get("lastUpdatedUserId"));
	}

	@Test
	@Order(10)
	void jripRulesNameTheClassesOfJRipItself() {
		// Built once and passed to the overload that takes ready-made instances.
		Instances instances = InstanceExtension.convertDataSourceToWekaInstances(training, connection);
		// The three ways of training JRip must all produce rules that agree with JRip's own text.
		List<WekaModel> trained = List.of(WekaModel.trainAndSaveModel(new WekaModel(models().get("JRIP")), connection),
				WekaModel.trainAndSaveModel(new WekaModel(models().get("JRIP")), instances, connection),
				WekaModel.trainModelWithoutSaving(new WekaModel(models().get("JRIP")), connection));

		for (WekaModel model : trained) {
			JSONObject rules = new JSONObject(model.getModelJSON()).getJSONObject("JRIP");
			assertFalse(rules.isEmpty());
			for (String key : rules.keySet()) {
				// Each class named in the JSON must appear in the model string followed by " (".
				assertTrue(model.getModelString().contains(rules.getString(key) + " ("), rules.getString(key) + " in " + model.getModelString());
			}
		}
	}

	@Test
	@Order(11)
	void evaluatingClosesTheEvaluationTablesConnection() throws Exception {
		Set<String> before = openConnections();
		// The three evaluation paths each open the evaluation table; none may leave that
		// connection open.
		Evaluating.manualEvaluateInstances(null, training, evaluation, 2, 4, user, connection);
		Evaluating.manualEvaluateInstances(null, training, evaluation, false, 3, 0, user, connection);
		Evaluating.autoEvaluateInstances(agent, training, evaluation, MySQL.selectAllColumnsInRange(DB + ".eval", "id", 8, 9, connection), connection);

		assertClosedSince(before);
	}

	@Test
	@Order(12)
	void readingATableWithoutAMappedColumnClosesItsConnection() throws Exception {
		// The eval table has no column named missing, so reading it throws in the column lookup.
		// The method returns null, and its finally block must still close the connection.
		List<DataSourceIOMapping> mappings = new ArrayList<DataSourceIOMapping>();
		for (String key : new String[] { "missing", "class" }) {
			DataSourceIOMapping mapping = new DataSourceIOMapping();
			mapping.setDataSourceId(evaluation.getId());
			mapping.setKey(key);
			// keyIndex follows insertion order: 0 for missing, then 1 for class.
			mapping.setKeyIndex(mappings.size());
			mapping.setType(key.equals("class") ? "O" : "I");
			mappings.add(mapping);
		}
		assertEquals(STATUS.PASS, DataSourceIOMapping.insertObjects(mappings, connection));
		Set<String> before = openConnections();

		assertNull(InstanceExtension.convertDataSourceToWekaInstances(evaluation, connection));
		assertClosedSince(before);
	}

	@Test
	@Order(13)
	void makingTheDefaultModelsClosesTheTrainingTablesConnection() throws Exception {
		Set<String> before = openConnections();

		assertEquals(STATUS.PASS, Training.constructAndSaveDefaultModels(training, connection));
		assertClosedSince(before);
	}
}
