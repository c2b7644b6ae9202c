/*
 * Turns rows of a data source's table, and single key–value maps, into Weka instances.
 * convertDataSourceToWekaInstances reads the mapped columns of the training table, makes each
 * input numeric or nominal from its SQL type, and always makes the output column the nominal class
 * in last place. getAttributes hands back that header as a list. convertInstanceMapToWekaInstance
 * builds one instance against such a header, so a map is read with the same attributes a model was
 * trained on. Every value goes through setValue, which turns null and empty text into Weka's
 * missing value.
 */
package com.selnenor.dittorulebased.extension;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.data.database.MySQL;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class InstanceExtension {

	static Logger logger = LogManager.getLogger(InstanceExtension.class.getName());

	/**
	 * The Java types that give a numeric attribute; an input of any other type becomes nominal.
	 */
	public static final List<Integer> NUMERIC_JAVATYPEINTS = Arrays.asList(AttributeExtension.DOUBLE_JAVATYPEINT,
			AttributeExtension.BYTE_JAVATYPEINT, AttributeExtension.INTEGER_JAVATYPEINT, AttributeExtension.LONG_JAVATYPEINT);


	// Reads the training table of the data source: the inputs by keyIndex, then the output as the nominal class
	public static Instances convertDataSourceToWekaInstances(DataSource trainingDataSource, Connection connection) {
		Instances result = null;
		Connection dataSourceConnection = null;

		try {
			List<DataSourceIOMapping> mappings = DataSourceIOMapping.getInputMappings(trainingDataSource, connection);
			// Orders inputs by keyIndex, with null indexes last: indexes 2, 0, null, 1 become 0,
			// 1, 2, null.
			mappings.sort(Comparator.comparing(DataSourceIOMapping::getKeyIndex, Comparator.nullsLast(Comparator.naturalOrder())));
			// Only the first output mapping is used, and it is put last so that it lines up with
			// the class index set below; if there is no output mapping, get(0) throws and the
			// catch leaves the result null.
			mappings.add(DataSourceIOMapping.getOutputMappings(trainingDataSource, connection).get(0));

			dataSourceConnection = MySQL.openConnection(trainingDataSource);
			ResultSet resultSet = MySQL.selectAllColumns(trainingDataSource.getDbTableName(), dataSourceConnection, true);
			ResultSetMetaData metaData = resultSet.getMetaData();

			List<Object[]> rows = new ArrayList<Object[]>();

			while (resultSet.next()) {
				Object[] row = new Object[mappings.size()];

				for (int i = 0; i < mappings.size(); i++) {
					// Columns are read by name; a mapped name missing from the table makes
					// getObject throw an SQLException, so the method returns null.
					row[i] = resultSet.getObject(mappings.get(i).getKey());
				}

				rows.add(row);
			}

			ArrayList<Attribute> attributes = new ArrayList<Attribute>();

			for (int i = 0; i < mappings.size(); i++) {
				String key = mappings.get(i).getKey();
				// Keeps only the first word of the SQL type name; a name such as "INT UNSIGNED"
				// becomes "INT".
				String typeName = metaData.getColumnTypeName(resultSet.findColumn(key)).split(" ")[0];
				boolean isOutput = i == mappings.size() - 1;

				// The output is never numeric, so the class is always nominal.
				if (!isOutput && NUMERIC_JAVATYPEINTS.contains(AttributeExtension.convertAttributeType(typeName))) {
					attributes.add(new Attribute(key));
				} else {
					// The TreeSet drops duplicates and sorts the values as strings: "no", "yes",
					// "no" gives the labels [no, yes]. Null cells are left out and later become
					// missing values.
					TreeSet<String> values = new TreeSet<String>();

					for (Object[] row : rows) {
						if (row[i] != null) {
							values.add(row[i].toString());
						}
					}

					attributes.add(new Attribute(key, new ArrayList<String>(values)));
				}
			}

			// All rows are already in memory, so the table's connection is not needed to build the
			// dataset.
			MySQL.closeConnection(dataSourceConnection);

			result = new Instances(trainingDataSource.getDbTableName(), attributes, rows.size());
			result.setClassIndex(attributes.size() - 1);

			for (Object[] row : rows) {
				Instance instance = new DenseInstance(attributes.size());
				instance.setDataset(result);

				for (int i = 0; i < attributes.size(); i++) {
					setValue(instance, result.attribute(i), row[i]);
				}

				result.add(instance);
			}
		} catch (Exception e) {
			// An error before the dataset is created leaves the result null; an error while
			// filling it returns the instances added up to that point.
			logger.error(Log.getAllStackTraces(e));
		} finally {
			// Also reached when an exception skipped the close above, so the connection is not
			// left open after a failed read.
			if (!MySQL.isAnyConnectionIssue(dataSourceConnection)) {
				MySQL.closeConnection(dataSourceConnection);
			}
		}

		return result;
	}


	/**
	 * Attributes in index order; for a dataset built above, the class is the last one.
	 */
	public static List<Attribute> getAttributes(Instances instances) {
		List<Attribute> results = new ArrayList<Attribute>();

		for (int i = 0; i < instances.numAttributes(); i++) {
			results.add(instances.attribute(i));
		}

		return results;
	}


	// Values are read by attribute name; an unknown nominal value raises Weka's own exception
	public static Instance convertInstanceMapToWekaInstance(List<Attribute> attributesHeader, Map<String, Object> instanceMap) throws Exception {
		// Each call builds its own one-row dataset over a copy of the header list, and takes the
		// last attribute as the class, as the training side does.
		Instances dataset = new Instances("instance", new ArrayList<Attribute>(attributesHeader), 1);
		dataset.setClassIndex(attributesHeader.size() - 1);

		Instance result = new DenseInstance(attributesHeader.size());
		result.setDataset(dataset);

		for (int i = 0; i < dataset.numAttributes(); i++) {
			// A key missing from the map gives null, which becomes a missing value; this is
			// usually what happens to the class attribute.
			setValue(result, dataset.attribute(i), instanceMap.get(dataset.attribute(i).name()));
		}

		return result;
	}


	private static void setValue(Instance instance, Attribute attribute, Object value) {
		// Both null and empty text count as missing, so an empty form field is never parsed as a
		// number.
		if (value == null || value.toString().isEmpty()) {
			instance.setValue(attribute, Utils.missingValue());
		} else if (attribute.isNumeric()) {
			// Numbers are used directly; text is parsed, so "650" becomes 650.0, and non-numeric
			// text throws NumberFormatException.
			instance.setValue(attribute, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString()));
		} else {
			// Nominal values are set by their text, for example "web".
			instance.setValue(attribute, value.toString());
		}
	}

}
