// Stand-in for UPM's PluginLicenseManager, in place of Marketplace licensing: it answers unlicensed.
// No start, setting or file gives it a licence; only a test's own call to setLicense does.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {

    private volatile Option<PluginLicense> license = Option.none();

    public Option<PluginLicense> getLicense() {
        return license;
    }

    public void setLicense(Option<PluginLicense> license) {
        this.license = license;
    }
}
