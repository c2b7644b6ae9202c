/*
 * Runs a project's custom-model jobs against a database created just for this process. Setup fills
 * table train with 40 rows and table eval with the first 10 ids. It stores an EVALUATION and a
 * TRAINING data source, the input and output mappings, and a CUSTOM model row, then starts a
 * Python HTTP process and waits until its port answers. The five tests run in order and build on
 * each other: the upload puts the files in place, training and choosing rely on them, and
 * evaluation uses the chosen model. One login session kept in a static field serves them all, and
 * the cleanup removes the files, rows and database.
 */
package com.selnenor.dittorulebased.client.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Database;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.MasterCode;
import com.selnenor.core.Model;
import com.selnenor.core.Project;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittocustommodel.core.CustomModel;
import com.selnenor.dittocustommodel.core.PythonModel;
import com.selnenor.security.EncryptionSalt;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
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

// The CUSTOM model of a project on the models tab (upload, train, choose and evaluate) against the custom-model API
// stand-in, and the training of a PYTHON_RISE_CLASIFIER row through the Jep stand-in, through the real security chain.
// The project, its data sources (tables train and eval of a database of this test), mappings and CUSTOM model are
// made as the project pages make them; the model files and the DittoJavaAPI script are 002_core's test data.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomModelJobsTest {

	/**
	 * The process id keeps the database name apart from those of other JVMs running at the same
	 * time; the project takes the same name.
	 */
	static final String DB = "selnenor_custom_test_" + ProcessHandle.current().pid();
	/**
	 * Receives the Python process's combined output; the training test reads it to see which
	 * requests the process answered.
	 */
	static final File API_LOG = new File("logs/custom_model_api.web-test.log");
	static Connection connection;
	static Project project;
	static DataSource training;
	static Process api;
	static MockHttpSession session;

	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void createProjectAndStartApi() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		// Dropping first clears a database left behind by an earlier process that had the same id.
		MySQL.executeUpdate("DROP DATABASE IF EXISTS " + DB, connection);
		MySQL.executeUpdate("CREATE DATABASE " + DB, connection);
		String columns = "id INT PRIMARY KEY, amount DOUBLE, country VARCHAR(8), class VARCHAR(8)";
		MySQL.executeUpdate("CREATE TABLE " + DB + ".train (" + columns + ")", connection);
		// eval also gets the columns the evaluation writes back, all nullable, so its rows start
		// with class, probability and matchingRule empty.
		MySQL.executeUpdate("CREATE TABLE " + DB + ".eval (" + columns + ", probability DOUBLE NULL, matchingRule TEXT NULL,"
				+ " createdUserId VARCHAR(64), createdTimestamp DATETIME(3), lastUpdatedUserId VARCHAR(64), lastUpdatedTimestamp DATETIME(3))", connection);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i <= 40; i++) {
			// Amount is i*211 mod 1000, and class is yes above 500. For example, i=1 gives 211,
			// SG, no, and i=3 gives 633, ID, yes.
			rows.add("(" + i + "," + i * 211 % 1000 + ",'" + new String[] { "ID", "SG", "MY" }[i % 3] + "','" + (i * 211 % 1000 > 500 ? "yes" : "no") + "')");
		}
		MySQL.executeUpdate("INSERT INTO " + DB + ".train VALUES " + String.join(",", rows), connection);
		// eval takes ids 1 to 10 with a different amount, id*97 mod 1000, and no class. Ids 2 to 6
		// get 194, 291, 388, 485 and 582, which is why only id 6 is expected as yes later.
		MySQL.executeUpdate("INSERT INTO " + DB + ".eval (id, amount, country) SELECT id, id * 97 % 1000, country FROM " + DB + ".train WHERE id <= 10", connection);

		project = new Project();
		project.setName(DB);
		project.setStatus("A");
		project.setCreatedUserId("1");
		project.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		Project.insertObject(project, connection);
		Map<String, String> settings = Database.getDatabaseConfiguration();
		// TRAINING comes last, so training holds that data source once the loop ends.
		for (String phaseType : new String[] { "EVALUATION", "TRAINING" }) {
			DataSource dataSource = new DataSource();
			dataSource.setProjectId(project.getId());
			dataSource.setName(phaseType);
			dataSource.setStatus("A");
			dataSource.setPhaseType(phaseType);
			dataSource.setType(DataSource.TYPE_DB);
			dataSource.setSubType(DataSource.SUBTYPE_MYSQL);
			dataSource.setDbHost(settings.get("SQL_HOST"));
			dataSource.setDbPort(settings.get("SQL_PORT"));
			dataSource.setDbUsername(settings.get("SQL_USER"));
			dataSource.setDbSalt(EncryptionSalt.generateRandomSalt());
			// The configured SQL password is decrypted with SQL_CREDENTIALS and re-encrypted under
			// this row's own salt, the stored form that getPlainPassword in DataSourceServiceImpl
			// decrypts.
			dataSource.setDbPassword(EncryptionSalt.encrypt(EncryptionSalt.decrypt(settings.get("SQL_PASSWORD"), settings.get("SQL_CREDENTIALS")), dataSource.getDbSalt()));
			dataSource.setDbName(DB);
			dataSource.setDbTableName(phaseType.equals("TRAINING") ? "train" : "eval");
			dataSource.setCreatedUserId("1");
			dataSource.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
			DataSource.insertObject(dataSource, connection);
			training = dataSource;
		}
		List<DataSourceIOMapping> mappings = new ArrayList<DataSourceIOMapping>();
		String[][] keys = { { "amount", "I" }, { "country", "I" }, { "class", "O" } };
		for (int i = 0; i < keys.length; i++) {
			DataSourceIOMapping ioMapping = new DataSourceIOMapping();
			ioMapping.setDataSourceId(training.getId());
			ioMapping.setKey(keys[i][0]);
			// Inputs take their position as key index (amount 0, country 1), and the output class
			// gets 0.
			ioMapping.setKeyIndex(keys[i][1].equals("I") ? i : 0);
			ioMapping.setType(keys[i][1]);
			mappings.add(ioMapping);
		}
		DataSourceIOMapping.insertObjects(mappings, connection);
		// The CUSTOM row is built from the MODEL_SUBTYPE master code for the custom subtype and
		// tied to the TRAINING data source.
		Model.insertObject(new CustomModel(MasterCode.selectObjectByCondition(
				Map.of(MasterCode.TYPE, "MODEL_SUBTYPE", MasterCode.KEY, CustomModel.CUSTOM_MODEL_SUBTYPE), connection), training), connection);

		// The Python process must listen on the port of CUSTOM_MODEL_API_URL. A listener already
		// there would answer in its place, so the test first asserts that the port is free.
		int port = URI.create(Application.getApplicationConfiguration().get("CUSTOM_MODEL_API_URL")).getPort();
		assertFalse(answers(port), "port " + port + " of CUSTOM_MODEL_API_URL is in use already");
		API_LOG.getParentFile().mkdirs();
		// The interpreter comes from the jep.python property, else /usr/bin/python3; stdout and
		// stderr both go to API_LOG.
		api = new ProcessBuilder(System.getProperty("jep.python", "/usr/bin/python3"), "stubs/custom_model_api.py")
				.redirectErrorStream(true).redirectOutput(API_LOG).start();
		// Polls up to 100 times at 100 ms intervals, about ten seconds, for the port to accept a
		// connection.
		for (int i = 0; i < 100 && !answers(port); i++) {
			Thread.sleep(100);
		}
		assertTrue(answers(port), "the custom-model API stand-in did not start: see " + API_LOG);
	}

	@AfterAll
	static void removeProjectAndStopApi() throws Exception {
		if (api != null) {
			api.destroy();
		}
		// Removes the folder the upload test copied the model files into, then the rows from
		// children to parents, and finally the test database.
		FileUtils.deleteDirectory(new File(Application.getApplicationConfiguration().get("CUSTOM_FILE_PATH") + project.getId()));
		MySQL.executeUpdate("DELETE FROM model WHERE dataSourceId = '" + training.getId() + "'", connection);
		MySQL.executeUpdate("DELETE FROM data_source_io_mapping WHERE dataSourceId = '" + training.getId() + "'", connection);
		MySQL.executeUpdate("DELETE FROM data_source WHERE projectId = '" + project.getId() + "'", connection);
		MySQL.executeUpdate("DELETE FROM project WHERE id = " + project.getId(), connection);
		MySQL.executeUpdate("DROP DATABASE IF EXISTS " + DB, connection);
		connection.close();
	}

	static boolean answers(int port) {
		// Any exception, such as a refused connection, counts as not answering; the socket is
		// closed at once when it does connect.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeEach
	void logIn() throws Exception {
		// Logs in before the first test only; the later ordered tests reuse the static session and
		// therefore share its state.
		if (session == null) {
			session = (MockHttpSession) mvc.perform(post("/login").param("userName", "admin").param("password", "Admin2026").param("type", "I")
					.with(csrf())).andReturn().getRequest().getSession();
		}
	}

	// the address the request redirects to
	String send(MockHttpServletRequestBuilder request) throws Exception {
		// Returns null when the response is not a redirect.
		return mvc.perform(request.session(session).with(csrf())).andReturn().getResponse().getRedirectedUrl();
	}

	String projectUrl(String path) {
		return "/projects/" + project.getId() + path;
	}

	static Model model(String subType) {
		// get() throws when no model of that subtype exists under the training data source.
		return Model.selectObjectsByConditionWithoutBinary("dataSourceId", training.getId(), connection).stream()
				.filter(model -> model.getSubType().equals(subType)).findFirst().get();
	}

	static MockMultipartFile upload(String name) throws Exception {
		// Each part is named files, and the relative path resolves against the working directory
		// the tests run in.
		return new MockMultipartFile("files", name, null, Files.readAllBytes(new File("002_core/src/test/resources/custom-model/" + name).toPath()));
	}

	// the models form with the CUSTOM row and the module's files
	String uploadCustomModel(String folder) throws Exception {
		// Posts the models form with only the CUSTOM row, the two module files and the target
		// folder; testingSize is sent as -1.0.
		return send(multipart(projectUrl("/models/update")).file(upload("fraud_model.py")).file(upload("requirements.txt"))
				.param("models[0].id", model("CUSTOM").getId()).param("models[0].status", "A").param("models[0].subType", "CUSTOM")
				.param("models[0].name", "Fraud model").param("models[0].description", "uploaded").param("models[0].testingSize", "-1.0")
				.param("models[0].configuration", "").param("models[0].customFilePath", folder)
				.param("models[0].customModuleName", "fraud_model.py").param("models[0].customMethodName", "predict"));
	}

	@Test
	@Order(1)
	void theCustomModelFilesAreUploaded() throws Exception {
		File notAFolder = new File("004_web/target/not-a-folder");
		// A plain file, so a folder path beneath it cannot be created, and the upload must report
		// trainingModelError=true.
		notAFolder.createNewFile();
		assertTrue(uploadCustomModel(notAFolder.getPath() + "/models/").contains("trainingModelError=true"));

		String folder = Application.getApplicationConfiguration().get("CUSTOM_FILE_PATH") + project.getId() + "/";
		String url = uploadCustomModel(folder);

		assertTrue(url.contains("trainingModelError=false"), url);
		// The folder holds exactly the two uploads under their plain names, with no temporary
		// copies or other files.
		assertEquals(Set.of("fraud_model.py", "requirements.txt"), Set.of(new File(folder).list()));
		Model custom = model("CUSTOM");
		assertEquals(List.of("Fraud model", folder, "fraud_model.py", "predict"),
				List.of(custom.getName(), custom.getCustomFilePath(), custom.getCustomModuleName(), custom.getCustomMethodName()));
	}

	@Test
	@Order(2)
	void trainingHasTheApiCheckTheDependencies() throws Exception {
		// Only the path is compared; the query string that carries the result flags is stripped.
		assertEquals(projectUrl(""), send(post(projectUrl("/models/train"))).replaceAll("\\?.*", ""));

		// Training must have reached the API's dependencies endpoint with a 200 answer, as
		// recorded in API_LOG.
		assertTrue(Files.readString(API_LOG.toPath()).contains("\"POST /api/django/dependencies/ HTTP/1.1\" 200"), Files.readString(API_LOG.toPath()));
	}

	@Test
	@Order(3)
	void theChosenCustomModelEvaluatesAHandEnteredInstance() throws Exception {
		// Choosing sets isSelectedModel on the CUSTOM row, which the evaluation steps below rely
		// on.
		assertTrue(send(post(projectUrl("/models/choose")).param("models[0].id", model("CUSTOM").getId()).param("models[0].isSelectedModel", "true"))
				.contains("choosenTrainingModelError=false"));
		assertTrue(model("CUSTOM").getIsSelectedModel());

		// A hand-entered instance with amount 900 and country ID. The project page must then show
		// class = yes, probability 0.9 and the rule amount > 500.
		assertTrue(send(post(projectUrl("/evaluation/test")).param("keyValueInputs[0].key", "amount").param("keyValueInputs[0].value", "900")
				.param("keyValueInputs[1].key", "country").param("keyValueInputs[1].value", "ID")).contains("keyValueInputsError=false"));
		String page = mvc.perform(get(projectUrl("")).session(session)).andReturn().getResponse().getContentAsString();
		assertTrue(page.matches("(?s).*<td>class = yes</td>\\s*<td>0.9</td>\\s*<td>amount &gt; 500</td>.*"), page);
	}

	@Test
	@Order(4)
	void theChosenCustomModelEvaluatesAnIdRangeIntoTheEvaluationTable() throws Exception {
		// Ids 2 to 6 are evaluated and written back into eval, while rows outside that range keep
		// class NULL, so the query below returns exactly five rows.
		assertTrue(send(post(projectUrl("/evaluation/manual")).param("lowerBoundary", "2").param("upperBoundary", "6")).contains("boundariesError=false"));

		List<String> evaluated = new ArrayList<String>();
		ResultSet resultSet = connection.createStatement().executeQuery("SELECT id, class, matchingRule FROM " + DB + ".eval WHERE class IS NOT NULL ORDER BY id");
		while (resultSet.next()) {
			evaluated.add(resultSet.getString(1) + " " + resultSet.getString(2) + " " + resultSet.getString(3));
		}
		assertEquals(List.of("2 no amount <= 500", "3 no amount <= 500", "4 no amount <= 500", "5 no amount <= 500", "6 yes amount > 500"), evaluated);
	}

	@Test
	@Order(5)
	void trainingAlsoTrainsAPythonModelRow() throws Exception {
		// a model row that names a script, as the agents' side makes it
		MySQL.executeUpdate("INSERT INTO model (dataSourceId, name, status, type, subType, isBestModel, isSelectedModel, isExplainedModel,"
				+ " isTrained, isTested, accuracy, testingSize, path) VALUES ('" + training.getId() + "', 'Rule classifier', 'A', 'RULE', '"
				+ PythonModel.PYTHON_RISE_CLASSIFIER_MODEL_SUBTYPE + "', 0, 0, 0, 1, 1, -1, 0.2, '"
				+ new File("002_core/src/test/resources/python/rise_classifier.py").getAbsolutePath() + "')", connection);

		// Training now also runs the script named by the inserted row.
		send(post(projectUrl("/models/train")));

		Model trained = model(PythonModel.PYTHON_RISE_CLASSIFIER_MODEL_SUBTYPE);
		assertEquals(1.0, trained.getAccuracy());
		// A total of 40 equals every row of train, and an accuracy of 1.0 means every row was
		// classified correctly.
		assertEquals(40.0, trained.getTotal());
		assertTrue(trained.getModelString().startsWith("IF amount in [9, 486]"), trained.getModelString());
	}
}
