/*
 * Collects a task's parsed values as strings keyed by an attribute enum and converts them into a
 * TaskModel attached to a node. Each setAttribute overload replaces any earlier value for its key,
 * and toTaskModel parses dates and numbers and copies identifiers and assignee. The project name
 * and id come from the node's position in the map through PrilenexTaskHelper, not from the stored
 * values.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StagingTask {
	
	private static final String TAG = "StagingTask";
	
	public enum Attribute {
		START, END, PRIORITY, PROGRESS, TASK_ID, RESOURCES, PROJECT_NAME, ASSIGNEE_ID
	};
	
	/**
	 * Each key holds a one-element list because addSingleAttribute replaces the list, so the last
	 * value set for a key wins.
	 */
	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute, ArrayList<String>>();
	
	public void addCustomAttribute(CustomXmlModel custom) {

	}
	
	public void setAttribute(Attribute attrib, String value)
	{
		log(attrib,value);
		addSingleAttribute(attrib, value);
	}

	public void setAttribute(Attribute attrib, Integer value) 
	{
		log(attrib,value.toString());
		addSingleAttribute(attrib, value.toString());
	}		

	public void setAttribute(Attribute attrib, Boolean value) 
	{
		log(attrib,value.toString());
		addSingleAttribute(attrib, value.toString());
	}

	private void addSingleAttribute(final Attribute attribute, String value) {
		ArrayList<String> singleton = new ArrayList<String>();
		singleton.add(value);
		attributes.put(attribute, singleton);
	}

	private String getAttribute(Attribute attribute) {
		return !attributes.containsKey(attribute) ? null : attributes.get(
				attribute).get(0);
	}

	/**
	 * Every value is optional; an absent one leaves the TaskModel default.
	 */
	public TaskModel toTaskModel(NodeModel node, MapModel mapModel) {
		TaskModel task = new TaskModel(node);
		
		// Start and end strings are turned into dates by App.uglyDate before being set.
		String start = getAttribute(Attribute.START);
		if (start != null) {
			Date dStart = App.uglyDate(start);
			task.setStart(dStart);
		}
		
		String end = getAttribute(Attribute.END);
		if (end != null) {
			Date dEnd = App.uglyDate(end);
			task.setEnd(dEnd);
		}
		
		// Progress and priority must be decimal integer strings such as "50"; anything else throws
		// NumberFormatException out of this method.
		String progress = getAttribute(Attribute.PROGRESS);
		if (progress != null) {
			int iProgress = new Integer(progress);
			task.setProgress(iProgress);
		}
		
		String priority = getAttribute(Attribute.PRIORITY);
		if (priority != null) {
			int iPriority = new Integer(priority);
			task.setPriority(iPriority);
		}
		
		String taskId = getAttribute(Attribute.TASK_ID);
		if (taskId != null) {
			task.setId(taskId);
		}
		
		// The RESOURCES value becomes the assignee's display name; ASSIGNEE_ID is stored
		// separately as the assignee id.
		String resources = getAttribute(Attribute.RESOURCES);
		if (resources != null) {
			task.setAssigneeName(resources);
		}
		
		final String assigneeId = getAttribute(Attribute.ASSIGNEE_ID);
		if (assigneeId != null) {
			task.setAssigneeId(assigneeId);
		}
		
		// Project name and id are set only when a project is found for the node in this map.
		final TaskTextMarkerModel projectData = PrilenexTaskHelper.getProject(node, mapModel);
		if (projectData != null) {
			task.setProjectName(projectData.getName());
			task.setProjectId(projectData.getProjectId());
		}
		return task;
	}

	
	private void log(String name, String value) {

	}
	
	private void log(Attribute attribute,String value)
	{

	}

}
