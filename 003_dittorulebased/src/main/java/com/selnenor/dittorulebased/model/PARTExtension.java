package com.selnenor.dittorulebased.model;

import com.selnenor.configuration.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.classifiers.rules.PART;
import weka.classifiers.rules.part.ClassifierDecList;
import weka.classifiers.rules.part.MakeDecList;
import weka.core.Instance;

// Weka's PART, exposing its decision list (PART keeps it private in m_root.theRules)
public class PARTExtension extends PART {

	private static final long serialVersionUID = 1L;

	static Logger logger = LogManager.getLogger(PARTExtension.class.getName());


	// All rules of the decision list in order, or null when the model is not built
	@SuppressWarnings("unchecked")
	public List<ClassifierDecList> getAllRules() {
		List<ClassifierDecList> results = null;

		try {
			Field rootField = PART.class.getDeclaredField("m_root");
			rootField.setAccessible(true);
			Object root = rootField.get(this);

			if (root != null) {
				Field rulesField = MakeDecList.class.getDeclaredField("theRules");
				rulesField.setAccessible(true);
				results = new ArrayList<ClassifierDecList>((Vector<ClassifierDecList>) rulesField.get(root));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return results;
	}


	// The rule that classifies the instance: the first one that covers it, as PART's decision list does
	public ClassifierDecList getMachingRules(Instance instance) throws Exception {
		for (ClassifierDecList rule : getAllRules()) {
			if (rule.weight(instance) > 0) {
				return rule;
			}
		}

		return null;
	}

}
