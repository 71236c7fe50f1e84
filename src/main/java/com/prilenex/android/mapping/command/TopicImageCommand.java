package com.prilenex.android.mapping.command;

import android.net.Uri;

import com.prilenex.android.mapping.controllers.OperationController;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;

/**
 * Represents a command to apply an image to a map node.
 */
public class TopicImageCommand extends CommandModel implements IDelayedCommandModel {

    /**
     * The node to has the image applied to.
     */
    private NodeModel node;
    /**
     * The original image Uri
     */
    private Uri beforeUrl;
    /**
     * The new image Uri
     */
    private Uri afterUrl;

    private boolean deleteSource;

    private ResourceModel resource;

    /**
     * Constructor
     *
     * @param n        - the node to apply to.
     * @param url      - the url of the image to apply.
     * @param resource - the resource model used for temporary files.
     * @param delete   - whether to copy the image into a temporary file on commit.
     */
    public TopicImageCommand(NodeModel n, Uri url, ResourceModel resource, boolean delete) {
        setSelectedNode(n);

        undoable = true;
        isDirty = true;

        afterUrl = url;

        setSelectedNode(n);

        this.resource = resource;
        // With delete set, commit copies the source into a temporary file from resource and
        // applies that file's Uri instead.
        deleteSource = delete;
    }

    public TopicImageCommand(NodeModel n, Uri url, ResourceModel resource) {
        // By default no temporary copy is made.
        this(n, url, resource, false);
    }

    @Override
    public boolean commit(OperationController oc) {

        if (deleteSource) {
            // do copy into temp
            afterUrl = Uri.fromFile(resource.assignTemporaryFile(afterUrl.getPath()));
        }

        applyImageUrl(afterUrl);
        node.getDirty().setImageDirty(true); // Need to serialize this

        return true;
    }

    @Override
    public boolean rollback(OperationController oc) {

        applyImageUrl(beforeUrl);
        node.getDirty().setImageDirty(true);    // Need to serialize this

        return true;
    }

    /**
     * Applies the image url to the node.
     *
     * @param url - the image url
     */
    private void applyImageUrl(final Uri url) {

        // A null url removes the image, so rolling back on a node that had no image clears it.
        if (url != null) {
            // Create and Apply ImageModel to NodeModel
            ImageModel imageModel = new ImageModel();
            imageModel.setDataUri(url, node);

            // A new ImageModel replaces the old one rather than changing it.
            node.setImage(imageModel);
        } else {
            node.setImage(null);
        }

        node.graphic.resize();
        node.graphic.invalidate();
    }

    @Override
    public void setSelectedNode(NodeModel sn) {
        node = sn;
        // beforeUrl is only updated when the node has an image. Otherwise it keeps its earlier
        // value, initially null.
        if (node != null && node.getImage() != null) {
            beforeUrl = node.getImage().getDataUri();
        }
    }

    @Override
    public CommandModel getCommand() {
        return this;
    }
}
