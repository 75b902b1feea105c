package com.obrolio.android.service.base;

/**
 * Type of a service as handed to a FeedbackListener; BaseService implements it.
 */
public interface ServiceControl {
}
