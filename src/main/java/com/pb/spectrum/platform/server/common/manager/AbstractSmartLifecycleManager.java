package com.pb.spectrum.platform.server.common.manager;

import org.springframework.context.SmartLifecycle;

/**
 * Base of the lifecycle managers that the Spring container starts in getPhase() order; subclasses
 * write start().
 */
public abstract class AbstractSmartLifecycleManager implements SmartLifecycle {

    @Override
    public void stop() {
    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
