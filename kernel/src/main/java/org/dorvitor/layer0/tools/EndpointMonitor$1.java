package org.dorvitor.layer0.tools;

/**
 * Holds no members.
 */
class EndpointMonitor$1 {
}
