/*
 * Tests that the broker manager turns Hazelcast membership changes into messages sent to
 * direct:broker-listener. joinSecondMember prepares one Camel context, starts a first member and
 * the manager through Spring, then starts a second member whose join should produce a message. The
 * listener route collects message bodies into bodies, and an event notifier records every sent
 * exchange into sent. Tests poll those lists with await, and tearDown clears all shared state
 * afterwards.
 */
package com.pb.spectrum.server.container.broker.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.direct.DirectComponent;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.CamelEvent;
import org.apache.camel.spi.CamelEvent.ExchangeSentEvent;
import org.apache.camel.support.EventNotifierSupport;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class BrokerManagerImplTest {

    /**
     * Written by the Camel route thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<Map<String, String>> bodies = new CopyOnWriteArrayList<>();
    /**
     * Filled by the event notifier with every exchange the context reports as sent, whether or not
     * a route consumed it.
     */
    private final List<Exchange> sent = new CopyOnWriteArrayList<>();
    private final DefaultCamelContext camel = new DefaultCamelContext();
    private final GenericApplicationContext spring = new GenericApplicationContext();

    @After
    public void tearDown() {
        // Spring closes first so the manager stops before the members it uses are shut down, then
        // every Hazelcast instance in the JVM, then Camel.
        spring.close();
        Hazelcast.shutdownAll();
        camel.stop();
    }

    /** Starts the broker context, a member and, through Spring, the manager; then a second member joins. */
    private HazelcastInstance joinSecondMember(boolean withRoute) throws Exception {
        // Limits how long a send to a direct endpoint with no consumer waits, keeping the no-route
        // test within await's window.
        camel.getComponent("direct", DirectComponent.class).setTimeout(100);
        camel.getManagementStrategy().addEventNotifier(new EventNotifierSupport() {
            @Override
            public void notify(CamelEvent event) {
                if (event instanceof ExchangeSentEvent sentEvent) {
                    sent.add(sentEvent.getExchange());
                }
            }
        });
        if (withRoute) {
            camel.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:broker-listener").process(e -> bodies.add(e.getIn().getBody(Map.class)));
                }
            });
        }
        camel.start();
        BrokerManagerImpl manager = new BrokerManagerImpl();
        manager.setHazelcastInstance(Hazelcast.newHazelcastInstance());
        manager.setBrokerContext(camel);
        spring.registerBean(BrokerManagerImpl.class, () -> manager);
        // Refresh starts the SmartLifecycle manager, after Camel and the first member already
        // exist.
        spring.refresh();
        return Hazelcast.newHazelcastInstance();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times, 100 ms apart, about 30 seconds, before the final check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sendsJoinAndLeaveToTheListenerRoute() throws Exception {
        HazelcastInstance second = joinSecondMember(true);
        Member member = second.getCluster().getLocalMember();
        await(() -> bodies.size() == 1);
        Map<String, String> added = bodies.get(0);
        assertEquals("MemberAdded", added.get("type"));
        assertEquals(member.getSocketAddress().getHostName(), added.get("hostName"));
        assertEquals("127.0.0.1", added.get("hostAddress"));
        assertEquals(String.valueOf(member.getAddress().getPort()), added.get("hostPort"));
        assertEquals(member.getUuid().toString(), added.get("brokerId"));

        second.shutdown();
        await(() -> bodies.size() == 2);
        assertEquals("MemberRemoved", bodies.get(1).get("type"));
        assertEquals(member.getUuid().toString(), bodies.get(1).get("brokerId"));
    }

    @Test
    public void dropsEventsWithoutErrorWhenNoRouteConsumes() throws Exception {
        joinSecondMember(false).shutdown();
        // Two sends are expected, one for the join and one for the leave, both completing with no
        // exception.
        await(() -> sent.size() == 2);
        for (Exchange exchange : sent) {
            assertNull(exchange.getException());
        }
    }
}
