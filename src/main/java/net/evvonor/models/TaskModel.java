package net.evvonor.models;

import java.io.Serializable;
import java.util.Date;

import net.evvonor.views.graphics.TaskGraphic;

/**
 * <p>TaskModel stores task manager settings for an individual node. Only
 * one TaskModel can exist per NodeModel.</p>
 * 
 */
public class TaskModel extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * View for the TaskModel
	 */
	private TaskGraphic mTaskGraphic = new TaskGraphic(this);
	
    private Date    mStart    = null;
    private Date    mEnd      = null;
    private Integer mProgress = null;
    private Integer mPriority = null;
    private Date    mReminder = null;
	
	public TaskModel(){
	}

    /**
     * Deep copy: each non-null value gets a new Date or Integer, null fields stay null, and the
     * copy gets its own TaskGraphic.
     */
    public TaskModel(TaskModel copy) {
    	this();
    	
    	if (copy.getStart() != null) {
    		mStart = new Date(copy.getStart().getTime());
    	}
    	if (copy.getEnd() != null) {
    		mEnd = new Date(copy.getEnd().getTime());
    	}
    	if (copy.getProgress() != null) {
    		mProgress = new Integer(copy.getProgress().intValue());
    	}
    	if (copy.getPriority() != null) {
    		mPriority = new Integer(copy.getPriority().intValue());
    	}
    	if (copy.getReminder() != null) {
    		mReminder = new Date(copy.getReminder().getTime());
    	}
    }
    
    /**
     * @return Start date of this task.
     */
    public Date getStart() {
        return mStart;
    }
    
    public void setStart(Date start) {
        mStart = start;
    }
    
    /**
     * @return Due date of this task.
     */
    public Date getEnd() {
        return mEnd;
    }
    
    public void setEnd(Date end) {
        mEnd = end;
    }


    public Integer getProgress(){
    	return mProgress;
    }
    
    public void setProgress(Integer progress){
        mProgress = progress;
    }
    
    public Integer getPriority(){
    	return mPriority;
    }
    
    public void setPriority(Integer priority){
    	mPriority = priority;
    }
    
    
    /**
     * @return The date of the future reminder alarm for this task.
     */
    public Date getReminder() {
        return mReminder;
    }

    public void setReminder(Date reminder) {
    	mReminder = reminder;
    }
    
    /**
     * Shares the contents of another TaskModel with this one.
     */
    public void set(TaskModel src) {
    	// Unlike the copy constructor, this needs every field of src to be non-null. A null one
    	// throws NullPointerException after the earlier fields are already replaced.
    	mStart    = new Date(src.getStart().getTime());
    	mEnd      = new Date(src.getEnd().getTime());
    	mProgress = new Integer(src.getProgress().intValue());
    	mPriority = new Integer(src.getPriority().intValue());
    	mReminder = new Date(src.getReminder().getTime());
    }
    
    /**
     * @return Attached TaskGraphic for drawing
     */
    public TaskGraphic getTaskGraphic() {
    	return mTaskGraphic;
    }

    public static boolean isTaskIcon(String iconRes) {
    	// A null iconRes counts as no task icon, so setTaskProperty accepts null and does nothing.
    	return iconRes != null ? iconRes.startsWith("task_") : false;
    }

    /**
     * Attaches a TaskModel to the NodeModel if necessary and sets the TaskModel's task
     * property if iconRes is a Task marker.
     * @param node - NodeModel to attach any new TaskModel
     * @param iconRes - Task marker to attach
     */
    public static void setTaskProperty(NodeModel node, String iconRes) {
    	// Any icon starting with task_ creates a TaskModel and marks it dirty. This holds even
    	// when the icon matches neither prefix, or an unknown suffix leaves the value unchanged.
    	if (isTaskIcon(iconRes) && node != null) {
    		
	    	if (!node.hasTask()) {
	    		node.setTask(new TaskModel());
	    	}

    		TaskModel task = node.getTask();
	    	// Markers 1 to 9 map to 0, 10, 25, 35, 50, 65, 75, 90 and 100 percent;
	    	// getPercentageMarker maps back by range.
	    	if (iconRes.startsWith("task_percentage")) {
	    		if (iconRes.equals("task_percentage_none")) {
	    			task.setProgress(null);
	    		}
	    		else if (iconRes.equals("task_percentage_1")) {
	    			task.setProgress(0);
	    		}
	    		else if (iconRes.equals("task_percentage_2")) {
	    			task.setProgress(10);
	    		}
	    		else if (iconRes.equals("task_percentage_3")) {
	    			task.setProgress(25);
	    		}
	    		else if (iconRes.equals("task_percentage_4")) {
	    			task.setProgress(35);
	    		}
	    		else if (iconRes.equals("task_percentage_5")) {
	    			task.setProgress(50);
	    		}
	    		else if (iconRes.equals("task_percentage_6")) {
	    			task.setProgress(65);
	    		}
	    		else if (iconRes.equals("task_percentage_7")) {
	    			task.setProgress(75);
	    		}
	    		else if (iconRes.equals("task_percentage_8")) {
	    			task.setProgress(90);
	    		}
	    		else if (iconRes.equals("task_percentage_9")) {
	    			task.setProgress(100);
	    		}
	    	}
	    	
	    	if (iconRes.startsWith("task_priority")) {
	    		if (iconRes.equals("task_priority_none")) {
	    			// The none marker clears priority to null, whereas getPriorityMarker returns
	    			// this marker for 0.
	    			task.setPriority(null);
	    		}
	    		else if (iconRes.equals("task_priority_1")) {
	    			task.setPriority(1);
	    		}
	    		else if (iconRes.equals("task_priority_2")) {
	    			task.setPriority(2);
	    		}
	    		else if (iconRes.equals("task_priority_3")) {
	    			task.setPriority(3);
	    		}
	    		else if (iconRes.equals("task_priority_4")) {
	    			task.setPriority(4);
	    		}
	    		else if (iconRes.equals("task_priority_5")) {
	    			task.setPriority(5);
	    		}
	    		else if (iconRes.equals("task_priority_6")) {
	    			task.setPriority(6);
	    		}
	    		else if (iconRes.equals("task_priority_7")) {
	    			task.setPriority(7);
	    		}
	    		else if (iconRes.equals("task_priority_8")) {
	    			task.setPriority(8);
	    		}
	    		else if (iconRes.equals("task_priority_9")) {
	    			task.setPriority(9);
	    		}
	    	}

	    	node.getDirty().setTaskDirty(true);
    	}
    }
    
    /**
     * Converts an integer percentage value to the matching percetage marker id.
     * @param percent - a percentage value. A null value will return a null marker.
     * @return A percentage marker. A null or invalid input will return a null string.
     */
    public static String getPercentageMarker(Integer percent) {
    	// Each range maps to the marker whose stored value is its upper bound: 30 gives
    	// task_percentage_4 (35) and 80 gives task_percentage_8 (90). Negatives give null, and
    	// anything over 100 gives task_percentage_9.
    	String percMarker = null;
    	if (percent != null) {
        	if (percent == 0) {
        		percMarker = "task_percentage_1";
        	}
        	else if (percent >= 1 && percent <= 10) {
        		percMarker = "task_percentage_2";
        	}
        	else if (percent >= 11 && percent <= 25) {
        		percMarker = "task_percentage_3";
        	}
        	else if (percent >= 26 && percent <= 35) {
        		percMarker = "task_percentage_4";
        	}
        	else if (percent >= 36 && percent <= 50) {
        		percMarker = "task_percentage_5";
        	}
        	else if (percent >= 51 && percent <= 65) {
        		percMarker = "task_percentage_6";
        	}
        	else if (percent >= 66 && percent <= 75) {
        		percMarker = "task_percentage_7";
        	}
        	else if (percent >= 76 && percent <= 99) {
        		percMarker = "task_percentage_8";
        	}
        	else if (percent >= 100) {
        		percMarker = "task_percentage_9";
        	}
    	}
    	
        return percMarker;
    }
    
    /**
     * Converts a priority value to the matching priority marker id.
     * @param priority - a priority value. A null value will return a null marker.
     * @return A priority marker. A null or invalid input will return a null string.
     */
    public static String getPriorityMarker(Integer priority) {
    	// Only 0 to 9 have markers. 0 maps to task_priority_none, and any other value gives null.
    	String priorityMarker = null;
    	if (priority != null) {
    		switch (priority) {
    			case 0: priorityMarker = "task_priority_none";
    					break;
    			case 1: priorityMarker = "task_priority_1";
						break;
				case 2: priorityMarker = "task_priority_2";
						break;
				case 3: priorityMarker = "task_priority_3";
						break;
				case 4: priorityMarker = "task_priority_4";
						break;
				case 5: priorityMarker = "task_priority_5";
						break;
				case 6: priorityMarker = "task_priority_6";
						break;
				case 7: priorityMarker = "task_priority_7";
						break;
				case 8: priorityMarker = "task_priority_8";
						break;
				case 9: priorityMarker = "task_priority_9";
						break;
    		}
    	}
    	
        return priorityMarker;
    }

    
    /**
     * Unsets the task property from a NodeModel's TaskModel.
     * @param node - NodeModel with a non-null TaskModel.
     * @param taskRes - Res number of an task marker
     */
	public static void clearTaskProperty(NodeModel node, String taskRes) {
		if (taskRes != null && node != null && node.getTask() != null) {
			if (isPriorityIcon(taskRes)) {
				node.getTask().setPriority(null);
			}
			if (taskRes.startsWith("task_percentage")) {
				node.getTask().setProgress(null);
			}
			// Marks the task dirty even when taskRes is neither a priority nor a percentage
			// marker.
			node.getDirty().setTaskDirty(true);
		}
	}
	
	public static boolean isPercentageIcon(String taskRes) {
		return taskRes != null ? taskRes.startsWith("task_percentage") : false;
	}
	
	public static boolean isPriorityIcon(String taskRes) {
		return taskRes != null ? taskRes.startsWith("task_priority") : false;
	}
}
