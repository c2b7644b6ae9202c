/*
 * Creates or refreshes one model record per known model subtype for a training data source, and
 * trains a list of models for one data source before saving them together.
 * constructAndSaveDefaultModels builds Weka or custom models from MODEL_SUBTYPE master codes and
 * inserts or updates each one. trainAndSaveAllModels loads the data source of the first model once
 * and trains every active model against it. It then picks the important models over the whole list
 * and writes all of them in one batch update. Each method records its final status through
 * ServerActivity, even when an exception set it to ERROR.
 */
package com.selnenor.dittorulebased.core;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.MasterCode;
import com.selnenor.core.Model;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.dittocustommodel.core.CustomModel;
import com.selnenor.dittocustommodel.core.PythonModel;
import com.selnenor.dittorulebased.extension.InstanceExtension;
import com.selnenor.logger.Activity.AI_TYPE;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.core.Instances;

public class Training {
	static Logger logger = LogManager.getLogger(Training.class.getName());
	
	/**
	 * The returned status comes from the last insert or update only. A subtype found in neither
	 * the Weka nor the custom subtype list is skipped without a write.
	 */
	public static STATUS constructAndSaveDefaultModels(DataSource trainingDataSource,Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		List<Model> models = null;
		Connection trainingDataSourceConnection = null;
		try
		{
			models = new ArrayList<Model>();
			List<MasterCode> subTypes = new ArrayList<MasterCode>();
			for (String type : Model.MODEL_TYPES)
			{
				// Collects the subtype codes whose parentKey is each entry of Model.MODEL_TYPES,
				// so subTypes holds the codes of every type in turn.
				subTypes.addAll(MasterCode.selectObjectsByCondition(new HashMap<String,Object>() {{put("type", "MODEL_SUBTYPE");put("parentKey", type);}}, "aliasValue", false, -1, 0, connection));
			}
			// This second connection points at the data source's own database and is used only for
			// the row count below. The finally block closes it.
			trainingDataSourceConnection = MySQL.openConnection(trainingDataSource);
			List<DataSourceIOMapping> allMappings = DataSourceIOMapping.getAllMappings(trainingDataSource, connection);
			// The mapping count and the row count are the inputs for Weka auto-tuning further
			// down.
			Integer totalInstances = MySQL.selectAllCount(trainingDataSource.getDbTableName(), trainingDataSourceConnection);
			for (MasterCode subType : subTypes)
			{
				Model model = null;
				if (Arrays.asList(WekaModel.MODEL_SUBTYPES).contains(subType.getKey()))
				{
					Model existingModel = Model.selectObjectByCondition(new HashMap<String, Object>() {{put("dataSourceId", trainingDataSource.getId()); put("subType",subType.getKey());}}, connection);
					// Reusing the stored record keeps its id, so the record is updated instead of
					// being inserted a second time. Its selection, trained/tested and performance
					// state is reset before the update.
					if (existingModel != null)
					{
						model = new WekaModel(existingModel);
						Model.resetImportantModels(model);
						Model.resetTrainedAndTestedModel(model);
						Model.resetModelPerformance(model);
						model.setLastUpdatedUserId("EVALUATION_AGENT");
						model.setLastUpdatedTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));
					}
					else
					{
						model = new WekaModel(subType,trainingDataSource);
					}
					// Only Weka models get auto-tuning, and new and reused ones alike.
					WekaModel.setAutoTuningConfiguration(model, allMappings.size(), totalInstances);
				}
				else if (Arrays.asList(CustomModel.MODEL_SUBTYPES).contains(subType.getKey()))
				{
					Model existingCustomModel = Model.selectObjectByCondition(new HashMap<String, Object>() {{put("dataSourceId", trainingDataSource.getId());put("subType",subType.getKey());}}, connection);
					if (existingCustomModel != null)
					{
						model = new CustomModel(existingCustomModel);
						Model.resetImportantModels(model);
						Model.resetTrainedAndTestedModel(model);
						Model.resetModelPerformance(model);
						model.setLastUpdatedUserId("EVALUATION_AGENT");
						model.setLastUpdatedTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));
					}
					else
					{
						model = new CustomModel(subType,trainingDataSource);
					}
				}
				if (model != null)
				{
					// A model built by a constructor has no id yet and is inserted. A reused model
					// already has an id and is updated.
					if (model.getId() == null)
					{
						result = Model.insertObject(model, connection);
					}
					else
					{
						result = Model.updateObject(model, connection);
					}
					models.add(model);
				}
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		finally
		{
			if (!MySQL.isAnyConnectionIssue(trainingDataSourceConnection))
			{
				MySQL.closeConnection(trainingDataSourceConnection);
			}
		}
		// Logs the ids of the models that were added before any failure, so an exception part way
		// through still logs a partial list.
		ServerActivity.setLog(AI_TYPE.DEFAULT_CREATE, result, "model with id=" + Model.getPrimaryKeyStringFromList(models),"");
		return result;
	}
	
	/**
	 * The list must not be empty, and every model must share the first model's data source,
	 * because only that source is converted to Weka instances. An empty list makes get(0) throw,
	 * and the method returns ERROR.
	 */
	public static STATUS trainAndSaveAllModels(List<Model> models,Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		try 
		{
			Timestamp ts1 = new Timestamp(System.currentTimeMillis());
			DataSource trainingDataSource = DataSource.selectObjectByCondition("id", models.get(0).getDataSourceId(), connection);
			//start training utility
			Instances wekaInstances = InstanceExtension.convertDataSourceToWekaInstances(trainingDataSource, connection);
			for (Model model : models)
			{
				Timestamp ts3 = new Timestamp(System.currentTimeMillis());
				// Models whose status is not "A" are not trained, but they stay in the list and
				// are still saved by the batch update.
				if (model.getStatus().equals("A"))
				{
					Model.resetImportantModels(model);
					Model.resetModelPerformance(model);
					if (Arrays.asList(WekaModel.MODEL_SUBTYPES).contains(model.getSubType()))
					{
						// set replaces the element without changing the list's size, so the
						// for-each loop can go on. indexOf finds the first element equal to model.
						models.set(models.indexOf(model),WekaModel.trainModelWithoutSaving(new WekaModel(model), wekaInstances, connection));
					}
					else if (Arrays.asList(CustomModel.MODEL_SUBTYPES).contains(model.getSubType()))
					{
						models.set(models.indexOf(model),CustomModel.trainModelWithoutSaving(new CustomModel(model)));
					}
					else if (Arrays.asList(PythonModel.MODEL_SUBTYPES).contains(model.getSubType()))
					{
						// Python models are trained and saved in one call, unlike the other kinds,
						// which are saved only by the batch update.
						String[] importedLibraries = {"import sys","import numpy as np"};
						models.set(models.indexOf(model),PythonModel.trainAndSaveModel(new PythonModel(model), importedLibraries, connection));
					}
				}
				Timestamp ts4 = new Timestamp(System.currentTimeMillis());
				logger.info("\tTraining Model with id=" + model.getId() + "|" + "Training Time : " + (ts4.getTime()  - ts3.getTime() + " ms"));
			}
			Timestamp ts5 = new Timestamp(System.currentTimeMillis());
			// The important models are chosen over the full list before anything is written.
			Testing.setImportantModelsWithoutSaving(models,connection);
			Timestamp ts6 = new Timestamp(System.currentTimeMillis());
			Timestamp ts7 = new Timestamp(System.currentTimeMillis());
			result = Model.updateObjects(models, connection);
			Timestamp ts8 = new Timestamp(System.currentTimeMillis());
			Timestamp ts2 = new Timestamp(System.currentTimeMillis());
			logger.info("\tTesting Time : " + (ts6.getTime()  - ts5.getTime() + " ms") + "|" +
						"Saving Time : " + (ts8.getTime()  - ts7.getTime() + " ms") + "|" +
						"Training and Save Time : " + (ts2.getTime()  - ts1.getTime()) + " ms");
		} 
		catch (Exception e) 
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		ServerActivity.setLog(AI_TYPE.TRAIN, result, "model with id=" + Model.getPrimaryKeyStringFromList(models),"");
		return result;
	}
}
