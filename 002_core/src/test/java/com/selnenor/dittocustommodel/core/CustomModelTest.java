/*
 * Takes a CUSTOM model through upload, training and evaluation against the custom-model API script
 * stubs/custom_model_api.py, which runs as a child Python process. setUp builds a 10-row table
 * through StubsTestData, starts the script on the port of CUSTOM_MODEL_API_URL, waits for that
 * port to accept connections, and stores one model row. Every test reloads that row by the shared
 * modelId, so each one sees what earlier tests saved. The @Order values fix the sequence: upload,
 * training, evaluation of a form instance, of table rows, of a row with an extra column, then an
 * upload that must fail. tearDown stops the process and deletes the model's folder.
 */
package com.selnenor.dittocustommodel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Application;
import com.selnenor.core.DataSource;
import com.selnenor.core.MasterCode;
import com.selnenor.core.Model;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The CUSTOM model of a project against the custom-model API stand-in (stubs/custom_model_api.py), started on the
 * port of CUSTOM_MODEL_API_URL from the repository root: upload, train (the dependencies call), evaluate.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomModelTest extends StubsTestData {

	/**
	 * The table built in setUp; its rows are read again in the range test.
	 */
	private static DataSource dataSource;
	/**
	 * The Python process; tearDown destroys it.
	 */
	private static Process api;
	/**
	 * Id of the stored model row; storedModel and tearDown reload the row through it.
	 */
	private static String modelId;

	@BeforeAll
	static void setUp() throws Exception {
		// amount is i * 211 % 1000, so row 2 has 422 and is labelled no, and row 3 has 633 and is
		// labelled yes; with wrong set to 0, no row carries the opposite label.
		dataSource = createTable("stubs_custom", 10, 211, 0);

		Map<String, String> settings = Application.getApplicationConfiguration();
		int port = URI.create(settings.get("CUSTOM_MODEL_API_URL")).getPort();
		// The readiness loop below only checks that the port accepts a connection, so a server
		// already there would pass it; failing here stops the test from talking to that server
		// instead.
		assertFalse(answers(port), "port " + port + " of CUSTOM_MODEL_API_URL is in use already");
		// The log file's folder must exist before start() opens the redirected output.
		new File("logs").mkdirs();
		// Standard error is merged into the same log, which is the file the startup assertion
		// names.
		api = new ProcessBuilder(PYTHON, "stubs/custom_model_api.py").redirectErrorStream(true)
				.redirectOutput(new File("logs/custom_model_api.test.log")).start();
		// Tries up to 100 times with 100 ms between tries, so the script gets about ten seconds to
		// open its port.
		for (int i = 0; i < 100 && !answers(port); i++) {
			Thread.sleep(100);
		}
		assertTrue(answers(port), "the custom-model API stand-in did not start: see logs/custom_model_api.test.log");

		// the CUSTOM model as Training.constructAndSaveDefaultModels makes it, with the folder that the models tab offers
		CustomModel model = new CustomModel(MasterCode.selectObjectByCondition(
				Map.of(MasterCode.TYPE, "MODEL_SUBTYPE", MasterCode.KEY, CustomModel.CUSTOM_MODEL_SUBTYPE), connection), dataSource);
		// PROJECT_ID contains the process id, so concurrent runs get separate model folders.
		model.setCustomFilePath(settings.get("CUSTOM_FILE_PATH") + PROJECT_ID + "/");
		model.setCustomModuleName("fraud_model.py");
		model.setCustomMethodName("predict");
		// The id is assigned on insert and read back right after, so later tests can reload the
		// row.
		Model.insertObject(model, connection);
		modelId = model.getId();
	}

	@AfterAll
	static void tearDown() throws Exception {
		api.destroy();
		// The model is reloaded to get the folder path as stored, and that folder is deleted with
		// the uploaded files.
		FileUtils.deleteDirectory(new File(new CustomModel(Model.selectObjectByCondition("id", modelId, connection)).getCustomFilePath()));
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the row from the database on each call, so a test never works on a copy that a
	 * previous test left stale.
	 */
	private static CustomModel storedModel() {
		return new CustomModel(Model.selectObjectByCondition("id", modelId, connection));
	}

	@Test
	@Order(1)
	void uploadReplacesTheFilesInTheModelFolder() throws Exception {
		CustomModel model = storedModel();
		File folder = new File(model.getCustomFilePath());
		// An extra file put in the folder first: the exact set asserted below shows that the
		// upload removes files that are not part of it.
		folder.mkdirs();
		Files.writeString(new File(folder, "old_model.py").toPath(), "");

		// Uploads every file in the /custom-model test resource folder; the assertion shows these
		// are fraud_model.py and requirements.txt.
		CustomModel.uploadCustomModelFile(model, connection, new File(getClass().getResource("/custom-model").toURI()).listFiles());

		assertEquals(Set.of("fraud_model.py", "requirements.txt"), Set.of(folder.list()));
	}

	@Test
	@Order(2)
	void trainingHasTheApiCheckTheRequirements() {
		List<String> messages = new ArrayList<String>();
		// Cast to the log4j core Logger, because addAppender is only on the core implementation.
		Logger logger = (Logger) LogManager.getLogger(CustomModel.class.getName());
		// Collects the formatted text of each event CustomModel logs; it is started before being
		// attached.
		AbstractAppender appender = new AbstractAppender("stubs-py-test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				messages.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		logger.addAppender(appender);
		try {
			CustomModel.trainModelWithoutSaving(storedModel());
		} finally {
			logger.removeAppender(appender);
		}

		assertTrue(messages.contains("Dependencies verified and installed successfully."), messages.toString());
	}

	@Test
	@Order(3)
	void evaluatesAnInstanceOfTheTestFormWhichHasNoId() {
		// Amount 900 lies above the 500 the script's rule tests, so class yes with probability 0.9
		// comes back; the instance has no id, so none is returned.
		EvaluationResult result = CustomModel.evaluateInstance(new HashMap<String, Object>(Map.of("amount", "900", "country", "ID")),
				storedModel(), "1", connection);

		assertNull(result.getId());
		assertEquals(Map.of("class", "yes"), result.getOutputInstanceMap());
		assertEquals(0.9, result.getProbabilitiesMap().get("yes"), 1e-9);
		assertEquals("amount > 500", result.getMatchingRule());
	}

	@Test
	@Order(4)
	void evaluatesTheRowsOfAnIdRange() {
		// The range is inclusive, so ids 2 to 5 give four rows.
		List<Map<String, Object>> rows = rowsInRange(dataSource, 2, 5);

		assertEquals(4, rows.size());
		for (Map<String, Object> row : rows) {
			EvaluationResult result = CustomModel.evaluateInstance(row, storedModel(), "1", connection);
			assertEquals(row.get("id").toString(), result.getId());
			// No row is labelled wrongly, so each stored label is the expected prediction.
			assertEquals(Map.of("class", row.get("class")), result.getOutputInstanceMap());
		}
	}

	@Test
	@Order(5)
	void evaluatesARowWithAnAccountNumber() {
		// The account column is not one of the data source's mappings; the extra key must not
		// change the result.
		EvaluationResult result = CustomModel.evaluateInstance(new HashMap<String, Object>(Map.of("amount", "900", "country", "ID",
				"account", "0040000000071271")), storedModel(), "1", connection);

		assertEquals(Map.of("class", "yes"), result.getOutputInstanceMap());
	}

	@Test
	@Order(6)
	void anUploadWhoseFilesAreNotSavedFails() {
		// The file does not exist, so there is nothing to copy and the upload throws.
		File missing = new File("logs/no_such_model.py");

		assertThrows(RuntimeException.class, () -> CustomModel.uploadCustomModelFile(storedModel(), connection, new File[] { missing }));
	}
}
