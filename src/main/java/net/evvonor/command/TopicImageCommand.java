/*
 * Swaps a node's image between a new URI and the URI it had when selected. Commit and rollback
 * both go through applyImageUrl and then mark the node's image dirty.
 */
package net.evvonor.command;

import android.net.Uri;

import net.evvonor.controllers.OperationController;
import net.evvonor.models.ImageModel;
import net.evvonor.models.NodeModel;

public class TopicImageCommand extends CommandModel implements IDelayedCommandModel
{
  private Uri           oldUrl;

  private NodeModel     node;

  private Uri           newUrl;

  public TopicImageCommand(NodeModel node, Uri url)
  {
    this.setSelectedNode(node);
    this.undoable = true;
    this.isDirty = true;
    this.newUrl = url;
    this.setSelectedNode(node);
  }

  @Override
  public boolean commit(OperationController control)
  {
    this.applyImageUrl(newUrl);
    node.getDirty().setImageDirty(true);

    return true;
  }

  @Override
  public boolean rollback(OperationController control)
  {
    this.applyImageUrl(oldUrl);
    node.getDirty().setImageDirty(true);
    return true;
  }

  private void applyImageUrl(Uri url)
  {
    // A null URI clears the image instead of building an empty ImageModel.
    if (url != null)
    {
      ImageModel image = new ImageModel();
      image.setDataUri(url, this.node);
      node.setImage(image);

    }
    else
    {
      node.setImage(null);
    }
    
    // The graphic is resized before it is invalidated, so the redraw uses the size of the new
    // image.
    node.graphic.resize();
    node.graphic.invalidate();
  }

  @Override
  public void setSelectedNode(NodeModel node)
  {
    this.node = node;
    // If the node has no image, oldUrl stays null, so rollback removes the image.
    if (node != null && node.getImage() != null)
    {
      this.oldUrl = node.getImage().getDataUri();
    }
  }

  @Override
  public CommandModel getCommand()
  {
    return this;
  }
}
