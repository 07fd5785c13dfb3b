// Stand-in for SAL's PluginSettingsFactory: one in-memory PluginSettings per settings key.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {

    private final Map<String, PluginSettings> settingsByKey = new ConcurrentHashMap<>();

    public PluginSettings createSettingsForKey(String key) {
        return settingsByKey.computeIfAbsent(key, k -> new PluginSettings());
    }
}
