/*
 * Wraps one of six Weka rule or tree classifiers in a persisted Model record, keeping the live
 * classifier, its Evaluation and the attribute list beside their serialised byte forms. A model is
 * built fresh from a subtype MasterCode with default options, or rebuilt from a stored Model by
 * turning its byte fields back into objects. Each training method follows the same order: get
 * Instances, trainModel, Testing.testModel, setModelPerformance, setModelVisualization, then
 * setModelFiles. The saving variants then insert or update the record. Visualization must follow
 * training, because it reads the built classifier, and the JSON builders read the modelString or
 * modelGraph that setModelVisualization writes just before calling them.
 */
package com.selnenor.dittorulebased.core;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.MasterCode;
import com.selnenor.core.Model;
import com.selnenor.data.file.Util;
import com.selnenor.data.format.JSONFormat;
import com.selnenor.dittorulebased.extension.InstanceExtension;
import com.selnenor.dittorulebased.model.PARTExtension;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ServerActivity;
import com.paypal.digraph.parser.GraphParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Evaluation;
import weka.classifiers.rules.DecisionTable;
import weka.classifiers.rules.JRip;
import weka.classifiers.rules.Rule;
import weka.classifiers.rules.part.ClassifierDecList;
import weka.classifiers.trees.J48;
import weka.classifiers.trees.RandomForest;
import weka.classifiers.trees.RandomTree;
import weka.core.Attribute;
import weka.core.Instances;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.supervised.attribute.ClassOrder;

/**
 * Holds the classifier, evaluation and attributes as objects, while the Model fields mainFile,
 * secondaryFile and attributesHeader hold their compressed, serialised bytes for storage.
 */
public class WekaModel extends Model {

	static Logger logger = LogManager.getLogger(WekaModel.class.getName());

	/* Rule-based Model Subtype */
	public static final String SUBTYPE_DECISION_TABLE = "DECISION_TABLE";
	/**
	 * These keys are compared with MasterCode keys and Model subtypes in the constructor,
	 * trainModel, setAutoTuningConfiguration and setModelVisualization. A key that matches none of
	 * them selects no classifier in any of those switches.
	 */
	public static final String SUBTYPE_J48 = "J48";
	public static final String SUBTYPE_JRIP = "JRIP";
	public static final String SUBTYPE_PART = "PART";
	public static final String SUBTYPE_RANDOM_FOREST = "RANDOM_FOREST";
	public static final String SUBTYPE_RANDOM_TREE = "RANDOM_TREE";
	/**
	 * Lists all six subtype keys, with JRIP first.
	 */
	public static final String[] MODEL_SUBTYPES = new String[] { SUBTYPE_JRIP, SUBTYPE_DECISION_TABLE, SUBTYPE_PART,
			SUBTYPE_J48, SUBTYPE_RANDOM_FOREST, SUBTYPE_RANDOM_TREE };


	/* For Standardising JSON Format */
	public static final String RIPPLE_RULE = "RippleRule";
	/**
	 * Each JSON builder labels an entry as prefix + "_" + position, for example "RippleRule_0",
	 * "DecisionTableRule_3" or "RandomTreeRule_99".
	 */
	public static final String DECISION_TABLE_RULE = "DecisionTableRule";
	public static final String CLASSIFIER_DECISION_LIST_RULE = "ClassifierDecisionListRule";
	public static final String RANDOM_TREE_RULE = "RandomTreeRule";

	/* Weka Default Configuration */
	public static final String WEKA_DEFAULT_DECISION_TABLE_CONFIGURATION = "-X 1 -S \"weka.attributeSelection.BestFirst -D 1 -N 5\"";
	/**
	 * Weka's own option defaults. The constructor applies the DEFAULT_* set further down instead,
	 * and these differ from it in a few options.
	 */
	public static final String WEKA_DEFAULT_J48_CONFIGURATION = "-C 0.25 -M 2";
	public static final String WEKA_DEFAULT_JRIP_CONFIGURATION = "-F 3 -N 2.0 -O 2 -S 1";
	public static final String WEKA_DEFAULT_PART_CONFIGURATION = "-C 0.25 -M 2";
	public static final String WEKA_DEFAULT_RANDOM_FOREST_CONFIGURATION = "-P 100 -I 100 -num-slots 1 -K 0 -M 1.0 -V 0.001 -S 1";
	public static final String WEKA_DEFAULT_RANDOM_TREE_CONFIGURATION = "-K 0 -M 1.0 -V 0.001 -S 1";

	/* Default Configuration */
	public static final String DEFAULT_DECISION_TABLE_CONFIGURATION = "-X 1 -R -S \"weka.attributeSelection.BestFirst -D 1 -N 10\"";
	/**
	 * Compared with the Weka defaults, these raise the minimum instances per leaf or rule from 2
	 * to 10. The decision table gets -R and BestFirst -N 10, and the random forest gets -print. -R
	 * and -print make toString include the rules and trees that buildDesicionTableJSON and
	 * buildRandomForestJSON split apart.
	 */
	public static final String DEFAULT_J48_CONFIGURATION = "-C 0.25 -M 10";
	public static final String DEFAULT_JRIP_CONFIGURATION = "-F 3 -N 10.0 -O 2 -S 1";
	public static final String DEFAULT_PART_CONFIGURATION = "-C 0.25 -M 10";
	public static final String DEFAULT_RANDOM_FOREST_CONFIGURATION = "-print -P 100 -I 100 -num-slots 1 -K 0 -M 10.0 -V 0.001 -S 1";
	public static final String DEFAULT_RANDOM_TREE_CONFIGURATION = "-K 0 -M 10.0 -V 0.001 -S 1";

	/* Default Automatic Tuning */
	public static final Integer DEFAULT_NUMBER_OF_FOLD = 5;
	/**
	 * Divisor in setAutoTuningConfiguration. Being a double, it forces that division into floating
	 * point before the ceiling is taken.
	 */
	public static final double DEFAULT_AUTO_TUNING_CONSTANT = 5000;

	/* Weka Evaluation Model */
	private AbstractClassifier ruleTreeModel;
	/**
	 * Filled from Testing.testModel in the training methods. setModelPerformance reads its correct
	 * and incorrect counts.
	 */
	private Evaluation evaluationModel;
	/**
	 * Only the copy constructor sets this, from the deserialised attributes header. The training
	 * methods serialise the attribute list straight into bytes without touching this field.
	 */
	private List<Attribute> attributes;

	public AbstractClassifier getRuleTreeModel() {
		return ruleTreeModel;
	}

	public void setRuleTreeModel(AbstractClassifier ruleTreeModel) {
		this.ruleTreeModel = ruleTreeModel;
	}

	public Evaluation getEvaluationModel() {
		return evaluationModel;
	}

	public void setEvaluationModel(Evaluation evaluationModel) {
		this.evaluationModel = evaluationModel;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Builds a new, untrained model for the subtype: name and description come from the alias, the
	 * classifier class and the default option string come from the subtype key, and then the audit
	 * fields are stamped. Any exception is logged and the constructor still returns, with the
	 * steps after the failing one left undone.
	 */
	public WekaModel(MasterCode subType, DataSource trainingDataSource) {
		try {
			this.setName(subType.getAliasValue());
			this.setStatus("A");
			this.setType(subType.getParentKey());
			this.setSubType(subType.getKey());
			this.setDataSourceId(trainingDataSource.getId());
			this.setDescription(subType.getAliasValue() + " of dataSourceId:" + trainingDataSource.getId());

			/* Build Default Rule-Tree Model */
			switch (subType.getKey()) {
			case WekaModel.SUBTYPE_DECISION_TABLE:
				this.setRuleTreeModel(new DecisionTable());
				this.setDefaultConfiguration(DEFAULT_DECISION_TABLE_CONFIGURATION);
				this.setConfiguration(DEFAULT_DECISION_TABLE_CONFIGURATION);
				break;
			case WekaModel.SUBTYPE_PART:
				this.setRuleTreeModel(new PARTExtension());
				this.setDefaultConfiguration(DEFAULT_PART_CONFIGURATION);
				this.setConfiguration(DEFAULT_PART_CONFIGURATION);
				break;
			case WekaModel.SUBTYPE_J48:
				this.setRuleTreeModel(new J48());
				this.setDefaultConfiguration(DEFAULT_J48_CONFIGURATION);
				this.setConfiguration(DEFAULT_J48_CONFIGURATION);
				break;
			case WekaModel.SUBTYPE_JRIP:
				this.setRuleTreeModel(new JRip());
				this.setDefaultConfiguration(DEFAULT_JRIP_CONFIGURATION);
				this.setConfiguration(DEFAULT_JRIP_CONFIGURATION);
				break;
			case WekaModel.SUBTYPE_RANDOM_FOREST:
				this.setRuleTreeModel(new RandomForest());
				this.setDefaultConfiguration(DEFAULT_RANDOM_FOREST_CONFIGURATION);
				this.setConfiguration(DEFAULT_RANDOM_FOREST_CONFIGURATION);
				break;
			case WekaModel.SUBTYPE_RANDOM_TREE:
				this.setRuleTreeModel(new RandomTree());
				this.setDefaultConfiguration(DEFAULT_RANDOM_TREE_CONFIGURATION);
				this.setConfiguration(DEFAULT_RANDOM_TREE_CONFIGURATION);
				break;
			}

			/* Set Options for Rule-Tree Model */
			if (this.getConfiguration() != null) {
				// Utils.splitOptions honours the quotes, so the whole BestFirst specification
				// after -S reaches DecisionTable as a single option value.
				String[] options = Utils.splitOptions(this.getConfiguration());
				if (options != null) {
					this.getRuleTreeModel().setOptions(options);
				}
			}

			/* Reset Settings */
			Model.resetImportantModels(this);
			Model.resetTrainedAndTestedModel(this);
			Model.resetModelPerformance(this);
			// The testing size and the creator and updater fields are set after the resets, as the
			// last steps of construction.
			this.setTestingSize(DEFAULT_TESTING_SIZE);
			this.setCreatedUserId("EVALUATION_AGENT");
			this.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
			this.setLastUpdatedUserId("EVALUATION_AGENT");
			this.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}

	/**
	 * Copies every Model field, then turns the three byte fields back into the classifier,
	 * Evaluation and attribute list. A missing byte field leaves that object null with a warning;
	 * trainModel later rebuilds a null classifier. If a cast fails, the exception is caught, and
	 * the created and updated user and timestamp fields are not copied.
	 */
	public WekaModel(Model model) {
		try {
			this.setId(model.getId());
			this.setDataSourceId(model.getDataSourceId());
			this.setName(model.getName());
			this.setDescription(model.getDescription());
			this.setStatus(model.getStatus());
			this.setType(model.getType());
			this.setSubType(model.getSubType());
			this.setIsBestModel(model.getIsBestModel());
			this.setIsSelectedModel(model.getIsSelectedModel());
			this.setIsExplainedModel(model.getIsExplainedModel());
			this.setIsTrained(model.getIsTrained());
			this.setIsTested(model.getIsTested());
			this.setDefaultConfiguration(model.getDefaultConfiguration());
			this.setConfiguration(model.getConfiguration());
			this.setCorrect(model.getCorrect());
			this.setIncorrect(model.getIncorrect());
			this.setTotal(model.getTotal());
			this.setAccuracy(model.getAccuracy());
			this.setPath(model.getPath());
			this.setTestingSize(model.getTestingSize());
			this.setModelString(model.getModelString());
			this.setModelGraph(model.getModelGraph());

			/* Set the Evaluation Models & Attribute Header */
			this.setMainFile(model.getMainFile());
			this.setSecondaryFile(model.getSecondaryFile());
			this.setAttributesHeader(model.getAttributesHeader());

			/* Set RuleTree Model */
			if (model.getMainFile() != null) {
				// mainFile is expected to hold a serialised AbstractClassifier, as setModelFiles
				// writes it; any other type throws ClassCastException here.
				this.ruleTreeModel = (AbstractClassifier) Util.convertBytesToObject(model.getMainFile());
			} else {
				logger.warn("AbstractClassifier Model has NOT been set.");
			}

			/* Set Evaluation Model */
			if (model.getSecondaryFile() != null) {
				this.evaluationModel = (Evaluation) Util.convertBytesToObject(model.getSecondaryFile());
			} else {
				logger.warn("Evaluation Model has NOT been set.");
			}

			/* Set Attributes */
			if (model.getAttributesHeader() != null) {
				// Unchecked cast: generics are erased, so a wrong element type shows up only when
				// an element is later used as an Attribute.
				this.attributes = (List<Attribute>) Util.convertBytesToObject(model.getAttributesHeader());
			} else {
				logger.warn("Attributes Header has NOT been set.");
			}

			this.setCreatedUserId(model.getCreatedUserId());
			this.setCreatedTimestamp(model.getCreatedTimestamp());
			this.setLastUpdatedUserId(model.getLastUpdatedUserId());
			this.setLastUpdatedTimestamp(model.getLastUpdatedTimestamp());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}

	/**
	 * Trains in place only when isTrained is set; otherwise it returns FAIL without building
	 * anything. A missing classifier is recreated from the subtype and given the current
	 * configuration, which may be an auto-tuned string rather than the default. Exceptions give
	 * ERROR. The outcome is written to ServerActivity whatever the path.
	 */
	public static Activity.STATUS trainModel(WekaModel model, Instances wekaInstances) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {

			/* Exclude the Testing Model */
			if (model.getIsTrained()) {

				AbstractClassifier ruleTreeModel = model.getRuleTreeModel();
				if (ruleTreeModel == null) {
					logger.warn("model with id=" + model.getId()
							+ " does NOT have an AbstractClassifier. A default AbstractClassifier will be created.");
					// Same subtype-to-class mapping as the constructor. An unknown subtype leaves
					// the classifier null, so the next call throws and the result is ERROR.
					switch (model.getSubType()) {
					case WekaModel.SUBTYPE_DECISION_TABLE:
						model.setRuleTreeModel(new DecisionTable());
						break;
					case WekaModel.SUBTYPE_PART:
						model.setRuleTreeModel(new PARTExtension());
						break;
					case WekaModel.SUBTYPE_J48:
						model.setRuleTreeModel(new J48());
						break;
					case WekaModel.SUBTYPE_JRIP:
						model.setRuleTreeModel(new JRip());
						break;
					case WekaModel.SUBTYPE_RANDOM_FOREST:
						model.setRuleTreeModel(new RandomForest());
						break;
					case WekaModel.SUBTYPE_RANDOM_TREE:
						model.setRuleTreeModel(new RandomTree());
						break;
					}

					/* Set the Configuration */
					if (model.getConfiguration() != null) {
						String[] options = Utils.splitOptions(model.getConfiguration());
						if (options != null) {
							model.getRuleTreeModel().setOptions(options);
						}
					}
				}

				/* Build Model */
				model.getRuleTreeModel().buildClassifier(wekaInstances);
				result = Activity.STATUS.PASS;
			} else {
				logger.warn("Model with id=" + model.getId() + " will be NOT trained because isTrained is FALSE.");
				result = Activity.STATUS.FAIL;
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		// Runs after the catch, so a row is logged for PASS, FAIL and ERROR alike.
		ServerActivity.setLog(Activity.AI_TYPE.TRAIN, result, "model with id=" + model.getId(), "");
		return result;
	}

	/**
	 * Loads the model's DataSource by id, converts it to Instances, and runs the full train, test,
	 * evaluate, visualise and serialise pipeline, then persists the result. The status from
	 * trainModel is not checked, so testing and saving still happen when training was skipped or
	 * failed. Errors are logged and the same, possibly partly updated, model is returned.
	 */
	public static WekaModel trainAndSaveModel(WekaModel model, Connection connection) {
		try {

			/* Start of Training */
			Timestamp ts1 = new Timestamp(System.currentTimeMillis());

			/* Load Training Data */
			DataSource trainingDataSource = DataSource.selectObjectByCondition("id",
					model.getDataSourceId(), connection);
			Instances wekaInstances = InstanceExtension.convertDataSourceToWekaInstances(trainingDataSource, connection);

			/* Train the Model */
			trainModel(model, wekaInstances);

			/* Test the Model */
			Evaluation wekaEvaluation = Testing.testModel(model, wekaInstances);

			/* Evaluate the Model */
			model.setEvaluationModel(wekaEvaluation);
			WekaModel.setModelPerformance(model);
			// For JRip the class attribute is taken from a copy whose class values are reordered
			// by orderJRipAttribute, so that rule class indexes map to the label order JRip
			// trained with. Other subtypes use the class attribute unchanged.
			Attribute outputAttribute = model.getSubType().equals(SUBTYPE_JRIP)
					? orderJRipAttribute(wekaInstances).classAttribute() : wekaInstances.classAttribute();

			// Visualization runs before setModelFiles, so the serialised classifier is the same
			// trained object that the model string, graph and JSON describe.
			WekaModel.setModelVisualization(model, outputAttribute, connection);
			WekaModel.setModelFiles(model, wekaInstances);

			/* Update other settings */
			model.setLastUpdatedUserId("EVALUATION_AGENT");
			model.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			// ts2 is taken after the files are written, so the logged "Training Time" covers
			// training, testing, performance, visualization and serialisation, not the build step
			// alone.
			Timestamp ts2 = new Timestamp(System.currentTimeMillis());

			/* Save Model */
			Timestamp ts3 = new Timestamp(System.currentTimeMillis());
			// A null id means the record has never been stored, so it is inserted; otherwise the
			// existing row is updated.
			if (model.getId() == null) {
				Model.insertObject(model, connection);
			} else {
				Model.updateObject(model, connection);
			}
			Timestamp ts4 = new Timestamp(System.currentTimeMillis());
			logger.info("\tTraining Time : " + (ts2.getTime() - ts1.getTime()) + " ms" + "|" + "Saving Time : "
					+ (ts4.getTime() - ts3.getTime() + " ms"));

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return model;
	}

	/**
	 * Same pipeline and save step as the DataSource overload, but uses the caller's Instances and
	 * does no DataSource lookup or conversion.
	 */
	public static WekaModel trainAndSaveModel(WekaModel model, Instances wekaInstances, Connection connection) {
		try {
			/* Start of Training */
			Timestamp ts1 = new Timestamp(System.currentTimeMillis());

			/* Train the Model */
			trainModel(model, wekaInstances);

			/* Test the Model */
			Evaluation wekaEvaluation = Testing.testModel(model, wekaInstances);

			/* Evaluate the Model */
			model.setEvaluationModel(wekaEvaluation);
			WekaModel.setModelPerformance(model);

			Attribute outputAttribute = model.getSubType().equals(SUBTYPE_JRIP)
					? orderJRipAttribute(wekaInstances).classAttribute() : wekaInstances.classAttribute();

			WekaModel.setModelVisualization(model, outputAttribute, connection);
			WekaModel.setModelFiles(model, wekaInstances);

			/* Update other settings */
			model.setLastUpdatedUserId("EVALUATION_AGENT");
			model.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			Timestamp ts2 = new Timestamp(System.currentTimeMillis());

			/* Save Model */
			Timestamp ts3 = new Timestamp(System.currentTimeMillis());
			if (model.getId() == null) {
				Model.insertObject(model, connection);
			} else {
				Model.updateObject(model, connection);
			}
			Timestamp ts4 = new Timestamp(System.currentTimeMillis());

			logger.info("\tTraining Time : " + (ts2.getTime() - ts1.getTime()) + " ms" + "|" + "Saving Time : "
					+ (ts4.getTime() - ts3.getTime() + " ms"));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return model;
	}

	/**
	 * Train Model without saving.
	 */
	public static WekaModel trainModelWithoutSaving(WekaModel model, Connection connection) {
		try {
			DataSource trainingDataSource = DataSource.selectObjectByCondition("id",
					model.getDataSourceId(), connection);
			Instances wekaInstances = InstanceExtension.convertDataSourceToWekaInstances(trainingDataSource, connection);

			/* Train the Model */
			trainModel(model, wekaInstances);

			/* Test the Model */
			Evaluation wekaEvaluation = Testing.testModel(model, wekaInstances);

			/* Evaluate the Model */
			model.setEvaluationModel(wekaEvaluation);
			WekaModel.setModelPerformance(model);
			Attribute outputAttribute = model.getSubType().equals(SUBTYPE_JRIP)
					? orderJRipAttribute(wekaInstances).classAttribute() : wekaInstances.classAttribute();
			WekaModel.setModelVisualization(model, outputAttribute, connection);
			WekaModel.setModelFiles(model, wekaInstances);

			/* Update other settings */
			model.setLastUpdatedUserId("EVALUATION_AGENT");
			model.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return model;
	}

	/**
	 * Train Model without saving.
	 */
	public static WekaModel trainModelWithoutSaving(WekaModel model, Instances wekaInstances, Connection connection) {
		try {
			Timestamp ts1 = new Timestamp(System.currentTimeMillis());
			/* Train the Model */
			trainModel(model, wekaInstances);
			Timestamp ts2 = new Timestamp(System.currentTimeMillis());

			/* Test the Model */
			Timestamp ts3 = new Timestamp(System.currentTimeMillis());
			Evaluation wekaEvaluation = Testing.testModel(model, wekaInstances);
			/* Evaluate the Model */
			model.setEvaluationModel(wekaEvaluation);
			Timestamp ts4 = new Timestamp(System.currentTimeMillis());

			Timestamp ts5 = new Timestamp(System.currentTimeMillis());
			WekaModel.setModelPerformance(model);
			Timestamp ts6 = new Timestamp(System.currentTimeMillis());

			/*
			 * If model is JRip, it needed to be ordered before visualization
			 * Not ordered for classification
			 */
			Timestamp ts7 = new Timestamp(System.currentTimeMillis());
			// The selection below matches the JRip ternary in the other methods: a reordered class
			// attribute for visualization only.
			Attribute outputAttribute = null;
			if (model.getSubType().equals(SUBTYPE_JRIP)) {
				outputAttribute = orderJRipAttribute(wekaInstances).classAttribute();
			} else {
				outputAttribute = wekaInstances.classAttribute();
			}
			WekaModel.setModelVisualization(model, outputAttribute, connection);
			Timestamp ts8 = new Timestamp(System.currentTimeMillis());

			Timestamp ts9 = new Timestamp(System.currentTimeMillis());
			WekaModel.setModelFiles(model, wekaInstances);
			Timestamp ts10 = new Timestamp(System.currentTimeMillis());

			logger.info("\tTrain Model Time : " + (ts2.getTime() - ts1.getTime()) + " ms " + "|"
					+ "Set Evaluation Model Time : " + (ts4.getTime() - ts3.getTime()) + " ms " + "|"
					+ "Set Model Performance Time : " + (ts6.getTime() - ts5.getTime()) + " ms " + "|"
					+ "Set Model Visualization Time : " + (ts8.getTime() - ts7.getTime()) + " ms " + "|"
					+ "Set Model Files Time : " + (ts10.getTime() - ts9.getTime()) + " ms ");

			/* Update other settings */
			model.setLastUpdatedUserId("EVALUATION_AGENT");
			model.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return model;
	}

	/**
	 * Rewrites only the configuration string, with a size threshold scaled to the data:
	 * instanceSizeOfRule = ceil(dataSourceMappingSize * dataSourceSize / 5000). For example, 12
	 * and 2,000 give 24,000 / 5000 = 4.8, which becomes 5, so J48 gets "-C 0.25 -M 5". Any
	 * classifier already built keeps its options; the new string is applied only where this class
	 * applies configuration to a classifier, which trainModel does when it creates a missing one.
	 */
	public static Activity.STATUS setAutoTuningConfiguration(Model model, Integer dataSourceMappingSize,
			Integer dataSourceSize) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			String autoTunedConfiguration = null;
			// The product is computed in int arithmetic before the double division, so it wraps if
			// it exceeds Integer.MAX_VALUE. A zero size gives 0, and a null argument throws on
			// unboxing, which yields ERROR.
			Integer instanceSizeOfRule = (int) Math
					.ceil(dataSourceMappingSize * dataSourceSize / DEFAULT_AUTO_TUNING_CONSTANT);
			switch (model.getSubType()) {
			case WekaModel.SUBTYPE_DECISION_TABLE:
				// For the decision table, the computed value becomes BestFirst's -N inside the -S
				// search specification, not a minimum-instances option.
				autoTunedConfiguration = "-X 1 -R -S \"weka.attributeSelection.BestFirst -D 1 -N "
						+ (instanceSizeOfRule) + "\"";
				break;
			case WekaModel.SUBTYPE_PART:
				autoTunedConfiguration = "-C 0.25 -M " + (instanceSizeOfRule);
				break;
			case WekaModel.SUBTYPE_J48:
				autoTunedConfiguration = "-C 0.25 -M " + (instanceSizeOfRule);
				break;
			case WekaModel.SUBTYPE_JRIP:
				// JRip receives the value as "-N 5" style integer text, where its default string
				// uses "10.0".
				autoTunedConfiguration = "-F 3 -N " + (instanceSizeOfRule) + " -O 2 -S 1";
				break;
			case WekaModel.SUBTYPE_RANDOM_FOREST:
				autoTunedConfiguration = "-print -P 100 -I 100 -num-slots 1 -K 0 -M " + (instanceSizeOfRule)
						+ " -V 0.001 -S 1";
				break;
			case WekaModel.SUBTYPE_RANDOM_TREE:
				autoTunedConfiguration = "-K 0 -M " + (instanceSizeOfRule) + " -V 0.001 -S 1";
				break;
			}

			// An unknown subtype leaves the configuration unchanged, and the method still reports
			// PASS.
			if (autoTunedConfiguration != null) {
				model.setConfiguration(autoTunedConfiguration);
			}
			
			result = Activity.STATUS.PASS;
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		return result;
	}

	/**
	 * Copies the correct and incorrect counts from the Evaluation, then derives total and
	 * accuracy. For example, 45 correct and 5 incorrect give a total of 50 and an accuracy of 45 /
	 * 50 = 0.9. A null evaluation model throws; the exception is caught and false is returned.
	 */
	public static Boolean setModelPerformance(WekaModel model) {
		Boolean result = false;
		try {
			model.setCorrect(model.getEvaluationModel().correct());
			model.setIncorrect(model.getEvaluationModel().incorrect());
			model.setTotal(model.getCorrect() + model.getIncorrect());
			model.setAccuracy(model.getCorrect() / model.getTotal());
			result = true;
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Serialises and compresses the classifier, the Evaluation and the attribute list of
	 * wekaInstances into the three byte fields that the copy constructor reads back. If one step
	 * fails, the fields set before it have already been replaced, and false is returned.
	 */
	public static Boolean setModelFiles(WekaModel model, Instances wekaInstances) {
		Boolean result = false;
		try {
			/* Set file for AbstractClassifier Model */
			byte[] mainFile = Util.convertObjectToBytes(model.getRuleTreeModel());
			model.setMainFile(Util.compress(mainFile));

			/* Set file for Weka Evaluation Model */
			byte[] secondaryFile = Util.convertObjectToBytes(model.getEvaluationModel());
			model.setSecondaryFile(Util.compress(secondaryFile));

			/* Set file for Attribute Header */
			byte[] attributeHeader = Util.convertObjectToBytes(InstanceExtension.getAttributes(wekaInstances));
			model.setAttributesHeader(Util.compress(attributeHeader));
			result = true;
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	public static Boolean setModelVisualization(WekaModel model, Attribute outputAttribute, Connection connection) {
		Boolean result = false;
		try {
			// Fetches the subtype's MasterCode row so that its alias, with spaces removed, can
			// replace Weka's class name in the printed model text.
			MasterCode subType = MasterCode.selectObjectByCondition(new HashMap<String, Object>() {
				{
					put("type", "MODEL_SUBTYPE");
					put("key", model.getSubType());
				}
			}, connection);

			String aliasValueNoSpace = subType.getAliasValue().replace(" ", "");
			// Each case sets the model string first, then the graph, then JSON, because the
			// decision table and random forest builders parse modelString, and the J48 and random
			// tree builders parse modelGraph.
			switch (subType.getKey()) {
			case WekaModel.SUBTYPE_DECISION_TABLE:
				// Single quotes are stripped from the Weka text for every subtype except J48; the
				// decision table's "Rules:" marker survives the replacements.
				model.setModelString(
						((DecisionTable) model.getRuleTreeModel()).toString().replace("Decision Table", aliasValueNoSpace)
								.replaceAll("'", ""));
				model.setModelGraph(null);
				model.setModelJSON(buildDesicionTableJSON(model).toString(JSONFormat.DEFAULT_JSON_INDENTATION));
				break;
			case WekaModel.SUBTYPE_PART:
				model.setModelString(model.getRuleTreeModel().toString().replace("PART", aliasValueNoSpace)
						.replaceAll("'", ""));
				model.setModelGraph(null);
				model.setModelJSON(buildPARTJSON(model).toString(JSONFormat.DEFAULT_JSON_INDENTATION));
				break;
			case WekaModel.SUBTYPE_J48:
				model.setModelString(model.getRuleTreeModel().toString().replace("J48", aliasValueNoSpace));
				// J48.graph() yields a DOT digraph named J48Tree; the rename carries the alias
				// into the graph that buildJ48JSON parses.
				model.setModelGraph(((J48) model.getRuleTreeModel()).graph().replace("J48Tree", aliasValueNoSpace));
				model.setModelJSON(buildJ48JSON(model).toString(JSONFormat.DEFAULT_JSON_INDENTATION));
				break;
			case WekaModel.SUBTYPE_JRIP:
				model.setModelString(model.getRuleTreeModel().toString().replace("JRIP", aliasValueNoSpace)
						.replaceAll("'", ""));
				model.setModelGraph(null);
				// Only JRip needs the class attribute passed in, because RipperRule.toString takes
				// it to print class labels.
				model.setModelJSON(buildJRIPJSON(model, outputAttribute).toString(JSONFormat.DEFAULT_JSON_INDENTATION));
				break;
			case WekaModel.SUBTYPE_RANDOM_FOREST:
				model.setModelString(model.getRuleTreeModel().toString().replace("RandomForest", aliasValueNoSpace)
						.replaceAll("'", ""));
				model.setModelGraph(null);
				model.setModelJSON(buildRandomForestJSON(model).toString(JSONFormat.DEFAULT_JSON_INDENTATION));
				break;
			case WekaModel.SUBTYPE_RANDOM_TREE:
				model.setModelString(model.getRuleTreeModel().toString().replace("RandomTree", aliasValueNoSpace)
						.replaceAll("'", ""));
				// RandomTree also produces a DOT graph, which buildRandomTreeJSON parses. Subtypes
				// that produce no graph get a null graph.
				model.setModelGraph(((RandomTree) model.getRuleTreeModel()).graph().replace("RandomTree", aliasValueNoSpace));
				model.setModelJSON(buildRandomTreeJSON(model).toString(JSONFormat.DEFAULT_JSON_INDENTATION));
				break;
			}
			result = true;
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Stores each RipperRule in the JRip ruleset as text under "RippleRule_" plus its list
	 * position, wrapped as {"JRIP": {...}}. A null output attribute yields null with a warning.
	 */
	public static JSONObject buildJRIPJSON(WekaModel model, Attribute outputAttribute) {
		JSONObject result = null;
		try {
			if (outputAttribute != null) {
				List<Rule> rules = ((JRip) model.getRuleTreeModel()).getRuleset();
				JSONObject jsonRuleObject = new JSONObject();
				for (Rule rule : rules) {
					if (rule instanceof JRip.RipperRule) {
						JRip.RipperRule rippleRule = (JRip.RipperRule) rule;
						jsonRuleObject.put(RIPPLE_RULE + "_" + rules.indexOf(rule),
								rippleRule.toString(outputAttribute));
					}
				}
				result = new JSONObject() {
					{
						put(SUBTYPE_JRIP, jsonRuleObject);
					}
				};
			} else {
				logger.warn("OutputAttribute is NULL. Could NOT construct the Rule.");
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	public static JSONObject buildDesicionTableJSON(WekaModel model) {
		JSONObject result = null;
		try {
			if (model.getModelString() != null) {
				String[] dts = model.getModelString().split("Rules:");
				if (dts.length > 1 && dts[1] != null) {
					List<String> rules = new ArrayList<String>();
					String[] tempRules = dts[1].split("\n");
					if (tempRules.length > 0) {
						Integer headerIndex = 2;
						Integer ruleStartIndex = 4;
						Integer ruleStopIndex = (int) (ruleStartIndex
								+ ((DecisionTable) model.getRuleTreeModel()).measureNumRules());
						String jsonHeaderObject = tempRules[headerIndex];
						for (int i = ruleStartIndex; i < ruleStopIndex; i++) {
							if (tempRules[i] != null) {
								rules.add(tempRules[i]);
							}
						}
						JSONObject jsonBodyObject = new JSONObject();
						if (rules.size() > 0) {
							for (String rule : rules) {
								// indexOf returns the first match, so identical rule lines share
								// one key and the later line overwrites the earlier.
								jsonBodyObject.put(DECISION_TABLE_RULE + "_" + rules.indexOf(rule), rule);
							}
						}

						final JSONObject jsonTableObject;
						jsonTableObject = new JSONObject() {
							{
								put("header", jsonHeaderObject);
								put("body", jsonBodyObject);
							}
						};

						result = new JSONObject() {
							{
								put(SUBTYPE_DECISION_TABLE, jsonTableObject);
							}
						};
					}
				} else {
					// Reached when modelString contains no "Rules:" marker, which happens without
					// the -R option.
					logger.warn(
							"There is NO RULE in the decision table. Please check the option to print (-R) the rules.");
				}

			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Collects every rule that PARTExtension.getAllRules returns as text under
	 * "ClassifierDecisionListRule_" plus its position. A null list leaves the result null.
	 */
	public static JSONObject buildPARTJSON(WekaModel model) {
		JSONObject result = null;
		try {
			List<ClassifierDecList> rules = ((PARTExtension) model.getRuleTreeModel()).getAllRules();
			if (rules != null) {
				JSONObject jsonRuleObject = new JSONObject();
				for (ClassifierDecList rule : rules) {
					jsonRuleObject.put(CLASSIFIER_DECISION_LIST_RULE + "_" + rules.indexOf(rule), rule.toString());
				}
				result = new JSONObject() {
					{
						put(SUBTYPE_PART, jsonRuleObject);
					}
				};
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	public static JSONObject buildJ48JSON(WekaModel model) {
		JSONObject result = null;
		try {
			if (model.getModelGraph() != null) {
				// Parses the DOT text in modelGraph; the nodes and edges the parser returns become
				// the two members under the "J48" key.
				GraphParser parser = new GraphParser(new ByteArrayInputStream(
						model.getModelGraph().getBytes(Charset.forName("UTF-8"))));
				JSONObject jsonRuleObject = new JSONObject() {
					{
						put("nodes", parser.getNodes());
						put("edges", parser.getEdges());
					}
				};
				if (jsonRuleObject != null) {
					result = new JSONObject() {
						{
							put(SUBTYPE_J48, jsonRuleObject);
						}
					};
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Splits the printed forest at each RandomTree heading; piece 0 is the text before the first
	 * tree, so the trees are pieces 1 to getNumIterations(). For -I 100, that is pieces 1 to 100,
	 * with the bounds check skipping any that are missing. Without -print there is no heading,
	 * only piece 0 exists, and the result is an empty RANDOM_FOREST object, not the warning.
	 */
	public static JSONObject buildRandomForestJSON(WekaModel model) {
		JSONObject result = null;
		try {
			if (model.getModelString() != null) {
				RandomForest randomForestModel = (RandomForest) model.getRuleTreeModel();
				String[] rts = model.getModelString().split("RandomTree\n==========\n\n");
				if (rts.length > 0) {
					List<String> randomTrees = new ArrayList<String>();
					Integer treeStartIndex = 1;
					Integer treeStopIndex = treeStartIndex + randomForestModel.getNumIterations();
					for (int i = treeStartIndex; i < treeStopIndex; i++) {
						if (i < rts.length && rts[i] != null) {
							randomTrees.add(rts[i]);
						}
					}
					JSONObject jsonTreeObject = new JSONObject();
					for (String randomTree : randomTrees) {
						// indexOf picks the first equal string, so trees with identical text
						// overwrite one key.
						jsonTreeObject.put(RANDOM_TREE_RULE + "_" + randomTrees.indexOf(randomTree), randomTree);
					}
					result = new JSONObject() {
						{
							put(SUBTYPE_RANDOM_FOREST, jsonTreeObject);
						}
					};
				}
			} else {
				logger.warn(
						"There is NO TREE in the random forest. Please check the option to print (-print) the trees.");
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Same DOT-to-JSON steps as buildJ48JSON, applied to the single RandomTree graph and stored
	 * under "RANDOM_TREE".
	 */
	public static JSONObject buildRandomTreeJSON(WekaModel model) {
		JSONObject result = null;
		try {
			if (model.getModelGraph() != null) {
				GraphParser parser = new GraphParser(new ByteArrayInputStream(
						model.getModelGraph().getBytes(Charset.forName("UTF-8"))));
				JSONObject jsonRuleObject = new JSONObject() {
					{
						put("nodes", parser.getNodes());
						put("edges", parser.getEdges());
					}
				};
				if (jsonRuleObject != null) {
					result = new JSONObject() {
						{
							put(SUBTYPE_RANDOM_TREE, jsonRuleObject);
						}
					};
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Returns a filtered copy of the data with class values reordered by ascending frequency. For
	 * example, with class counts no=70 and yes=30, the order becomes yes, no. The input Instances
	 * are left as they are. On a filter error the result is null, and the callers'
	 * classAttribute() call then throws inside their own try blocks.
	 */
	public static Instances orderJRipAttribute(Instances wekaInstances) {
		Instances data = null;
		
		/* Set default seed as 1 */
		long m_Seed = 1;
		// The seed is fixed at 1, and the filter's seed is drawn from the data's random generator,
		// which depends on the data as well as that seed. Running twice on the same data therefore
		// configures the filter the same way.
		Random m_Random = wekaInstances.getRandomNumberGenerator(m_Seed);
		Filter m_Filter = null;
		m_Filter = new ClassOrder();
		((ClassOrder) m_Filter).setSeed(m_Random.nextInt());
		((ClassOrder) m_Filter).setClassOrder(ClassOrder.FREQ_ASCEND);
		
		try {
			m_Filter.setInputFormat(wekaInstances);
			data = Filter.useFilter(wekaInstances, m_Filter);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return data;
	}

}
