/*
 * Declares an empty final class with no fields, methods or subclasses.
 */
package de.torratix.rcp.core.remote.devices;

public final class DevicePlaceholder
{
}
