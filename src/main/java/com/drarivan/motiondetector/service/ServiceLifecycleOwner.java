package com.drarivan.motiondetector.service;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Gives the camera helper a lifecycle to bind to, since a Service has none; STARTED lets the
 * camera run, DESTROYED unbinds it.
 */
public class ServiceLifecycleOwner implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public ServiceLifecycleOwner() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    void markStarted() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    void markDestroyed() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }
}
