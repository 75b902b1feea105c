package com.obrolio.android.service.base;

/**
 * Marker interface with no members; BaseService implements it.
 */
public interface Attachable {
}
