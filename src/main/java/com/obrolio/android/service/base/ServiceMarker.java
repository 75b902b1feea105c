/*
 * Empty marker interface with no members, implemented by BaseService.
 */
package com.obrolio.android.service.base;

public interface ServiceMarker {
}
