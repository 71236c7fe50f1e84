/*
 * A MarkerModel that also carries a project id, set through the constructors or setProjectId.
 */
package com.prilenex.android.mapping.models;

public class TaskTextMarkerModel extends MarkerModel
{
    protected String projectId;
    
    public TaskTextMarkerModel(String guid, String name)
    {
        super(guid, name);
    }

    public TaskTextMarkerModel(String guid, String name, String projectId)
    {
        this(guid, name);
        this.setProjectId(projectId);
    }

    /**
     * The cast requires marker to be a TaskTextMarkerModel; any other MarkerModel throws
     * ClassCastException.
     */
    public TaskTextMarkerModel(MarkerModel marker)
    {
        super(marker);
        this.setProjectId(((TaskTextMarkerModel)marker).getProjectId());
    }

    
    public void setProjectId(String projectId)
    {
        this.projectId = projectId;
    }
    
    public String getProjectId()
    {
        return this.projectId;
    }
}
