/*
 * Reports the outcomes of the two group calls. Creation ends as created, rejected or failed, and
 * validation ends as valid, wrong password, not found or failed; each method receives a Group.
 */
package com.galvovel.izurvive.network;

import com.galvovel.izurvive.model.Group;

/**
 * Answers of the group calls of {@link RequestManager}.
 */
public interface RequestManagerGroupCallback {

    void onGroupCreated(Group group);

    /** The server refused the name (HTTP 400): the group exists already. */
    void onGroupCreationRejected(Group group);

    void onGroupCreateFailed(Group group);

    void onGroupValid(Group group);

    /** HTTP 403 */
    void onGroupWrongPassword(Group group);

    /** HTTP 404 */
    void onGroupNotFound(Group group);

    void onGroupValidationFailed(Group group);

}
