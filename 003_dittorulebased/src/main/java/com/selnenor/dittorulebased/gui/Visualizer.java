/*
 * Builds a view of a trained Model and shows it in its own window. visualizeModel creates a
 * JFrame, asks getUIComponentFromModel for a component chosen by the model's sub-type string, and
 * puts it in the frame's centre. Both methods log exceptions through Log.getAllStackTraces instead
 * of throwing them to the caller.
 */
package com.selnenor.dittorulebased.gui;

import com.selnenor.configuration.Log;
import com.selnenor.core.Model;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.gui.treevisualizer.PlaceNode2;
import weka.gui.treevisualizer.TreeVisualizer;

public class Visualizer {
	
	static Logger logger = LogManager.getLogger(Visualizer.class.getName());

	public static Component getUIComponentFromModel(Model model) {
		Object ui = null;
		try {
			// Tree models are drawn as graphs, the others are shown as read-only text
			switch (model.getSubType()) {
			case "J48":
				// The first argument is passed as null; PlaceNode2 sets how the tree's nodes are
				// placed.
				ui = new TreeVisualizer(null, model.getModelGraph(), new PlaceNode2());
				break;
			case "RANDOM_TREE":
				ui = new TreeVisualizer(null, model.getModelGraph(), new PlaceNode2());
				break;
			case "RANDOM_FOREST":
				ui = new TextArea(model.getModelString());
				((TextArea) ui).setEditable(false);				
				break;
			case "JRIP":
				ui = new TextArea(model.getModelString());
				((TextArea) ui).setEditable(false);				
				break;
			case "PART":
				ui = new TextArea(model.getModelString());
				((TextArea) ui).setEditable(false);				
				break;
			case "DECISION_TABLE":
				ui = new TextArea(model.getModelString());
				((TextArea) ui).setEditable(false);				
				break;
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		// Stays null when the sub-type matches no case or building the view threw.
		return (Component) ui;
	}

	public static void visualizeModel(String name, Model model, Integer width, Integer height) {
		try {
			JFrame jf = new JFrame(name);
			// Both Integers are unboxed here, so a null size throws and is only logged.
			jf.setSize(width, height);
			jf.getContentPane().setLayout(new BorderLayout());

			Component component = getUIComponentFromModel(model);
			jf.getContentPane().add(component, BorderLayout.CENTER);

			jf.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// A JFrame only hides on close by default, so dispose is what frees the
					// window.
					jf.dispose();
				}
			});
			jf.setVisible(true);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}

}
