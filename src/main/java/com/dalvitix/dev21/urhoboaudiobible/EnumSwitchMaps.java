/*
 * An empty final class with no fields or methods.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class EnumSwitchMaps {
}
