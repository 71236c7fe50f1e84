package com.prilenex.android.manager.uri;

/**
 * The cancelable flag on execute is not among the documented parameters below.
 */
public interface UriMutatorDispatcher {
    /**
     * retreive mutator used for executing command
     * @return an instance of mutator.
     */
    UriMutator getMutator();

    /**
     * dispatch will execute the given command with specified callback.
     * @param cmd       mutation command
     * @param callback  callback that processes response of command.
     */
    void execute(UriCommand cmd, UriMutator.OnMutateCallback callback, boolean cancelable);

}
