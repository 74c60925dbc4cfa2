/*
 * Reports one of three outcomes: a group's set of markers, a generic failure, or notice that the
 * app version is too low.
 */
package com.galvovel.izurvive.network;

import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.Group;

import java.util.Set;

/**
 * Answers of the marker and app-version calls of {@link RequestManager}.
 */
public interface RequestManagerCallback {

    void onAnnotationsLoaded(Group group, Set<Annotation> annotations);

    void onLoadFailed();

    void onAppVersionTooLow();

}
