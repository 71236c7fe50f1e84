/*
 * Holds the task data of one map node: start, end and reminder dates, progress and priority,
 * remote id, type and name, the assignee, the containing project and a change mask, plus a
 * TaskGraphic built for that node. Static helpers translate between stored values, "task_" icon
 * names and drawable ids. setTaskProperty and clearTaskProperty write an icon's meaning into a
 * node's task and mark the node task-dirty, while getPercentageMarker and getPriorityMarker go the
 * other way. setProject keeps the map's project marker set and its text label in step with the two
 * project fields.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.views.graphics.TaskGraphic;
import com.prilenex.android.util.Logger;

import java.io.Serializable;
import java.util.Date;

import net.evvonor.R;

public class TaskModel extends Model implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Date mStart;
    private Date mEnd;
    private Integer mProgress; // 0-100 value, null is clear
    private Integer mPriority; // 0-9 value, 0 is blank, null is clear
    private Date mReminder;
    private String tType;
    private String tId;

    private String tName;
    private String tAssigneeId;
    private String tAssigneeName;
    private String tContainingProjectId;
    private String tContainingProjectName;

    private TextMarkerModel textMarkerModel;

    private int tChanges;
    /**
     * Integer mask that starts at 0, is read and written only through getChangeMask and
     * setChangeMask, and is copied as-is by copy.
     */
    private int changeMask;

    private TaskGraphic mTaskGraphic;

    /**
     * All data fields start null (the project fields by default) and the change mask starts at 0.
     * The node is only handed to the new TaskGraphic and is not kept in this class.
     */
    public TaskModel(NodeModel node)
    {
        super();

        // The graphic is built from node here, so each TaskModel, including one made by the copy
        // constructor, gets its own graphic.
        mTaskGraphic = new TaskGraphic(node);
        mStart = null;
        mEnd = null;
        mProgress = null;
        mPriority = null;
        mReminder = null;
        tType = null;
        tId = null;
        tName = null;
        tAssigneeId = null;
        tAssigneeName = null;
        changeMask = 0;
    }

    /**
     * Builds a fresh task for node and then copies source into it, so fields that are null in
     * source stay null.
     */
    public TaskModel(TaskModel source, NodeModel node, MapModel mapModel)
    {
        this(node);
        copy(source, mapModel);
    }

    /**
     * Copies only the values that are non-null in source. On an existing task, a null in source
     * therefore leaves the current value in place instead of clearing it. Dates and Strings are
     * duplicated, so later changes to source's Date objects do not reach this task. mapModel is
     * not read, and the graphic, textMarkerModel and tChanges are left as they were.
     */
    public void copy(TaskModel source, MapModel mapModel)
    {
        if (source.getStart() != null)
        {
            mStart = new Date(source.getStart().getTime());
        }
        if (source.getEnd() != null)
        {
            mEnd = new Date(source.getEnd().getTime());
        }
        if (source.getProgress() != null)
        {
            mProgress = source.getProgress().intValue();
        }
        if (source.getPriority() != null)
        {
            mPriority = source.getPriority().intValue();
        }
        if (source.getReminder() != null)
        {
            mReminder = new Date(source.getReminder().getTime());
        }
        if (source.getId() != null)
        {
            tId = new String(source.getId());
        }
        if (source.getType() != null)
        {
            tType = new String(source.getType());
        }
        if (source.getName() != null)
        {
            tName = new String(source.getName());
        }
        if (source.getAssigneeId() != null)
        {
            tAssigneeId = new String(source.getAssigneeId());
        }
        if (source.getAssigneeName() != null)
        {
            tAssigneeName = new String(source.getAssigneeName());
        }
        if (source.getContainingProjectId() != null)
        {
            tContainingProjectId = new String(source.getContainingProjectId());
        }
        if (source.getContainingProjectName() != null)
        {
            tContainingProjectName = new String(source.getContainingProjectName());
        }

        // Unlike the fields above, the change mask is always overwritten, even with 0.
        changeMask = source.getChangeMask();
    }
    
    public String getType()
    {
        return this.tType;
    }

    public void setType(String tType)
    {
        this.tType = tType;
    }

    public String getId()
    {
        return this.tId;
    }

    public void setId(String tId)
    {
        this.tId = tId;
    }

    public String getName()
    {
        return this.tName;
    }

    public void setName(String tName)
    {
        this.tName = tName;
    }

    public String getAssigneeId()
    {
        return this.tAssigneeId;
    }

    public void setAssigneeId(String tAssigneeId)
    {
        this.tAssigneeId = tAssigneeId;
    }

    public String getAssigneeName()
    {
        return this.tAssigneeName;
    }

    public void setAssigneeName(String tAssigneeName)
    {
        this.tAssigneeName = tAssigneeName;
    }

    public String getContainingProjectId()
    {
        return this.tContainingProjectId;
    }

    public String getContainingProjectName()
    {
        return this.tContainingProjectName;
    }

    /**
     * Three cases, decided by the current project id. With no project yet, it finds or creates the
     * project marker set, adds a new set to the map, and adds a label for the new project. With
     * the same id, it only renames the label found under the old name, when that name is known and
     * differs, and flags it dirty. With a different id, it removes the old label (when both the
     * label and the set are found), then adds a label for the new project, creating the set if
     * needed. Both project fields are replaced at the end in every case.
     */
    public void setProject(String projectName, String projectId, MapModel mapModel)
    {
        // Name given to the project marker set when one has to be created.
        String Project = "Project";

        Logger.log("SetProject", "Set project for task called");

        if (this.tContainingProjectId != null)
        {
            if (this.tContainingProjectId.equals(projectId))
            {
                Logger.log("SetProject", "Update existing");
                // A null old name skips the rename, since there is no label name to look it up by;
                // the new name is still stored at the end.
                if ((this.tContainingProjectName != null) && (!this.tContainingProjectName.equals(projectName)))
                {
                    // The Project name has been changed, so ensure that the project text label  is valid

                    MarkerModel textMarker;

                    // Find the text marker with the containing project name
                    textMarker = PrilenexTaskHelper.getProjectTextMarker(mapModel, this.tContainingProjectName);
                    // If no label carries the old name, only the stored name changes.
                    if (textMarker != null)
                    {
                        textMarker.setName(projectName);
                        // Flags the renamed label as changed.
                        textMarker.getMarkerDirty().setMarkerDirty(true);
                    }

                    this.tContainingProjectName = projectName;
                }
            }
            else
            {
                // Ensure the project markers are valid
                Logger.log("SetProject", "New proj");

                MarkerModel textMarker;
                MarkerSetModel markerSetModel;

                // The lookup uses the old name, so a label whose name no longer matches
                // tContainingProjectName is not found or removed.
                textMarker = PrilenexTaskHelper.getProjectTextMarker(mapModel, this.tContainingProjectName);
                markerSetModel = PrilenexTaskHelper.getProjectMarkerSet(mapModel);

                // remove existing project label
                if ((textMarker != null) && (markerSetModel != null))
                {
                    Logger.log("SetProject", "Removing old");

                    markerSetModel.getMarkers().remove(textMarker);
                }

                // Create new project label
                if (markerSetModel == null)
                {
                    markerSetModel = PrilenexTaskHelper.createPrilenexTasksMarkerSet(Project);
                    mapModel.getMarkerSetModels().add(markerSetModel);
                }
                // The new label always carries the new id and name, whether or not an old label
                // was removed.
                textMarker = PrilenexTaskHelper.createPrilenexTasksMarkerLabels(projectId, projectName);
                markerSetModel.getMarkers().add(textMarker);
            }
        }
        else
        {
            // Add the Marker set and the Text Marker for this project
            MarkerSetModel markerSetModel;
            MarkerModel textMarkerModel;

            Logger.log("SetProject", "New marker set");

            // Add the Prilenex Marker Set
            markerSetModel = PrilenexTaskHelper.getProjectMarkerSet(mapModel);
            // Reuses an existing project set, so repeated calls do not add another set to the map.
            if (markerSetModel == null)
            {
                markerSetModel = PrilenexTaskHelper.createPrilenexTasksMarkerSet(Project);
                mapModel.getMarkerSetModels().add(markerSetModel);
            }

            // Add the Prilenex Marker label
            textMarkerModel = PrilenexTaskHelper.createPrilenexTasksMarkerLabels(projectId, projectName);
            markerSetModel.getMarkers().add(textMarkerModel);

        }

        // Assigned after the marker updates because the branches above read the old id and name.
        this.tContainingProjectId = projectId;
        this.tContainingProjectName = projectName;
    }

    public Date getStart()
    {
        return this.mStart;
    }

    public void setStart(Date start)
    {
        this.mStart = start;
    }

    public Date getEnd()
    {
        return this.mEnd;
    }

    public void setEnd(Date end)
    {
        this.mEnd = end;
    }

    public Integer getProgress()
    {
        return this.mProgress;
    }

    public void setProgress(Integer progress)
    {
        this.mProgress = progress;
    }

    public Integer getPriority()
    {
        return this.mPriority;
    }

    public void setPriority(Integer priority)
    {
        this.mPriority = priority;
    }

    public Date getReminder()
    {
        return this.mReminder;
    }

    public void setReminder(Date reminder)
    {
        this.mReminder = reminder;
    }

    public TaskGraphic getTaskGraphic()
    {
        return this.mTaskGraphic;
    }

    public int getChangeMask()
    {
        return this.changeMask;
    }

    public void setChangeMask(int changeMask)
    {
        this.changeMask = changeMask;
    }

    /**
     * True only when progress or priority is set and none of start, end, id, name or assignee name
     * is set; reminder, type, assignee id and project are not checked. Example: progress 50 alone
     * gives true, progress 50 with a start date gives false, and nothing set gives false.
     */
    public boolean isMarkerTask()
    {
        boolean start = this.mStart != null;
        boolean end = this.mEnd != null;
        boolean tid = this.tId != null;
        boolean tname = this.tName != null;
        boolean assignee = this.tAssigneeName != null;
        boolean otherData = start || end || tid || tname || assignee;

        boolean pct = getProgress() != null;
        boolean priority = getPriority() != null;
        boolean markerData = pct || priority;

        if (markerData && !otherData) return true;

        return false;
    }

    public static boolean isTaskIcon(String icon)
    {
        if (icon == null) return false;
        // Any name with the "task_" prefix counts, including ones that setTaskProperty maps to no
        // value.
        return icon.startsWith("task_");
    }

    /** Set a % or pri Icon value onto a node */
    public static void setTaskProperty(NodeModel node, String icon)
    {
        if (!isTaskIcon(icon) || node == null) return;

        // Creates the task on first use, so a node without a task gains one even when the icon
        // maps to no value.
        if (!node.hasTask())
        {
            node.setTask(new TaskModel(node));
        }

        // Read after the creation step, so task is never null here.
        TaskModel task = node.getTask();

        // Handle percentage marker
        if (icon.startsWith("task_percentage"))
        {
            // Each percentage icon stands for a band and stores that band's upper bound. For
            // example, task_percentage_4 (26-35%) stores 35, which getPercentageMarker maps back
            // to task_percentage_4. A suffix not listed here leaves progress unchanged.
            if (icon.equals("task_percentage_none")) // cleared
            {
                task.setProgress(null);
            }

            else if (icon.equals("task_percentage_1")) // 0% done
            {
                task.setProgress(0);
            }

            else if (icon.equals("task_percentage_2")) // 1-10% done
            {
                task.setProgress(10);
            }

            else if (icon.equals("task_percentage_3")) // 11-25% done
            {
                task.setProgress(25);
            }

            else if (icon.equals("task_percentage_4")) // 26-35% done
            {
                task.setProgress(35);
            }

            else if (icon.equals("task_percentage_5")) // 36-50% done
            {
                task.setProgress(50);
            }

            else if (icon.equals("task_percentage_6")) // 51-65% done
            {
                task.setProgress(65);
            }

            else if (icon.equals("task_percentage_7")) // 66-75% done
            {
                task.setProgress(75);
            }

            else if (icon.equals("task_percentage_8")) // 76-99% done
            {
                task.setProgress(90);
            }

            else if (icon.equals("task_percentage_9")) // 100% done
            {
                task.setProgress(100);
            }
        }

        // Handle priority marker
        if (icon.startsWith("task_priority"))
        {
            // task_priority_none clears priority to null, while task_priority_1 to _9 store 1 to
            // 9, so this method never stores 0.
            if (icon.equals("task_priority_none"))
            {
                task.setPriority(null);
            }

            if (icon.equals("task_priority_1"))
            {
                task.setPriority(1);
            }

            if (icon.equals("task_priority_2"))
            {
                task.setPriority(2);
            }

            if (icon.equals("task_priority_3"))
            {
                task.setPriority(3);
            }

            if (icon.equals("task_priority_4"))
            {
                task.setPriority(4);
            }

            if (icon.equals("task_priority_5"))
            {
                task.setPriority(5);
            }

            if (icon.equals("task_priority_6"))
            {
                task.setPriority(6);
            }

            if (icon.equals("task_priority_7"))
            {
                task.setPriority(7);
            }

            if (icon.equals("task_priority_8"))
            {
                task.setPriority(8);
            }

            if (icon.equals("task_priority_9"))
            {
                task.setPriority(9);
            }
        }

        // The node is marked task-dirty whenever the icon has the task_ prefix and the node is
        // non-null, even if no value changed.
        node.getDirty().setTaskDirty(true);
    }

    /** gets the percentage icon marker from a percentage value */
    public static String getPercentageMarker(Integer percent)
    {
        // A null percent and any negative value give null, and everything from 100 up gives
        // task_percentage_9. Example: 30 fails the 1-10 and 11-25 tests, matches 26-35 and gives
        // task_percentage_4.
        String marker = null;

        // Handle percentage marker
        if (percent != null)
        {
            if (percent == 0)
            {
                marker = "task_percentage_1";
            }
            else
                if ((percent >= 1) && (percent <= 10))
                {
                    marker = "task_percentage_2";
                }
                else
                    if ((percent >= 11) && (percent <= 25))
                    {
                        marker = "task_percentage_3";
                    }
                    else
                        if ((percent >= 26) && (percent <= 35))
                        {
                            marker = "task_percentage_4";
                        }
                        else
                            if ((percent >= 36) && (percent <= 50))
                            {
                                marker = "task_percentage_5";
                            }
                            else
                                if ((percent >= 51) && (percent <= 65))
                                {
                                    marker = "task_percentage_6";
                                }
                                else
                                    if ((percent >= 66) && (percent <= 75))
                                    {
                                        marker = "task_percentage_7";
                                    }
                                    else
                                        if ((percent >= 76) && (percent <= 99))
                                        {
                                            marker = "task_percentage_8";
                                        }
                                        else
                                            if (percent >= 100)
                                            {
                                                marker = "task_percentage_9";
                                            }
        }

        return marker;
    }

    /** gets the priority icon marker from a priority value */
    public static String getPriorityMarker(Integer priority)
    {
        // 0 maps to task_priority_none, which setTaskProperty turns into null rather than 0. Null
        // and values outside 0-9 give null.
        String marker = null;

        if (priority != null)
        {
            switch (priority)
            {
                case 0:
                    marker = "task_priority_none";
                    break;
                case 1:
                    marker = "task_priority_1";
                    break;
                case 2:
                    marker = "task_priority_2";
                    break;
                case 3:
                    marker = "task_priority_3";
                    break;
                case 4:
                    marker = "task_priority_4";
                    break;
                case 5:
                    marker = "task_priority_5";
                    break;
                case 6:
                    marker = "task_priority_6";
                    break;
                case 7:
                    marker = "task_priority_7";
                    break;
                case 8:
                    marker = "task_priority_8";
                    break;
                case 9:
                    marker = "task_priority_9";
                    break;
            }
        }

        return marker;
    }

    /** Clear a % or pri Icon value from a node */
    public static void clearTaskProperty(NodeModel node, String icon)
    {
        // Does nothing unless the node already has a task; it never creates one.
        if (icon == null || node == null || node.getTask() == null) return;

        if (TaskModel.isPriorityIcon(icon))
        {
            node.getTask().setPriority(null);
        }

        if (icon.startsWith("task_percentage"))
        {
            node.getTask().setProgress(null);
        }

        // Runs even when the icon matches neither prefix, so the node is marked dirty without any
        // value changing.
        node.getDirty().setTaskDirty(true);
    }

    public static boolean isPercentageIcon(String icon)
    {
        if (icon == null) return false;
        return icon.startsWith("task_percentage");
    }

    public static boolean isPriorityIcon(String icon)
    {
        if (icon == null) return false;
        return icon.startsWith("task_priority");
    }

    /** Gets the priority icon resource id */
    public static int getPriorityIconResourceId(Integer priority)
    {
        // The default covers 9 as well as null, 0 and any value outside 1-8. For example, 3 gives
        // task_priority03 and 0 gives task_priority09.
        int resourceId = R.drawable.task_priority09;

        if (priority != null)
        {
            switch (priority)
            {
                case 1:
                    resourceId = R.drawable.task_priority01;
                    break;
                case 2:
                    resourceId = R.drawable.task_priority02;
                    break;
                case 3:
                    resourceId = R.drawable.task_priority03;
                    break;
                case 4:
                    resourceId = R.drawable.task_priority04;
                    break;
                case 5:
                    resourceId = R.drawable.task_priority05;
                    break;
                case 6:
                    resourceId = R.drawable.task_priority06;
                    break;
                case 7:
                    resourceId = R.drawable.task_priority07;
                    break;
                case 8:
                    resourceId = R.drawable.task_priority08;
                    break;
            }

        }

        return resourceId;
    }

    /** Gets the progress icon resource id */
    public static int getProgressIconResourceId(Integer progress)
    {
        // Values 2 to 9 pick the drawable with the matching number; null, 1 and every value
        // outside 2-9 fall back to task_percentage_done01.
        int resourceId = R.drawable.task_percentage_done01;

        if (progress != null)
        {
            switch (progress)
            {
                case 2:
                    resourceId = R.drawable.task_percentage_done02;
                    break;
                case 3:
                    resourceId = R.drawable.task_percentage_done03;
                    break;
                case 4:
                    resourceId = R.drawable.task_percentage_done04;
                    break;
                case 5:
                    resourceId = R.drawable.task_percentage_done05;
                    break;
                case 6:
                    resourceId = R.drawable.task_percentage_done06;
                    break;
                case 7:
                    resourceId = R.drawable.task_percentage_done07;
                    break;
                case 8:
                    resourceId = R.drawable.task_percentage_done08;
                    break;
                case 9:
                    resourceId = R.drawable.task_percentage_done09;
                    break;
            }

        }

        return resourceId;
    }

    public boolean isDyanmicTask()
    {
        // True only for a non-blank id: null, "" and "   " give false, while " 42 " gives true.
        return tId != null && tId.trim().length() > 0;
    }

    public TaskTextMarkerModel getProjectMarker(NodeModel node, MapModel map)
    {
        // Delegates to PrilenexTaskHelper with node and map; this task's own project fields are
        // not passed.
        return PrilenexTaskHelper.getProject(node, map);
    }
    
    /**
     * This and setProjectId change only the fields; unlike setProject, they leave the map's
     * project marker set and labels untouched.
     */
    public void setProjectName(String name)
    {
        this.tContainingProjectName = name;
    }

    public void setProjectId(String projectId)
    {
        this.tContainingProjectId = projectId;
    }

    public void update(int changed)
    {
    }

}
