/*
 * Trains, tests and evaluates a PythonModel whose path names the test resource
 * python/rise_classifier.py, using two tables built by StubsTestData. setUp creates a 40-row
 * training table and a 10-row testing table, stores a RULE model row that points at the script,
 * and rebuilds that row as a PythonModel. The ordered tests share the static model: training
 * results are saved and reread, testing updates the same object, evaluation reads rows 1 to 6, and
 * the last two tests check that training and testing close their connections to the test database.
 */
package com.selnenor.dittocustommodel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.core.DataSource;
import com.selnenor.core.Model;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A PYTHON_RISE_CLASIFIER model running the DittoJavaAPI script python/rise_classifier.py through the Jep
 * stand-in: trained on one table and saved as Training saves it, tested on another table whose first two rows are
 * labelled wrongly, then evaluating rows.
 * Training comes first, as Jep takes its JepConfig only before the first interpreter; training again comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PythonModelTest extends StubsTestData {

	// what Training passes
	private static final String[] IMPORTS = { "import sys", "import numpy as np" };

	private static DataSource testing;
	private static PythonModel model;

	@BeforeAll
	static void setUp() throws Exception {
		// amount is i * 211 % 1000; for example, row 1 has 211 and is labelled no, and row 3 has
		// 633 and is labelled yes.
		DataSource training = createTable("stubs_training", 40, 211, 0);
		// amount is i * 97 % 1000, and the first two rows are labelled the opposite way: row 1 has
		// 97, but (97 > 500) != (1 <= 2) is true, so it is labelled yes.
		testing = createTable("stubs_testing", 10, 97, 2);

		// a model row that names a script, as the agents' side makes it
		Model row = new Model();
		row.setDataSourceId(training.getId());
		row.setName("stubs-py rule classifier");
		row.setStatus("A");
		row.setType(Model.RULE_MODEL_TYPE);
		row.setSubType(PythonModel.PYTHON_RISE_CLASSIFIER_MODEL_SUBTYPE);
		Model.resetImportantModels(row);
		Model.resetTrainedAndTestedModel(row);
		Model.resetModelPerformance(row);
		row.setTestingSize(Model.DEFAULT_TESTING_SIZE);
		// The classpath resource is turned into a filesystem path, so the script can be found by
		// file name.
		row.setPath(Path.of(PythonModelTest.class.getResource("/python/rise_classifier.py").toURI()).toString());
		Model.insertObject(row, connection);
		model = new PythonModel(Model.selectObjectByCondition("id", row.getId(), connection));
	}

	@Test
	@Order(1)
	void trainsOnTheTrainingTable() {
		PythonModel.trainAndSaveModel(model, IMPORTS, connection);
		// Saves what training set, then rereads the row, so the assertions see the stored values
		// and files.
		Model.updateObjects(List.of(model), connection);
		model = new PythonModel(Model.selectObjectByCondition("id", model.getId(), connection));

		// All 40 training rows are counted, and all are classified correctly.
		assertEquals(40.0, model.getTotal());
		assertEquals(1.0, model.getAccuracy());
		assertTrue(model.getModelString().startsWith("IF amount in [9, 486] AND country in {ID, MY, SG} THEN no (17)"), model.getModelString());
		assertNotNull(model.getMainFile());
		assertNotNull(model.getSecondaryFile());
	}

	@Test
	@Order(2)
	void testsOnAnotherTable() {
		PythonModel.testAndSaveModel(model, testing, IMPORTS, connection);

		assertEquals(10.0, model.getTotal());
		// The model predicts by amount, so it gets wrong only the two mislabelled rows: 8 of 10
		// gives 0.8.
		assertEquals(0.8, model.getAccuracy());
	}

	@Test
	@Order(3)
	void evaluatesRows() {
		// The range is inclusive: ids 1 to 6.
		List<Map<String, Object>> rows = rowsInRange(testing, 1, 6);

		List<EvaluationResult> results = PythonModel.evaluateInstance(model, rows, IMPORTS, connection);

		assertEquals(6, results.size());
		for (int i = 0; i < rows.size(); i++) {
			// The expected class is worked out from amount, not read from the stored label, which
			// is wrong for rows 1 and 2; amount comes back as a Double because the column is
			// DOUBLE.
			String expected = ((Double) rows.get(i).get("amount")) > 500 ? "yes" : "no";
			assertEquals(rows.get(i).get("id").toString(), results.get(i).getId());
			assertEquals(Map.of(expected, 1.0), results.get(i).getProbabilitiesMap());
			assertEquals(expected, ((Map<?, ?>) results.get(i).getMatchingRule()).get("class"));
		}
	}

	@Test
	@Order(4)
	void trainsAgainInTheSameJvm() {
		// Resets performance first, so the accuracy asserted can only come from this training.
		Model.resetModelPerformance(model);

		PythonModel.trainAndSaveModel(model, IMPORTS, connection);

		assertEquals(1.0, model.getAccuracy());
	}

	@Test
	@Order(5)
	void trainingClosesTheTrainingTablesConnection() throws Exception {
		// Ids of connections open before the call; assertClosedSince waits up to about two seconds
		// for any newer ones to go.
		Set<String> before = openConnections();

		PythonModel.trainAndSaveModel(model, IMPORTS, connection);
		assertClosedSince(before);
	}

	@Test
	@Order(6)
	void testingClosesTheTestingTablesConnection() throws Exception {
		Set<String> before = openConnections();

		PythonModel.testAndSaveModel(model, testing, IMPORTS, connection);
		assertClosedSince(before);
	}
}
