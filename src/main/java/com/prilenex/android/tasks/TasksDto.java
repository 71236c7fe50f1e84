/*
 * Holds one task, project or user record as a mutable bean whose setters return the instance so
 * calls can be chained, plus an int bitmask of which of the seven Fields differ from another
 * record. Records start empty, are copied field by field, or are filled from a map node and its
 * task; getTaskModelFromDto converts the other way. getChanges computes a mask by comparing values
 * through getField, setChangeMask stores a mask, and isChanged and getChangedFields read the
 * stored one; nothing joins the two steps except the caller. Instances sort by name, and both
 * names must be non-blank.
 */
package com.prilenex.android.tasks;

import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.TaskModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Data transfer object used as a common object for Tasks, Projects and Users 
 * (cohumans) data.  
 *
 */
public class TasksDto implements Serializable, Comparable<TasksDto> {

    private static final long serialVersionUID = 1L;

    // mask bit values for representing positional states of fields
    public enum Fields {
        /**
         * Each constant's ordinal is its bit position in a change mask: ID 1, NAME 2, PROGRESS 4,
         * START_DATE 8, DUE_DATE 16, ASSIGNEE_ID 32, PROJECT_ID 64. Reordering or inserting
         * constants changes the meaning of any mask already computed or stored.
         */
        ID, NAME, PROGRESS, START_DATE, DUE_DATE, ASSIGNEE_ID, PROJECT_ID
    }

    /**
     * Built from values(), so each constant's index here equals its ordinal; getChanges and
     * getChangedFields both turn that index into the bit, so the two stay in step only while this
     * list keeps that order.
     */
    public static final List<Fields> ORDERED_FIELDS = new ArrayList<Fields>(Arrays.asList(Fields.values()));

    protected String id;
    protected String type;
    protected String name;
    protected long timestamp;
    protected int priority;
    protected int progress;
    protected Date start_date;
    /**
     * Display form of the start date, set on its own; setStartDate does not update it, so callers
     * must set both to keep them matching.
     */
    protected String startDateAsString;
    protected Date due_date;
    protected String dueDateAsString;
    protected String assigneeId;
    protected String assigneeName;
    /**
     * A null or "0" id counts as no project in hasProject, which getChanges relies on.
     */
    protected String containingProjectId;
    protected String containingProjectName;

    protected String[] namesOfModifiableFieldsInOrder = { "priority",
            "progress", "due_date", "assignee_id", "name" };

    protected boolean favorite = false;
    protected boolean cohuman = false;
    protected boolean online = false;
    protected boolean abstractTemplate = false;
    /**
     * Zero means unchanged; each set bit marks one Fields entry by ordinal, as decoded in
     * getChangedFields.
     */
    protected int changeMask = 0;
    /**
     * Filled from the node id in the node constructor; TasksUtil.getDtoFromListByTopicId matches
     * on this value with case-sensitive equals.
     */
    protected String _x_mj_topic_id;

    public TasksDto() {
        super();
    }
    
    /**
     * Copies every field through the setters; the Date objects are shared by reference rather than
     * duplicated, so changing one through either instance shows in both. TasksUtil.setCurrentUser
     * stores its copy this way.
     */
    public TasksDto(TasksDto source) {
        this();
        setAssigneeId(source.getAssigneeId());
        setAssigneeName(source.getAssigneeName());
        setCohuman(source.getCohuman());
        setContainingProjectId(source.getContainingProjectId());
        setContainingProjectName(source.getContainingProjectName());
        setDueDate(source.getDueDate());
        setDueDateAsString(source.getDueDateAsString());
        setFavorite(source.getFavorite());
        setId(source.getId());
        setName(source.getName());
        setOnline(source.getOnline());
        setAbstractTemplate(source.getAbstractTemplate());
        setPriority(source.getPriority());
        setProgress(source.getProgress());
        setStartDate(source.getStartDate());
        setStartDateAsString(source.getStartDateAsString());
        setTimestamp(source.getTimestamp());
        setType(source.getType());
        setChangeMask(source.getChangeMask());
        set_x_mj_topic_id(source.get_x_mj_topic_id());
    }
    
    /**
     * Constructor that converts a pre-filled NodeModel into a TasksDto.  The TasksDTO will be populated with as 
     * much data as it can using the given NodeModel.  
     * @param node NodeModel used to fill this TasksDto with data
     */
    public TasksDto(NodeModel node) {
        super();
        // cleanString turns a null text into "" and every control character into a space, so the
        // name is never null here.
        String name = TasksUtil.cleanString(node.getText());
        this.setName(name);
        // Set before the task check, so a node without a task still yields a record carrying only
        // name and topic id, with id null and progress 0.
        set_x_mj_topic_id(node.getID());

        TaskModel tm = node.getTask();
        if (tm != null) {
            // The task's progress may be null; falling back to 0 avoids the NullPointerException
            // that unboxing null into the int setter would throw.
            Integer taskProgress = tm.getProgress();
            int defaultProgress = 0;
            setId(tm.getId())
                    .setType(tm.getType())
                    .setStartDate(tm.getStart())
                    .setDueDate(tm.getEnd())
                    .setProgress(taskProgress != null ? taskProgress : defaultProgress)
                    .setAssigneeId(tm.getAssigneeId())
                    .setAssigneeName(tm.getAssigneeName())
                    .setContainingProjectId(tm.getContainingProjectId())
                    .setContainingProjectName(tm.getContainingProjectName());
        }
    }

    // getters and setters
    
    public String getId() {
        return this.id;
    }

    public TasksDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return this.type;
    }

    public TasksDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public TasksDto setName(String name) {
        this.name = name;
        return this;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public TasksDto setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public int getPriority() {
        return this.priority;
    }

    public TasksDto setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getProgress() {
        return this.progress;
    }

    public TasksDto setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public Date getStartDate() {
        return this.start_date;
    }

    public TasksDto setStartDate(Date start) {
        this.start_date = start;
        return this;
    }

    public String getStartDateAsString() {
        return this.startDateAsString;
    }

    public TasksDto setStartDateAsString(String startDateAsString) {
        this.startDateAsString = startDateAsString;
        return this;
    }

    public Date getDueDate() {
        return this.due_date;
    }

    public TasksDto setDueDate(Date date) {
        this.due_date = date;
        return this;
    }

    public String getDueDateAsString() {
        return this.dueDateAsString;
    }

    public TasksDto setDueDateAsString(String dueDateAsString) {
        this.dueDateAsString = dueDateAsString;
        return this;
    }

    public String getAssigneeId() {
        return this.assigneeId;
    }

    public TasksDto setAssigneeId(String id) {
        this.assigneeId = id;
        return this;
    }

    public String getAssigneeName() {
        return this.assigneeName;
    }

    public TasksDto setAssigneeName(String name) {
        this.assigneeName = name;
        return this;
    }

    public String getContainingProjectId() {
        return this.containingProjectId;
    }

    public TasksDto setContainingProjectId(String id) {
        this.containingProjectId = id;
        return this;
    }

    public String getContainingProjectName() {
        return this.containingProjectName;
    }

    public TasksDto setContainingProjectName(String name) {
        this.containingProjectName = name;
        return this;
    }

    public boolean getFavorite() {
        return this.favorite;
    }

    public TasksDto setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public boolean getCohuman() {
        return this.cohuman;
    }

    public TasksDto setCohuman(boolean cohuman) {
        this.cohuman = cohuman;
        return this;
    }

    public boolean getOnline() {
        return this.online;
    }

    public TasksDto setOnline(boolean online) {
        this.online = online;
        return this;
    }

    public boolean getAbstractTemplate() {
        return this.abstractTemplate;
    }

    public TasksDto setAbstractTemplate(boolean abstractTemplate) {
        this.abstractTemplate = abstractTemplate;
        return this;
    }

    public boolean hasStartDate() {
        return this.start_date != null;
    }

    public boolean hasDueDate() {
        return this.due_date != null;
    }

    /**
     * @return the changeMask An integer representing the overall state of modifications 
     * on this dto, bitwise or-ed from offsets represented by the {@link Fields} enum.
     */
    public int getChangeMask() {
        return changeMask;
    }

    /**
     * @param changeMask value to set as the changeMask for this current dto (replaces all current state entirely).
     */
    public void setChangeMask(int changeMask) {
        this.changeMask = changeMask;
    }
    
    /**
     * Checks the change mask attribute.
     * @return true if any Node data in this Dto has changed.
     */
    public boolean isChanged() {
    	// True whenever any bit is set, including bits above the seven that Fields defines.
    	return changeMask != 0;
    }

    public String get_x_mj_topic_id() {
        return _x_mj_topic_id;
    }

    public TasksDto set_x_mj_topic_id(String topicId) {
        this._x_mj_topic_id = topicId;
        return this;
    }

    /**
     * Return an integer representing the sum of a set of bitValues for each field that has changes,
     * where the bitValue for given field is based on the ordered index of that field. (see {@link #ORDERED_FIELDS}).
     * 
     * The change mask is a bitmask that compares the attributes of one instance to those of another
     */
    public int getChanges(TasksDto other) {
        // Example: names "A" and "B", equal progress, this due date null and the other's set gives
        // NAME 2 plus DUE_DATE 16, so 18. Two nulls count as equal, and values are compared with
        // equals, so dates match by time value and progress by int value.
        Object oSelf;
        Object oOther;
        int bit;
        int fi;
        int bitMask = 0;
        for (Fields field : ORDERED_FIELDS) {
            fi = ORDERED_FIELDS.indexOf(field);
            // Each field adds its bit at most once, so the += below gives the same result as a
            // bitwise OR.
            bit = (1 << fi);
            oSelf = this.getField(field);
            oOther = other.getField(field);
            if ((oSelf != null) && (!oSelf.equals(oOther))) {
                bitMask += bit;
            } else if ((oSelf == null) && (oOther != null)) {
                bitMask += bit;
            }
        }

        // if either node does not have a project, strip out changes to projectId field
        if (!this.hasProject() || !other.hasProject()) {
            int fieldBit;
            Fields[] strippableFields = { Fields.PROJECT_ID };
            for (Fields field : strippableFields) {
                fieldBit = (1 << ORDERED_FIELDS.indexOf(field));
                // The test keeps the subtraction from ever taking away a bit that was not set.
                if ((bitMask & fieldBit) != 0) {
                    bitMask -= fieldBit;
                }
            }
        }
        return bitMask;
    }

	public static TaskModel getTaskModelFromDto(TasksDto dto, NodeModel node, MapModel map) {
		// The node is passed straight to the TaskModel constructor, and the values are copied onto
		// it afterward.
		TaskModel tm = new TaskModel(node);
		
		// Any exception from a setter stops the remaining ones; it is printed and the model is
		// still returned, holding only the values set before the failure.
		try{
		tm.setType(dto.getType());
		tm.setId(dto.getId());
		tm.setName(dto.getName());
        tm.setStart(dto.getStartDate());
        tm.setEnd(dto.getDueDate());
        tm.setProgress(dto.getProgress());
        tm.setAssigneeId(dto.getAssigneeId());
        tm.setAssigneeName(dto.getAssigneeName());
        // The map is passed along with the project name and id for the model to resolve the
        // project.
        tm.setProject(dto.getContainingProjectName(), dto.getContainingProjectId(), map);
		}
		catch(Exception e){
			System.out.println("ERRR:: "+e.getMessage());
		}
		return tm;
	}
    
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(TasksDto anotherDto) {

        // Both names must be non-blank, otherwise this throws; TasksProcessor filters out blank
        // names before sorting for this reason.
        if ((anotherDto == null) || !TasksUtil.stringIsOk(anotherDto.name) || !TasksUtil.stringIsOk(this.name)) {
            throw new RuntimeException("Tasks Dto Comparison Exception");
        }

        // Case-sensitive String order, so "Zeta" sorts before "alpha".
        return this.name.compareTo(anotherDto.name);
    }

    public boolean hasProject() {
        return ((this.getContainingProjectId() != null) && !this.getContainingProjectId().equals("0"));
    }

    public boolean hasAssignee() {
        // The same rule as hasProject: null or "0" means unassigned.
        return ((this.getAssigneeId() != null) && !this.getAssigneeId().equals("0"));
    }

    @Override
    public String toString() {
        // Lists only ids and names; dates, progress and flags are left out.
        return String.format("id: %s, title:%s, assignee:%s, assigneeId:%s, project:%s, projectId:%s, ", this.getId(),
                this.getName(), this.getAssigneeName(), this.getAssigneeId(), this.getContainingProjectName(),
                this.getContainingProjectId());
    }
    
    /**
     * @return return a list of the fields that have changed on this dto
     */
    public List<Fields> getChangedFields() {
        // Decodes the stored mask: 18 yields [NAME, DUE_DATE]. Bits at index 7 and above are never
        // looked at.
        List<Fields> changed = new ArrayList<Fields>();
        Fields field;
        int bit;
        for (int i = 0; i < ORDERED_FIELDS.size(); i++) {
            bit = (1 << i);
            if ((this.getChangeMask() & bit) != 0) {
                field = ORDERED_FIELDS.get(i);
                changed.add(field);
            }
        }
        return changed;
    }
    
    /**
     * Generic field access via {@link Fields} positional enum, instead of named Fields.
     * @param field
     * @return the object corresponding to the passed-in field name, to potentially be 
     * cast as appropriate by the inspecting code
     */
    public Object getField(final Fields field) {
        Object value;
        switch (field) {
            case ID:
                value = this.getId();
                break;
            case NAME:
                value = this.getName();
                break;
            case PROGRESS:
                // Progress comes back as a boxed Integer and so is never null; every other case
                // may return null.
                value = this.getProgress();
                break;
            case START_DATE:
                value = this.getStartDate();
                break;
            case DUE_DATE:
                value = this.getDueDate();
                break;
            case ASSIGNEE_ID:
                value = this.getAssigneeId();
                break;
            case PROJECT_ID:
                value = this.getContainingProjectId();
                break;
            default:
                throw new IllegalArgumentException("Unhandled field: " + field.name());
        }
        return value;
    }
   
   
}
