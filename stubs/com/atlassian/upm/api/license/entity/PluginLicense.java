// Stand-in for UPM's PluginLicense: the members the add-on reads.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    Option<LicenseError> getError();

    boolean isEvaluation();
}
