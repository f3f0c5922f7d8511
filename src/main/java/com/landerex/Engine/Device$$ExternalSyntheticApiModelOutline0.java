/*
 * An empty final class with no members and no behavior.
 */
package com.landerex.Engine;

public final class Device$$ExternalSyntheticApiModelOutline0 {
}
