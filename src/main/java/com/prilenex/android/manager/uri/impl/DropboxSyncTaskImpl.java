package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriCommand;
import com.prilenex.android.manager.uri.UriMutator;

import java.util.concurrent.CountDownLatch;

/**
 * Dropbox sync task: deletes run only after a conflict precheck, renames are sent as a move, and
 * every other action goes to the remote unchanged.
 */
public class DropboxSyncTaskImpl extends SyncTaskImpl {
  @Override
  protected void doRemoteCommand(UriCommand command, final CountDownLatch latch) {
    DropboxSyncTaskImpl.OnRemoteMutateEvents callback =
      new DropboxSyncTaskImpl.OnRemoteMutateEvents(command.getItem(), latch);

    // On the delete path the latch travels inside callback, which onDelete wraps, so it is
    // released only through those callbacks.
    if (command.getAction().equals(UriCommand.Action.DELETE)) {
      OnRemoteDeleteCallback onDelete =
        new DropboxSyncTaskImpl.OnRemoteDeleteCallback(command.getItem(), callback);
      conflictManager.preCheck(command.getItem(),
        new DropboxSyncTaskImpl.OnDeleteConflictPrecheck(command, onDelete));

    } else if (command.getAction().equals(UriCommand.Action.RENAME)) {
      // a rename is sent to the remote as a move to the new path
      Uri dest = Uri.parse(String.format("%s:/%s",command.getItem().getUri().getScheme(),command.getItem().getParentId()+command.getItem().getName()));
      // The parent id is joined to the name with no separator added, so the parent id must already
      // end in one.
      UriCommand move=commander.move(command.getItem(), dest);
      // OnRemoteMove, not callback, releases the latch for a rename.
      remote.modify(move, new  OnRemoteMove(command.getItem(), latch), false);
    } else {
      remote.modify(command, callback, false);
    }
  }

  /**
   * Counts the latch down on success and on failure but never in onComplete, so it is released
   * once for either outcome.
   */
  private class OnRemoteMove implements UriMutator.OnMutateCallback {

    private final Meta localItem;
    private final CountDownLatch latch;

    public OnRemoteMove(Meta localItem, CountDownLatch latch) {
      this.localItem = localItem;
      this.latch = latch;
    }

    @Override
    public void onSuccess(Meta result) {
      // move the cached item to the uri reported by the remote
      UriCommand move = commander.move(localItem, result.getUri());
      // The cached copy is moved only if one exists, but the edit file is cleared in both cases.
      if(cache.exists(localItem.getUri())) {
        cache.modify(move, new OnMoveCompleteCallback(result, localItem), false);
      }
      operator.clearEdit(localItem.getUri(), new EmptyClearEditFileCallback(result));
      // The latch is released once the cache move and clear have been started, without waiting for
      // their callbacks.
      latch.countDown();
    }

    @Override
    public void onFailure() {
      latch.countDown();
    }

    @Override
    public void onComplete() {

    }
  }
  /**
   * called once the cached item has been moved to its new uri
   */
  private class OnMoveCompleteCallback implements UriMutator.OnMutateCallback
      {

    private final Meta serverItem;
    private final Meta beforeMove;

    /**
     * serverItem holds the server item, and beforeMove holds the item at its old uri.
     */
    public OnMoveCompleteCallback(Meta serverItem, Meta beforeMove) {
      this.serverItem = serverItem;
      this.beforeMove = beforeMove;
    }

    @Override
    public void onSuccess(Meta newLocalItem) {
      // Listeners learn of the new uri before the cached details are refreshed.
      contextManager.notifyUriChange(beforeMove, serverItem);
      // update the cached details
      UriCommand details = commander.updateDetails(serverItem);
      cache.modify(details, new EmptyMutateCallback(), false);
      // clear the edit file of the old uri
      operator.clearEdit(beforeMove.getUri(),
          new EmptyClearEditFileCallback(serverItem));
    }

    /**
     * On failure there is no notification, and the old uri's edit file is kept.
     */
    @Override
    public void onFailure() {
    }

    @Override
    public void onComplete() {

    }

  }
}
