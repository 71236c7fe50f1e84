package com.prilenex.android.mapping.command;

import android.net.Uri;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.AttachmentModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a command to attach a file to the topic to a map node.
 */
public class TopicAttachCommand extends CommandModel implements IDelayedCommandModel {

  /** The node to has the attachement applied to. */
  private NodeModel node;
  /** The original attachment Uri */
  private Uri beforeUrl;
  /** The new attachment Uri */
  private Uri afterUrl;
  /** The node's attachments as they were before the commit. */
  private List<AttachmentModel> beforeAttachments;

  /**
   * Flag used to indicate whether to clear the attach stack. If a single file, then set to true. If a multi
   * file, then set to false.
   */
  private boolean clearStack;

  /** The filename of the attachment. */
  private String filename;

  private boolean deleteSource;

  private ResourceModel resource;

  /**
   * Constructor
   * 
   * @param n
   *          - the node to apply to.
   * @param url
   *          - the url of the attachment
   * @param filename
   *          - the filename of the attachment
   * @param clearStack
   *          - flag indicating whether to clear the attach stack or accumulate images.
   * @param resource
   *          - the resource model used for temporary files.
   * @param delete
   *          - not used.
   */
  public TopicAttachCommand(NodeModel n, Uri url, String filename, boolean clearStack, ResourceModel resource,
      boolean delete) {
    setSelectedNode(n);

    undoable = true;
    isDirty = true;

    this.filename = filename;
    afterUrl = url;
    this.clearStack = clearStack;
    setSelectedNode(n);

    this.resource = resource;
  }

  public TopicAttachCommand(NodeModel n, Uri url, String filename, boolean clearStack, ResourceModel resource) {
    this(n, url, filename, clearStack, resource, true);
  }

  @Override
  public boolean commit(OperationController oc) {
    if (deleteSource) {
      // do copy into temp
      afterUrl = Uri.fromFile(resource.assignTemporaryFile(afterUrl.getPath()));
    }

    beforeAttachments = new ArrayList<AttachmentModel>(node.getAttachments());
    applyAttachUrl(afterUrl);
    // Attachments are flagged dirty on both commit and rollback.
    node.getDirty().setAttachmentsDirty(true); // Need to serialize this

    return true;
  }

  @Override
  public boolean rollback(OperationController oc) {

    node.getAttachments().clear();
    node.getAttachments().addAll(beforeAttachments);
    node.graphic.resize();
    node.graphic.invalidate();
    node.getDirty().setAttachmentsDirty(true); // Need to serialize this

    return true;
  }

  /**
   * Applies the Attach Url to the node.
   * 
   * @param url
   *          - the attached file url
   */
  private void applyAttachUrl(Uri url) {
    // When clearStack is true, the attachment list is replaced. When it is false, the url is
    // appended to the existing attachments.
    if (clearStack) {
      node.getAttachments().clear();
    }

    // With a null url, only the optional clearing and the repaint happen.
    if (url != null) {
      // Create and add an AttachmentModel to the NodeModel
      AttachmentModel attach = new AttachmentModel();
      attach.setDataUri(url, node);

      // The size is read from the url's path. A path with no file behind it gives a length of 0.
      File file = new File(url.getPath());
      attach.setFilename(filename);
      attach.setSize(file.length());
      attach.setType("urn:prilenex:File");
      node.getAttachments().add(attach);
    }

    node.graphic.resize();
    node.graphic.invalidate();
  }

  @Override
  public void setSelectedNode(NodeModel sn) {
    // The node is assigned even when it is null. beforeUrl is read from the node's first
    // attachment, and it keeps its earlier value, initially null, when there is none.
    node = sn;
    if (node != null && node.hasAttachments()) {
      beforeUrl = node.getAttachments().iterator().next().getDataUri();
    }
  }

  @Override
  public CommandModel getCommand() {
    return this;
  }
}
