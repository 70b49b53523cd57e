/*
 * Class with no fields or methods; an instance carries only its type.
 */
package com.pelvivio.aps.runner.eventbus;

public class NoopEvent {
}
