package com.talromex.gwf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the runtime's registry of the services it hosts, by name.
 */
public class ServiceRepository {

    private static final ServiceRepository instance = new ServiceRepository();

    private final Map<String, Object> services = new ConcurrentHashMap<>();

    public static ServiceRepository getInstance() {
        return instance;
    }

    public void put(String name, Object service) {
        services.put(name, service);
    }

    public Object get(String name) {
        return services.get(name);
    }
}
