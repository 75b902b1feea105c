/*
 * BaseService's constructor calls this with the new service when its activity implements it.
 */
package com.obrolio.android.service.base;

public interface FeedbackListener {

    void onFeedback(ServiceControl serviceStatusHolder);
}
