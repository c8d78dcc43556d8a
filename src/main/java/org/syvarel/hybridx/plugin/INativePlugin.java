package org.syvarel.hybridx.plugin;

/**
 * A native plugin the page runs by class name through {@code plugin.execute}. Implementations need a
 * public no-argument constructor: the bridge makes them by reflection and keeps one per class.
 */
public interface INativePlugin {

    void execute(PluginContext context, String action, String params);

    void destroy();
}
