package com.pb.spectrum.server.container.broker;

import com.hazelcast.core.Hazelcast;
import com.pb.spectrum.server.container.broker.impl.BrokerManagerImpl;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * An example of the server's part: it creates the broker Camel context with a route that logs what
 * reaches direct:broker-listener, a Hazelcast member, and lets a Spring container start the broker
 * manager. It runs until stopped.
 */
public class BrokerExample {

    public static void main(String[] args) throws Exception {
        DefaultCamelContext brokerContext = new DefaultCamelContext();
        brokerContext.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:broker-listener").log("${body}");
            }
        });
        brokerContext.start();

        BrokerManagerImpl brokerManager = new BrokerManagerImpl();
        brokerManager.setHazelcastInstance(Hazelcast.newHazelcastInstance());
        brokerManager.setBrokerContext(brokerContext);
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(BrokerManagerImpl.class, () -> brokerManager);
        context.refresh();
    }
}
