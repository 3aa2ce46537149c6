/*
 * Forwards Hazelcast cluster membership changes to a Camel route. Both setters must run before
 * start, which registers this object as a cluster membership listener. Each member join or leave
 * is then logged and turned into a flat string map (event type, host name, host address, port,
 * member UUID). That map is sent as the message body to an in-process direct endpoint. The
 * endpoint's consumer, if any, handles the broker-side reaction.
 */
package com.pb.spectrum.server.container.broker.impl;

import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.EndpointQualifier;
import com.pb.spectrum.platform.server.common.manager.AbstractSmartLifecycleManager;
import com.pb.spectrum.server.container.broker.BrokerManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerManagerImpl extends AbstractSmartLifecycleManager implements BrokerManager, MembershipListener {

    private static final Logger logger = LoggerFactory.getLogger(BrokerManagerImpl.class);
    private static final String TYPE = "type";
    private static final String HOST_NAME = "hostName";
    private static final String HOST_ADDRESS = "hostAddress";
    private static final String HOST_PORT = "hostPort";
    private static final String BROKER_ID = "brokerId";
    private static final String MEMBER_ADDED = "MemberAdded";
    private static final String MEMBER_REMOVED = "MemberRemoved";

    /**
     * Dereferenced in start, so it must be injected before start is called.
     */
    private HazelcastInstance hazelcastInstance;
    /**
     * Used for every outgoing event, so it must be set before the first membership event can
     * arrive.
     */
    private CamelContext brokerContext;

    /**
     * Set hazelcast instance
     */
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Set broker camel context
     */
    public void setBrokerContext(CamelContext brokerContext) {
        this.brokerContext = brokerContext;
    }

    /**
     * Membership callbacks can fire only after this registration, and they run on Hazelcast's
     * event threads rather than the caller's.
     */
    @Override
    public void start() {
        /**
         * Add membership listener to hazelcast. This will attach memberAdded/removed methods to the cluster membership events
         */
        hazelcastInstance.getCluster().addMembershipListener(this);
        logger.info("Broker started");
    }

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        logger.info("Member added: {}:{}", membershipEvent.getMember().getAddress().getHost(), membershipEvent.getMember().getAddress().getPort());
        // The port comes from the member's primary address, while the host fields in sendMessage
        // come from its MEMBER endpoint socket address.
        sendMessage(membershipEvent.getMember(), MEMBER_ADDED, membershipEvent.getMember().getAddress().getPort());
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        logger.info("Member removed: {}:{}", membershipEvent.getMember().getAddress().getHost(), membershipEvent.getMember().getAddress().getPort());
        sendMessage(membershipEvent.getMember(), MEMBER_REMOVED, membershipEvent.getMember().getAddress().getPort());
    }

    @Override
    public int getPhase() {
        // Returns the lowest possible int phase, so this manager sorts before every other phase
        // value.
        return Integer.MIN_VALUE;
    }

    /**
     * Helper method to send the member event to the broker listener camel route
     */
    private void sendMessage(Member member, String type, int port) {
        Map<String, String> message = new HashMap<>();
        message.put(TYPE, type);
        message.put(HOST_NAME, member.getSocketAddress(EndpointQualifier.MEMBER).getHostName());
        message.put(HOST_ADDRESS, member.getSocketAddress(EndpointQualifier.MEMBER).getAddress().getHostAddress());
        // Stored as text because the message map holds only String values, e.g. port 5701 becomes
        // "5701".
        message.put(HOST_PORT, String.valueOf(port));
        message.put(BROKER_ID, member.getUuid().toString());

        // A fresh template is created per event and stopped in finally, so it is released even if
        // the send throws.
        ProducerTemplate producerTemplate = brokerContext.createProducerTemplate();
        try {
            // With failIfNoConsumers=false, a send while no route consumes this direct endpoint is
            // dropped instead of raising an exception.
            Endpoint endpoint = brokerContext.getEndpoint("direct:broker-listener?failIfNoConsumers=false", Endpoint.class);
            producerTemplate.sendBody(endpoint, message);
        } finally {
            producerTemplate.stop();
        }
    }
}
