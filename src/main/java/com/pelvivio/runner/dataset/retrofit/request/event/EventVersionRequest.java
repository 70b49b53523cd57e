/*
 * Package-private subclass of VersionRequest that adds no members of its own.
 */
package com.pelvivio.runner.dataset.retrofit.request.event;

import com.pelvivio.runner.dataset.retrofit.request.VersionRequest;

class EventVersionRequest extends VersionRequest{
}
