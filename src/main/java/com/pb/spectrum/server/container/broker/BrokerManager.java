/*
 * Declares the broker manager contract; it currently has no members.
 */
package com.pb.spectrum.server.container.broker;

public interface BrokerManager {

}
